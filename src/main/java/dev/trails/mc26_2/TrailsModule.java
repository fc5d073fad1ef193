/*
 * Holds the trail settings and, driven by onTick once per client tick, turns the local player's
 * movement into timestamped samples kept in three bounded deques, one per kind of trail. Each tick
 * resets a per-tick sample budget, drops expired samples and prunes paw marks through PawSupport.
 * It then walks the segment from the previous position to the current one, emitting samples at the
 * spacing the current mode uses. Losing the level or player, or changing level, dimension or mode,
 * clears everything. Readers get copies: litPaws and lightingSnapshot work only while the tracked
 * level is still the client's level, and routeSnapshot reuses one list until routeRevision
 * changes.
 */
package dev.trails.mc26_2;

import dev.trails.mc26_2.setting.BooleanSetting;
import dev.trails.mc26_2.setting.ColorSetting;
import dev.trails.mc26_2.setting.EnumSetting;
import dev.trails.mc26_2.setting.NumberSetting;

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

/**
 * Settings plus the client-tick state generator for every trail mode. Rendering
 * reads immutable snapshots.
 */
public final class TrailsModule extends TrailSettings {

    public enum TrailMode { CAT_PAWS, PARTICLE, LINE, RIBBON }
    public enum LifetimeMode { FADE, PERSISTENT }
    public enum ParticleStyle { SPARKLE, DUST, ORBS, HEARTS }

    /**
     * 16 is 4 squared, so a tick that moves more than 4 blocks counts as a jump in position rather
     * than travel.
     */
    private static final double MAXIMUM_TICK_MOVEMENT_SQUARED = 16.0;
    /**
     * Movements at or below this squared length produce no samples.
     */
    private static final double MINIMUM_MOVEMENT_SQUARED = 1.0E-6;
    /**
     * Upper size of each deque; trimOldest drops entries from the front once a deque grows past
     * 4096.
     */
    static final int MAX_SAMPLES_PER_COLLECTION = 4096;
    /**
     * Shared by all three add methods within one tick and reset near the start of onTick.
     */
    static final int MAX_NEW_SAMPLES_PER_TICK = 128;

    @FunctionalInterface
    private interface SampleConsumer {
        void accept(Vec3 point);
    }

    public final EnumSetting<TrailMode> mode = add(new EnumSetting<>(
        "mode", "Mode", TrailMode.CAT_PAWS, TrailMode.class));
    public final EnumSetting<LifetimeMode> lifetimeMode = add(new EnumSetting<>(
        "lifetimeMode", "Lifetime mode", LifetimeMode.FADE, LifetimeMode.class));
    public final ColorSetting color = add(new ColorSetting("color", "Color", 0xFFFF8FD2));
    public final NumberSetting opacity = add(new NumberSetting("opacity", "Opacity", 0.78, 0.05, 1.0, 0.05));
    public final BooleanSetting glow = add(new BooleanSetting("glow", "Glow", false));
    public final NumberSetting fadeDuration = add(new NumberSetting(
        "fadeDuration", "Fade duration", 6.0, 0.5, 60.0, 0.5));
    public final NumberSetting renderDistance = add(new NumberSetting(
        "renderDistance", "Render distance", 64.0, 8.0, 256.0, 8.0));
    public final BooleanSetting rainbow = add(new BooleanSetting("rainbow", "Rainbow / chroma", false));
    public final ColorSetting pawColor = add(new ColorSetting("pawColor", "Paw color", 0xFFFFA8D8));
    public final NumberSetting pawSize = add(new NumberSetting("pawSize", "Paw size", 0.34, 0.14, 0.80, 0.02));
    public final NumberSetting pawOpacity = add(new NumberSetting("pawOpacity", "Paw opacity", 0.72, 0.05, 1.0, 0.05));
    public final NumberSetting stepSpacing = add(new NumberSetting(
        "stepSpacing", "Step spacing", 0.58, 0.20, 1.50, 0.02));
    public final NumberSetting footSeparation = add(new NumberSetting(
        "footSeparation", "Foot separation", 0.32, 0.10, 0.70, 0.02));
    public final NumberSetting pawFadeDuration = add(new NumberSetting(
        "pawFadeDuration", "Paw fade duration", 4.0, 0.5, 30.0, 0.5));
    public final EnumSetting<ParticleStyle> particleStyle = add(new EnumSetting<>(
        "particleStyle", "Particle style", ParticleStyle.SPARKLE, ParticleStyle.class));
    public final NumberSetting particleSize = add(new NumberSetting(
        "particleSize", "Particle size", 0.12, 0.03, 0.60, 0.01));
    public final NumberSetting density = add(new NumberSetting(
        "density", "Particle density", 4.0, 1.0, 12.0, 1.0));
    public final NumberSetting particleLifetime = add(new NumberSetting(
        "particleLifetime", "Particle lifetime", 3.0, 0.5, 30.0, 0.5));
    public final BooleanSetting particleFade = add(new BooleanSetting("particleFade", "Shrink while fading", true));
    public final NumberSetting lineWidth = add(new NumberSetting("lineWidth", "Line / ribbon width", 3.0, 0.5, 12.0, 0.5));
    public final NumberSetting pointSpacing = add(new NumberSetting(
        "pointSpacing", "Point spacing", 0.20, 0.05, 2.0, 0.05));
    public final NumberSetting smoothing = add(new NumberSetting("smoothing", "Smoothing", 60.0, 0.0, 100.0, 5.0));

