package dev.trails.mc26_1_2;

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
 * Draws the trail in two stages: extract stores a frame each render pass, and submit draws
 * whichever frame was last stored.
 */
final class TrailRenderer {
    private static final Identifier PAW_TEXTURE = TrailsClient.id("textures/paw.png");
    private static final Identifier TRAIL_TEXTURE = TrailsClient.id("textures/trail.png");
    /**
     * Its mode is null, but submit returns on an empty frame before it switches on the mode.
     */
    private static final Frame NOTHING = new Frame(null, TRAIL_TEXTURE, 0.0, List.of());
    /**
     * The hue makes one full turn every 4000 ms, and each later point is 0.02 turn on, so 50
     * points span the whole cycle.
     */
    private static final double RAINBOW_CYCLE_MILLIS = 4000.0;
    private static final double RAINBOW_HUE_PER_POINT = 0.02;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final TrailsModule trails;
    private Frame frame = NOTHING;
    /**
     * NaN never equals any amount, so the first call always builds the smoothed route.
     */
    private long smoothedSession = Long.MIN_VALUE;
    private long smoothedRevision = Long.MIN_VALUE;
    private double smoothedAmount = Double.NaN;
    private List<TrailsModule.RoutePoint> smoothedPoints = List.of();

    TrailRenderer(final TrailsModule trails) {
        this.trails = trails;
    }

    void register() {
        Platform.registerRenderer(this::extract, this::submit);
    }

    /**
     * Runs on the game thread: copies what the submit stage needs into a frame, keeping only the
     * points within the render distance of the camera.
     */
    private void extract(final ExtractLevelRenderStateEvent event) {
        // A disabled trail stores the empty frame, so submit draws nothing.
        if (!this.trails.enabled()) {
            this.frame = NOTHING;
            return;
        }
        final Vec3 camera = event.getRenderState().cameraRenderState.pos;
        final double range = this.trails.renderDistance.get();
        // Distances are compared squared, so no square root is taken per point.
        final double rangeSquared = range * range;
        final long now = Util.getMillis();
        final boolean fading = this.trails.lifetimeMode.get() == TrailsModule.LifetimeMode.FADE;
        final TrailsModule.TrailMode mode = this.trails.mode.get();
        final List<FramePoint> points = new ArrayList<>();

        switch (mode) {
            case CAT_PAWS -> {
                final List<PawSupport.LitPaw> paws = this.trails.litPaws(mark -> mark.position().distanceToSqr(camera) <= rangeSquared);
                for (final PawSupport.LitPaw paw : paws) {
                    final TrailsModule.PawMark mark = paw.mark();
                    final double life = lifeLeft(fading, mark.createdAtMillis(), this.trails.pawFadeDuration.get(), now);
                    // points.size() is this paw's index in the frame, which staggers the rainbow
                    // hue along the trail.
                    final int color = tint(this.trails.pawColor.argb(), this.trails.pawOpacity.get() * life, now, points.size());
                    // Paws fade in alpha only; their size stays at the setting.
                    points.add(new FramePoint(mark.position(), mark.forward(), this.trails.pawSize.get(), color, paw.lightCoords(), false));
                }
                this.frame = new Frame(mode, PAW_TEXTURE, 0.0, points);
            }
            case PARTICLE -> {
                final TrailsModule.ParticleStyle style = this.trails.particleStyle.get();
                final List<TrailLighting.LitParticle> particles = this.trails.lightingSnapshot(this.trails.glow.get())
                    .particles(this.trails.particlePoints(), style, now, position -> position.distanceToSqr(camera) <= rangeSquared);
                for (final TrailLighting.LitParticle particle : particles) {
                    final double life = lifeLeft(fading, particle.point().createdAtMillis(), this.trails.particleLifetime.get(), now);
                    // With "Shrink while fading" on, the square shrinks as its alpha falls.
                    final double size = this.trails.particleSize.get() * (this.trails.particleFade.get() ? life : 1.0);
                    final int color = tint(this.trails.color.argb(), this.trails.opacity.get() * life, now, points.size());
                    points.add(new FramePoint(particle.position(), null, size, color, particle.lightCoords(), false));
                }
                // The style name is lower-cased with Locale.ROOT, so the texture path does not
                // depend on the user's locale.
                final Identifier texture = TrailsClient.id("textures/particle/" + style.name().toLowerCase(Locale.ROOT) + ".png");
                this.frame = new Frame(mode, texture, 0.0, points);
            }
            case LINE, RIBBON -> {
                final TrailLighting lighting = this.trails.lightingSnapshot(this.trails.glow.get());
                // A point left out (too far, or its block not loaded) breaks the run, so no
                // segment is drawn across the hole.
                boolean gap = false;
                // The smoothed list is cached, so this loop does no smoothing while the route and
                // setting are unchanged.
                for (final TrailsModule.RoutePoint point : smoothed(this.trails.routeSnapshot())) {
                    final int light = lighting.at(point.position());
                    if (light == TrailLighting.UNAVAILABLE || point.position().distanceToSqr(camera) > rangeSquared) {
                        gap = true;
                        continue;
                    }
                    final double life = lifeLeft(fading, point.createdAtMillis(), this.trails.fadeDuration.get(), now);
                    // points.size() counts only drawn points, so a skipped point does not shift
                    // the hue of the rest.
                    final int color = tint(this.trails.color.argb(), this.trails.opacity.get() * life, now, points.size());
                    // breakBefore marks the first point after a hole or a route break; line and
                    // ribbon draw no segment ending there.
                    points.add(new FramePoint(point.position(), null, 0.0, color, light, gap || point.breakBefore()));
                    gap = false;
                }
                // Only LINE and RIBBON frames use the width.
                this.frame = new Frame(mode, TRAIL_TEXTURE, this.trails.lineWidth.get(), points);
            }
        }
    }

