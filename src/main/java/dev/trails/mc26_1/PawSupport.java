/*
 * Decides whether a paw mark still rests on the top face of its support block's collision shape,
 * and uses that test both to prune stored marks and to build a per-frame list of visible marks
 * paired with light values. Callers supply the load check, the shape lookup and the light lookup
 * as functions. Both entry points cache shapes by support position, so marks on the same block
 * share one lookup. A mark whose support block is not loaded is kept by pruning but left out of
 * snapshots.
 */
package dev.trails.mc26_1;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared support and light sampling policy for paw-shaped trails. */
final class PawSupport {
    /**
     * Marks sit this far above the surface they were placed on, so subtracting it recovers the
     * height of the face.
     */
    static final double SURFACE_OFFSET = 0.006D;
    private static final double PROBE_DISTANCE = 0.02D;
    private static final double HEIGHT_TOLERANCE = 1.0E-5D;

    private PawSupport() {}

    /**
     * Casts a short vertical ray, from PROBE_DISTANCE above to PROBE_DISTANCE below the recovered
     * surface point, through the shape placed at the support position. The mark counts as
     * supported only if the ray enters from outside through an upward face within HEIGHT_TOLERANCE
     * of that height, so a lowered, removed or shifted surface fails.
     */
    static boolean supports(TrailsModule.PawMark mark, VoxelShape support) {
        Vec3 surface = mark.position().add(0.0D, -SURFACE_OFFSET, 0.0D);
        BlockHitResult hit = support.clip(
            surface.add(0.0D, PROBE_DISTANCE, 0.0D),
            surface.add(0.0D, -PROBE_DISTANCE, 0.0D),
            mark.supportPosition()
        );
        return hit != null
            && !hit.isInside()
            && hit.getDirection() == Direction.UP
            && Math.abs(hit.getLocation().y - surface.y) <= HEIGHT_TOLERANCE;
    }

    static void pruneUnsupported(
        Deque<TrailsModule.PawMark> marks,
        Predicate<BlockPos> loaded,
        Function<BlockPos, VoxelShape> shapes
    ) {
        Map<BlockPos, VoxelShape> cache = new HashMap<>();
        // Returning false for an unloaded support keeps the mark until its block can be checked
        // again.
        marks.removeIf(mark -> {
            if (!loaded.test(mark.supportPosition())) {
                return false;
            }
            VoxelShape support = cache.computeIfAbsent(mark.supportPosition(), shapes);
            return !PawSupport.supports(mark, support);
        });
    }

    static List<LitPaw> snapshot(
        Iterable<TrailsModule.PawMark> marks,
        Predicate<TrailsModule.PawMark> visible,
        Predicate<BlockPos> loaded,
        Function<BlockPos, VoxelShape> shapes,
        ToIntFunction<BlockPos> lighting
    ) {
        Map<BlockPos, VoxelShape> supports = new HashMap<>();
        Map<BlockPos, Integer> lights = new HashMap<>();
        ArrayList<LitPaw> result = new ArrayList<>();
        for (TrailsModule.PawMark mark : marks) {
            if (!visible.test(mark) || !loaded.test(mark.supportPosition())) {
                continue;
            }
            VoxelShape support = supports.computeIfAbsent(mark.supportPosition(), shapes);
            if (!PawSupport.supports(mark, support)) {
                continue;
            }
            // Light is sampled at twice the probe distance above the mark, which keeps the sample
            // point clear of the face the support test has just matched.
            BlockPos light = BlockPos.containing(mark.position().add(0.0D, PROBE_DISTANCE * 2.0D, 0.0D));
            if (!loaded.test(light)) {
                continue;
            }
            // Light values are cached per block for this call, so marks that share a light block
            // call lighting only once.
            int lightCoords = lights.computeIfAbsent(light, lighting::applyAsInt);
            result.add(new LitPaw(mark, lightCoords));
        }
        return List.copyOf(result);
    }

    record LitPaw(TrailsModule.PawMark mark, int lightCoords) {}
}
