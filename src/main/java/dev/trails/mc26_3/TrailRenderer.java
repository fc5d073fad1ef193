package dev.trails.mc26_3;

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
 * Draws the trail in two stages: extract copies the module's points on the game thread into a
 * frame, and submit turns the latest frame into camera-relative quads.
 */
final class TrailRenderer {
	private static final Identifier PAW_TEXTURE = TrailsClient.id("textures/paw.png");
	private static final Identifier TRAIL_TEXTURE = TrailsClient.id("textures/trail.png");
	/**
	 * The null mode is never switched on, because submit returns on the empty point list first.
	 */
	private static final Frame EMPTY_FRAME = new Frame(null, TRAIL_TEXTURE, 0.0D, List.of());
	/**
	 * The rainbow hue turns once every 4 seconds and shifts by 0.02 of a turn per point along the
	 * trail.
	 */
	private static final double RAINBOW_PERIOD_MILLIS = 4000.0D;
	private static final double RAINBOW_STEP = 0.02D;
	private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

	private record Point(Vec3 position, Vec3 forward, double size, int color, int light, boolean breakBefore) {}
	private record Frame(TrailsModule.TrailMode mode, Identifier texture, double width, List<Point> points) {}

	private final TrailsModule trails;
	private Frame frame = EMPTY_FRAME;
	/**
	 * Sentinels match no real snapshot, so the first route is always smoothed.
	 */
	private long smoothedSession = Long.MIN_VALUE;
	private long smoothedRevision = Long.MIN_VALUE;
	/**
	 * NaN is unequal to every double, itself included, so this sentinel alone forces the first
	 * rebuild.
	 */
	private double smoothedAmount = Double.NaN;
	private List<TrailsModule.RoutePoint> smoothedRoute = List.of();

	TrailRenderer(TrailsModule trails) {
		this.trails = trails;
	}

	void register() {
		Platform.registerRenderer(this::extract, this::submit);
	}

	private void extract(ExtractLevelRenderStateEvent event) {
		if (!trails.enabled()) {
			// Disabled draws nothing: the empty frame makes submit return at once.
			frame = EMPTY_FRAME;
			return;
		}
		Vec3 camera = event.getRenderState().cameraRenderState.pos;
		double maximumDistance = trails.renderDistance.get();
		// Squared distances spare a square root per point: a distance of 64 compares against 4096.
		double maximumDistanceSquared = maximumDistance * maximumDistance;
		long now = Util.getMillis();
		// Any lifetime mode other than FADE leaves every point at full opacity.
		boolean fading = trails.lifetimeMode.get() == TrailsModule.LifetimeMode.FADE;
		TrailsModule.TrailMode currentMode = trails.mode.get();
		List<Point> points = new ArrayList<>();

		switch (currentMode) {
			case CAT_PAWS -> {
				for (PawSupport.LitPaw paw : trails.litPaws(mark -> mark.position().distanceToSqr(camera) <= maximumDistanceSquared)) {
					TrailsModule.PawMark mark = paw.mark();
					double left = fading ? remaining(mark.createdAtMillis(), trails.pawFadeDuration.get(), now) : 1.0D;
					// points.size() is the index among kept points, so the rainbow hue steps
					// evenly over what is drawn, not over skipped points.
					int color = color(trails.pawColor.argb(), trails.pawOpacity.get() * left, now, points.size());
					points.add(new Point(mark.position(), mark.forward(), trails.pawSize.get(), color, paw.lightCoords(), false));
				}
				frame = new Frame(currentMode, PAW_TEXTURE, 0.0D, points);
			}
			case PARTICLE -> {
				TrailsModule.ParticleStyle style = trails.particleStyle.get();
				List<TrailLighting.LitParticle> particles = trails.lightingSnapshot(trails.glow.get()).particles(
						trails.particlePoints(),
						style,
						now,
						position -> position.distanceToSqr(camera) <= maximumDistanceSquared);
				for (TrailLighting.LitParticle particle : particles) {
					double left = fading ? remaining(particle.point().createdAtMillis(), trails.particleLifetime.get(), now) : 1.0D;
					// The square shrinks along with the alpha only when "Shrink while fading" is on.
					double size = trails.particleSize.get() * (trails.particleFade.get() ? left : 1.0D);
					int color = color(trails.color.argb(), trails.opacity.get() * left, now, points.size());
					points.add(new Point(particle.position(), null, size, color, particle.lightCoords(), false));
				}
				// The file is named after the style in lower case; Locale.ROOT keeps that name
				// fixed under any default locale.
				Identifier texture = TrailsClient.id("textures/particle/" + style.name().toLowerCase(Locale.ROOT) + ".png");
				frame = new Frame(currentMode, texture, 0.0D, points);
			}
			case LINE, RIBBON -> {
				TrailLighting lighting = trails.lightingSnapshot(trails.glow.get());
				// A point left out (too far, or its block not loaded) breaks the run, so no segment
				// spans the gap.
				boolean gap = false;
				for (TrailsModule.RoutePoint point : smoothedRoute(trails.routeSnapshot())) {
					int light = lighting.at(point.position());
					if (light == TrailLighting.UNAVAILABLE || point.position().distanceToSqr(camera) > maximumDistanceSquared) {
						gap = true;
						continue;
					}
					double left = fading ? remaining(point.createdAtMillis(), trails.fadeDuration.get(), now) : 1.0D;
					int color = color(trails.color.argb(), trails.opacity.get() * left, now, points.size());
					// A point starts a new run after a skipped point or where the route itself
					// broke.
					points.add(new Point(point.position(), null, 0.0D, color, light, gap || point.breakBefore()));
					gap = false;
				}
				frame = new Frame(currentMode, TRAIL_TEXTURE, trails.lineWidth.get(), points);
			}
		}
	}

