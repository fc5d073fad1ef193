/*
 * Caches packed light per block within one instance and uses it to pair each particle with its
 * bobbing position and light, skipping particles that are rejected or lie in unloaded blocks.
 * interpolate blends two packed light values component by component.
 */
package dev.trails.mc26_1_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Samples packed light once per block position. Blocks that are not loaded
 * yield {@link #UNAVAILABLE}; with glow enabled every loaded block is fully lit.
 */
final class TrailLighting {
    static final int UNAVAILABLE = -1;

    private final boolean glow;
    private final Predicate<BlockPos> loaded;
    private final ToIntFunction<BlockPos> lighting;
    /**
     * Filled lazily by at and never cleared, so each block keeps the light it had when first
     * sampled.
     */
    private final Map<BlockPos, Integer> samples = new HashMap<>();

    TrailLighting(boolean glow, Predicate<BlockPos> loaded,
            ToIntFunction<BlockPos> lighting) {
        this.glow = glow;
        this.loaded = loaded;
        this.lighting = lighting;
    }

    int at(Vec3 position) {
        return samples.computeIfAbsent(BlockPos.containing(position), block -> {
            if (!loaded.test(block)) return UNAVAILABLE;
            // 0x00F000F0 puts 0xF0 in both the sky and block halves, the highest packed light.
            return glow ? 0x00F000F0 : lighting.applyAsInt(block);
        });
    }

    List<LitParticle> particles(Iterable<TrailsModule.ParticlePoint> particles,
            TrailsModule.ParticleStyle style, long now,
            Predicate<Vec3> accept) {
        List<LitParticle> result = new ArrayList<>();
        for (var particle : particles) {
            // Clamped at zero so a creation time after now does not give a negative age; converted
            // to seconds.
            double age = Math.max(0, now - particle.createdAtMillis()) / 1000.0;
            // Orbs bob 0.035 up and down at 2.2 radians per second, hearts 0.025 at 1.7; other
            // styles stay still. Each particle's phase keeps neighbours out of step.
            double bob = switch (style) {
                case ORBS -> Math.sin(particle.phase() + age * 2.2) * 0.035;
                case HEARTS -> Math.sin(particle.phase() + age * 1.7) * 0.025;
                default -> 0.0;
            };
            Vec3 position = particle.position().add(0, bob, 0);
            // accept sees the bobbed position, not the stored one.
            if (!accept.test(position)) continue;
            int light = at(position);
            if (light != UNAVAILABLE) {
                result.add(new LitParticle(particle, position, light));
            }
        }
        return List.copyOf(result);
    }

    record LitParticle(TrailsModule.ParticlePoint point, Vec3 position,
            int lightCoords) {}

    /**
     * Lerps block light in the low 16 bits and sky light in the high 16 bits separately; e.g. from
     * 0x00F00000 to 0x000000F0 at t = 0.5 gives sky 120 and block 120, 0x00780078.
     */
    static int interpolate(int from, int to, float t) {
        int block = Math.round(
                (from & 0xFFFF) + ((to & 0xFFFF) - (from & 0xFFFF)) * t);
        int sky = Math.round(
                (from >>> 16) + ((to >>> 16) - (from >>> 16)) * t);
        return sky << 16 | block;
    }
}