    private final ArrayDeque<PawMark> pawMarks = new ArrayDeque<>();
    private final ArrayDeque<ParticlePoint> particlePoints = new ArrayDeque<>();
    private final ArrayDeque<RoutePoint> routePoints = new ArrayDeque<>();

    private ClientLevel trackedLevel;
    private ResourceKey<Level> trackedDimension;
    private TrailMode trackedMode;
    private Vec3 previousPosition;
    /**
     * Distance covered since the last sample, carried across ticks so spacing stays even across
     * tick boundaries.
     */
    private double distanceSinceSample;
    /**
     * Flips on every paw step, including steps where findSurface finds no surface.
     */
    private boolean leftFoot = true;
    /**
     * Counter fed into noise, so the same sequence of steps gives the same jitter; clearTrail
     * resets it to 0.
     */
    private long particleSequence;
    private int samplesAddedThisTick;
    /**
     * Bumped by appends, trims, expiry and clearTrail; routeSnapshot compares it with
     * cachedSnapshotRevision.
     */
    private long routeRevision;
    /**
     * Only clearTrail increments it, so a snapshot taken before a clear carries a different
     * session value.
     */
    private long trailSession;
    // Cached route snapshot, rebuilt only when the route revision changes.
    private long cachedSnapshotRevision = Long.MIN_VALUE;
    private List<RoutePoint> cachedSnapshotPoints = List.of();
    /**
     * The starting revision Long.MIN_VALUE differs from routeRevision's initial 0, so the first
     * routeSnapshot call always rebuilds.
     */
    private RouteSnapshot cachedRouteSnapshot = new RouteSnapshot(0L, Long.MIN_VALUE, List.of());

    public void onTick(Minecraft client) {
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            clearTrail();
            return;
        }

        TrailMode currentMode = mode.get();
        // The level is compared by identity, so a new ClientLevel object resets the trail even
        // when its dimension key matches.
        if (trackedLevel != level
            || !Objects.equals(trackedDimension, level.dimension())
            || trackedMode != currentMode) {
            clearTrail();
            trackedLevel = level;
            trackedDimension = level.dimension();
            trackedMode = currentMode;
        }

        samplesAddedThisTick = 0;
        long now = Util.getMillis();
        // Expiry runs before new samples are added; those samples are stamped with now, and every
        // duration setting is positive, so they cannot expire in the tick that created them.
        removeExpired(now);
        if (!pawMarks.isEmpty()) {
            CollisionContext collision = CollisionContext.of(player);
            PawSupport.pruneUnsupported(pawMarks, level::hasChunkAt,
                position -> level.getBlockState(position).getCollisionShape(level, position, collision));
        }

