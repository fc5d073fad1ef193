/*
 * Turns the local player's movement on each client tick into one of three bounded trails: paw
 * prints on surfaces, floating particle points, or a route of points for line and ribbon modes.
 * The selected mode decides which deque grows. The distance carried since the last sample, the
 * previous position and a per-tick sample counter are shared by every mode. The trail is cleared
 * whenever the world, dimension or mode changes, or when no world is loaded. Renderers read
 * copies, lighting callbacks, or a route snapshot that is rebuilt only when the route's revision
 * number changes.
 */
package dev.trails.mc26_1;

import dev.trails.mc26_1.setting.BooleanSetting;
import dev.trails.mc26_1.setting.ColorSetting;
import dev.trails.mc26_1.setting.EnumSetting;
import dev.trails.mc26_1.setting.NumberSetting;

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
		CAT_PAWS,
		PARTICLE,
		LINE,
		RIBBON
	}

	public enum LifetimeMode {
		FADE,
		PERSISTENT
	}

	public enum ParticleStyle {
		SPARKLE,
		DUST,
		ORBS,
		HEARTS
	}

	/**
	 * supportPosition is the block hit by the downward ray in findSurface, and forward is the unit
	 * horizontal direction of travel.
	 */
	public record PawMark(Vec3 position, Vec3 forward, long createdAtMillis, BlockPos supportPosition) {
	}

	public record ParticlePoint(Vec3 position, long createdAtMillis, float phase) {
	}

	/**
	 * breakBefore is true only on the first point after tracking starts and on the point added
	 * after an oversized tick jump; evenly spaced samples carry false.
	 */
	public record RoutePoint(Vec3 position, long createdAtMillis, boolean breakBefore) {
	}

	/**
	 * session increases on every clear and revision on every change to the route, so a pair of
	 * these numbers identifies one list of points.
	 */
	public record RouteSnapshot(long session, long revision, List<RoutePoint> points) {
	}

	/**
	 * A move of more than 4 blocks (16 squared) in one tick is treated as a jump and is not
	 * sampled along its length.
	 */
	private static final double MAXIMUM_TICK_MOVEMENT_SQUARED = 16.0;
	/**
	 * About a thousandth of a block; anything smaller counts as standing still.
	 */
	private static final double MINIMUM_MOVEMENT_SQUARED = 1.0E-6;
	/**
	 * Per-deque cap: once it is exceeded, the oldest entries are dropped.
	 */
	static final int MAX_SAMPLES_PER_COLLECTION = 4096;
	/**
	 * One budget shared by all three add methods and checked again in sampleAlongSegment, so a
	 * long segment cannot flood a deque in a single tick.
	 */
	static final int MAX_NEW_SAMPLES_PER_TICK = 128;

	public final EnumSetting<TrailMode> mode = add(
		new EnumSetting<>("mode", "Mode", TrailMode.CAT_PAWS, TrailMode.class));
	public final EnumSetting<LifetimeMode> lifetimeMode = add(
		new EnumSetting<>("lifetimeMode", "Lifetime mode", LifetimeMode.FADE, LifetimeMode.class));
	public final ColorSetting color = add(new ColorSetting("color", "Color", 0xFFFF8FD2));
	public final NumberSetting opacity = add(new NumberSetting("opacity", "Opacity", 0.78, 0.05, 1.0, 0.05));
	public final BooleanSetting glow = add(new BooleanSetting("glow", "Glow", false));
	public final NumberSetting fadeDuration = add(
		new NumberSetting("fadeDuration", "Fade duration", 6.0, 0.5, 60.0, 0.5));
	public final NumberSetting renderDistance = add(
		new NumberSetting("renderDistance", "Render distance", 64.0, 8.0, 256.0, 8.0));
	public final BooleanSetting rainbow = add(new BooleanSetting("rainbow", "Rainbow / chroma", false));

	public final ColorSetting pawColor = add(new ColorSetting("pawColor", "Paw color", 0xFFFFA8D8));
	public final NumberSetting pawSize = add(new NumberSetting("pawSize", "Paw size", 0.34, 0.14, 0.80, 0.02));
	public final NumberSetting pawOpacity = add(
		new NumberSetting("pawOpacity", "Paw opacity", 0.72, 0.05, 1.0, 0.05));
	public final NumberSetting stepSpacing = add(
		new NumberSetting("stepSpacing", "Step spacing", 0.58, 0.20, 1.50, 0.02));
	public final NumberSetting footSeparation = add(
		new NumberSetting("footSeparation", "Foot separation", 0.32, 0.10, 0.70, 0.02));
	public final NumberSetting pawFadeDuration = add(
		new NumberSetting("pawFadeDuration", "Paw fade duration", 4.0, 0.5, 30.0, 0.5));

	public final EnumSetting<ParticleStyle> particleStyle = add(
		new EnumSetting<>("particleStyle", "Particle style", ParticleStyle.SPARKLE, ParticleStyle.class));
	public final NumberSetting particleSize = add(
		new NumberSetting("particleSize", "Particle size", 0.12, 0.03, 0.60, 0.01));
	public final NumberSetting density = add(
		new NumberSetting("density", "Particle density", 4.0, 1.0, 12.0, 1.0));
	public final NumberSetting particleLifetime = add(
		new NumberSetting("particleLifetime", "Particle lifetime", 3.0, 0.5, 30.0, 0.5));
	public final BooleanSetting particleFade = add(
		new BooleanSetting("particleFade", "Shrink while fading", true));

	public final NumberSetting lineWidth = add(
		new NumberSetting("lineWidth", "Line / ribbon width", 3.0, 0.5, 12.0, 0.5));
	public final NumberSetting pointSpacing = add(
		new NumberSetting("pointSpacing", "Point spacing", 0.20, 0.05, 2.0, 0.05));
	public final NumberSetting smoothing = add(new NumberSetting("smoothing", "Smoothing", 60.0, 0.0, 100.0, 5.0));

	/**
	 * Entries are only appended at the end with the current time, so each deque stays oldest-first
	 * and expiry can stop at the first young entry.
	 */
	private final ArrayDeque<PawMark> pawMarks = new ArrayDeque<>();
	private final ArrayDeque<ParticlePoint> particlePoints = new ArrayDeque<>();
	private final ArrayDeque<RoutePoint> routePoints = new ArrayDeque<>();

	private ClientLevel trackedLevel;
	private ResourceKey<Level> trackedDimension;
	private TrailMode trackedMode;
	private Vec3 previousPosition;
	/**
	 * Carried between ticks so that spacing continues across tick boundaries instead of restarting
	 * at each tick's start.
	 */
	private double distanceSinceSample;
	/**
	 * Flips on every paw sample, even when no surface is found, so the feet keep alternating.
	 */
	private boolean leftFoot = true;
	/**
	 * Seeds the noise draws; because it resets on clear, the jitter pattern repeats the same way
	 * after each clear.
	 */
	private long particleSequence;
	private int samplesAddedThisTick;
	private long routeRevision;
	private long trailSession;
	/**
	 * MIN_VALUE never equals routeRevision at start, so the first routeSnapshot call builds a
	 * snapshot.
	 */
	private long cachedSnapshotRevision = Long.MIN_VALUE;
	private List<RoutePoint> cachedSnapshotPoints = List.of();
	private RouteSnapshot cachedRouteSnapshot = new RouteSnapshot(0L, Long.MIN_VALUE, List.of());

	public void onTick(Minecraft client) {
		ClientLevel level = client.level;
		LocalPlayer player = client.player;
		// Without a world or player the trail is dropped, so it never carries over a world exit.
		if (level == null || player == null) {
			clearTrail();
			return;
		}

		TrailMode currentMode = mode.get();
		// The level is compared by identity, so even a new level object for the same dimension
		// starts a fresh trail.
		if (this.trackedLevel != level
			|| !Objects.equals(this.trackedDimension, level.dimension())
			|| this.trackedMode != currentMode) {
			clearTrail();
			this.trackedLevel = level;
			this.trackedDimension = level.dimension();
			this.trackedMode = currentMode;
		}

		// Reset before any sampling so that the per-tick cap counts only this tick's additions.
		this.samplesAddedThisTick = 0;
		long now = Util.getMillis();
		removeExpired(now);
		// Pruning runs only when paws exist, passing a chunk-loaded check and a collision-shape
		// lookup that uses the player's collision context.
		if (!this.pawMarks.isEmpty()) {
			CollisionContext collision = CollisionContext.of(player);
			PawSupport.pruneUnsupported(
				this.pawMarks,
				level::hasChunkAt,
				position -> level.getBlockState(position).getCollisionShape(level, position, collision));
		}

		Vec3 currentPosition = player.position();
		// After a clear, the first tick only records the position; line and ribbon modes also get
		// a starting point with a break.
		if (this.previousPosition == null) {
			this.previousPosition = currentPosition;
			if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
				addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
			}
			return;
		}

		Vec3 movement = currentPosition.subtract(this.previousPosition);
		// On a jump the carried distance is reset so spacing restarts from the new spot, and route
		// modes mark a break there.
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
		// Must come after the update methods, which read previousPosition as the start of this
		// tick's segment.
		this.previousPosition = currentPosition;
	}

	public String displayInfo() {
		return this.mode.displayValue();
	}

	/**
	 * Returns an empty list when the tracked level is no longer the client's level or there is no
	 * player; otherwise the visible marks are passed to PawSupport with collision and light
	 * lookups bound to that level.
	 */
	public List<PawSupport.LitPaw> litPaws(Predicate<PawMark> visible) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = this.trackedLevel;
		if (level == null || level != client.level || client.player == null) {
			return List.of();
		}
		CollisionContext collision = CollisionContext.of(client.player);
		return PawSupport.snapshot(
			this.pawMarks,
			visible,
			level::hasChunkAt,
			position -> level.getBlockState(position).getCollisionShape(level, position, collision),
			position -> Platform.lightCoords(level, position));
	}

	public TrailLighting lightingSnapshot(boolean glow) {
		ClientLevel level = this.trackedLevel;
		// Fallback lighting reports every chunk as unloaded and every light value as 0.
		if (level == null || level != Minecraft.getInstance().level) {
			return new TrailLighting(glow, position -> false, position -> 0);
		}
		return new TrailLighting(
			glow,
			level::hasChunkAt,
			position -> Platform.lightCoords(level, position));
	}

	/**
	 * Copies are returned so callers can iterate while later ticks change the deques.
	 */
	public List<ParticlePoint> particlePoints() {
		return List.copyOf(this.particlePoints);
	}

	public List<RoutePoint> routePoints() {
		return List.copyOf(this.routePoints);
	}

	/**
	 * Returns the same instance until routeRevision moves; for example, two calls with no tick in
	 * between share one object and one copied list.
	 */
	public RouteSnapshot routeSnapshot() {
		if (this.cachedSnapshotRevision != this.routeRevision) {
			this.cachedSnapshotPoints = List.copyOf(this.routePoints);
			this.cachedSnapshotRevision = this.routeRevision;
			this.cachedRouteSnapshot = new RouteSnapshot(
				this.trailSession, this.routeRevision, this.cachedSnapshotPoints);
		}
		return this.cachedRouteSnapshot;
	}

	private void updatePaws(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
		// When off the ground, the carried distance is reset so the first step after landing comes
		// a full spacing later.
		if (!canLeaveFootprint(player)) {
			this.distanceSinceSample = 0.0;
			return;
		}

		// Only horizontal motion drives paws; climbing or falling in place leaves no prints.
		Vec3 horizontalMovement = new Vec3(movement.x, 0.0, movement.z);
		double length = horizontalMovement.length();
		if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
			return;
		}

		Vec3 forward = horizontalMovement.scale(1.0 / length);
		sampleAlongSegment(this.previousPosition, currentPosition, length, this.stepSpacing.get(), sample -> {
			Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
			// With footSeparation 0.32, a left sample shifts by -0.16 along right and a right
			// sample by +0.16.
			double side = (this.leftFoot ? -0.5 : 0.5) * this.footSeparation.get();
			Vec3 footPosition = sample.add(right.scale(side));
			PawMark mark = findSurface(level, player, footPosition, forward, now);
			if (mark != null) {
				addPawMark(mark);
			}
			this.leftFoot = !this.leftFoot;
		});
	}

	private void updateParticles(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
		double length = movement.length();
		if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
			return;
		}

		// Spacing is the inverse of density: density 4 gives 0.25 blocks between particles and
		// density 12 gives about 0.083.
		double spacing = Math.max(0.08, 1.0 / this.density.get());
		Vec3 horizontal = new Vec3(movement.x, 0.0, movement.z);
		// Purely vertical motion falls back to the player's yaw: yaw 0 gives (0,0,1) and yaw 90
		// gives (-1,0,0).
		Vec3 forward = horizontal.lengthSqr() > MINIMUM_MOVEMENT_SQUARED
			? horizontal.normalize()
			: new Vec3(
				-Math.sin(Math.toRadians(player.getYRot())),
				0.0,
				Math.cos(Math.toRadians(player.getYRot())));
		Vec3 right = new Vec3(-forward.z, 0.0, forward.x);

		sampleAlongSegment(this.previousPosition, currentPosition, length, spacing, sample -> {
			// Each particle draws noise from keys 2s+1 and 2s+2 for jitter and s+17 for phase, so
			// lateral jitter stays within ±0.12 and vertical within ±0.05.
			long sequence = this.particleSequence++;
			double lateralJitter = noise(sequence * 2L + 1L) * 0.12;
			double verticalJitter = noise(sequence * 2L + 2L) * 0.05;
			double styleHeight = switch (this.particleStyle.get()) {
				case SPARKLE -> 0.20;
				case DUST -> 0.08;
				case ORBS -> 0.32;
				case HEARTS -> 0.45;
			};
			// Placed 0.24 behind the sample along forward, then raised by a height that depends on
			// the style.
			Vec3 position = sample.add(forward.scale(-0.24))
				.add(right.scale(lateralJitter))
				.add(0.0, styleHeight + verticalJitter, 0.0);
			addParticlePoint(new ParticlePoint(
				position,
				now,
				(float) ((noise(sequence + 17L) + 1.0) * Math.PI)));
		});
	}

	/**
	 * Route samples follow the full 3D motion, so vertical travel is spaced as well.
	 */
	private void updateRoute(Vec3 movement, Vec3 currentPosition, long now) {
		double length = movement.length();
		if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
			return;
		}
		sampleAlongSegment(
			this.previousPosition,
			currentPosition,
			length,
			this.pointSpacing.get(),
			sample -> addRoutePoint(new RoutePoint(routePosition(sample), now, false)));
	}

	@FunctionalInterface
	private interface SampleConsumer {
		void accept(Vec3 position);
	}

	private void sampleAlongSegment(
		Vec3 start,
		Vec3 end,
		double length,
		double spacing,
		SampleConsumer consumer) {
		// If spacing shrank below the carried distance, the modulo keeps the first step positive:
		// carry 0.5 with spacing 0.2 becomes about 0.1.
		if (this.distanceSinceSample >= spacing) {
			this.distanceSinceSample %= spacing;
		}
		// For paws the length passed in is horizontal only, so steps are measured horizontally and
		// the vertical part follows in proportion.
		Vec3 direction = end.subtract(start).scale(1.0 / length);
		Vec3 cursor = start;
		double remaining = length;
		double untilNext = spacing - this.distanceSinceSample;
		// Example with spacing 0.5, carry 0.3 and length 0.9: samples land at 0.2 and 0.7, then
		// 0.2 is carried. The tolerance lets a sample land exactly at the end despite rounding.
		while (remaining + 1.0E-7 >= untilNext) {
			// When the tick budget is spent, the rest of the segment is dropped and the carry is
			// reset.
			if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
				this.distanceSinceSample = 0.0;
				return;
			}
			cursor = cursor.add(direction.scale(untilNext));
			consumer.accept(cursor);
			remaining -= untilNext;
			untilNext = spacing;
			this.distanceSinceSample = 0.0;
		}
		if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
			this.distanceSinceSample = 0.0;
			return;
		}
		this.distanceSinceSample += remaining;
	}

	/**
	 * Silently drops the mark once the budget is spent; otherwise it counts toward the budget and
	 * may push out the oldest mark.
	 */
	private void addPawMark(PawMark mark) {
		if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
			return;
		}
		this.pawMarks.addLast(mark);
		++this.samplesAddedThisTick;
		trimOldest(this.pawMarks);
	}

	private void addParticlePoint(ParticlePoint point) {
		if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
			return;
		}
		this.particlePoints.addLast(point);
		++this.samplesAddedThisTick;
		trimOldest(this.particlePoints);
	}

	/**
	 * The revision goes up once for the append and once more if trimming removed old points.
	 */
	private void addRoutePoint(RoutePoint point) {
		if (this.samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
			return;
		}
		this.routePoints.addLast(point);
		++this.samplesAddedThisTick;
		++this.routeRevision;
		if (trimOldest(this.routePoints)) {
			++this.routeRevision;
		}
	}

	/**
	 * Reports whether anything was removed, so callers can count it as a change.
	 */
	private static boolean trimOldest(ArrayDeque<?> points) {
		boolean trimmed = false;
		while (points.size() > MAX_SAMPLES_PER_COLLECTION) {
			points.removeFirst();
			trimmed = true;
		}
		return trimmed;
	}

	private PawMark findSurface(
		ClientLevel level,
		LocalPlayer player,
		Vec3 footPosition,
		Vec3 forward,
		long now) {
		// The ray runs from 0.4 above the foot to 1.6 below it against colliders only, ignoring
		// fluids.
		Vec3 from = new Vec3(footPosition.x, footPosition.y + 0.40, footPosition.z);
		Vec3 to = new Vec3(footPosition.x, footPosition.y - 1.60, footPosition.z);
		BlockHitResult hit = level.clipIncludingBorder(new ClipContext(
			from,
			to,
			ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE,
			player));

		// Only hits on a block's top face are kept, so walls and ceilings give no print.
		if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
			return null;
		}

		Vec3 surface = hit.getLocation().add(0.0, PawSupport.SURFACE_OFFSET, 0.0);
		// The hit block position is copied with immutable() before being stored.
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

	/**
	 * In persistent mode nothing expires by age; only the per-deque cap limits size.
	 */
	private void removeExpired(long now) {
		if (this.lifetimeMode.get() == LifetimeMode.PERSISTENT) {
			return;
		}
		removeExpiredPaws(now - durationMillis(this.pawFadeDuration.get()));
		removeExpiredParticles(now - durationMillis(this.particleLifetime.get()));
		removeExpiredRoute(now - durationMillis(this.fadeDuration.get()));
	}

	private void removeExpiredPaws(long cutoff) {
		while (!this.pawMarks.isEmpty() && this.pawMarks.getFirst().createdAtMillis() < cutoff) {
			this.pawMarks.removeFirst();
		}
	}

	private void removeExpiredParticles(long cutoff) {
		while (!this.particlePoints.isEmpty()
			&& this.particlePoints.getFirst().createdAtMillis() < cutoff) {
			this.particlePoints.removeFirst();
		}
	}

	/**
	 * The revision is bumped once per batch of removals, not once per point.
	 */
	private void removeExpiredRoute(long cutoff) {
		boolean removed = false;
		while (!this.routePoints.isEmpty() && this.routePoints.getFirst().createdAtMillis() < cutoff) {
			this.routePoints.removeFirst();
			removed = true;
		}
		if (removed) {
			++this.routeRevision;
		}
	}

	/**
	 * Also forgets the tracked level, dimension and mode, so the next tick adopts them again.
	 * Bumping revision and session makes the next routeSnapshot rebuild under a new session.
	 */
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
		this.particleSequence = 0;
		this.samplesAddedThisTick = 0;
		++this.routeRevision;
		++this.trailSession;
	}

	/**
	 * Seconds to whole milliseconds: 0.5 gives 500 and 6.0 gives 6000.
	 */
	private static long durationMillis(double seconds) {
		return Math.round(seconds * 1_000.0);
	}

	private static Vec3 routePosition(Vec3 playerPosition) {
		// Route points sit 0.065 above the player's feet position.
		return playerPosition.add(0.0, 0.065, 0.0);
	}

	/**
	 * Mixes the key into 64 scrambled bits. The top 24 bits (0 to 16777215) are divided by
	 * 8388607.5 and shifted down by 1, giving a value from -1 to 1.
	 */
	private static double noise(long value) {
		long mixed = value + 0x9E3779B97F4A7C15L;
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		mixed ^= mixed >>> 31;
		return ((mixed >>> 40) & 0xFFFFFF) / 8_388_607.5 - 1.0;
	}
}
