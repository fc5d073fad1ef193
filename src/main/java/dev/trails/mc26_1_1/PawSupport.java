/*
 * Decides whether a paw mark still rests on the top face it was placed on, and uses that test to
 * drop stale marks from the live deque or to build a lit, unmodifiable list for drawing. World
 * access comes in as functions for chunk loading, collision shape and packed light, and each call
 * caches shapes and light per block so marks on the same block share one lookup.
 */
package dev.trails.mc26_1_1;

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

final class PawSupport {
    /** Height of a paw mark above the top face it rests on. */
    static final double SURFACE_OFFSET = 0.006;
    private static final double PROBE_DISTANCE = 0.02;
    private static final double HEIGHT_TOLERANCE = 1.0e-5;

    private PawSupport() {}

    static boolean supports(TrailsModule.PawMark mark, VoxelShape shape) {
        // The mark floats SURFACE_OFFSET above its face, so this point is where the face should
        // be.
        Vec3 pad = mark.position().add(0, -SURFACE_OFFSET, 0);
        // Casts a short vertical ray, 0.02 each way through that point, against the shape placed
        // at the support block.
        BlockHitResult hit = shape.clip(
                pad.add(0, PROBE_DISTANCE, 0),
                pad.add(0, -PROBE_DISTANCE, 0),
                mark.supportPosition());
        // Supported only when the ray enters a top face from outside at the expected height; e.g.
        // a full block replaced by a slab drops its top face by 0.5, out of the ray's reach, so
        // the mark fails.
        return hit != null && !hit.isInside()
                && hit.getDirection() == Direction.UP
                && Math.abs(hit.getLocation().y - pad.y) <= HEIGHT_TOLERANCE;
    }

    /** Removes footprints on loaded blocks that no longer support them. */
    static void pruneUnsupported(Deque<TrailsModule.PawMark> paws,
            Predicate<BlockPos> chunkLoaded,
            Function<BlockPos, VoxelShape> collisionShape) {
        Map<BlockPos, VoxelShape> shapes = new HashMap<>();
        // Marks in unloaded chunks are kept, since their block cannot be checked.
        paws.removeIf(paw -> chunkLoaded.test(paw.supportPosition())
                && !supports(paw,
                        shapes.computeIfAbsent(paw.supportPosition(), collisionShape)));
    }

    static List<LitPaw> snapshot(Iterable<TrailsModule.PawMark> paws,
            Predicate<TrailsModule.PawMark> active,
            Predicate<BlockPos> chunkLoaded,
            Function<BlockPos, VoxelShape> collisionShape,
            ToIntFunction<BlockPos> packedLight) {
        Map<BlockPos, VoxelShape> shapes = new HashMap<>();
        Map<BlockPos, Integer> lights = new HashMap<>();
        List<LitPaw> result = new ArrayList<>();
        for (TrailsModule.PawMark paw : paws) {
            // A mark is listed only if active, in a loaded chunk and still supported.
            if (active.test(paw)
                    && chunkLoaded.test(paw.supportPosition())
                    && supports(paw, shapes.computeIfAbsent(paw.supportPosition(),
                            collisionShape))) {
                // Light comes from the block containing a point 0.04 above the mark, which for a
                // full block is the block above it; that block must be loaded too or the mark is
                // skipped.
                BlockPos lightPosition = BlockPos.containing(
                        paw.position().add(0, 0.04, 0));
                if (!chunkLoaded.test(lightPosition)) continue;
                int light = lights.computeIfAbsent(lightPosition, packedLight::applyAsInt);
                result.add(new LitPaw(paw, light));
            }
        }
        return List.copyOf(result);
    }

    record LitPaw(TrailsModule.PawMark mark, int lightCoords) {}
}