    private void submit(final LevelRenderContext context) {
        // Read once into a local, so the whole draw uses one frame even if extract stores a new
        // one meanwhile.
        final Frame current = this.frame;
        if (current.points().isEmpty()) {
            return;
        }
        final CameraRenderState camera = context.levelState().cameraRenderState;
        context.submitNodeCollector().submitCustomGeometry(
            context.poseStack(),
            Platform.emissive(current.texture()),
            (pose, consumer) -> {
                switch (current.mode()) {
                    case CAT_PAWS -> paws(current, camera.pos, pose, consumer);
                    case PARTICLE -> particles(current, camera, pose, consumer);
                    case LINE -> line(current, camera, pose, consumer);
                    case RIBBON -> ribbon(current, camera.pos, pose, consumer);
                }
            }
        );
    }

    private static void paws(final Frame frame, final Vec3 camera, final PoseStack.Pose pose, final VertexConsumer consumer) {
        for (final FramePoint paw : frame.points()) {
            // size is the full edge, so each corner sits half of it from the centre along both
            // axes.
            final double half = paw.size() / 2.0;
            // Positions are made camera-relative before the float cast in vertex, which keeps
            // precision far from the world origin.
            final Vec3 center = paw.position().subtract(camera);
            // The top edge of the texture (v = 0) lies ahead, in the direction the player walked.
            final Vec3 ahead = paw.forward().scale(half);
            // forward turned a quarter turn in the horizontal plane; it has forward's length, so a
            // unit, level forward gives a square paw.
            final Vec3 right = new Vec3(-paw.forward().z, 0.0, paw.forward().x).scale(half);
            // Corners run front-left, back-left, back-right, front-right, matching u/v 00, 01, 11,
            // 10.
            vertex(consumer, pose, center.subtract(right).add(ahead), paw.color(), paw.light(), 0.0f, 0.0f, UP);
            vertex(consumer, pose, center.subtract(right).subtract(ahead), paw.color(), paw.light(), 0.0f, 1.0f, UP);
            vertex(consumer, pose, center.add(right).subtract(ahead), paw.color(), paw.light(), 1.0f, 1.0f, UP);
            vertex(consumer, pose, center.add(right).add(ahead), paw.color(), paw.light(), 1.0f, 0.0f, UP);
        }
    }

    private static void particles(final Frame frame, final CameraRenderState camera, final PoseStack.Pose pose, final VertexConsumer consumer) {
        // Turning the screen axes back through the view rotation gives world directions, so each
        // square faces the camera.
        final Matrix4f toWorld = new Matrix4f(camera.viewRotationMatrix).invert();
        final Vec3 screenRight = axis(toWorld, 1.0f, 0.0f, 0.0f);
        final Vec3 screenUp = axis(toWorld, 0.0f, 1.0f, 0.0f);
        // Used as the normal, so every square is lit as facing the viewer.
        final Vec3 towardsCamera = axis(toWorld, 0.0f, 0.0f, 1.0f);
        for (final FramePoint particle : frame.points()) {
            final double half = particle.size() / 2.0;
            final Vec3 center = particle.position().subtract(camera.pos);
            final Vec3 right = screenRight.scale(half);
            final Vec3 up = screenUp.scale(half);
            final int color = particle.color();
            final int light = particle.light();
            vertex(consumer, pose, center.subtract(right).add(up), color, light, 0.0f, 0.0f, towardsCamera);
            vertex(consumer, pose, center.subtract(right).subtract(up), color, light, 0.0f, 1.0f, towardsCamera);
            vertex(consumer, pose, center.add(right).subtract(up), color, light, 1.0f, 1.0f, towardsCamera);
            vertex(consumer, pose, center.add(right).add(up), color, light, 1.0f, 0.0f, towardsCamera);
        }
    }

