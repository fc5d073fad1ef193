/*
 * Caches light values by block for the lifetime of one instance, and uses them to light trail
 * particles and to blend packed light between points. Every lookup goes through at, which returns
 * UNAVAILABLE for unloaded blocks and a fixed full-bright value when glow is set. particles
 * applies a style-dependent vertical bob before it culls and lights each point.
 */
package dev.trails.mc26_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Per-frame light cache and light blending for independently placed trail points. */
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

    /**
     * Each block is resolved once per instance, and later points in the same block reuse the
     * stored value, including UNAVAILABLE.
     */
    int at(Vec3 position) {
        return samples.computeIfAbsent(BlockPos.containing(position), block -> {
            if (!loaded.test(block)) {
                return UNAVAILABLE;
            }
            // 15728880 is full block and sky brightness.
            return glow ? 15728880 : lighting.applyAsInt(block);
        });
    }

    List<LitParticle> particles(
        Iterable<TrailsModule.ParticlePoint> points,
        TrailsModule.ParticleStyle style,
        long time,
        Predicate<Vec3> visible
    ) {
        List<LitParticle> result = new ArrayList<>();
        for (TrailsModule.ParticlePoint point : points) {
            // Age in seconds is clamped at zero, so a point stamped later than time bobs as if it
            // had just been created.
            double age = Math.max(0L, time - point.createdAtMillis()) / 1000.0D;
            // ORBS bob up to 0.035 blocks at 2.2 rad/s and HEARTS up to 0.025 blocks at 1.7 rad/s,
            // each offset by the point's phase; other styles do not move.
            double bob = switch (style) {
                case ORBS -> Math.sin(point.phase() + age * 2.2D) * 0.035D;
                case HEARTS -> Math.sin(point.phase() + age * 1.7D) * 0.025D;
                default -> 0.0D;
            };
            Vec3 display = point.position().add(0.0D, bob, 0.0D);
            if (!visible.test(display)) {
                continue;
            }
            // Light is sampled at the bobbed position, so a particle that bobs across a block
            // boundary can pick up the neighbouring block's light.
            int coords = at(display);
            if (coords != UNAVAILABLE) {
                result.add(new LitParticle(point, display, coords));
            }
        }
        return List.copyOf(result);
    }

    record LitParticle(TrailsModule.ParticlePoint point, Vec3 position, int lightCoords) {}

    /**
     * Treats light as packed block light in the low 16 bits and sky light in the high 16, and
     * interpolates each half separately with rounding. For example, start sky 240 block 0 and end
     * sky 0 block 240 at fraction 0.5 give sky 120 and block 120.
     */
    static int interpolate(int start, int end, float fraction) {
        int block = Math.round((start & 0xFFFF) + (((end & 0xFFFF) - (start & 0xFFFF)) * fraction));
        int sky = Math.round((start >>> 16) + (((end >>> 16) - (start >>> 16)) * fraction));
        return sky << 16 | block;
    }
}