	private void submit(LevelRenderContext context) {
		// Read once, since extract may swap in a new frame meanwhile.
		Frame drawn = frame;
		if (drawn.points().isEmpty()) {
			return;
		}
		CameraRenderState camera = context.levelState().cameraRenderState;
		context.submitNodeCollector().submitCustomGeometry(context.poseStack(), Platform.emissive(drawn.texture()), (pose, consumer) -> {
			switch (drawn.mode()) {
				case CAT_PAWS -> drawPaws(drawn.points(), camera.pos, pose, consumer);
				case PARTICLE -> drawParticles(drawn.points(), camera, pose, consumer);
				case LINE -> drawLine(drawn, camera, pose, consumer);
				case RIBBON -> drawRibbon(drawn, camera.pos, pose, consumer);
			}
		});
	}

	private static void drawPaws(List<Point> paws, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
		for (Point paw : paws) {
			double half = paw.size() / 2.0D;
			Vec3 center = paw.position().subtract(camera);
			// Flat on the ground, with the texture's top edge (v = 0) towards the direction of travel.
			Vec3 forward = paw.forward().scale(half);
			// The forward vector turned a quarter turn about the vertical axis; the square has
			// side size only when forward is horizontal and of unit length.
			Vec3 right = new Vec3(-paw.forward().z, 0.0D, paw.forward().x).scale(half);
			quad(consumer, pose,
					center.subtract(right).add(forward),
					center.subtract(right).subtract(forward),
					center.add(right).subtract(forward),
					center.add(right).add(forward),
					paw.color(), paw.color(), paw.light(), paw.light(), UP);
		}
	}

