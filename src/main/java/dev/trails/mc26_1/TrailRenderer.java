package dev.trails.mc26_1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the module's trail. The extract stage reads the module on the game thread into a frame of
 * plain points; the submit stage turns that frame into camera-relative quads.
 */
final class TrailRenderer {
	private static final Identifier PAW_TEXTURE = TrailsClient.id("textures/paw.png");
	private static final Identifier TRAIL_TEXTURE = TrailsClient.id("textures/trail.png");
	private static final Frame EMPTY = new Frame(null, TRAIL_TEXTURE, 0.0, List.of());
	/** One full turn of the rainbow hue takes this long; each point along the trail shifts it a little. */
	private static final double RAINBOW_PERIOD_MILLIS = 4_000.0;
	private static final double RAINBOW_STEP = 0.02;

	private final TrailsModule trails;
	/**
	 * Each extract replaces this whole, and submit reads the field once, so a single draw never
	 * mixes two frames.
	 */
	private Frame frame = EMPTY;
	private long smoothedSession = Long.MIN_VALUE;
	private long smoothedRevision = Long.MIN_VALUE;
	/**
	 * NaN is unequal to every value, itself included, so the first call always rebuilds the route.
	 */
	private double smoothedAmount = Double.NaN;
	private List<TrailsModule.RoutePoint> smoothedRoute = List.of();

	TrailRenderer(TrailsModule trails) {
		this.trails = trails;
	}

	void register() {
		Platform.registerRenderer(this::extract, this::submit);
	}

	/** A point of the frame: where it is drawn, its colour and light, and for routes where a run starts. */
	private record Point(Vec3 position, Vec3 forward, double size, int color, int light, boolean breakBefore) {
	}

	private record Frame(TrailsModule.TrailMode mode, Identifier texture, double width, List<Point> points) {
	}

	/**
	 * Builds the frame that submit draws. A disabled module gets the empty frame, so nothing is
	 * drawn.
	 */
	private void extract(ExtractLevelRenderStateEvent event) {
		if (!this.trails.enabled()) {
			this.frame = EMPTY;
			return;
		}
		Vec3 camera = event.getRenderState().cameraRenderState.pos;
		double distance = this.trails.renderDistance.get();
		// Distances are compared squared to skip a square root: a distance of 64 blocks compares
		// against 4096.
		double maximumSquared = distance * distance;
		long now = Util.getMillis();
		boolean fade = this.trails.lifetimeMode.get() == TrailsModule.LifetimeMode.FADE;
		TrailsModule.TrailMode mode = this.trails.mode.get();
		List<Point> points = new ArrayList<>();

		switch (mode) {
			case CAT_PAWS -> {
				List<PawSupport.LitPaw> paws = this.trails.litPaws(
					mark -> mark.position().distanceToSqr(camera) <= maximumSquared);
				for (PawSupport.LitPaw paw : paws) {
					TrailsModule.PawMark mark = paw.mark();
					// With fade off every point keeps its full opacity. With it on, opacity falls
					// with age.
					double left = fade ? remaining(mark.createdAtMillis(), this.trails.pawFadeDuration.get(), now) : 1.0;
					// The rainbow index is the count of points already kept, so marks left out
					// leave no jump in hue.
					int color = color(this.trails.pawColor.argb(), this.trails.pawOpacity.get() * left, now, points.size());
					points.add(new Point(mark.position(), mark.forward(), this.trails.pawSize.get(), color, paw.lightCoords(), false));
				}
				this.frame = new Frame(mode, PAW_TEXTURE, 0.0, points);
			}
			case PARTICLE -> {
				TrailsModule.ParticleStyle style = this.trails.particleStyle.get();
				List<TrailLighting.LitParticle> particles = this.trails.lightingSnapshot(this.trails.glow.get()).particles(
					this.trails.particlePoints(),
					style,
					now,
					position -> position.distanceToSqr(camera) <= maximumSquared);
				for (TrailLighting.LitParticle particle : particles) {
					double left = fade
						? remaining(particle.point().createdAtMillis(), this.trails.particleLifetime.get(), now)
						: 1.0;
					// Particles shrink with the fade only when that setting is on.
					double size = this.trails.particleSize.get() * (this.trails.particleFade.get() ? left : 1.0);
					int color = color(this.trails.color.argb(), this.trails.opacity.get() * left, now, points.size());
					points.add(new Point(particle.position(), null, size, color, particle.lightCoords(), false));
				}
				Identifier texture = TrailsClient.id(
					"textures/particle/" + style.name().toLowerCase(Locale.ROOT) + ".png");
				this.frame = new Frame(mode, texture, 0.0, points);
			}
			case LINE, RIBBON -> {
				TrailLighting lighting = this.trails.lightingSnapshot(this.trails.glow.get());
				// A point that is not drawn ends the run, so no segment bridges the gap it leaves.
				boolean skipped = false;
				for (TrailsModule.RoutePoint point : smoothedRoute(this.trails.routeSnapshot())) {
					int light = lighting.at(point.position());
					if (point.position().distanceToSqr(camera) > maximumSquared || light == TrailLighting.UNAVAILABLE) {
						skipped = true;
						continue;
					}
					double left = fade ? remaining(point.createdAtMillis(), this.trails.fadeDuration.get(), now) : 1.0;
					int color = color(this.trails.color.argb(), this.trails.opacity.get() * left, now, points.size());
					// A point starts a new run if the route breaks there or if the point before it
					// was left out.
					points.add(new Point(point.position(), null, 0.0, color, light, point.breakBefore() || skipped));
					skipped = false;
				}
				this.frame = new Frame(mode, TRAIL_TEXTURE, this.trails.lineWidth.get(), points);
			}
		}
	}

