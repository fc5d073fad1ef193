/*
 * Supplies packed light for trail points and caches one value per block position for the life of
 * an instance. at returns UNAVAILABLE for unloaded blocks and a fixed full value when glow is on.
 * particles moves each point by its style's bob, skips points that are invisible or unlit, and
 * returns lit copies. interpolate blends two packed values half by half.
 */
package dev.trails.mc26_3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Caches packed sky/block light values per block position. */
final class TrailLighting {
  /**
   * Marks unloaded blocks; it is cached like any other sample, and particles drops points that get
   * it.
   */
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
    // computeIfAbsent stores the result, UNAVAILABLE included, so each block is tested and sampled
    // at most once per instance.
    return samples.computeIfAbsent(BlockPos.containing(position), block -> {
      if (!loaded.test(block)) return UNAVAILABLE;
      // Glowing trails use full block and sky light.
      return glow ? 0xF000F0 : lighting.applyAsInt(block);
    });
  }

  List<LitParticle> particles(
      Iterable<TrailsModule.ParticlePoint> points,
      TrailsModule.ParticleStyle style,
      long now,
      Predicate<Vec3> visible) {
    List<LitParticle> result = new ArrayList<>();
    for (TrailsModule.ParticlePoint point : points) {
      // Negative ages, from timestamps ahead of now, are clamped to zero.
      double ageSeconds = Math.max(0L, now - point.createdAtMillis()) / 1_000.0;
      // ORBS bob 0.035 blocks at 2.2 radians per second and HEARTS 0.025 at 1.7; phase offsets
      // points from one another, and other styles stay still.
      double bob = switch (style) {
        case ORBS -> Math.sin(point.phase() + ageSeconds * 2.2) * 0.035;
        case HEARTS -> Math.sin(point.phase() + ageSeconds * 1.7) * 0.025;
        default -> 0.0;
      };
      Vec3 position = point.position().add(0.0, bob, 0.0);
      if (!visible.test(position)) continue;
      // Light is sampled at the bobbed position, which may fall in a different block from the
      // stored point.
      int light = at(position);
      if (light != UNAVAILABLE) result.add(new LitParticle(point, position, light));
    }
    return List.copyOf(result);
  }

  record LitParticle(TrailsModule.ParticlePoint point, Vec3 position, int lightCoords) {}

  /**
   * The low 16 bits hold block light and the high 16 sky light; each half is blended and rounded
   * separately, e.g. 0x000000F0 to 0x00F00000 at 0.5 gives 0x00780078.
   */
  static int interpolate(int from, int to, float fraction) {
    int block = Math.round((from & 0xFFFF) + ((to & 0xFFFF) - (from & 0xFFFF)) * fraction);
    int sky = Math.round((from >>> 16) + ((to >>> 16) - (from >>> 16)) * fraction);
    return (sky << 16) | block;
  }
}
