/*
 * Records the player's movement as trail samples in three bounded deques: paw marks, particle
 * points and route points. onTick runs once per client tick: it restarts the trail when the level,
 * dimension or mode changes, expires old entries, prunes paw marks, and then spaces new samples
 * along the segment from the previous to the current position for the active mode.
 * sampleAlongSegment carries leftover distance across ticks so spacing stays even. Every add
 * shares a per-tick cap and a per-collection cap, and each route change bumps routeRevision so
 * routeSnapshot copies the points only when they changed. The renderer reads the data through
 * snapshot and copy methods.
 */
package dev.trails.mc26_1_1;

import dev.trails.mc26_1_1.setting.BooleanSetting;
import dev.trails.mc26_1_1.setting.ColorSetting;
import dev.trails.mc26_1_1.setting.EnumSetting;
import dev.trails.mc26_1_1.setting.NumberSetting;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class TrailsModule extends TrailSettings {
    public enum TrailMode {
        CAT_PAWS, PARTICLE, LINE, RIBBON
    }

    public enum LifetimeMode {
        FADE, PERSISTENT
    }

    public enum ParticleStyle {
        SPARKLE, DUST, ORBS, HEARTS
    }

    /**
     * supportPosition is the immutable position of the block the downward ray struck.
     */
    public record PawMark(Vec3 position, Vec3 forward, long createdAtMillis, BlockPos supportPosition) {
    }

    /**
     * phase comes from noise scaled into the range 0 to 2π.
     */
    public record ParticlePoint(Vec3 position, long createdAtMillis, float phase) {
    }

    /**
     * breakBefore is true for a trail's first point and for the first point after a jump of more
     * than 4 blocks, marking a gap before it.
     */
    public record RoutePoint(Vec3 position, long createdAtMillis, boolean breakBefore) {
    }

    /**
     * session changes on every clear and revision on every route change, so a consumer can tell a
     * new snapshot from an old one.
     */
    public record RouteSnapshot(long session, long revision, List<RoutePoint> points) {
    }

    @FunctionalInterface
    private interface SampleConsumer {
        void accept(Vec3 sample);
    }

    /**
     * Squared distance: a move of more than 4 blocks in one tick counts as a teleport.
     */
    private static final double MAX_TICK_MOVEMENT_SQ = 16.0;
    /**
     * Squared threshold equal to 0.001 blocks of movement, below which a tick adds nothing.
     */
    private static final double MIN_MOVEMENT_SQ = 1.0e-6;
    static final int MAX_SAMPLES_PER_COLLECTION = 4096;
    static final int MAX_NEW_SAMPLES_PER_TICK = 128;

    public final EnumSetting<TrailMode> mode = add(new EnumSetting<>("mode", "Mode", TrailMode.CAT_PAWS, TrailMode.class));
    public final EnumSetting<LifetimeMode> lifetimeMode = add(new EnumSetting<>("lifetimeMode", "Lifetime mode", LifetimeMode.FADE, LifetimeMode.class));
    public final ColorSetting color = add(new ColorSetting("color", "Color", 0xFFFF8FD2));
    public final NumberSetting opacity = add(new NumberSetting("opacity", "Opacity", 0.78, 0.05, 1.0, 0.05));
    public final BooleanSetting glow = add(new BooleanSetting("glow", "Glow", false));
    public final NumberSetting fadeDuration = add(new NumberSetting("fadeDuration", "Fade duration", 6.0, 0.5, 60.0, 0.5));
    public final NumberSetting renderDistance = add(new NumberSetting("renderDistance", "Render distance", 64.0, 8.0, 256.0, 8.0));
    public final BooleanSetting rainbow = add(new BooleanSetting("rainbow", "Rainbow / chroma", false));

    public final ColorSetting pawColor = add(new ColorSetting("pawColor", "Paw color", 0xFFFFA8D8));
    public final NumberSetting pawSize = add(new NumberSetting("pawSize", "Paw size", 0.34, 0.14, 0.80, 0.02));
    public final NumberSetting pawOpacity = add(new NumberSetting("pawOpacity", "Paw opacity", 0.72, 0.05, 1.0, 0.05));
    public final NumberSetting stepSpacing = add(new NumberSetting("stepSpacing", "Step spacing", 0.58, 0.20, 1.50, 0.02));
    public final NumberSetting footSeparation = add(new NumberSetting("footSeparation", "Foot separation", 0.32, 0.10, 0.70, 0.02));
    public final NumberSetting pawFadeDuration = add(new NumberSetting("pawFadeDuration", "Paw fade duration", 4.0, 0.5, 30.0, 0.5));

    public final EnumSetting<ParticleStyle> particleStyle = add(new EnumSetting<>("particleStyle", "Particle style", ParticleStyle.SPARKLE, ParticleStyle.class));
    public final NumberSetting particleSize = add(new NumberSetting("particleSize", "Particle size", 0.12, 0.03, 0.60, 0.01));
    public final NumberSetting density = add(new NumberSetting("density", "Particle density", 4.0, 1.0, 12.0, 1.0));
    public final NumberSetting particleLifetime = add(new NumberSetting("particleLifetime", "Particle lifetime", 3.0, 0.5, 30.0, 0.5));
    public final BooleanSetting particleFade = add(new BooleanSetting("particleFade", "Shrink while fading", true));

    public final NumberSetting lineWidth = add(new NumberSetting("lineWidth", "Line / ribbon width", 3.0, 0.5, 12.0, 0.5));
    public final NumberSetting pointSpacing = add(new NumberSetting("pointSpacing", "Point spacing", 0.20, 0.05, 2.0, 0.05));
    public final NumberSetting smoothing = add(new NumberSetting("smoothing", "Smoothing", 60.0, 0.0, 100.0, 5.0));

    private final ArrayDeque<PawMark> pawMarks = new ArrayDeque<>();
    private final ArrayDeque<ParticlePoint> particlePoints = new ArrayDeque<>();
    private final ArrayDeque<RoutePoint> routePoints = new ArrayDeque<>();
    private ClientLevel trackedLevel;
    private ResourceKey<Level> trackedDimension;
    private TrailMode trackedMode;
    private Vec3 previousPosition;
    private double distanceSinceSample;
    private boolean leftFoot = true;
    private long particleSequence;
    private int samplesAddedThisTick;
    private long routeRevision;
    private long trailSession;
    private long cachedSnapshotRevision = Long.MIN_VALUE;
    private List<RoutePoint> cachedSnapshotPoints = List.of();
    /**
     * cachedSnapshotRevision starts at Long.MIN_VALUE while routeRevision starts at 0, so the
     * first routeSnapshot call always builds a real snapshot.
     */
    private RouteSnapshot cachedRouteSnapshot = new RouteSnapshot(0L, Long.MIN_VALUE, List.of());

    public void onTick(Minecraft client) {
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            // With no level or player, all state is dropped, so the next valid tick starts a fresh
            // trail.
            clearTrail();
            return;
        }

        TrailMode currentMode = mode.get();
        // Start a fresh trail whenever the level instance, the dimension or the mode changes.
        if (trackedLevel != level || !Objects.equals(trackedDimension, level.dimension()) || trackedMode != currentMode) {
            clearTrail();
            trackedLevel = level;
            trackedDimension = level.dimension();
            trackedMode = currentMode;
        }
        // The per-tick cap counter is reset before any add runs this tick.
        samplesAddedThisTick = 0;
        long now = Util.getMillis();
        removeExpired(now);
        // Pruning runs only when paw marks exist, which avoids building a collision context
        // otherwise.
        if (!pawMarks.isEmpty()) {
            CollisionContext collisionContext = CollisionContext.of(player);
            PawSupport.pruneUnsupported(
                    pawMarks,
                    level::hasChunkAt,
                    pos -> level.getBlockState(pos).getCollisionShape(level, pos, collisionContext)
            );
        }

        Vec3 currentPosition = player.position();
        // The first tick after a clear only records the position; route modes also add a starting
        // point flagged breakBefore.
        if (previousPosition == null) {
            previousPosition = currentPosition;
            if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
                addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
            }
            return;
        }

        Vec3 movement = currentPosition.subtract(previousPosition);
        if (movement.lengthSqr() > MAX_TICK_MOVEMENT_SQ) {
            // Teleports are not a continuous path. Resume sampling at the new location instead of
            // interpolating across the world.
            distanceSinceSample = 0.0;
            // The new location becomes a route point with breakBefore set, so no line is drawn
            // across the jump.
            if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
                addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
            }
            previousPosition = currentPosition;
            return;
        }

        switch (currentMode) {
            case CAT_PAWS -> updatePaws(level, player, movement, currentPosition, now);
            case PARTICLE -> updateParticles(level, player, movement, currentPosition, now);
            case LINE, RIBBON -> updateRoute(movement, currentPosition, now);
        }
        previousPosition = currentPosition;
    }

    public String displayInfo() {
        return mode.displayValue();
    }

    /**
     * Returns lit snapshots of the visible paw marks, or an empty list when the tracked level is
     * no longer the current one or there is no player.
     */
    public List<PawSupport.LitPaw> litPaws(Predicate<PawMark> visible) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = trackedLevel;
        // An identity comparison rejects a level that was replaced, even if it is in the same
        // dimension.
        if (level == null || level != client.level || client.player == null) {
            return List.of();
        }
        CollisionContext collisionContext = CollisionContext.of(client.player);
        return PawSupport.snapshot(
                pawMarks,
                visible,
                level::hasChunkAt,
                pos -> level.getBlockState(pos).getCollisionShape(level, pos, collisionContext),
                pos -> Platform.lightCoords(level, pos)
        );
    }

    public TrailLighting lightingSnapshot(boolean glow) {
        ClientLevel level = trackedLevel;
        if (level == null || level != Minecraft.getInstance().level) {
            // Without a current level, report nothing as loaded and zero light.
            return new TrailLighting(glow, pos -> false, pos -> 0);
        }
        return new TrailLighting(glow, level::hasChunkAt, pos -> Platform.lightCoords(level, pos));
    }

    public List<ParticlePoint> particlePoints() {
        // List.copyOf gives the caller a fixed copy that later ticks cannot change.
        return List.copyOf(particlePoints);
    }

    public List<RoutePoint> routePoints() {
        return List.copyOf(routePoints);
    }

    public RouteSnapshot routeSnapshot() {
        // Rebuilds only when the revision moved; otherwise it returns the same snapshot object, so
        // unchanged routes cost no copy.
        if (cachedSnapshotRevision != routeRevision) {
            cachedSnapshotPoints = List.copyOf(routePoints);
            cachedSnapshotRevision = routeRevision;
            cachedRouteSnapshot = new RouteSnapshot(trailSession, routeRevision, cachedSnapshotPoints);
        }
        return cachedRouteSnapshot;
    }

    private void updatePaws(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
        // Resetting the carried distance means the first print after landing needs a full step of
        // grounded movement.
        if (!canLeaveFootprint(player)) {
            // Movement that is not a grounded step does not count towards the next footprint.
            distanceSinceSample = 0.0;
            return;
        }

        Vec3 horizontal = new Vec3(movement.x, 0.0, movement.z);
        double horizontalLengthSq = horizontal.lengthSqr();
        // Only horizontal movement drives footsteps, so standing still while falling or rising
        // leaves none.
        if (horizontalLengthSq <= MIN_MOVEMENT_SQ) {
            return;
        }
        double horizontalLength = Math.sqrt(horizontalLengthSq);
        Vec3 forward = horizontal.scale(1.0 / horizontalLength);
        // The length passed is the horizontal length while start and end stay 3D, so each step
        // advances stepSpacing horizontally and the height is interpolated along it.
        sampleAlongSegment(previousPosition, currentPosition, horizontalLength, stepSpacing.get(), sample -> {
            // right is forward turned a quarter turn in the horizontal plane: forward (1,0,0)
            // gives right (0,0,1). With separation 0.32 the left foot sits 0.16 toward -right and
            // the right foot 0.16 toward +right.
            Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
            double side = (leftFoot ? -0.5 : 0.5) * footSeparation.get();
            Vec3 foot = sample.add(right.scale(side));
            PawMark mark = findSurface(level, player, foot, forward, now);
            if (mark != null) {
                addPawMark(mark);
            }
            // The foot alternates even when no surface is found, so left and right stay in step
            // with the walking rhythm.
            leftFoot = !leftFoot;
        });
    }

    private void updateParticles(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
        double movementLengthSq = movement.lengthSqr();
        if (movementLengthSq <= MIN_MOVEMENT_SQ) {
            return;
        }
        // With density 4 the spacing is 0.25 blocks; the 0.08 floor only applies to densities
        // above 12.5.
        double particleSpacing = Math.max(0.08, 1.0 / density.get());
        Vec3 horizontal = new Vec3(movement.x, 0.0, movement.z);
        Vec3 forward;
        if (horizontal.lengthSqr() > MIN_MOVEMENT_SQ) {
            forward = horizontal.normalize();
        } else {
            double yawRadians = Math.toRadians(player.getYRot());
            forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        }
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        sampleAlongSegment(previousPosition, currentPosition, Math.sqrt(movementLengthSq), particleSpacing, sample -> {
            // The sequence restarts at 0 on every clear, so the jitter pattern repeats from the
            // start of each trail.
            long sequence = particleSequence++;
            // Offset keys 2n+1 and 2n+2 never overlap between particles; lateral jitter stays
            // within ±0.12 and vertical within ±0.05.
            double lateral = noise(sequence * 2L + 1L) * 0.12;
            double vertical = noise(sequence * 2L + 2L) * 0.05;
            double styleHeight = switch (particleStyle.get()) {
                case SPARKLE -> 0.20;
                case DUST -> 0.08;
                case ORBS -> 0.32;
                case HEARTS -> 0.45;
            };
            // Particles are placed slightly behind and beside the player so they trail after them.
            Vec3 position = sample.add(forward.scale(-0.24)).add(right.scale(lateral)).add(0.0, styleHeight + vertical, 0.0);
            addParticlePoint(new ParticlePoint(position, now, (float) ((noise(sequence + 17L) + 1.0) * Math.PI)));
        });
    }

    private void updateRoute(Vec3 movement, Vec3 currentPosition, long now) {
        double lengthSq = movement.lengthSqr();
        if (lengthSq <= MIN_MOVEMENT_SQ) {
            return;
        }
        sampleAlongSegment(previousPosition, currentPosition, Math.sqrt(lengthSq), pointSpacing.get(), sample ->
                addRoutePoint(new RoutePoint(routePosition(sample), now, false))
        );
    }

    /**
     * Places samples every spacing units along the segment, counting from where the previous
     * segment left off, and hands each one to consumer.
     */
    private void sampleAlongSegment(Vec3 start, Vec3 end, double length, double spacing, SampleConsumer consumer) {
        // Example: spacing lowered from 0.5 to 0.2 with 0.45 carried leaves 0.05, instead of a
        // negative distance to the next sample.
        if (distanceSinceSample >= spacing) {
            // Recover from a lowered spacing setting immediately instead of waiting for
            // progress the new cadence would otherwise consider impossible.
            distanceSinceSample %= spacing;
        }
        Vec3 direction = end.subtract(start).scale(1.0 / length);
        Vec3 cursor = start;
        double remaining = length;
        // Example: spacing 0.58, carried 0.3, length 1.0: samples at 0.28 and 0.86, then 0.14 is
        // carried to the next tick.
        double untilNext = spacing - distanceSinceSample;
        // The 1e-7 slack keeps a sample that lands exactly at the segment end from being lost to
        // rounding. The cap is checked here because the consumers increment samplesAddedThisTick
        // through the add methods; a paw step with no surface adds nothing and does not count.
        while (remaining + 1.0e-7 >= untilNext && samplesAddedThisTick < MAX_NEW_SAMPLES_PER_TICK) {
            cursor = cursor.add(direction.scale(untilNext));
            consumer.accept(cursor);
            remaining -= untilNext;
            distanceSinceSample = 0.0;
            untilNext = spacing;
        }
        // Once the cap is hit the leftover distance is dropped, so the next tick does not emit a
        // burst to catch up.
        if (samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            // Drop the overflow of this tick instead of carrying a deficit into the next one.
            distanceSinceSample = 0.0;
            return;
        }
        distanceSinceSample += remaining;
    }

    private void addPawMark(PawMark mark) {
        if (samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            return;
        }
        pawMarks.addLast(mark);
        samplesAddedThisTick++;
        trimOldest(pawMarks);
    }

    private void addParticlePoint(ParticlePoint point) {
        if (samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            return;
        }
        particlePoints.addLast(point);
        samplesAddedThisTick++;
        trimOldest(particlePoints);
    }

    private void addRoutePoint(RoutePoint point) {
        if (samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            return;
        }
        routePoints.addLast(point);
        samplesAddedThisTick++;
        // Both the added point and any trimming invalidate the cached route snapshot.
        routeRevision++;
        // A trim is a second change to the points, so it bumps the revision again.
        if (trimOldest(routePoints)) {
            routeRevision++;
        }
    }

    private static boolean trimOldest(ArrayDeque<?> points) {
        boolean removedAny = false;
        // Oldest entries sit at the front, so removing from the front keeps the newest 4096.
        while (points.size() > MAX_SAMPLES_PER_COLLECTION) {
            points.removeFirst();
            removedAny = true;
        }
        return removedAny;
    }

    private PawMark findSurface(ClientLevel level, LocalPlayer player, Vec3 foot, Vec3 forward, long now) {
        // The ray runs from 0.4 above to 1.6 below the foot, so it finds floors on small rises and
        // on steps down of up to 1.6 blocks.
        Vec3 start = new Vec3(foot.x, foot.y + 0.4, foot.z);
        Vec3 end = new Vec3(foot.x, foot.y - 1.6, foot.z);
        // COLLIDER uses collision shapes and Fluid.NONE ignores fluids, so prints land on solid
        // ground under water surfaces.
        BlockHitResult hit = level.clipIncludingBorder(
                new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        );
        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
            // Only an upward-facing hit is a floor a footprint can sit on.
            return null;
        }
        // The print is raised by the surface offset above the hit point.
        Vec3 printPosition = hit.getLocation().add(0.0, PawSupport.SURFACE_OFFSET, 0.0);
        return new PawMark(printPosition, forward, now, hit.getBlockPos().immutable());
    }

    /**
     * Footprints are only left while standing on the ground: not flying, gliding, swimming,
     * in water or lava, or riding something.
     */
    private boolean canLeaveFootprint(LocalPlayer player) {
        return player.onGround()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isSwimming()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isPassenger();
    }

    private void removeExpired(long now) {
        // In persistent mode entries leave only through trimming or clearing.
        if (lifetimeMode.get() == LifetimeMode.PERSISTENT) {
            return;
        }
        // Each collection uses its own lifetime: for example a paw fade duration of 4.0 gives a
        // 4000 ms cutoff.
        long pawCutoff = now - durationMillis(pawFadeDuration.get());
        long particleCutoff = now - durationMillis(particleLifetime.get());
        long lineCutoff = now - durationMillis(fadeDuration.get());
        // Removing only from the front works because entries are appended in creation order, so
        // the oldest are always first.
        while (!pawMarks.isEmpty() && pawMarks.getFirst().createdAtMillis() < pawCutoff) {
            pawMarks.removeFirst();
        }
        while (!particlePoints.isEmpty() && particlePoints.getFirst().createdAtMillis() < particleCutoff) {
            particlePoints.removeFirst();
        }
        boolean removedRoute = false;
        while (!routePoints.isEmpty() && routePoints.getFirst().createdAtMillis() < lineCutoff) {
            routePoints.removeFirst();
            removedRoute = true;
        }
        // The revision moves only when something was actually removed, so an idle persistent or
        // fresh route keeps its cached snapshot.
        if (removedRoute) {
            routeRevision++;
        }
    }

    @Override
    public void clearTrail() {
        pawMarks.clear();
        particlePoints.clear();
        routePoints.clear();
        // Clearing the tracked level and mode makes the next onTick record them again instead of
        // clearing a second time.
        trackedLevel = null;
        trackedDimension = null;
        trackedMode = null;
        previousPosition = null;
        distanceSinceSample = 0.0;
        leftFoot = true;
        particleSequence = 0L;
        samplesAddedThisTick = 0;
        // Even an already-empty route cache must be discarded for the new session.
        routeRevision++;
        trailSession++;
    }

    private static long durationMillis(double seconds) {
        // Rounds seconds to whole milliseconds: 0.5 gives 500.
        return Math.round(seconds * 1000.0);
    }

    private static Vec3 routePosition(Vec3 playerPosition) {
        // Route points are lifted 0.065 above the player's position.
        return playerPosition.add(0.0, 0.065, 0.0);
    }

    private static double noise(long value) {
        // Deterministic bit mixing of the input: equal inputs always give equal outputs.
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 24 bits give 0 to 16777215; dividing by 8388607.5 maps them to 0–2, and
        // subtracting 1 gives a value from -1 to 1.
        return ((z >>> 40) & 0xFFFFFFL) / 8388607.5 - 1.0;
    }
}
