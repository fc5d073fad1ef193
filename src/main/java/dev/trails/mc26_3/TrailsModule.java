/*
 * Records the local player's path as paw marks, particle points or route points, depending on the
 * mode, and expires, caps and exposes them for rendering. onTick drives everything. It resets all
 * state when the level, dimension or mode changes, drops expired entries, and passes paws to
 * PawSupport for pruning. It then walks the movement since the last tick at a fixed spacing
 * through sampleAlongSegment, which carries leftover distance from one tick to the next. Each tick
 * adds at most 128 samples and each collection holds at most 4096, with the oldest dropped first.
 * Route changes bump a revision so routeSnapshot can reuse its copy, and clearTrail also bumps a
 * session counter.
 */
package dev.trails.mc26_3;

import dev.trails.mc26_3.setting.BooleanSetting;
import dev.trails.mc26_3.setting.ColorSetting;
import dev.trails.mc26_3.setting.EnumSetting;
import dev.trails.mc26_3.setting.NumberSetting;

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
	 * This is 4 blocks squared. A larger jump in one tick, such as a teleport or respawn, is
	 * treated as a gap and is not sampled across.
	 */
	private static final double MAXIMUM_TICK_MOVEMENT_SQUARED = 16.0D;
	/**
	 * Movement under 0.001 blocks per tick counts as standing still.
	 */
	private static final double MINIMUM_MOVEMENT_SQUARED = 1.0E-6D;
	static final int MAX_SAMPLES_PER_COLLECTION = 4_096;
	static final int MAX_NEW_SAMPLES_PER_TICK = 128;

	@FunctionalInterface
	private interface SampleConsumer {
		void accept(Vec3 point);
	}

	public record PawMark(Vec3 position, Vec3 forward, long createdAtMillis, BlockPos supportPosition) {}
	public record ParticlePoint(Vec3 position, long createdAtMillis, float phase) {}
	public record RoutePoint(Vec3 position, long createdAtMillis, boolean breakBefore) {}
	/**
	 * The session and revision let a consumer detect a new trail or a changed route without
	 * comparing points.
	 */
	public record RouteSnapshot(long session, long revision, List<RoutePoint> points) {}

	public final EnumSetting<TrailMode> mode = add(new EnumSetting<>("mode", "Mode", TrailMode.CAT_PAWS, TrailMode.class));
	public final EnumSetting<LifetimeMode> lifetimeMode = add(new EnumSetting<>("lifetimeMode", "Lifetime mode", LifetimeMode.FADE, LifetimeMode.class));
	public final ColorSetting color = add(new ColorSetting("color", "Color", 0xFFFF8FD2));
	public final NumberSetting opacity = add(new NumberSetting("opacity", "Opacity", 0.78D, 0.05D, 1.0D, 0.05D));
	public final BooleanSetting glow = add(new BooleanSetting("glow", "Glow", false));
	public final NumberSetting fadeDuration = add(new NumberSetting("fadeDuration", "Fade duration", 6.0D, 0.5D, 60.0D, 0.5D));
	public final NumberSetting renderDistance = add(new NumberSetting("renderDistance", "Render distance", 64.0D, 8.0D, 256.0D, 8.0D));
	public final BooleanSetting rainbow = add(new BooleanSetting("rainbow", "Rainbow / chroma", false));

	public final ColorSetting pawColor = add(new ColorSetting("pawColor", "Paw color", 0xFFFFA8D8));
	public final NumberSetting pawSize = add(new NumberSetting("pawSize", "Paw size", 0.34D, 0.14D, 0.8D, 0.02D));
	public final NumberSetting pawOpacity = add(new NumberSetting("pawOpacity", "Paw opacity", 0.72D, 0.05D, 1.0D, 0.05D));
	public final NumberSetting stepSpacing = add(new NumberSetting("stepSpacing", "Step spacing", 0.58D, 0.2D, 1.5D, 0.02D));
	public final NumberSetting footSeparation = add(new NumberSetting("footSeparation", "Foot separation", 0.32D, 0.1D, 0.7D, 0.02D));
	public final NumberSetting pawFadeDuration = add(new NumberSetting("pawFadeDuration", "Paw fade duration", 4.0D, 0.5D, 30.0D, 0.5D));

	public final EnumSetting<ParticleStyle> particleStyle = add(new EnumSetting<>("particleStyle", "Particle style", ParticleStyle.SPARKLE, ParticleStyle.class));
	public final NumberSetting particleSize = add(new NumberSetting("particleSize", "Particle size", 0.12D, 0.03D, 0.6D, 0.01D));
	public final NumberSetting density = add(new NumberSetting("density", "Particle density", 4.0D, 1.0D, 12.0D, 1.0D));
	public final NumberSetting particleLifetime = add(new NumberSetting("particleLifetime", "Particle lifetime", 3.0D, 0.5D, 30.0D, 0.5D));
	public final BooleanSetting particleFade = add(new BooleanSetting("particleFade", "Shrink while fading", true));

	public final NumberSetting lineWidth = add(new NumberSetting("lineWidth", "Line / ribbon width", 3.0D, 0.5D, 12.0D, 0.5D));
	public final NumberSetting pointSpacing = add(new NumberSetting("pointSpacing", "Point spacing", 0.2D, 0.05D, 2.0D, 0.05D));
	public final NumberSetting smoothing = add(new NumberSetting("smoothing", "Smoothing", 60.0D, 0.0D, 100.0D, 5.0D));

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
	/**
	 * Starting at Long.MIN_VALUE means the first routeSnapshot call always differs from
	 * routeRevision, which starts at 0, so it builds a copy.
	 */
	private long cachedSnapshotRevision = Long.MIN_VALUE;
	private List<RoutePoint> cachedSnapshotPoints = List.of();
	private RouteSnapshot cachedRouteSnapshot = new RouteSnapshot(0L, Long.MIN_VALUE, List.of());

	public void onTick(Minecraft client) {
		ClientLevel level = client.level;
		LocalPlayer player = client.player;
		// With no level or player, as in menus or while loading, everything is cleared so no
		// points carry into the next world.
		if (level == null || player == null) {
			clearTrail();
			return;
		}

		TrailMode currentMode = mode.get();
		// Comparing the level by identity also catches a reload of the same dimension. A mode
		// change clears the trail because each mode fills its own collection.
		if (trackedLevel != level || !Objects.equals(trackedDimension, level.dimension()) || trackedMode != currentMode) {
			clearTrail();
			trackedLevel = level;
			trackedDimension = level.dimension();
			trackedMode = currentMode;
		}
		// The per-tick budget is reset before anything can add.
		samplesAddedThisTick = 0;

		long now = Util.getMillis();
		removeExpired(now);
		if (!pawMarks.isEmpty()) {
			CollisionContext collision = CollisionContext.of(player);
			PawSupport.pruneUnsupported(
					pawMarks,
					level::hasChunkAt,
					supportPosition -> level.getBlockState(supportPosition).getCollisionShape(level, supportPosition, collision));
		}

		Vec3 currentPosition = player.position();
		// The first tick after a reset only records the position. Line and ribbon modes also add a
		// break point, so the drawn route starts at the player instead of joining older points.
		if (previousPosition == null) {
			previousPosition = currentPosition;
			if (currentMode == TrailMode.LINE || currentMode == TrailMode.RIBBON) {
				addRoutePoint(new RoutePoint(routePosition(currentPosition), now, true));
			}
			return;
		}
		Vec3 movement = currentPosition.subtract(previousPosition);
		// On a jump, the carried distance is dropped and line and ribbon modes get a break point,
		// so the route is not drawn through the gap. Paws and particles simply skip this tick.
		if (movement.lengthSqr() > MAXIMUM_TICK_MOVEMENT_SQUARED) {
			distanceSinceSample = 0.0D;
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

	public List<PawSupport.LitPaw> litPaws(Predicate<PawMark> visible) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = trackedLevel;
		// This returns nothing when the client has switched worlds but the next tick has not yet
		// cleared the tracked level.
		if (level == null || level != client.level || client.player == null) {
			return List.of();
		}
		CollisionContext collision = CollisionContext.of(client.player);
		return PawSupport.snapshot(
				pawMarks,
				visible,
				level::hasChunkAt,
				supportPosition -> level.getBlockState(supportPosition).getCollisionShape(level, supportPosition, collision),
				position -> Platform.lightCoords(level, position));
	}

	public TrailLighting lightingSnapshot(boolean glow) {
		ClientLevel level = trackedLevel;
		if (level == null || level != Minecraft.getInstance().level) {
			// The fallback reports no chunk loaded and light 0 for every position.
			return new TrailLighting(glow, blockPosition -> false, blockPosition -> 0);
		}
		return new TrailLighting(glow, level::hasChunkAt, blockPosition -> Platform.lightCoords(level, blockPosition));
	}

	public List<ParticlePoint> particlePoints() {
		return List.copyOf(particlePoints);
	}

	public List<RoutePoint> routePoints() {
		return List.copyOf(routePoints);
	}

	/**
	 * The same object is returned while the revision is unchanged. For example, two calls with
	 * routeRevision 7 and no change in between return one snapshot, and one added point makes the
	 * next call copy again.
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
		// Leaving the ground resets the carried distance, so after landing the first print comes a
		// full step spacing later.
		if (!canLeaveFootprint(player)) {
			distanceSinceSample = 0.0D;
			return;
		}
		Vec3 horizontalMovement = new Vec3(movement.x, 0.0D, movement.z);
		double length = horizontalMovement.length();
		// Only horizontal movement counts, so jumping in place leaves no prints.
		if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
			return;
		}
		Vec3 forward = horizontalMovement.scale(1.0D / length);
		sampleAlongSegment(previousPosition, currentPosition, length, stepSpacing.get(), sample -> {
			// right is forward turned a quarter turn in the horizontal plane: forward (0,0,1)
			// gives right (-1,0,0). With a separation of 0.32, feet alternate between offsets of
			// -0.16 and +0.16.
			Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
			double side = (leftFoot ? -0.5D : 0.5D) * footSeparation.get();
			Vec3 footPosition = sample.add(right.scale(side));
			PawMark mark = findSurface(level, player, footPosition, forward, now);
			if (mark != null) {
				addPawMark(mark);
			}
			// The foot flips even when no surface was found, so left and right stay tied to the
			// step count.
			leftFoot = !leftFoot;
		});
	}

	private void updateParticles(ClientLevel level, LocalPlayer player, Vec3 movement, Vec3 currentPosition, long now) {
		double length = movement.length();
		if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
			return;
		}
		// Spacing is 1/density with a floor of 0.08 blocks. For example, density 4 gives one
		// particle every 0.25 blocks.
		double spacing = Math.max(0.08D, 1.0D / density.get());
		Vec3 horizontal = new Vec3(movement.x, 0.0D, movement.z);
		Vec3 forward;
		if (horizontal.lengthSqr() > MINIMUM_MOVEMENT_SQUARED) {
			forward = horizontal.normalize();
		} else {
			// Standing still or moving vertically: fall back to the facing direction
			double yaw = Math.toRadians(player.getYRot());
			forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		}
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);

		sampleAlongSegment(previousPosition, currentPosition, length, spacing, sample -> {
			// The sequence seeds noise, so each particle's jitter and phase are repeatable. The
			// sequence restarts at 0 on clear.
			long sequence = particleSequence++;
			double lateralJitter = noise(sequence * 2L + 1L) * 0.12D;
			double verticalJitter = noise(sequence * 2L + 2L) * 0.05D;
			double styleHeight = switch (particleStyle.get()) {
				case SPARKLE -> 0.2D;
				case DUST -> 0.08D;
				case ORBS -> 0.32D;
				case HEARTS -> 0.45D;
			};
			// Each particle sits 0.24 blocks behind the sample point, up to ±0.12 to the side, and
			// at the style's height ±0.05.
			Vec3 position = sample
					.add(forward.scale(-0.24D))
					.add(right.scale(lateralJitter))
					.add(0.0D, styleHeight + verticalJitter, 0.0D);
			// Mapping noise from [-1, 1] through (n+1)·π gives a phase in [0, 2π].
			addParticlePoint(new ParticlePoint(position, now, (float) ((noise(sequence + 17L) + 1.0D) * Math.PI)));
		});
	}

	private void updateRoute(Vec3 movement, Vec3 currentPosition, long now) {
		double length = movement.length();
		if (length * length <= MINIMUM_MOVEMENT_SQUARED) {
			return;
		}
		sampleAlongSegment(previousPosition, currentPosition, length, pointSpacing.get(),
				sample -> addRoutePoint(new RoutePoint(routePosition(sample), now, false)));
	}

	/**
	 * For example, with spacing 0.5, carried distance 0.3 and a segment of 1.0, the first sample
	 * falls at 0.2 and the next at 0.7. The remaining 0.3 is carried to the next tick.
	 */
	private void sampleAlongSegment(Vec3 start, Vec3 end, double length, double spacing, SampleConsumer consumer) {
		if (distanceSinceSample >= spacing) {
			// If the spacing shrank since the last tick, the carried distance can exceed it.
			// Taking the modulo keeps untilNext positive: 0.7 carried with spacing 0.5 becomes
			// 0.2.
			distanceSinceSample %= spacing;
		}
		Vec3 direction = end.subtract(start).scale(1.0D / length);
		Vec3 cursor = start;
		double remaining = length;
		double untilNext = spacing - distanceSinceSample;
		// The 1e-7 slack keeps float rounding from skipping a sample that lands exactly on the
		// segment end. The loop also stops once the tick's budget is spent.
		while (remaining + 1.0E-7D >= untilNext && samplesAddedThisTick < MAX_NEW_SAMPLES_PER_TICK) {
			cursor = cursor.add(direction.scale(untilNext));
			consumer.accept(cursor);
			remaining -= untilNext;
			untilNext = spacing;
			distanceSinceSample = 0.0D;
		}
		// When the budget runs out, the unsampled stretch is discarded instead of carried, so the
		// next tick does not try to catch up.
		if (samplesAddedThisTick >= MAX_NEW_SAMPLES_PER_TICK) {
			distanceSinceSample = 0.0D;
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
		routeRevision++;
		// Dropping the oldest points also changes the route, so the revision advances a second
		// time.
		if (trimOldest(routePoints)) {
			routeRevision++;
		}
	}

	private static boolean trimOldest(ArrayDeque<?> points) {
		boolean trimmed = false;
		while (points.size() > MAX_SAMPLES_PER_COLLECTION) {
			points.removeFirst();
			trimmed = true;
		}
		return trimmed;
	}

	private PawMark findSurface(ClientLevel level, LocalPlayer player, Vec3 footPosition, Vec3 forward, long now) {
		// The ray runs from 0.4 above the foot to 1.6 below it, against block colliders only and
		// ignoring fluids.
		Vec3 from = new Vec3(footPosition.x, footPosition.y + 0.4D, footPosition.z);
		Vec3 to = new Vec3(footPosition.x, footPosition.y - 1.6D, footPosition.z);
		BlockHitResult hit = level.clipIncludingBorder(new ClipContext(
				from,
				to,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				player));
		// A miss or a side-face hit, as at a ledge edge, leaves no print.
		if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
			return null;
		}
		Vec3 surface = hit.getLocation().add(0.0D, PawSupport.SURFACE_OFFSET, 0.0D);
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
		// In persistent mode nothing expires. Only the 4096 cap and clearTrail remove points.
		if (lifetimeMode.get() == LifetimeMode.PERSISTENT) {
			return;
		}
		removeExpiredPaws(now - durationMillis(pawFadeDuration.get()));
		removeExpiredParticles(now - durationMillis(particleLifetime.get()));
		removeExpiredRoute(now - durationMillis(fadeDuration.get()));
	}

	private void removeExpiredPaws(long cutoff) {
		// Entries are appended in creation order, so the scan can stop at the first one that has
		// not expired.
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
		// The revision is bumped once per batch of removals, not once per point.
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
		distanceSinceSample = 0.0D;
		leftFoot = true;
		particleSequence = 0L;
		samplesAddedThisTick = 0;
		routeRevision++;
		trailSession++;
	}

	private static long durationMillis(double seconds) {
		// For example, 0.5 seconds becomes 500 milliseconds.
		return Math.round(seconds * 1000.0D);
	}

	private static Vec3 routePosition(Vec3 playerPosition) {
		// Route points sit 0.065 blocks above the player's feet.
		return playerPosition.add(0.0D, 0.065D, 0.0D);
	}

	// SplitMix64-style hash mapped to [-1, 1]
	private static double noise(long value) {
		long mixed = value + 0x9E3779B97F4A7C15L;
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		mixed ^= mixed >>> 31;
		// The top 24 bits give 0 to 16777215. Dividing by 8388607.5 gives 0 to 2, and subtracting
		// 1 gives -1 to 1.
		return ((mixed >>> 40) & 0xFF_FF_FFL) / 8_388_607.5D - 1.0D;
	}
}
