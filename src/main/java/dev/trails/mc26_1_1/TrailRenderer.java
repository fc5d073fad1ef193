/*
 * Turns the trail module's state into world geometry in two stages handed to Platform. extract
 * reads settings, route, paws, particles and lighting, and stores a Frame of Points whose colour,
 * fade alpha and light are already worked out. submit reads the stored frame and emits
 * camera-relative quads for the frame's mode. The frame field is the only state both stages use,
 * and extract assigns it only once its point list is complete. A smoothed route is cached across
 * frames.
 */
package dev.trails.mc26_1_1;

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

final class TrailRenderer {
    private static final Identifier PAW_TEXTURE = TrailsClient.id("textures/paw.png");
    private static final Identifier TRAIL_TEXTURE = TrailsClient.id("textures/trail.png");
    /**
     * Means nothing to draw: its empty point list makes submit return before it switches on the
     * null mode.
     */
    private static final Frame EMPTY = new Frame(null, TRAIL_TEXTURE, 0.0, List.of());
    /** The rainbow hue turns once per period and shifts a step per point. */
    private static final double RAINBOW_PERIOD_MILLIS = 4000.0;
    /**
     * Hue moves 0.02 of a turn per point, so points 50 apart share a hue and point 25 sits half a
     * turn from point 0.
     */
    private static final double RAINBOW_STEP = 0.02;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * forward is set only for paws, and size only for paws and particles; breakBefore marks a
     * point that no segment may join to the point before it.
     */
    private record Point(Vec3 position, Vec3 forward, double size, int color, int light, boolean breakBefore) {}

    private record Frame(TrailsModule.TrailMode mode, Identifier texture, double width, List<Point> points) {}

    private final TrailsModule trails;
    private Frame frame = EMPTY;
    private long smoothedSession = Long.MIN_VALUE;
    private long smoothedRevision = Long.MIN_VALUE;
    /**
     * NaN is unequal to every amount, so the first smoothedRoute call always rebuilds, whatever
     * the snapshot's session and revision are.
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
            // Storing EMPTY rather than keeping the last frame stops submit from drawing the old
            // trail while trails are off.
            frame = EMPTY;
            return;
        }
        Vec3 camera = event.getRenderState().cameraRenderState.pos;
        // Squared so it can be compared with distanceToSqr without a square root per point; a
        // render distance of 64 gives 4096.
        double maxSq = trails.renderDistance.get() * trails.renderDistance.get();
        long now = Util.getMillis();
        boolean fading = trails.lifetimeMode.get() == TrailsModule.LifetimeMode.FADE;
        TrailsModule.TrailMode mode = trails.mode.get();
        List<Point> points = new ArrayList<>();

        switch (mode) {
            case CAT_PAWS -> {
                for (var paw : trails.litPaws(mark -> mark.position().distanceToSqr(camera) <= maxSq)) {
                    var mark = paw.mark();
                    double life = fading ? lifeLeft(mark.createdAtMillis(), trails.pawFadeDuration.get(), now) : 1.0;
                    // points.size() is this point's index in the frame, so the rainbow offset
                    // counts only the points that are drawn.
                    int color = color(trails.pawColor.argb(), trails.pawOpacity.get() * life, now, points.size());
                    points.add(new Point(mark.position(), mark.forward(), trails.pawSize.get(), color, paw.lightCoords(), false));
                }
                frame = new Frame(mode, PAW_TEXTURE, 0.0, points);
            }
            case PARTICLE -> {
                var style = trails.particleStyle.get();
                var particles = trails.lightingSnapshot(trails.glow.get())
                        .particles(trails.particlePoints(), style, now, position -> position.distanceToSqr(camera) <= maxSq);
                for (var particle : particles) {
                    double life = fading ? lifeLeft(particle.point().createdAtMillis(), trails.particleLifetime.get(), now) : 1.0;
                    // Shrinks only with "shrink while fading" on.
                    double size = trails.particleSize.get() * (trails.particleFade.get() ? life : 1.0);
                    int color = color(trails.color.argb(), trails.opacity.get() * life, now, points.size());
                    points.add(new Point(particle.position(), null, size, color, particle.lightCoords(), false));
                }
                // The path comes from the style's enum name in lower case, so each style needs a
                // matching png under textures/particle.
                var texture = TrailsClient.id("textures/particle/" + style.name().toLowerCase(Locale.ROOT) + ".png");
                frame = new Frame(mode, texture, 0.0, points);
            }
            case LINE, RIBBON -> {
                var lighting = trails.lightingSnapshot(trails.glow.get());
                // No segment spans a left-out point.
                boolean gap = false;
                // Smoothing runs on the whole route before the distance and light tests, so points
                // left out here do not change the shape of the rest.
                for (var point : smoothedRoute(trails.routeSnapshot())) {
                    int light = lighting.at(point.position());
                    // A point is left out when it lies beyond render distance or the lighting
                    // snapshot has no light for it.
                    if (point.position().distanceToSqr(camera) > maxSq || light == TrailLighting.UNAVAILABLE) {
                        gap = true;
                        continue;
                    }
                    double life = fading ? lifeLeft(point.createdAtMillis(), trails.fadeDuration.get(), now) : 1.0;
                    int color = color(trails.color.argb(), trails.opacity.get() * life, now, points.size());
                    // Example: if route point 5 is left out, point 6 gets breakBefore, so drawLine
                    // and drawRibbon skip the segment from point 4 to point 6.
                    points.add(new Point(point.position(), null, 0.0, color, light, point.breakBefore() || gap));
                    // Reset after each drawn point, so only the point right after a gap is marked.
                    gap = false;
                }
                frame = new Frame(mode, TRAIL_TEXTURE, trails.lineWidth.get(), points);
            }
        }
    }

    private void submit(LevelRenderContext context) {
        // Read once so that the draw callback, which captures current, works on a single frame
        // even if extract stores a new one before the callback runs.
        Frame current = frame;
        if (current.points().isEmpty()) return;
        var camera = context.levelState().cameraRenderState;
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), Platform.emissive(current.texture()),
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
     * Lays each paw flat, centred on its mark: ahead runs along forward, and right is forward
     * turned a quarter turn about the vertical axis, each scaled to half the size.
     */
    private static void drawPaws(Frame frame, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
        for (Point paw : frame.points()) {
            double half = paw.size() / 2.0;
            Vec3 center = paw.position().subtract(camera);
            // The texture's top (v = 0) points the way the player walked.
            Vec3 ahead = paw.forward().scale(half);
            Vec3 right = new Vec3(-paw.forward().z, 0.0, paw.forward().x).scale(half);
            quad(consumer, pose, center.subtract(right).add(ahead), center.subtract(right).subtract(ahead),
                    center.add(right).subtract(ahead), center.add(right).add(ahead),
                    paw.color(), paw.color(), paw.light(), paw.light(), UP);
        }
    }

