/*
 * Records the local player's path each tick as paw marks, particle points or route points,
 * depending on the selected mode, each kept in its own deque ordered oldest first. Movement since
 * the previous tick is cut into evenly spaced samples, and the leftover distance is carried into
 * the next tick through distanceSinceSample. Points expire by age unless the lifetime mode is
 * persistent, and two caps apply: 4096 per collection and 128 new samples per tick. A change of
 * level, dimension or mode resets everything. Readers get copies, and routeRevision counts route
 * changes so that routeSnapshot can reuse its last copy.
 */
package dev.trails.mc26_1_2;

import dev.trails.mc26_1_2.setting.BooleanSetting;
import dev.trails.mc26_1_2.setting.ColorSetting;
import dev.trails.mc26_1_2.setting.EnumSetting;
import dev.trails.mc26_1_2.setting.NumberSetting;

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
    public enum TrailMode { CAT_PAWS, PARTICLE, LINE, RIBBON }
    public enum LifetimeMode { FADE, PERSISTENT }
    public enum ParticleStyle { SPARKLE, DUST, ORBS, HEARTS }

    /**
     * A move longer than 4 blocks in one tick (4 squared is 16) is handled as a jump: no samples
     * are laid along it.
     */
    private static final double MAXIMUM_TICK_MOVEMENT_SQUARED = 16.0;
    /**
     * Moves of 0.001 blocks or less (0.001 squared is 1.0E-6) count as standing still.
     */
    private static final double MINIMUM_MOVEMENT_SQUARED = 1.0E-6;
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
    public final NumberSetting pawSize = add(new NumberSetting("pawSize", "Paw size", 0.34, 0.14, 0.8, 0.02));
    public final NumberSetting pawOpacity = add(new NumberSetting("pawOpacity", "Paw opacity", 0.72, 0.05, 1.0, 0.05));
    public final NumberSetting stepSpacing = add(new NumberSetting("stepSpacing", "Step spacing", 0.58, 0.2, 1.5, 0.02));
    public final NumberSetting footSeparation = add(new NumberSetting("footSeparation", "Foot separation", 0.32, 0.1, 0.7, 0.02));
    public final NumberSetting pawFadeDuration = add(new NumberSetting("pawFadeDuration", "Paw fade duration", 4.0, 0.5, 30.0, 0.5));

    public final EnumSetting<ParticleStyle> particleStyle = add(new EnumSetting<>("particleStyle", "Particle style", ParticleStyle.SPARKLE, ParticleStyle.class));
    public final NumberSetting particleSize = add(new NumberSetting("particleSize", "Particle size", 0.12, 0.03, 0.6, 0.01));
    public final NumberSetting density = add(new NumberSetting("density", "Particle density", 4.0, 1.0, 12.0, 1.0));
    public final NumberSetting particleLifetime = add(new NumberSetting("particleLifetime", "Particle lifetime", 3.0, 0.5, 30.0, 0.5));
    public final BooleanSetting particleFade = add(new BooleanSetting("particleFade", "Shrink while fading", true));

    public final NumberSetting lineWidth = add(new NumberSetting("lineWidth", "Line / ribbon width", 3.0, 0.5, 12.0, 0.5));
    public final NumberSetting pointSpacing = add(new NumberSetting("pointSpacing", "Point spacing", 0.2, 0.05, 2.0, 0.05));
    public final NumberSetting smoothing = add(new NumberSetting("smoothing", "Smoothing", 60.0, 0.0, 100.0, 5.0));

    private final ArrayDeque<PawMark> pawMarks = new ArrayDeque<>();
    private final ArrayDeque<ParticlePoint> particlePoints = new ArrayDeque<>();
    private final ArrayDeque<RoutePoint> routePoints = new ArrayDeque<>();

    /**
     * The level, dimension and mode captured at the last reset; onTick compares them each tick to
     * detect a switch.
     */
    private ClientLevel trackedLevel;
    private ResourceKey<Level> trackedDimension;
    private TrailMode trackedMode;
    private Vec3 previousPosition;
    /**
     * Distance travelled since the last sample, carried across ticks so that spacing stays even
     * over tick boundaries.
     */
    private double distanceSinceSample;
    /**
     * Alternates after each paw sample so that marks fall on opposite sides of the path.
     */
    private boolean leftFoot = true;
    /**
     * Counts particle samples and seeds noise, so jitter depends only on the sample index since
     * the last clear.
     */
    private long particleSequence;
    /**
     * Shared by all three add methods and checked inside the sampling loop; reset at the start of
     * each tick.
     */
    private int samplesAddedThisTick;
    /**
     * Incremented on every change to routePoints; trailSession changes only on clearTrail.
     */
    private long routeRevision;
    private long trailSession;
    /**
     * Starts at Long.MIN_VALUE while routeRevision starts at 0, so the first routeSnapshot call
     * always builds a snapshot.
     */
    private long cachedSnapshotRevision = Long.MIN_VALUE;
    private List<RoutePoint> cachedSnapshotPoints = List.of();
    private RouteSnapshot cachedRouteSnapshot = new RouteSnapshot(0, Long.MIN_VALUE, List.of());

    public void onTick(final Minecraft client) {
        final ClientLevel level = client.level;
        final LocalPlayer player = client.player;
        // clearTrail also nulls trackedLevel, so the next tick that has a world is treated as a
        // fresh start.
        if (level == null || player == null) {
            clearTrail();
            return;
        }

        final TrailMode currentMode = this.mode.get();
        if (this.trackedLevel != level
            || !Objects.equals(this.trackedDimension, level.dimension())
            || this.trackedMode != currentMode) {
            clearTrail();
            this.trackedLevel = level;
            this.trackedDimension = level.dimension();
            this.trackedMode = currentMode;
        }
        // Reset after any clearTrail above so this tick starts with the full budget of 128
        // samples.
        this.samplesAddedThisTick = 0;

        final long now = Util.getMillis();
        // Expiry runs before the support check, so only marks that are still alive are looked up.
        removeExpired(now);
        if (!this.pawMarks.isEmpty()) {
            final CollisionContext collision = CollisionContext.of(player);
            // PawSupport receives a loaded-chunk test and a collision-shape lookup that uses the
            // player's collision context.
            PawSupport.pruneUnsupported(
                this.pawMarks,
                level::hasChunkAt,
                position -> level.getBlockState(position).getCollisionShape(level, position, collision)
            );
        }

        final Vec3 currentPosition = player.position();
        // First tick after a reset: only the position is recorded; line and ribbon modes also
        // start a new segment, marked by breakBefore.
        if (this.previousPosition == null) {
            this.previousPosition = currentPosition;
            if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
                addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
            }
            return;
        }

        final Vec3 movement = currentPosition.subtract(this.previousPosition);
        // A jump starts a new route segment at the landing point and drops the carried distance,
        // so no samples are spread across the gap.
        if (movement.lengthSqr() > MAXIMUM_TICK_MOVEMENT_SQUARED) {
            this.distanceSinceSample = 0.0;
            if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
                addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
            }
            this.previousPosition = currentPosition;
            return;
        }

        switch (currentMode) {
            case CAT_PAWS -> updatePaws(level, player, movement, currentPosition, now);
            case PARTICLE -> updateParticles(level, player, movement, currentPosition, now);
            case LINE, RIBBON -> updateRoute(movement, currentPosition, now);
        }
        // Stored after sampling, because sampleAlongSegment reads previousPosition as the start of
        // the segment.
        this.previousPosition = currentPosition;
    }

    public String displayInfo() {
        return this.mode.displayValue();
    }

    public List<PawSupport.LitPaw> litPaws(final Predicate<PawMark> visible) {
        final Minecraft client = Minecraft.getInstance();
        final ClientLevel level = this.trackedLevel;
        // Returns nothing when the tracked level is no longer the client's current level, so stale
        // marks are not lit against another world.
        if (level == null || level != client.level || client.player == null) {
            return List.of();
        }
        final CollisionContext collision = CollisionContext.of(client.player);
        return PawSupport.snapshot(
            this.pawMarks,
            visible,
            level::hasChunkAt,
            position -> level.getBlockState(position).getCollisionShape(level, position, collision),
            position -> Platform.lightCoords(level, position)
        );
    }

    public TrailLighting lightingSnapshot(final boolean glow) {
        final ClientLevel level = this.trackedLevel;
        if (level == null || level != Minecraft.getInstance().level) {
            // The fallback reports every chunk as unloaded and every light value as 0.
            return new TrailLighting(glow, ignored -> false, ignored -> 0);
        }
        return new TrailLighting(
            glow,
            level::hasChunkAt,
            position -> Platform.lightCoords(level, position)
        );
    }

    public List<ParticlePoint> particlePoints() {
        // Copies let a reader iterate while onTick keeps changing the deques.
        return List.copyOf(this.particlePoints);
    }

    public List<RoutePoint> routePoints() {
        return List.copyOf(this.routePoints);
    }

    public RouteSnapshot routeSnapshot() {
        // Rebuilds only after a revision change; otherwise the same object is returned. Two calls
        // with no route change in between return the identical snapshot.
        if (this.cachedSnapshotRevision != this.routeRevision) {
            this.cachedSnapshotPoints = List.copyOf(this.routePoints);
            this.cachedSnapshotRevision = this.routeRevision;
            this.cachedRouteSnapshot = new RouteSnapshot(
                this.trailSession,
                this.routeRevision,
                this.cachedSnapshotPoints
            );
        }
        return this.cachedRouteSnapshot;
    }

    private void updatePaws(
        final ClientLevel level,
        final LocalPlayer player,
        final Vec3 movement,
        final Vec3 currentPosition,
        final long now
    ) {
        // Footprints are laid only on the ground; dropping the carried distance makes the next
        // stride start a full spacing after landing.
        if (!canLeaveFootprint(player)) {
            this.distanceSinceSample = 0.0;
            return;
        }
        final Vec3 horizontalMovement = new Vec3(movement.x, 0.0, movement.z);
        // length is the horizontal distance. sampleAlongSegment divides the full 3D movement by
        // it, so each step covers stepSpacing horizontally and follows any climb or drop in
        // proportion.
        final double length = horizontalMovement.length();
        if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
            return;
        }
        final Vec3 forward = horizontalMovement.scale(1.0 / length);
        sampleAlongSegment(
            this.previousPosition,
            currentPosition,
            length,
            this.stepSpacing.get(),
            sample -> {
                // right is forward turned a quarter turn in the horizontal plane: forward (1,0,0)
                // gives right (0,0,1).
                final Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
                // With a separation of 0.32, the left foot sits 0.16 to one side of the path and
                // the right foot 0.16 to the other.
                final double side = (this.leftFoot ? -0.5 : 0.5) * this.footSeparation.get();
                final Vec3 footPosition = sample.add(right.scale(side));
                final PawMark mark = findSurface(level, player, footPosition, forward, now);
                if (mark != null) {
                    addPawMark(mark);
                }
                // The foot toggles even when no surface was found, so the left and right pattern
                // stays in step.
                this.leftFoot = !this.leftFoot;
            }
        );
    }

    private void updateParticles(
        final ClientLevel level,
        final LocalPlayer player,
        final Vec3 movement,
        final Vec3 currentPosition,
        final long now
    ) {
        final double length = movement.length();
        if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
            return;
        }
        // Density is samples per block: density 4 gives a spacing of 0.25. The 0.08 floor limits
        // the count to 12.5 per block.
        final double spacing = Math.max(0.08, 1.0 / this.density.get());
        final Vec3 horizontal = new Vec3(movement.x, 0.0, movement.z);
        final Vec3 forward;
        // For purely vertical movement the player's yaw gives the direction instead; yaw 0 yields
        // (0, 0, 1).
        if (horizontal.lengthSqr() > MINIMUM_MOVEMENT_SQUARED) {
            forward = horizontal.normalize();
        } else {
            final double yaw = Math.toRadians(player.getYRot());
            forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        final Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        sampleAlongSegment(
            this.previousPosition,
            currentPosition,
            length,
            spacing,
            sample -> {
                // Each sample draws three noise values from its index, so the same index always
                // produces the same jitter and phase.
                final long sequence = this.particleSequence++;
                final double lateralJitter = noise(sequence * 2 + 1) * 0.12;
                final double verticalJitter = noise(sequence * 2 + 2) * 0.05;
                final double styleHeight = switch (this.particleStyle.get()) {
                    case SPARKLE -> 0.20;
                    case DUST -> 0.08;
                    case ORBS -> 0.32;
                    case HEARTS -> 0.45;
                };
                // Each point sits 0.24 behind the sample, shifted sideways by up to 0.12 and
                // raised by the style height plus up to 0.05.
                final Vec3 position = sample
                    .add(forward.scale(-0.24))
                    .add(right.scale(lateralJitter))
                    .add(0.0, styleHeight + verticalJitter, 0.0);
                addParticlePoint(new ParticlePoint(
                    position,
                    now,
                    (float) ((noise(sequence + 17) + 1.0) * Math.PI)
                ));
            }
        );
    }

    private void updateRoute(final Vec3 movement, final Vec3 currentPosition, final long now) {
        // Unlike the paw path, the route is spaced along the full 3D distance.
        final double length = movement.length();
        if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
            return;
        }
        sampleAlongSegment(
            this.previousPosition,
            currentPosition,
            length,
            this.pointSpacing.get(),
            sample -> addRoutePoint(new RoutePoint(routePosition(sample), now, false))
        );
    }

    private void sampleAlongSegment(
        final Vec3 start,
        final Vec3 end,
        final double length,
        final double spacing,
        final SampleConsumer consumer
    ) {
        // Carried distance can reach the spacing after the spacing setting is lowered; with
        // spacing 0.5 and 0.7 carried, the remainder is 0.2.
        if (this.distanceSinceSample >= spacing) {
            this.distanceSinceSample %= spacing;
        }
        final Vec3 direction = end.subtract(start).scale(1.0 / length);
        Vec3 cursor = start;
        double remaining = length;
        // Example: spacing 0.5, 0.3 carried, segment length 1.0. Samples land at 0.2 and 0.7 along
        // the segment, and 0.3 is carried forward.
        double untilNext = spacing - this.distanceSinceSample;
        // The 1.0E-7 tolerance lets a sample that falls exactly at the segment end survive
        // rounding. The count stops rising only when the consumer adds a point, but remaining
        // still shrinks on every pass.
        while (remaining + 1.0E-7 >= untilNext && this.samplesAddedThisTick < MAX_NEW_SAMPLES_PER_TICK) {
            cursor = cursor.add(direction.scale(untilNext));
            consumer.accept(cursor);
            remaining -= untilNext;
            this.distanceSinceSample = 0.0;
            untilNext = spacing;
        }
        if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            // Per-tick cap reached: drop the leftover distance.
            this.distanceSinceSample = 0.0;
        } else {
            this.distanceSinceSample += remaining;
        }
    }

    private void addPawMark(final PawMark mark) {
        // Once 128 samples have been added this tick, later points are dropped rather than queued.
        if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            return;
        }
        this.pawMarks.addLast(mark);
        this.samplesAddedThisTick++;
        trimOldest(this.pawMarks);
    }

    private void addParticlePoint(final ParticlePoint point) {
        if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            return;
        }
        this.particlePoints.addLast(point);
        this.samplesAddedThisTick++;
        trimOldest(this.particlePoints);
    }

    private void addRoutePoint(final RoutePoint point) {
        if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
            return;
        }
        this.routePoints.addLast(point);
        this.samplesAddedThisTick++;
        // Revision rises on the add and again if trimming removed old points, so any change
        // invalidates the cached snapshot.
        this.routeRevision++;
        if (trimOldest(this.routePoints)) {
            this.routeRevision++;
        }
    }

    private static boolean trimOldest(final ArrayDeque<?> points) {
        boolean trimmed = false;
        // Removes from the front, which holds the oldest entries, until at most 4096 remain; the
        // result tells whether anything was removed.
        while (points.size() > MAX_SAMPLES_PER_COLLECTION) {
            points.removeFirst();
            trimmed = true;
        }
        return trimmed;
    }

    private PawMark findSurface(
        final ClientLevel level,
        final LocalPlayer player,
        final Vec3 footPosition,
        final Vec3 forward,
        final long now
    ) {
        // The ray runs from 0.4 above the foot to 1.6 below it, hits only collision shapes and
        // ignores fluids.
        final Vec3 from = new Vec3(footPosition.x, footPosition.y + 0.4, footPosition.z);
        final Vec3 to = new Vec3(footPosition.x, footPosition.y - 1.6, footPosition.z);
        final BlockHitResult hit = level.clipIncludingBorder(new ClipContext(
            from,
            to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        // Only hits on the top face of a block are accepted, so a ray that strikes the side of a
        // block leaves no mark.
        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
            return null;
        }
        final Vec3 surface = hit.getLocation().add(0.0, PawSupport.SURFACE_OFFSET, 0.0);
        // immutable() gives a fixed copy of the hit block position, kept as the mark's supporting
        // block.
        return new PawMark(surface, forward, now, hit.getBlockPos().immutable());
    }

    private boolean canLeaveFootprint(final LocalPlayer player) {
        return player.onGround()
            && !player.getAbilities().flying
            && !player.isFallFlying()
            && !player.isSwimming()
            && !player.isInWater()
            && !player.isInLava()
            && !player.isPassenger();
    }

    private void removeExpired(final long now) {
        // In persistent mode nothing expires by age; the per-collection cap of 4096 still applies.
        if (this.lifetimeMode.get() == LifetimeMode.PERSISTENT) {
            return;
        }
        // Because entries are appended in time order, each loop below stops at the first entry
        // that has not expired. A paw fade duration of 4.0 seconds gives a cutoff of now minus
        // 4000 ms.
        removeExpiredPaws(now - durationMillis(this.pawFadeDuration.get()));
        removeExpiredParticles(now - durationMillis(this.particleLifetime.get()));
        removeExpiredRoute(now - durationMillis(this.fadeDuration.get()));
    }

    private void removeExpiredPaws(final long cutoff) {
        while (!this.pawMarks.isEmpty() && this.pawMarks.getFirst().createdAtMillis() < cutoff) {
            this.pawMarks.removeFirst();
        }
    }

    private void removeExpiredParticles(final long cutoff) {
        while (!this.particlePoints.isEmpty() && this.particlePoints.getFirst().createdAtMillis() < cutoff) {
            this.particlePoints.removeFirst();
        }
    }

    private void removeExpiredRoute(final long cutoff) {
        boolean removed = false;
        while (!this.routePoints.isEmpty() && this.routePoints.getFirst().createdAtMillis() < cutoff) {
            this.routePoints.removeFirst();
            removed = true;
        }
        // The revision rises once per expiry pass, and only if the route actually changed.
        if (removed) {
            this.routeRevision++;
        }
    }

    @Override
    public void clearTrail() {
        this.pawMarks.clear();
        this.particlePoints.clear();
        this.routePoints.clear();
        this.trackedLevel = null;
        this.trackedDimension = null;
        this.trackedMode = null;
        this.previousPosition = null;
        this.distanceSinceSample = 0.0;
        this.leftFoot = true;
        this.particleSequence = 0L;
        this.samplesAddedThisTick = 0;
        // Bumping routeRevision forces routeSnapshot to rebuild, and the new trailSession tells
        // readers the trail restarted rather than merely changed.
        this.routeRevision++;
        this.trailSession++;
    }

    private static long durationMillis(final double seconds) {
        // 0.5 seconds becomes 500 ms.
        return Math.round(seconds * 1000.0);
    }

    private static Vec3 routePosition(final Vec3 playerPosition) {
        // Lift route points slightly above the player's feet.
        return playerPosition.add(0.0, 0.065, 0.0);
    }

    private static double noise(final long value) {
        // Scrambles the input bits through shifts, XORs and multiplications, so neighbouring
        // inputs give unrelated outputs.
        long mixed = value + 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed = mixed ^ (mixed >>> 31);
        // The top 24 bits give 0 to 16777215; dividing by 8388607.5 maps this to 0 to 2, and
        // subtracting 1 gives -1 to 1.
        return ((mixed >>> 40) & 0xFFFFFFL) / 8_388_607.5 - 1.0;
    }

    /**
     * position is already lifted off the hit surface; supportPosition is the block that was hit
     * beneath the mark.
     */
    public record PawMark(
        Vec3 position,
        Vec3 forward,
        long createdAtMillis,
        BlockPos supportPosition
    ) {}

    public record ParticlePoint(Vec3 position, long createdAtMillis, float phase) {}

    /**
     * breakBefore is set on the first point after a reset or a jump, marking where a new segment
     * begins.
     */
    public record RoutePoint(Vec3 position, long createdAtMillis, boolean breakBefore) {}

    /**
     * session comes from trailSession and revision from routeRevision at the time the snapshot was
     * built.
     */
    public record RouteSnapshot(long session, long revision, List<RoutePoint> points) {}

    /**
     * Lets the sampling callbacks in updatePaws, updateParticles and updateRoute be passed as
     * lambdas.
     */
    @FunctionalInterface
    private interface SampleConsumer {
        void accept(Vec3 point);
    }
}