	private static void drawParticles(List<Point> particles, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
		// Inverting the view rotation turns the screen's axes into world directions, so every
		// square faces the camera.
		Matrix4f viewToWorld = new Matrix4f(camera.viewRotationMatrix).invert();
		Vec3 screenRight = toVec3(viewToWorld.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F)));
		Vec3 screenUp = toVec3(viewToWorld.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)));
		Vec3 towardsCamera = toVec3(viewToWorld.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F)));
		for (Point particle : particles) {
			double half = particle.size() / 2.0D;
			Vec3 center = particle.position().subtract(camera.pos);
			Vec3 right = screenRight.scale(half);
			Vec3 up = screenUp.scale(half);
			quad(consumer, pose,
					center.subtract(right).add(up),
					center.subtract(right).subtract(up),
					center.add(right).subtract(up),
					center.add(right).add(up),
					particle.color(), particle.color(), particle.light(), particle.light(), towardsCamera);
		}
	}

	private static void drawLine(Frame line, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
		Minecraft client = Minecraft.getInstance();
		LineGeometry geometry = new LineGeometry(
				camera.viewRotationMatrix,
				camera.projectionMatrix,
				client.getWindow().getWidth(),
				client.getWindow().getHeight());
		List<Point> points = line.points();
		// Each segment joins point i - 1 to point i, so fewer than two points draw nothing.
		for (int i = 1; i < points.size(); i++) {
			Point start = points.get(i - 1);
			Point end = points.get(i);
			// A break on the end point drops the segment reaching it, keeping the two runs apart.
			if (end.breakBefore()) {
				continue;
			}
			LineGeometry.Quad quad = geometry.expand(start.position().subtract(camera.pos), end.position().subtract(camera.pos), (float) line.width());
			if (quad == null) {
				continue;
			}
			// When the near plane cut the segment, its ends take the colour and light found where
			// the cut fell.
			quad(consumer, pose, quad.startLeft(), quad.startRight(), quad.endRight(), quad.endLeft(),
					blend(start.color(), end.color(), quad.startFraction()),
					blend(start.color(), end.color(), quad.endFraction()),
					TrailLighting.interpolate(start.light(), end.light(), quad.startFraction()),
					TrailLighting.interpolate(start.light(), end.light(), quad.endFraction()),
					UP);
		}
	}

	private static void drawRibbon(Frame ribbon, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
		// The width is counted in sixteenths of a block, one texture pixel each.
		double half = ribbon.width() / 16.0D / 2.0D;
		List<Point> points = ribbon.points();
		for (int i = 1; i < points.size(); i++) {
			Point start = points.get(i - 1);
			Point end = points.get(i);
			// Height is dropped so the band lies flat; a horizontal step shorter than 0.0001 block
			// (squared 1.0E-8) counts as vertical below.
			Vec3 along = new Vec3(end.position().x - start.position().x, 0.0D, end.position().z - start.position().z);
			// A purely vertical step has no sideways direction to lay the band across.
			if (end.breakBefore() || along.lengthSqr() < 1.0E-8D) {
				continue;
			}
			// The half-width is laid out at right angles to the step, in the horizontal plane.
			Vec3 side = new Vec3(-along.z, 0.0D, along.x).normalize().scale(half);
			Vec3 from = start.position().subtract(camera);
			Vec3 to = end.position().subtract(camera);
			quad(consumer, pose, from.subtract(side), from.add(side), to.add(side), to.subtract(side),
					start.color(), end.color(), start.light(), end.light(), UP);
		}
	}

	/**
	 * Emits corners with UVs (0, 0), (0, 1), (1, 1), (1, 0); the first two take the start colour
	 * and light, the last two the end ones.
	 */
	private static void quad(VertexConsumer consumer, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
			int startColor, int endColor, int startLight, int endLight, Vec3 normal) {
		vertex(consumer, pose, a, startColor, 0.0F, 0.0F, startLight, normal);
		vertex(consumer, pose, b, startColor, 0.0F, 1.0F, startLight, normal);
		vertex(consumer, pose, c, endColor, 1.0F, 1.0F, endLight, normal);
		vertex(consumer, pose, d, endColor, 1.0F, 0.0F, endLight, normal);
	}

	private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 position, int color, float u, float v, int light, Vec3 normal) {
		consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
				.setColor(color)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}

	private List<TrailsModule.RoutePoint> smoothedRoute(TrailsModule.RouteSnapshot snapshot) {
		// Rebuilt only when the trail, its points or the smoothing setting changed; otherwise the
		// last result is reused each frame.
		double amount = trails.smoothing.get();
		// The smoothing setting is read every frame, so changing it rebuilds on the next frame
		// without a new revision.
		if (snapshot.session() != smoothedSession || snapshot.revision() != smoothedRevision || amount != smoothedAmount) {
			smoothedRoute = smooth(snapshot.points(), amount);
			smoothedSession = snapshot.session();
			smoothedRevision = snapshot.revision();
			smoothedAmount = amount;
		}
		return smoothedRoute;
	}

	/**
	 * One pass per 20 points of smoothing (0 keeps the samples, 100 gives five); each pass moves
	 * every inner point of a run to the 1-2-1 weighted mean of itself and its neighbours. Run ends
	 * stay put, so separate runs never join.
	 */
	private static List<TrailsModule.RoutePoint> smooth(List<TrailsModule.RoutePoint> route, double amount) {
		List<TrailsModule.RoutePoint> current = route;
		// Math.round rounds half up: amount 50 gives 3 passes, 30 gives 2, and 9 gives none.
		for (int pass = (int) Math.round(amount / 20.0D); pass > 0; pass--) {
			List<TrailsModule.RoutePoint> next = new ArrayList<>(current.size());
			for (int i = 0; i < current.size(); i++) {
				TrailsModule.RoutePoint point = current.get(i);
				// The end checks must come first, since current.get(i + 1) is only in range when i
				// is not the last index.
				if (i == 0 || i == current.size() - 1 || point.breakBefore() || current.get(i + 1).breakBefore()) {
					next.add(point);
					continue;
				}
				Vec3 mean = current.get(i - 1).position()
						.add(point.position().scale(2.0D))
						.add(current.get(i + 1).position())
						.scale(0.25D);
				// A point that starts a run was kept unchanged above, so a moved point never
				// carries a break.
				next.add(new TrailsModule.RoutePoint(mean, point.createdAtMillis(), false));
			}
			current = next;
		}
		// Unmodifiable, since the result is cached and handed out again on later frames.
		return List.copyOf(current);
	}

	private static double remaining(long createdAtMillis, double lifetimeSeconds, long now) {
		// 1 when just made, falling linearly to 0 at the end of the lifetime.
		double age = (now - createdAtMillis) / (lifetimeSeconds * 1000.0D);
		return Math.max(0.0D, Math.min(1.0D, 1.0D - age));
	}

	private int color(int argb, double alphaFactor, long now, int index) {
		// The colour's own alpha is scaled by the factor; rainbow swaps the RGB for a hue that moves
		// with time and along the trail.
		int alpha = (int) Math.round((argb >>> 24) * Math.max(0.0D, Math.min(1.0D, alphaFactor)));
		int rgb = argb & 0xFFFFFF;
		if (trails.rainbow.get()) {
			double hue = now / RAINBOW_PERIOD_MILLIS + index * RAINBOW_STEP;
			// The fractional part keeps the hue in [0, 1); HSBtoRGB sets the alpha byte, which is
			// masked off so the scaled alpha wins.
			rgb = Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75F, 1.0F) & 0xFFFFFF;
		}
		return (alpha << 24) | rgb;
	}

	private static int blend(int from, int to, float fraction) {
		// Each of the four ARGB bytes is blended on its own.
		int result = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int a = (from >>> shift) & 0xFF;
			int b = (to >>> shift) & 0xFF;
			// From 0x00 to 0xFF at fraction 0.5 gives 128 in that byte; each byte stays within 0
			// to 255 while the fraction lies in 0 to 1.
			result |= Math.round(a + (b - a) * fraction) << shift;
		}
		return result;
	}

	private static Vec3 toVec3(Vector3f vector) {
		return new Vec3(vector.x, vector.y, vector.z);
	}
}