    /**
     * Emits one square of side size per particle, turned to face the camera; the screen axes are
     * worked out once for the whole frame.
     */
    private static void drawParticles(Frame frame, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
        // Screen right, up and towards-viewer in world directions, so squares face the camera.
        var inverse = new Matrix4f(camera.viewRotationMatrix).invert();
        Vec3 screenRight = toVec3(inverse.transformDirection(new Vector3f(1f, 0f, 0f)));
        Vec3 screenUp = toVec3(inverse.transformDirection(new Vector3f(0f, 1f, 0f)));
        Vec3 normal = toVec3(inverse.transformDirection(new Vector3f(0f, 0f, 1f)));
        for (Point particle : frame.points()) {
            double half = particle.size() / 2.0;
            Vec3 center = particle.position().subtract(camera.pos);
            Vec3 right = screenRight.scale(half);
            Vec3 up = screenUp.scale(half);
            quad(consumer, pose, center.subtract(right).add(up), center.subtract(right).subtract(up),
                    center.add(right).subtract(up), center.add(right).add(up),
                    particle.color(), particle.color(), particle.light(), particle.light(), normal);
        }
    }

    /**
     * Widens each joined segment into a quad through LineGeometry, which is built from the view
     * and projection matrices and the window size; when expand returns null, the segment draws
     * nothing.
     */
    private static void drawLine(Frame frame, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
        var window = Minecraft.getInstance().getWindow();
        LineGeometry geometry = new LineGeometry(camera.viewRotationMatrix, camera.projectionMatrix,
                window.getWidth(), window.getHeight());
        List<Point> points = frame.points();
        for (int i = 1; i < points.size(); i++) {
            Point from = points.get(i - 1);
            Point to = points.get(i);
            if (to.breakBefore()) continue;
            var band = geometry.expand(from.position().subtract(camera.pos),
                    to.position().subtract(camera.pos), (float) frame.width());
            if (band == null) continue;
            // A segment cut at the camera plane takes the colour and light found at the cut.
            float s = band.startFraction();
            float e = band.endFraction();
            quad(consumer, pose, band.startLeft(), band.startRight(), band.endRight(), band.endLeft(),
                    blend(from.color(), to.color(), s), blend(from.color(), to.color(), e),
                    TrailLighting.interpolate(from.light(), to.light(), s),
                    TrailLighting.interpolate(from.light(), to.light(), e), UP);
        }
    }

    /**
     * Lays a flat horizontal band along each segment: a width setting of 4 gives half = 0.125, so
     * the band is a quarter of a block wide.
     */
    private static void drawRibbon(Frame frame, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
        // Width is in texture pixels, sixteen to a block.
        double half = frame.width() / 16.0 / 2.0;
        List<Point> points = frame.points();
        for (int i = 1; i < points.size(); i++) {
            Point from = points.get(i - 1);
            Point to = points.get(i);
            // Only the horizontal direction decides the side, so the band never tilts sideways,
            // while its ends keep their own heights and it can still slope.
            Vec3 along = new Vec3(to.position().x - from.position().x, 0.0, to.position().z - from.position().z);
            // A vertical step has no side.
            if (to.breakBefore() || along.lengthSqr() < 1.0e-8) continue;
            Vec3 side = new Vec3(-along.z, 0.0, along.x).normalize().scale(half);
            Vec3 a = from.position().subtract(camera);
            Vec3 b = to.position().subtract(camera);
            // u runs along the segment and v across it, so each segment shows the whole texture
            // once, stretched to the segment's length.
            quad(consumer, pose, a.subtract(side), a.add(side), b.add(side), b.subtract(side),
                    from.color(), to.color(), from.light(), to.light(), UP);
        }
    }

