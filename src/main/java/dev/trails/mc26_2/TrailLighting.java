/*
 * Looks up packed light for trail positions and caches one value per block position for the life
 * of the instance, so a changed light level is only seen by a new instance. particles applies each
 * style's vertical bob, then keeps points that are visible and in loaded blocks, paired with their
 * light. interpolate blends two packed values.
 */
package dev.trails.mc26_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class TrailLighting {
	static final int UNAVAILABLE = -1;
	private final boolean glow;
	private final Predicate<BlockPos> loaded;
	private final ToIntFunction<BlockPos> lighting;
	private final Map<BlockPos, Integer> samples = new HashMap<>();

	TrailLighting(boolean glow, Predicate<BlockPos> loaded, ToIntFunction<BlockPos> lighting) {
		this.glow = glow;
		this.loaded = loaded;
		this.lighting = lighting;
	}

	int at(Vec3 position) {
		return samples.computeIfAbsent(BlockPos.containing(position), block -> {
			if (!loaded.test(block)) {
				return UNAVAILABLE;
			}
			// Glow uses the packed full-brightness value. Unloaded blocks cache UNAVAILABLE as
			// well.
			return glow ? 0xf000f0 : lighting.applyAsInt(block);
		});
	}

	List<LitParticle> particles(
		Iterable<TrailsModule.ParticlePoint> points,
		TrailsModule.ParticleStyle style,
		long now,
		Predicate<Vec3> visible
	) {
		List<LitParticle> result = new ArrayList<>();
		for (TrailsModule.ParticlePoint point : points) {
			// Clamped so a creation time later than now gives age 0.
			double ageSeconds = Math.max(0, now - point.createdAtMillis()) / 1000.0;
			double bob = switch (style) {
				// Orbs bob up to 0.035 blocks and hearts up to 0.025, shifted by each point's
				// phase; other styles stay still.
				case ORBS -> Math.sin(point.phase() + ageSeconds * 2.2) * 0.035;
				case HEARTS -> Math.sin(point.phase() + ageSeconds * 1.7) * 0.025;
				default -> 0;
			};
			Vec3 position = point.position().add(0, bob, 0);
			if (!visible.test(position)) {
				continue;
			}
			int light = at(position);
			if (light != UNAVAILABLE) {
				result.add(new LitParticle(point, position, light));
			}
		}
		return List.copyOf(result);
	}

	record LitParticle(TrailsModule.ParticlePoint point, Vec3 position, int lightCoords) {
	}

	static int interpolate(int from, int to, float fraction) {
		// Block and sky light are blended separately in the low and high 16 bits, then rounded.
		// Blending 0 toward 0x00F000F0 at 0.5 gives 0x00780078.
		int block = Math.round((from & 0xFFFF) + ((to & 0xFFFF) - (from & 0xFFFF)) * fraction);
		int sky = Math.round((from >>> 16) + ((to >>> 16) - (from >>> 16)) * fraction);
		return (sky << 16) | block;
	}
}