    private static void line(final Frame frame, final CameraRenderState camera, final PoseStack.Pose pose, final VertexConsumer consumer) {
        final Minecraft client = Minecraft.getInstance();
        // Built on every draw with the current window size, so a resize takes effect on the next
        // frame.
        final LineGeometry geometry = new LineGeometry(
            camera.viewRotationMatrix,
            camera.projectionMatrix,
            client.getWindow().getWidth(),
            client.getWindow().getHeight()
        );
        final List<FramePoint> points = frame.points();
        // Starts at 1, since each segment joins a point to the one before it; fewer than two
        // points draw nothing.
        for (int i = 1; i < points.size(); i++) {
            final FramePoint from = points.get(i - 1);
            final FramePoint to = points.get(i);
            if (to.breakBefore()) {
                continue;
            }
            final LineGeometry.Quad quad = geometry.expand(
                from.position().subtract(camera.pos),
                to.position().subtract(camera.pos),
                (float) frame.width()
            );
            if (quad == null) {
                continue;
            }
            // A segment cut at the camera plane takes the colour and light found where the cut is.
            final int startColor = blend(from.color(), to.color(), quad.startFraction());
            final int endColor = blend(from.color(), to.color(), quad.endFraction());
            final int startLight = TrailLighting.interpolate(from.light(), to.light(), quad.startFraction());
            final int endLight = TrailLighting.interpolate(from.light(), to.light(), quad.endFraction());
            vertex(consumer, pose, quad.startLeft(), startColor, startLight, 0.0f, 0.0f, UP);
            vertex(consumer, pose, quad.startRight(), startColor, startLight, 0.0f, 1.0f, UP);
            vertex(consumer, pose, quad.endRight(), endColor, endLight, 1.0f, 1.0f, UP);
            vertex(consumer, pose, quad.endLeft(), endColor, endLight, 1.0f, 0.0f, UP);
        }
    }

    private static void ribbon(final Frame frame, final Vec3 camera, final PoseStack.Pose pose, final VertexConsumer consumer) {
        // lineWidth counts sixteenths of a block (texture pixels), so 16 makes the band one block wide.
        final double half = frame.width() / 16.0 / 2.0;
        final List<FramePoint> points = frame.points();
        for (int i = 1; i < points.size(); i++) {
            final FramePoint from = points.get(i - 1);
            final FramePoint to = points.get(i);
            // Only the horizontal part is used, so the band stays level across its width while
            // following the points' heights.
            final Vec3 along = new Vec3(to.position().x - from.position().x, 0.0, to.position().z - from.position().z);
            // A purely vertical step has no sideways direction for the band.
            if (to.breakBefore() || along.lengthSqr() < 1.0E-8) {
                continue;
            }
            // Perpendicular to the step and half the width long, so the band is centred on the
            // route.
            final Vec3 side = new Vec3(-along.z, 0.0, along.x).normalize().scale(half);
            final Vec3 start = from.position().subtract(camera);
            final Vec3 end = to.position().subtract(camera);
            vertex(consumer, pose, start.subtract(side), from.color(), from.light(), 0.0f, 0.0f, UP);
            vertex(consumer, pose, start.add(side), from.color(), from.light(), 0.0f, 1.0f, UP);
            vertex(consumer, pose, end.add(side), to.color(), to.light(), 1.0f, 1.0f, UP);
            vertex(consumer, pose, end.subtract(side), to.color(), to.light(), 1.0f, 0.0f, UP);
        }
    }