	private void submit(LevelRenderContext context) {
		Frame current = this.frame;
		// Returning here also keeps the empty frame's null mode out of the switch below.
		if (current.points().isEmpty()) {
			return;
		}
		CameraRenderState camera = context.levelState().cameraRenderState;
		// Every quad of a frame goes through this one submission, so all of them share the frame's
		// single texture.
		context.submitNodeCollector().submitCustomGeometry(
			context.poseStack(),
			Platform.emissive(current.texture()),
			(pose, consumer) -> {
				switch (current.mode()) {
					case CAT_PAWS -> drawPaws(current, camera.pos, pose, consumer);
					case PARTICLE -> drawParticles(current, camera, pose, consumer);
					case LINE -> drawLine(current, camera, pose, consumer);
					case RIBBON -> drawRibbon(current, camera.pos, pose, consumer);
				}
			});
	}

	/**
	 * Each paw is a flat square on the horizontal plane. Its side equals the paw size when forward
	 * is a unit vector.
	 */
	private static void drawPaws(Frame frame, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
		for (Point paw : frame.points()) {
			double half = paw.size() / 2.0;
			Vec3 center = paw.position().subtract(camera);
			// The texture's top (v = 0) points along the direction of travel.
			Vec3 forward = paw.forward().scale(half);
			// Forward turned a quarter turn in the horizontal plane: forward (1, 0, 0) gives right
			// (0, 0, 1).
			Vec3 right = new Vec3(-paw.forward().z, 0.0, paw.forward().x).scale(half);
			Vec3 up = new Vec3(0.0, 1.0, 0.0);
			// Corners go top-left, bottom-left, bottom-right, top-right, matching the UVs (0, 0),
			// (0, 1), (1, 1), (1, 0).
			vertex(consumer, pose, center.subtract(right).add(forward), paw.color(), 0.0F, 0.0F, paw.light(), up);
			vertex(consumer, pose, center.subtract(right).subtract(forward), paw.color(), 0.0F, 1.0F, paw.light(), up);
			vertex(consumer, pose, center.add(right).subtract(forward), paw.color(), 1.0F, 1.0F, paw.light(), up);
			vertex(consumer, pose, center.add(right).add(forward), paw.color(), 1.0F, 0.0F, paw.light(), up);
		}
	}