    /** UVs run (0, 0), (0, 1), (1, 1), (1, 0); a and b take the start colour and light. */
    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int startColor, int endColor, int startLight, int endLight, Vec3 normal) {
        vertex(consumer, pose, a, startColor, 0f, 0f, startLight, normal);
        vertex(consumer, pose, b, startColor, 0f, 1f, startLight, normal);
        vertex(consumer, pose, c, endColor, 1f, 1f, endLight, normal);
        vertex(consumer, pose, d, endColor, 1f, 0f, endLight, normal);
    }

    /**
     * Every vertex gets the fixed no-overlay value, and the normal is passed together with the
     * pose so that the pose is applied to it as well.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 position, int color,
            float u, float v, int light, Vec3 normal) {
        consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private List<TrailsModule.RoutePoint> smoothedRoute(TrailsModule.RouteSnapshot snapshot) {
        // Rebuilt only for a new session, a changed route or a changed smoothing value.
        double amount = trails.smoothing.get();
        if (snapshot.session() != smoothedSession || snapshot.revision() != smoothedRevision || amount != smoothedAmount) {
            smoothedRoute = smooth(snapshot.points(), amount);
            smoothedSession = snapshot.session();
            smoothedRevision = snapshot.revision();
            smoothedAmount = amount;
        }
        return smoothedRoute;
    }

    /**
     * round(amount / 20) passes (0 keeps the samples, 100 gives five), each a 1-2-1 average of inner
     * points; the ends of each run stay put, so runs never join.
     */
    private static List<TrailsModule.RoutePoint> smooth(List<TrailsModule.RoutePoint> route, double amount) {
        // Math.round rounds halves up: an amount of 50 gives round(2.5) = 3 passes, while 45 gives
        // 2.
        int passes = (int) Math.round(amount / 20.0);
        List<TrailsModule.RoutePoint> current = route;
        for (int pass = 0; pass < passes; pass++) {
            List<TrailsModule.RoutePoint> smoothed = new ArrayList<>(current.size());
            for (int i = 0; i < current.size(); i++) {
                var point = current.get(i);
                // A point starts a run at index 0 or when its breakBefore is set; a one-point run
                // counts as both first and last, so it is kept as it is.
                boolean first = i == 0 || point.breakBefore();
                boolean last = i == current.size() - 1 || current.get(i + 1).breakBefore();
                if (first || last) {
                    smoothed.add(point);
                    continue;
                }
                // Example: neighbours at x = 0 and x = 4 around a point at x = 0 give (0 + 0 + 4)
                // / 4 = 1.
                Vec3 position = current.get(i - 1).position()
                        .add(point.position().scale(2.0))
                        .add(current.get(i + 1).position())
                        .scale(0.25);
                // The creation time is kept, so smoothing leaves fading unchanged; breakBefore is
                // false because an inner point never starts a run.
                smoothed.add(new TrailsModule.RoutePoint(position, point.createdAtMillis(), false));
            }
            current = smoothed;
        }
        return List.copyOf(current);
    }

    private static double lifeLeft(long createdAtMillis, double seconds, long now) {
        // Falls linearly from 1 when created to 0 after the given seconds.
        double age = (now - createdAtMillis) / (seconds * 1000.0);
        return Math.max(0.0, Math.min(1.0, 1.0 - age));
    }

    /** The colour's alpha times the factor; rainbow swaps the RGB for a hue moving with time and index. */
    private int color(int argb, double alphaFactor, long now, int index) {
        // Example: alpha 255 with a factor of 0.5 gives round(127.5) = 128; the factor is clamped
        // to the range 0 to 1 first.
        int alpha = (int) Math.round((argb >>> 24) * Math.max(0.0, Math.min(1.0, alphaFactor)));
        int rgb = argb & 0xFFFFFF;
        if (trails.rainbow.get()) {
            // Example: at now = 6000 ms, point 10 has hue 1.5 + 0.2 = 1.7, of which only the
            // fraction 0.7 is used.
            double hue = now / RAINBOW_PERIOD_MILLIS + index * RAINBOW_STEP;
            // The mask drops the alpha byte that HSBtoRGB adds, so alpha still comes from the
            // fade.
            rgb = Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75f, 1f) & 0xFFFFFF;
        }
        return alpha << 24 | rgb;
    }

    private static int blend(int from, int to, float t) {
        // Each 8-bit channel on its own.
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            // Example: a channel going from 0 to 255 at t = 0.5 gives round(127.5) = 128.
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }

    private static Vec3 toVec3(Vector3f vector) {
        return new Vec3(vector.x, vector.y, vector.z);
    }
}
