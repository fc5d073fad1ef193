package dev.trails.mc26_2;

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
 * Draws the trail. Extraction runs on the game thread and copies the visible part of the module
 * into a frame; submission turns that frame into camera-relative quads.
 */
final class TrailRenderer {

    private static final Identifier PAW_TEXTURE = TrailsClient.id("textures/paw.png");
    private static final Identifier TRAIL_TEXTURE = TrailsClient.id("textures/trail.png");
    /**
     * Its mode is null, but submit returns on an empty frame before it switches on the mode.
     */
    private static final Frame EMPTY_FRAME = new Frame(null, TRAIL_TEXTURE, 0.0, List.of());
    // The rainbow hue turns once every 4 seconds, and each point along the trail is 0.02 turn on.
    private static final double RAINBOW_PERIOD_MILLIS = 4000.0;
    private static final double RAINBOW_STEP = 0.02;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final TrailsModule trails;
    /**
     * Replaced whole by extract; submit reads it once per draw.
     */
    private Frame frame = EMPTY_FRAME;
    // Cached smoothed route, rebuilt only when the session, revision or smoothing value changes.
    private long smoothedSession = Long.MIN_VALUE;
    private long smoothedRevision = Long.MIN_VALUE;
    /**
     * NaN never equals any amount, so the first call always builds the smoothed route.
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
        // A disabled trail stores the empty frame, so submit draws nothing.
        if (!trails.enabled()) {
            frame = EMPTY_FRAME;
            return;
        }
        Vec3 camera = event.getRenderState().cameraRenderState.pos;
        double distance = trails.renderDistance.get();
        // Distances are compared squared, so no square root is taken per point.
        double maximumSquared = distance * distance;
        long now = Util.getMillis();
        // A switch expression must cover every mode, so a new mode does not compile until it is
        // handled here.
        frame = switch (trails.mode.get()) {
            case CAT_PAWS -> extractPaws(camera, maximumSquared, now);
            case PARTICLE -> extractParticles(camera, maximumSquared, now);
            case LINE, RIBBON -> extractRoute(camera, maximumSquared, now);
        };
    }

    private Frame extractPaws(Vec3 camera, double maximumSquared, long now) {
        List<Point> points = new ArrayList<>();
        List<PawSupport.LitPaw> paws = trails.litPaws(mark -> mark.position().distanceToSqr(camera) <= maximumSquared);
        for (PawSupport.LitPaw paw : paws) {
            TrailsModule.PawMark mark = paw.mark();
            double left = lifeLeft(mark.createdAtMillis(), trails.pawFadeDuration.get(), now);
            // points.size() is this paw's index in the frame, which staggers the rainbow hue along
            // the trail.
            int color = color(trails.pawColor.argb(), trails.pawOpacity.get() * left, now, points.size());
            // Paws fade in alpha only; their size stays at the setting.
            points.add(new Point(mark.position(), mark.forward(), trails.pawSize.get(), color, paw.lightCoords(), false));
        }
        return new Frame(TrailsModule.TrailMode.CAT_PAWS, PAW_TEXTURE, 0.0, points);
    }

    private Frame extractParticles(Vec3 camera, double maximumSquared, long now) {
        TrailsModule.ParticleStyle style = trails.particleStyle.get();
        List<TrailLighting.LitParticle> particles = trails.lightingSnapshot(trails.glow.get()).particles(
            trails.particlePoints(), style, now, position -> position.distanceToSqr(camera) <= maximumSquared);
        List<Point> points = new ArrayList<>();
        for (TrailLighting.LitParticle particle : particles) {
            double left = lifeLeft(particle.point().createdAtMillis(), trails.particleLifetime.get(), now);
            // The shrink follows the fade only when the "Shrink while fading" setting is on.
            double size = trails.particleSize.get() * (trails.particleFade.get() ? left : 1.0);
            int color = color(trails.color.argb(), trails.opacity.get() * left, now, points.size());
            points.add(new Point(particle.position(), null, size, color, particle.lightCoords(), false));
        }
        // The style name is lower-cased with Locale.ROOT, so the texture path does not depend on
        // the user's locale.
        Identifier texture = TrailsClient.id("textures/particle/" + style.name().toLowerCase(Locale.ROOT) + ".png");
        return new Frame(TrailsModule.TrailMode.PARTICLE, texture, 0.0, points);
    }

    private Frame extractRoute(Vec3 camera, double maximumSquared, long now) {
        // One lighting snapshot per frame, so each block's light is looked up once.
        TrailLighting lighting = trails.lightingSnapshot(trails.glow.get());
        List<Point> points = new ArrayList<>();
        boolean gap = false;
        // The smoothed list is cached, so this loop does no smoothing while the route and setting
        // are unchanged.
        for (TrailsModule.RoutePoint point : smoothedRoute(trails.routeSnapshot())) {
            int light = lighting.at(point.position());
            // A point too far away or in an unloaded block is not drawn, and the next drawn point
            // starts a new run so no segment spans the gap.
            if (point.position().distanceToSqr(camera) > maximumSquared || light == TrailLighting.UNAVAILABLE) {
                gap = true;
                continue;
            }
            double left = lifeLeft(point.createdAtMillis(), trails.fadeDuration.get(), now);
            // points.size() counts only drawn points, so a skipped point does not shift the hue of
            // the rest.
            int color = color(trails.color.argb(), trails.opacity.get() * left, now, points.size());
            // Line and ribbon draw no segment that ends at a point marked breakBefore.
            points.add(new Point(point.position(), null, 0.0, color, light, point.breakBefore() || gap));
            gap = false;
        }
        // The frame keeps LINE or RIBBON, so submit picks the matching draw.
        return new Frame(trails.mode.get(), TRAIL_TEXTURE, trails.lineWidth.get(), points);
    }

    private void submit(LevelRenderContext context) {
        // Read once into a local, so the whole draw uses one frame even if extract stores a new
        // one meanwhile.
        Frame drawn = frame;
        if (drawn.points().isEmpty()) {
            return;
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        context.submitNodeCollector().submitCustomGeometry(
            context.poseStack(),
            Platform.emissive(drawn.texture()),
            (pose, consumer) -> {
                switch (drawn.mode()) {
                    case CAT_PAWS -> drawPaws(drawn, camera.pos, pose, consumer);
                    case PARTICLE -> drawParticles(drawn, camera, pose, consumer);
                    case LINE -> drawLine(drawn, camera, pose, consumer);
                    case RIBBON -> drawRibbon(drawn, camera.pos, pose, consumer);
                }
            });
    }

    private static void drawPaws(Frame frame, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
        for (Point paw : frame.points()) {
            double half = paw.size() / 2.0;
            // Positions are made camera-relative before the float cast in quad, which keeps
            // precision far from the world origin.
            Vec3 center = paw.position().subtract(camera);
            // The texture's top edge (v = 0) faces the way the player walked.
            Vec3 ahead = paw.forward().scale(half);
            // forward turned a quarter turn in the horizontal plane; it has forward's length, so a
            // unit, level forward gives a square paw.
            Vec3 right = new Vec3(-paw.forward().z, 0.0, paw.forward().x).scale(half);
            Vec3 leftSide = center.subtract(right);
            Vec3 rightSide = center.add(right);
            // Corners run front-left, back-left, back-right, front-right, matching u/v 00, 01, 11,
            // 10.
            quad(consumer, pose, UP,
                leftSide.add(ahead), leftSide.subtract(ahead), rightSide.subtract(ahead), rightSide.add(ahead),
                paw.color(), paw.light(), paw.color(), paw.light());
        }
    }

    private static void drawParticles(
        Frame frame,
        CameraRenderState camera,
        PoseStack.Pose pose,
        VertexConsumer consumer
    ) {
        // Inverting the view rotation turns the screen's axes into world directions, so every
        // square faces the camera.
        Matrix4f toWorld = new Matrix4f(camera.viewRotationMatrix).invert();
        Vec3 screenRight = worldDirection(toWorld, 1.0F, 0.0F, 0.0F);
        Vec3 screenUp = worldDirection(toWorld, 0.0F, 1.0F, 0.0F);
        // Used as the normal, so every square is lit as facing the viewer.
        Vec3 towardCamera = worldDirection(toWorld, 0.0F, 0.0F, 1.0F);
        for (Point particle : frame.points()) {
            double half = particle.size() / 2.0;
            Vec3 center = particle.position().subtract(camera.pos);
            Vec3 right = screenRight.scale(half);
            Vec3 up = screenUp.scale(half);
            quad(consumer, pose, towardCamera,
                center.subtract(right).add(up), center.subtract(right).subtract(up),
                center.add(right).subtract(up), center.add(right).add(up),
                particle.color(), particle.light(), particle.color(), particle.light());
        }
    }

    private static void drawLine(Frame frame, CameraRenderState camera, PoseStack.Pose pose, VertexConsumer consumer) {
        Minecraft client = Minecraft.getInstance();
        // Built on every draw with the current window size, so a resize takes effect on the next
        // frame.
        LineGeometry geometry = new LineGeometry(camera.viewRotationMatrix, camera.projectionMatrix,
            client.getWindow().getWidth(), client.getWindow().getHeight());
        List<Point> points = frame.points();
        // Starts at 1, since each segment joins a point to the one before it; fewer than two
        // points draw nothing.
        for (int index = 1; index < points.size(); index++) {
            Point from = points.get(index - 1);
            Point to = points.get(index);
            if (to.breakBefore()) {
                continue;
            }
            LineGeometry.Quad line = geometry.expand(
                from.position().subtract(camera.pos), to.position().subtract(camera.pos), (float) frame.width());
            if (line == null) {
                continue;
            }
            // When the segment was cut at the camera plane, its ends take the colour and light of
            // the points where the cuts fell.
            quad(consumer, pose, UP,
                line.startLeft(), line.startRight(), line.endRight(), line.endLeft(),
                blend(from.color(), to.color(), line.startFraction()),
                TrailLighting.interpolate(from.light(), to.light(), line.startFraction()),
                blend(from.color(), to.color(), line.endFraction()),
                TrailLighting.interpolate(from.light(), to.light(), line.endFraction()));
        }
    }

    private static void drawRibbon(Frame frame, Vec3 camera, PoseStack.Pose pose, VertexConsumer consumer) {
        // Width is counted in sixteenths of a block (texture pixels), so 3 gives a band 3/16 wide.
        double half = frame.width() / 16.0 / 2.0;
        List<Point> points = frame.points();
        for (int index = 1; index < points.size(); index++) {
            Point from = points.get(index - 1);
            Point to = points.get(index);
            // Only the horizontal part is used, so the band stays level across its width while
            // following the points' heights.
            Vec3 along = new Vec3(to.position().x - from.position().x, 0.0, to.position().z - from.position().z);
            // A purely vertical segment has no sideways direction for the band, so it is skipped.
            if (to.breakBefore() || along.lengthSqr() < 1.0E-8) {
                continue;
            }
            // Perpendicular to the step and half the width long, so the band is centred on the
            // route.
            Vec3 side = new Vec3(-along.z, 0.0, along.x).normalize().scale(half);
            Vec3 start = from.position().subtract(camera);
            Vec3 end = to.position().subtract(camera);
            quad(consumer, pose, UP,
                start.subtract(side), start.add(side), end.add(side), end.subtract(side),
                from.color(), from.light(), to.color(), to.light());
        }
    }

    /**
     * Emits one quad: the first two corners take the start colour and light and u = 0, the last two
     * the end ones and u = 1; v runs 0, 1, 1, 0.
     */
    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, Vec3 normal, Vec3 first, Vec3 second,
        Vec3 third, Vec3 fourth, int startColor, int startLight, int endColor, int endLight) {
        Vec3[] corners = {first, second, third, fourth};
        for (int corner = 0; corner < 4; corner++) {
            boolean end = corner >= 2;
            Vec3 position = corners[corner];
            // The only float cast, made after positions were made camera-relative.
            consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(end ? endColor : startColor)
                .setUv(end ? 1.0F : 0.0F, corner == 1 || corner == 2 ? 1.0F : 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(end ? endLight : startLight)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        }
    }

    private List<TrailsModule.RoutePoint> smoothedRoute(TrailsModule.RouteSnapshot snapshot) {
        double amount = trails.smoothing.get();
        if (snapshot.session() != smoothedSession
            || snapshot.revision() != smoothedRevision
            || amount != smoothedAmount) {
            smoothedRoute = smooth(snapshot.points(), amount);
            smoothedSession = snapshot.session();
            smoothedRevision = snapshot.revision();
            smoothedAmount = amount;
        }
        return smoothedRoute;
    }

    /**
     * Runs round(amount / 20) passes, so 0 keeps the samples and 100 gives five. Each pass moves
     * every inner point of a run to the 1-2-1 weighted mean of itself and its neighbours from the
     * previous pass; the ends of a run stay put, so runs never join.
     */
    private static List<TrailsModule.RoutePoint> smooth(List<TrailsModule.RoutePoint> points, double amount) {
        List<TrailsModule.RoutePoint> current = points;
        // e.g. amount 30 gives round(1.5) = 2 passes, and 9 gives none.
        for (int pass = (int) Math.round(amount / 20.0); pass > 0; pass--) {
            List<TrailsModule.RoutePoint> next = new ArrayList<>(current.size());
            for (int index = 0; index < current.size(); index++) {
                TrailsModule.RoutePoint point = current.get(index);
                // A run ends at the first point, at a point that starts a run, at the last point,
                // and just before a run start.
                boolean endOfRun = index == 0
                    || point.breakBefore()
                    || index == current.size() - 1
                    || current.get(index + 1).breakBefore();
                if (endOfRun) {
                    next.add(point);
                    continue;
                }
                // Neighbours come from the previous pass, not from next, so a pass never reads its
                // own output.
                Vec3 mean = current.get(index - 1).position()
                    .add(point.position().scale(2.0))
                    .add(current.get(index + 1).position())
                    .scale(0.25);
                // Keeps the recorded time, so fading still follows the original point; breakBefore
                // can be false because run starts are never replaced.
                next.add(new TrailsModule.RoutePoint(mean, point.createdAtMillis(), false));
            }
            current = next;
        }
        // An unmodifiable copy; with zero passes it copies the snapshot's points unchanged.
        return List.copyOf(current);
    }

    /**
     * The share of a lifetime still left under FADE, from 1 when made down to 0 when it runs out;
     * PERSISTENT trails always have all of it.
     */
    private double lifeLeft(long createdAtMillis, double seconds, long now) {
        if (trails.lifetimeMode.get() != TrailsModule.LifetimeMode.FADE) {
            return 1.0;
        }
        // e.g. a 3 s lifetime at 1500 ms old gives 1 - 0.5 = 0.5; a creation time ahead of now
        // clamps to 1.
        double age = (now - createdAtMillis) / (seconds * 1000.0);
        return Math.max(0.0, Math.min(1.0, 1.0 - age));
    }

    private int color(int argb, double alphaFactor, long now, int index) {
        // The colour's own alpha is scaled by the factor; rainbow replaces only the RGB part.
        int alpha = (int) Math.round((argb >>> 24) * Math.max(0.0, Math.min(1.0, alphaFactor)));
        int rgb = argb & 0xFFFFFF;
        if (trails.rainbow.get()) {
            double hue = now / RAINBOW_PERIOD_MILLIS + index * RAINBOW_STEP;
            // Only the hue's fractional part is used, at saturation 0.75 and full brightness; the
            // alpha byte HSBtoRGB sets is masked off.
            rgb = Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75F, 1.0F) & 0xFFFFFF;
        }
        return (alpha << 24) | rgb;
    }

    /**
     * fraction 0 gives from and 1 gives to; e.g. channels 0 and 255 at 0.5 give 128.
     */
    private static int blend(int from, int to, float fraction) {
        // Each 8-bit ARGB channel is blended on its own so none carries into the next.
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int start = (from >>> shift) & 0xFF;
            int end = (to >>> shift) & 0xFF;
            // >>> reads the top channel without sign extension.
            result |= Math.round(start + (end - start) * fraction) << shift;
        }
        return result;
    }

    private static Vec3 worldDirection(Matrix4f toWorld, float x, float y, float z) {
        Vector3f direction = toWorld.transformDirection(new Vector3f(x, y, z));
        return new Vec3(direction.x, direction.y, direction.z);
    }

    /** One drawn point: where, its colour and light, and for routes whether a new run starts. */
    private record Point(Vec3 position, Vec3 forward, double size, int color, int light, boolean breakBefore) {}

    /**
     * mode is null only in EMPTY_FRAME.
     */
    private record Frame(TrailsModule.TrailMode mode, Identifier texture, double width, List<Point> points) {}
}
