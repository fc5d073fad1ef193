/*
 * Decides whether a paw mark still rests on the block beneath it, and filters marks for drawing.
 * supports casts a short vertical ray through the mark's contact point against its support block's
 * shape. pruneUnsupported drops marks that fail that test, and snapshot keeps only visible,
 * supported marks and attaches a light value to each. Each call caches shapes, and snapshot also
 * caches light, per block position, so many marks on one block cost one lookup.
 */
package dev.trails.mc26_1_2;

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

/**
 * Client-side surface support checks for cat paws: a paw counts as supported when a short vertical
 * ray through its contact point hits the top face of its support block's shape at that height.
 */
final class PawSupport {
    /**
     * Marks sit this far above their surface; subtracting it recovers the contact point.
     */
    static final double SURFACE_OFFSET = 0.006;

    /** Distance the probe ray extends above and below the contact point. */
    private static final double PROBE_DISTANCE = 0.02;
    /** Largest allowed gap between the hit surface and the contact point. */
    private static final double HEIGHT_TOLERANCE = 1.0e-5;

    private PawSupport() {}

    static boolean supports(TrailsModule.PawMark mark, VoxelShape shape) {
        Vec3 contact = mark.position().add(0, -SURFACE_OFFSET, 0);
        BlockHitResult hit = shape.clip(
            contact.add(0, PROBE_DISTANCE, 0),
            contact.add(0, -PROBE_DISTANCE, 0),
            mark.supportPosition()
        );
        // The check fails on a hit from inside the shape, on a side or bottom face, or on a
        // surface at another height. So a block whose top has moved no longer supports the mark.
        return hit != null
            && !hit.isInside()
            && hit.getDirection() == Direction.UP
            && Math.abs(hit.getLocation().y - contact.y) <= HEIGHT_TOLERANCE;
    }

    static void pruneUnsupported(
        Deque<TrailsModule.PawMark> marks,
        Predicate<BlockPos> loaded,
        Function<BlockPos, VoxelShape> shapes
    ) {
        Map<BlockPos, VoxelShape> cache = new HashMap<>();
        // Marks over unloaded blocks are kept, since their shape cannot be checked yet.
        marks.removeIf(mark -> loaded.test(mark.supportPosition())
            && !supports(mark, cache.computeIfAbsent(mark.supportPosition(), shapes)));
    }

    static List<LitPaw> snapshot(
        Iterable<TrailsModule.PawMark> marks,
        Predicate<TrailsModule.PawMark> visible,
        Predicate<BlockPos> loaded,
        Function<BlockPos, VoxelShape> shapes,
        ToIntFunction<BlockPos> lighting
    ) {
        Map<BlockPos, VoxelShape> cache = new HashMap<>();
        Map<BlockPos, Integer> lights = new HashMap<>();
        List<LitPaw> result = new ArrayList<>();
        for (TrailsModule.PawMark mark : marks) {
            if (!visible.test(mark) || !loaded.test(mark.supportPosition())
                || !supports(mark, cache.computeIfAbsent(mark.supportPosition(), shapes))) {
                continue;
            }
            // Light is read in the block that contains the point 0.04 above the mark.
            BlockPos lightPosition = BlockPos.containing(mark.position().add(0, 0.04, 0));
            if (!loaded.test(lightPosition)) {
                continue;
            }
            int light = lights.computeIfAbsent(lightPosition, lighting::applyAsInt);
            result.add(new LitPaw(mark, light));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    record LitPaw(TrailsModule.PawMark mark, int lightCoords) {}
}