	private static void drawParticles(Frame frame, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
		// The view rotation's inverse turns the screen's right, up and forward axes into world
		// directions, so each square faces the camera.
		Matrix4f inverse = new Matrix4f(camera.viewRotationMatrix).invert();
		Vec3 screenRight = vec(inverse.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F)));
		Vec3 screenUp = vec(inverse.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)));
		Vec3 toCamera = vec(inverse.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F)));
		for (Point particle : frame.points()) {
			double half = particle.size() / 2.0;
			Vec3 center = particle.position().subtract(camera.pos);
			Vec3 right = screenRight.scale(half);
			Vec3 up = screenUp.scale(half);
			vertex(consumer, pose, center.subtract(right).add(up), particle.color(), 0.0F, 0.0F, particle.light(), toCamera);
			vertex(consumer, pose, center.subtract(right).subtract(up), particle.color(), 0.0F, 1.0F, particle.light(), toCamera);
			vertex(consumer, pose, center.add(right).subtract(up), particle.color(), 1.0F, 1.0F, particle.light(), toCamera);
			vertex(consumer, pose, center.add(right).add(up), particle.color(), 1.0F, 0.0F, particle.light(), toCamera);
		}
	}

	private static void drawLine(Frame frame, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
		Minecraft client = Minecraft.getInstance();
		LineGeometry geometry = new LineGeometry(
			camera.viewRotationMatrix,
			camera.projectionMatrix,
			client.getWindow().getWidth(),
			client.getWindow().getHeight());
		List<Point> points = frame.points();
		// Starts at the second point, so a frame with fewer than two points draws no segment.
		for (int index = 1; index < points.size(); index++) {
			Point start = points.get(index - 1);
			Point end = points.get(index);
			if (end.breakBefore()) {
				continue;
			}
			LineGeometry.Quad quad = geometry.expand(
				start.position().subtract(camera.pos),
				end.position().subtract(camera.pos),
				(float) frame.width());
			if (quad == null) {
				continue;
			}
			// A quad clipped at the camera plane takes the colour and light of the point where the
			// cut fell.
			int startColor = blend(start.color(), end.color(), quad.startFraction());
			int endColor = blend(start.color(), end.color(), quad.endFraction());
			int startLight = TrailLighting.interpolate(start.light(), end.light(), quad.startFraction());
			int endLight = TrailLighting.interpolate(start.light(), end.light(), quad.endFraction());
			Vec3 normal = new Vec3(0.0, 1.0, 0.0);
			vertex(consumer, pose, quad.startLeft(), startColor, 0.0F, 0.0F, startLight, normal);
			vertex(consumer, pose, quad.startRight(), startColor, 0.0F, 1.0F, startLight, normal);
			vertex(consumer, pose, quad.endRight(), endColor, 1.0F, 1.0F, endLight, normal);
			vertex(consumer, pose, quad.endLeft(), endColor, 1.0F, 0.0F, endLight, normal);
		}
	}

	private static void drawRibbon(Frame frame, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
		// The width setting is in sixteenths of a block, the size of one texture pixel.
		double half = frame.width() / 16.0 / 2.0;
		List<Point> points = frame.points();
		Vec3 up = new Vec3(0.0, 1.0, 0.0);
		for (int index = 1; index < points.size(); index++) {
			Point start = points.get(index - 1);
			Point end = points.get(index);
			Vec3 along = new Vec3(end.position().x - start.position().x, 0.0, end.position().z - start.position().z);
			// A segment with no horizontal length has no side direction to lay the band along.
			if (end.breakBefore() || along.lengthSqr() < 1.0E-8) {
				continue;
			}
			// Perpendicular to the horizontal travel and normalized, so the band lies flat on a
			// slope and keeps its width.
			Vec3 side = new Vec3(-along.z, 0.0, along.x).normalize().scale(half);
			Vec3 a = start.position().subtract(camera);
			Vec3 b = end.position().subtract(camera);
			vertex(consumer, pose, a.subtract(side), start.color(), 0.0F, 0.0F, start.light(), up);
			vertex(consumer, pose, a.add(side), start.color(), 0.0F, 1.0F, start.light(), up);
			vertex(consumer, pose, b.add(side), end.color(), 1.0F, 1.0F, end.light(), up);
			vertex(consumer, pose, b.subtract(side), end.color(), 1.0F, 0.0F, end.light(), up);
		}
	}

	private static void vertex(
		VertexConsumer consumer,
		PoseStack.Pose pose,
		Vec3 position,
		int color,
		float u,
		float v,
		int light,
		Vec3 normal) {
		consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
			.setColor(color)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}

	/**
	 * The smoothed route is rebuilt only when the trail, its contents or the smoothing setting
	 * changes, so an unchanged route costs nothing per frame.
	 */
	private List<TrailsModule.RoutePoint> smoothedRoute(TrailsModule.RouteSnapshot snapshot) {
		double amount = this.trails.smoothing.get();
		if (snapshot.session() != this.smoothedSession
			|| snapshot.revision() != this.smoothedRevision
			|| amount != this.smoothedAmount) {
			this.smoothedRoute = smooth(snapshot.points(), amount);
			this.smoothedSession = snapshot.session();
			this.smoothedRevision = snapshot.revision();
			this.smoothedAmount = amount;
		}
		// The cache is handed out as is. smooth always returns an unmodifiable copy, so no caller
		// can change it.
		return this.smoothedRoute;
	}

	/**
	 * Each pass moves every inner point of a run towards the middle of its neighbours with weights
	 * 1, 2, 1. The number of passes grows with the setting: 0 keeps the samples, 100 gives five
	 * passes. Run ends stay where they are, so runs never join.
	 */
	private static List<TrailsModule.RoutePoint> smooth(List<TrailsModule.RoutePoint> points, double amount) {
		// Math.round rounds halves up: a setting of 10 gives one pass, 30 gives two, and 9 gives
		// none.
		int passes = (int) Math.round(amount / 20.0);
		List<TrailsModule.RoutePoint> result = points;
		for (int pass = 0; pass < passes; pass++) {
			// Each pass writes a new list, so every point averages its neighbours from the
			// previous pass, not ones already moved.
			List<TrailsModule.RoutePoint> next = new ArrayList<>(result.size());
			for (int index = 0; index < result.size(); index++) {
				TrailsModule.RoutePoint point = result.get(index);
				boolean runStart = index == 0 || point.breakBefore();
				boolean runEnd = index == result.size() - 1 || result.get(index + 1).breakBefore();
				if (runStart || runEnd) {
					next.add(point);
					continue;
				}
				// The weights sum to 4: a point at x 2 between neighbours at 0 and 8 moves to 3.
				Vec3 position = result.get(index - 1).position()
					.add(point.position().scale(2.0))
					.add(result.get(index + 1).position())
					.scale(0.25);
				// Keeps the creation time, so smoothing never changes the fade. The flag is false
				// because an inner point never starts a run.
				next.add(new TrailsModule.RoutePoint(position, point.createdAtMillis(), false));
			}
			result = next;
		}
		return List.copyOf(result);
	}

	/** The fraction of a lifetime still left, from 1 when made down to 0 when it runs out. */
	private static double remaining(long createdAtMillis, double seconds, long now) {
		// For example, a point made 1.5 seconds ago with a 3-second lifetime has 0.5 left. A
		// creation time after now clamps to 1.
		double age = (now - createdAtMillis) / (seconds * 1_000.0);
		return Math.max(0.0, Math.min(1.0, 1.0 - age));
	}

	/**
	 * Alpha is the colour's own alpha times the given factor. With rainbow on, the colour's hue
	 * turns with time, and the index along the trail offsets it.
	 */
	private int color(int argb, double alphaFactor, long now, int index) {
		// The factor is clamped to 0–1 first: an alpha of 128 at factor 0.5 gives 64.
		int alpha = (int) Math.round((argb >>> 24) * Math.max(0.0, Math.min(1.0, alphaFactor)));
		int rgb = argb & 0xFFFFFF;
		if (this.trails.rainbow.get()) {
			double hue = now / RAINBOW_PERIOD_MILLIS + index * RAINBOW_STEP;
			// Taking the fractional part wraps the hue into 0–1. The mask drops the opaque alpha
			// that HSBtoRGB sets.
			rgb = Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75F, 1.0F) & 0xFFFFFF;
		}
		return alpha << 24 | rgb;
	}

	/** Blends each ARGB channel separately. */
	private static int blend(int start, int end, float fraction) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			// Shift binds tighter than &, so this reads (start >>> shift) & 0xFF.
			int from = start >>> shift & 0xFF;
			int to = end >>> shift & 0xFF;
			// For fractions from 0 to 1 each channel stays in 0–255 and never spills into the
			// next: 0x00 to 0xFF at 0.5 gives 128.
			result |= Math.round(from + (to - from) * fraction) << shift;
		}
		return result;
	}

	private static Vec3 vec(Vector3f vector) {
		return new Vec3(vector.x, vector.y, vector.z);
	}
}