    private static void vertex(
        final VertexConsumer consumer,
        final PoseStack.Pose pose,
        final Vec3 position,
        final int color,
        final int light,
        final float u,
        final float v,
        final Vec3 normal
    ) {
        // The only float cast, made after positions were made camera-relative.
        consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private List<TrailsModule.RoutePoint> smoothed(final TrailsModule.RouteSnapshot snapshot) {
        final double amount = this.trails.smoothing.get();
        // Rebuilt only for a new trail, a changed route or a changed setting; otherwise the last
        // result is reused frame after frame.
        if (snapshot.session() != this.smoothedSession
            || snapshot.revision() != this.smoothedRevision
            || amount != this.smoothedAmount) {
            this.smoothedPoints = smooth(snapshot.points(), amount);
            this.smoothedSession = snapshot.session();
            this.smoothedRevision = snapshot.revision();
            this.smoothedAmount = amount;
        }
        return this.smoothedPoints;
    }

    /**
     * Every 20 points of smoothing (rounded) add one pass; a pass replaces each inner point of a run
     * by (previous + 2 * point + next) / 4. The first and last point of a run never move, so runs
     * stay apart.
     */
    private static List<TrailsModule.RoutePoint> smooth(final List<TrailsModule.RoutePoint> points, final double amount) {
        // e.g. amount 30 gives round(1.5) = 2 passes, and 9 gives none.
        final long passes = Math.round(amount / 20.0);
        List<TrailsModule.RoutePoint> current = points;
        for (long pass = 0; pass < passes; pass++) {
            final List<TrailsModule.RoutePoint> next = new ArrayList<>(current.size());
            for (int i = 0; i < current.size(); i++) {
                final TrailsModule.RoutePoint point = current.get(i);
                // A run ends at the first point, at a point that starts a run, at the last point,
                // and just before a run start.
                if (i == 0 || point.breakBefore() || i == current.size() - 1 || current.get(i + 1).breakBefore()) {
                    next.add(point);
                    continue;
                }
                // Neighbours come from the previous pass, not from next, so a pass never reads its
                // own output.
                final Vec3 position = current.get(i - 1).position()
                    .add(point.position().scale(2.0))
                    .add(current.get(i + 1).position())
                    .scale(0.25);
                // Keeps the recorded time, so fading still follows the original point; breakBefore
                // can be false because run starts are never replaced.
                next.add(new TrailsModule.RoutePoint(position, point.createdAtMillis(), false));
            }
            current = next;
        }
        // An unmodifiable copy; with zero passes it copies the snapshot's points unchanged.
        return List.copyOf(current);
    }

    /**
     * Under FADE: 1 when created, falling linearly to 0 once the lifetime in seconds has passed.
     * PERSISTENT points stay at 1.
     */
    private static double lifeLeft(final boolean fading, final long createdAtMillis, final double seconds, final long now) {
        if (!fading) {
            return 1.0;
        }
        // e.g. a 3 s lifetime at 1500 ms old gives 1 - 1500 / 3000 = 0.5; a creation time ahead of
        // now clamps to 1.
        final double left = 1.0 - (now - createdAtMillis) / (seconds * 1000.0);
        return Math.max(0.0, Math.min(1.0, left));
    }

    /**
     * Scales the colour's alpha by the factor (clamped to [0, 1]). With rainbow on, the RGB part is
     * replaced by a hue that turns with time and shifts a little for each point along the trail.
     */
    private int tint(final int argb, final double alphaFactor, final long now, final int index) {
        // >>> keeps the alpha byte positive; e.g. alpha 255 at factor 0.5 gives round(127.5) =
        // 128.
        final int alpha = (int) Math.round((argb >>> 24) * Math.max(0.0, Math.min(1.0, alphaFactor)));
        int rgb = argb & 0xFFFFFF;
        if (this.trails.rainbow.get()) {
            final double hue = now / RAINBOW_CYCLE_MILLIS + index * RAINBOW_HUE_PER_POINT;
            // Only the hue's fractional part is used, at saturation 0.75 and full brightness; the
            // alpha byte HSBtoRGB sets is masked off.
            rgb = Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75f, 1.0f) & 0xFFFFFF;
        }
        return (alpha << 24) | rgb;
    }

    /**
     * fraction 0 gives from and 1 gives to; e.g. channels 0 and 255 at 0.5 give 128.
     */
    private static int blend(final int from, final int to, final float fraction) {
        int blended = 0;
        // Each 8-bit channel (blue, green, red, alpha) is mixed on its own.
        for (int shift = 0; shift < 32; shift += 8) {
            final int a = (from >>> shift) & 0xFF;
            final int b = (to >>> shift) & 0xFF;
            // >>> reads the top channel without sign extension.
            blended |= Math.round(a + (b - a) * fraction) << shift;
        }
        return blended;
    }

    private static Vec3 axis(final Matrix4f rotation, final float x, final float y, final float z) {
        final Vector3f direction = rotation.transformDirection(new Vector3f(x, y, z));
        return new Vec3(direction.x, direction.y, direction.z);
    }

    /**
     * mode is null only in NOTHING.
     */
    private record Frame(TrailsModule.TrailMode mode, Identifier texture, double width, List<FramePoint> points) {}

    /** forward is set only for paws, breakBefore only for routes. */
    private record FramePoint(Vec3 position, Vec3 forward, double size, int color, int light, boolean breakBefore) {}
}