        Vec3 currentPosition = player.position();
        // The first tick after a reset only records an anchor position. Line and ribbon modes also
        // store a route point with breakBefore set, so the route starts a fresh piece.
        if (previousPosition == null) {
            previousPosition = currentPosition;
            if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
                addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
            }
            return;
        }

        Vec3 movement = currentPosition.subtract(previousPosition);
        // For example, a move of (3, 0, 3) has a squared length of 18, which is above 16, so
        // nothing is sampled and the next tick measures from here.
        if (movement.lengthSqr() > MAXIMUM_TICK_MOVEMENT_SQUARED) {
            // Do not synthesize paths through teleports, respawns or large server corrections.
            distanceSinceSample = 0.0;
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

        // This is updated after the mode handlers because they read previousPosition as the start
        // of the segment.
        previousPosition = currentPosition;
    }

    public String displayInfo() {
        return mode.displayValue();
    }

    /**
     * Returns an empty list unless the tracked level is still the client's current level and a
     * player exists. Otherwise it passes collision-shape and light lookups bound to that level
     * into PawSupport.snapshot.
     */
    public List<PawSupport.LitPaw> litPaws(Predicate<PawMark> visible) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = trackedLevel;
        if (level == null || level != client.level || client.player == null) {
            return List.of();
        }
        CollisionContext collision = CollisionContext.of(client.player);
        return PawSupport.snapshot(
            pawMarks,
            visible,
            level::hasChunkAt,
            position -> level.getBlockState(position).getCollisionShape(level, position, collision),
            position -> Platform.lightCoords(level, position));
    }

    /**
     * With a stale or missing level, it returns lighting whose chunk check always answers false
     * and whose light value is always 0.
     */
    public TrailLighting lightingSnapshot(boolean glow) {
        ClientLevel level = trackedLevel;
        if (level == null || level != Minecraft.getInstance().level) {
            return new TrailLighting(glow, position -> false, position -> 0);
        }
        return new TrailLighting(
            glow,
            level::hasChunkAt,
            position -> Platform.lightCoords(level, position));
    }

    /**
     * Copies the deque on every call; unlike routeSnapshot, nothing is cached.
     */
    public List<ParticlePoint> particlePoints() {
        return List.copyOf(particlePoints);
    }

    public List<RoutePoint> routePoints() {
        return List.copyOf(routePoints);
    }

    /**
     * Between route changes, repeated calls return the same RouteSnapshot object, so a caller can
     * compare revision or session instead of comparing points.
     */
    public RouteSnapshot routeSnapshot() {
        if (cachedSnapshotRevision != routeRevision) {
            cachedSnapshotPoints = List.copyOf(routePoints);
            cachedSnapshotRevision = routeRevision;
            cachedRouteSnapshot = new RouteSnapshot(trailSession, routeRevision, cachedSnapshotPoints);
        }
        return cachedRouteSnapshot;
    }

    private void updatePaws(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
        // Resetting the carried distance means the first paw after landing or leaving water
        // appears one full step spacing later.
        if (!canLeaveFootprint(player)) {
            distanceSinceSample = 0.0;
            return;
        }

        // Only horizontal distance counts toward step spacing. Because length is the horizontal
        // length, the direction in sampleAlongSegment is scaled so that samples still follow the
        // full 3D segment and reach its end.
        Vec3 horizontalMovement = new Vec3(movement.x, 0.0, movement.z);
        double length = horizontalMovement.length();
        if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
            return;
        }
        Vec3 forward = horizontalMovement.scale(1.0 / length);

        sampleAlongSegment(previousPosition, currentPosition, length, stepSpacing.get(), sample -> {
            // right is forward turned a quarter turn in the horizontal plane: forward (1, 0, 0)
            // gives right (0, 0, 1). With a separation of 0.32, the left foot sits 0.16 toward
            // -right and the right foot 0.16 toward +right.
            Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
            double side = (leftFoot ? -0.5 : 0.5) * footSeparation.get();
            Vec3 footPosition = sample.add(right.scale(side));
            PawMark mark = findSurface(level, player, footPosition, forward, now);
            if (mark != null) {
                addPawMark(mark);
            }
            leftFoot = !leftFoot;
        });
    }

    private void updateParticles(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
        double length = movement.length();
        if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
            return;
        }

        // Density 4 gives a spacing of 0.25 blocks; density 12 gives about 0.083, just above the
        // 0.08 floor.
        double spacing = Math.max(0.08, 1.0 / density.get());
        Vec3 horizontal = new Vec3(movement.x, 0.0, movement.z);
        Vec3 forward;
        if (horizontal.lengthSqr() > MINIMUM_MOVEMENT_SQUARED) {
            forward = horizontal.normalize();
        } else {
            double yaw = Math.toRadians(player.getYRot());
            forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        sampleAlongSegment(previousPosition, currentPosition, length, spacing, sample -> {
            long sequence = particleSequence++;
            // Deterministic per-particle variation.
            double lateralJitter = noise(sequence * 2L + 1L) * 0.12;
            double verticalJitter = noise(sequence * 2L + 2L) * 0.05;
            double styleHeight = switch (particleStyle.get()) {
                case SPARKLE -> 0.20;
                case DUST -> 0.08;
                case ORBS -> 0.32;
                case HEARTS -> 0.45;
            };
            // Each particle sits 0.24 behind the sample point, is shifted sideways by up to ±0.12,
            // and is raised by the style height plus up to ±0.05.
            Vec3 position = sample.add(forward.scale(-0.24))
                .add(right.scale(lateralJitter))
                .add(0.0, styleHeight + verticalJitter, 0.0);
            // noise lies in -1..1, so the phase lies in 0..2π.
            addParticlePoint(new ParticlePoint(position, now, (float) ((noise(sequence + 17L) + 1.0) * Math.PI)));
        });
    }

    private void updateRoute(Vec3 movement, Vec3 currentPosition, long now) {
        double length = movement.length();
        if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
            return;
        }
        sampleAlongSegment(previousPosition, currentPosition, length, pointSpacing.get(), sample ->
            addRoutePoint(new RoutePoint(routePosition(sample), now, false)));
    }

    /**
     * untilNext starts at the spacing minus the carried distance, and each loop step moves the
     * cursor that far and emits a sample. For example, with spacing 0.5, a carry of 0.3 and length
     * 1.0, samples land at 0.2 and 0.7, and 0.3 carries into the next tick. The 1.0E-7 slack lets
     * a sample land exactly at the end despite rounding.
     */
    private void sampleAlongSegment(
        Vec3 start,
        Vec3 end,
        double length,
        double spacing,
        SampleConsumer consumer
    ) {
        // If the configured spacing shrank since the previous tick, remove only already-covered
        // distance.
        if (distanceSinceSample >= spacing) {
            // For example, a carry of 0.7 under a new spacing of 0.2 becomes 0.1.
            distanceSinceSample %= spacing;
        }

        Vec3 direction = end.subtract(start).scale(1.0 / length);
        Vec3 cursor = start;
        double remaining = length;
        double untilNext = spacing - distanceSinceSample;
        // The budget is counted by the add methods, not here, so paw steps that find no surface do
        // not use it up.
        while (remaining + 1.0E-7 >= untilNext && samplesAddedThisTick < MAX_NEW_SAMPLES_PER_TICK) {
            cursor = cursor.add(direction.scale(untilNext));
            consumer.accept(cursor);
            remaining -= untilNext;
            distanceSinceSample = 0.0;
            untilNext = spacing;
        }
        // Once the budget is hit, the rest of the segment is dropped and the next tick starts a
        // full spacing away.
        if (samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            distanceSinceSample = 0.0;
        } else {
            distanceSinceSample += remaining;
        }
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
        // Appending and trimming each count as a separate revision.
        routeRevision++;
        if (trimOldest(routePoints)) {
            routeRevision++;
        }
    }

    /**
     * Returns whether anything was removed; only addRoutePoint uses the result.
     */
    private static boolean trimOldest(ArrayDeque<?> points) {
        boolean trimmed = false;
        while (points.size() > MAX_SAMPLES_PER_COLLECTION) {
            points.removeFirst();
            trimmed = true;
        }
        return trimmed;
    }

    /**
     * Casts a ray from 0.4 above the foot to 1.6 below it, against collision shapes and ignoring
     * fluids. Only a hit on a top face is accepted, so walls, undersides and empty space give no
     * mark. The block position is kept for later support pruning.
     */
    private PawMark findSurface(ClientLevel level, LocalPlayer player, Vec3 footPosition, Vec3 forward, long now) {
        Vec3 from = new Vec3(footPosition.x, footPosition.y + 0.4, footPosition.z);
        Vec3 to = new Vec3(footPosition.x, footPosition.y - 1.6, footPosition.z);
        BlockHitResult hit = level.clipIncludingBorder(new ClipContext(
            from,
            to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player));

        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
            return null;
        }
        Vec3 surface = hit.getLocation().add(0.0, PawSupport.SURFACE_OFFSET, 0.0);
        return new PawMark(surface, forward, now, hit.getBlockPos().immutable());
    }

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
        // In persistent mode, samples leave only through the 4096 cap, clearTrail or paw-support
        // pruning.
        if (lifetimeMode.get() == LifetimeMode.PERSISTENT) {
            return;
        }
        // For example, a paw fade of 4.0 seconds gives a cutoff of now minus 4000 ms.
        removeExpiredPaws(now - durationMillis(pawFadeDuration.get()));
        removeExpiredParticles(now - durationMillis(particleLifetime.get()));
        removeExpiredRoute(now - durationMillis(fadeDuration.get()));
    }

    private void removeExpiredPaws(long cutoff) {
        // This stops at the first unexpired entry, relying on entries being appended in creation
        // order.
        while (!pawMarks.isEmpty() && pawMarks.getFirst().createdAtMillis() < cutoff) {
            pawMarks.removeFirst();
        }
    }

    private void removeExpiredParticles(long cutoff) {
        while (!particlePoints.isEmpty() && particlePoints.getFirst().createdAtMillis() < cutoff) {
            particlePoints.removeFirst();
        }
    }

    private void removeExpiredRoute(long cutoff) {
        boolean removed = false;
        while (!routePoints.isEmpty() && routePoints.getFirst().createdAtMillis() < cutoff) {
            routePoints.removeFirst();
            removed = true;
        }
        // The revision changes only when something was removed, so the cached snapshot survives
        // ticks with no expiry.
        if (removed) {
            routeRevision++;
        }
    }

    @Override
    public void clearTrail() {
        pawMarks.clear();
        particlePoints.clear();
        routePoints.clear();
        trackedLevel = null;
        trackedDimension = null;
        trackedMode = null;
        previousPosition = null;
        distanceSinceSample = 0.0;
        leftFoot = true;
        particleSequence = 0L;
        samplesAddedThisTick = 0;
        // Both counters move forward, so any snapshot still held from before no longer matches the
        // current session or revision.
        routeRevision++;
        trailSession++;
    }

    private static long durationMillis(double seconds) {
        // 0.5 seconds gives 500 ms.
        return Math.round(seconds * 1000.0);
    }

    // Lifts route points slightly above the player's feet.
    private static Vec3 routePosition(Vec3 playerPosition) {
        return playerPosition.add(0.0, 0.065, 0.0);
    }

    /**
     * Mixes the input with shifts, xors and multiplies, then takes the top 24 bits (0 to
     * 16,777,215) and scales them into -1.0 to 1.0. An input that mixes to 0 gives -1.0, and
     * 16,777,215 gives 1.0.
     */
    private static double noise(long value) {
        long mixed = value + 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed = mixed ^ (mixed >>> 31);
        return (((mixed >>> 40) & 0xFF_FFFFL) / 8_388_607.5) - 1.0;
    }

    /**
     * supportPosition is the block the paw was found on, which PawSupport receives for pruning and
     * lighting.
     */
    public record PawMark(Vec3 position, Vec3 forward, long createdAtMillis, BlockPos supportPosition) {}
    public record ParticlePoint(Vec3 position, long createdAtMillis, float phase) {}
    public record RoutePoint(Vec3 position, long createdAtMillis, boolean breakBefore) {}
    /**
     * session and revision are copied from trailSession and routeRevision at the time the snapshot
     * was built.
     */
    public record RouteSnapshot(long session, long revision, List<RoutePoint> points) {}
}
