package dev.trails.mc26_1_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Samples light once per block position and reuses it; glowing trails use full brightness. */
final class TrailLighting {
    /** Packed vanilla light is never negative, so this is a safe "not loaded" sentinel. */
    static final int UNAVAILABLE = -1;
    /** Packed light value for full block and sky brightness. */
    private static final int FULL_BRIGHT = 15728880;

    private final boolean glow;
    private final Predicate<BlockPos> loaded;
    private final ToIntFunction<BlockPos> lighting;
    /**
     * Cache per block position; create a new instance per frame so changed light is sampled again.
     */
    private final Map<BlockPos, Integer> samples = new HashMap<>();

    TrailLighting(boolean glow, Predicate<BlockPos> loaded, ToIntFunction<BlockPos> lighting) {
        this.glow = glow;
        this.loaded = loaded;
        this.lighting = lighting;
    }

    int at(Vec3 position) {
        // Unloaded blocks are cached as UNAVAILABLE too, and callers drop points that get it.
        return samples.computeIfAbsent(BlockPos.containing(position), block -> {
            if (!loaded.test(block)) {
                return UNAVAILABLE;
            }
            return glow ? FULL_BRIGHT : lighting.applyAsInt(block);
        });
    }

    /** Applies the style's bobbing offset and returns visible particles in loaded blocks with their light. */
    List<LitParticle> particles(
        Iterable<TrailsModule.ParticlePoint> points,
        TrailsModule.ParticleStyle style,
        long now,
        Predicate<Vec3> visible
    ) {
        List<LitParticle> result = new ArrayList<>();
        for (TrailsModule.ParticlePoint point : points) {
            // Clamped so creation times slightly in the future give age zero instead of negative.
            double ageSeconds = Math.max(0L, now - point.createdAtMillis()) / 1000.0;
            double bob = switch (style) {
                case ORBS -> Math.sin(point.phase() + ageSeconds * 2.2) * 0.035;
                case HEARTS -> Math.sin(point.phase() + ageSeconds * 1.7) * 0.025;
                default -> 0.0;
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

    record LitParticle(TrailsModule.ParticlePoint point, Vec3 position, int lightCoords) {}

    /** Both packed light channels are nonnegative, so signed rounding cannot corrupt either one. */
    static int interpolate(int from, int to, float fraction) {
        // Block light in the low 16 bits and sky light in the high bits are blended separately,
        // e.g. halfway between 0 and 240 block light gives 120.
        int block = Math.round((from & 0xFFFF) + ((to & 0xFFFF) - (from & 0xFFFF)) * fraction);
        int sky = Math.round((from >>> 16) + ((to >>> 16) - (from >>> 16)) * fraction);
        return (sky << 16) | block;
    }
}
