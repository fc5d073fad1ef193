/*
 * Checks paw marks against the collision shape of their support block. supports casts a short
 * vertical ray through the shape at the expected surface height and accepts only an upward-face
 * hit at that height. pruneUnsupported drops marks whose loaded block no longer passes this check.
 * snapshot filters marks for drawing and pairs each with packed light sampled above it. Both cache
 * shapes per block position for one call only.
 */
package dev.trails.mc26_3;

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

/** Decides whether a paw mark still belongs to the block surface it touched. */
final class PawSupport {
  // Depth below the mark at which the supporting surface is expected.
  static final double SURFACE_OFFSET = 0.006;

  /**
   * The ray runs from this far above the contact point to this far below it.
   */
  private static final double PROBE_DISTANCE = 0.02;
  private static final double HEIGHT_TOLERANCE = 1.0e-5;

  private PawSupport() {}

  /**
   * E.g. a mark at y 65.006 on a full block gives contact 65.0, and the ray hits the top face at
   * 65.0; if the block became a bottom slab, the ray misses and the mark is unsupported.
   */
  static boolean supports(TrailsModule.PawMark mark, VoxelShape shape) {
    Vec3 contact = mark.position().add(0.0, -SURFACE_OFFSET, 0.0);
    BlockHitResult hit = shape.clip(
        contact.add(0.0, PROBE_DISTANCE, 0.0),
        contact.add(0.0, -PROBE_DISTANCE, 0.0),
        mark.supportPosition());
    // isInside rejects rays that start within the shape.
    return hit != null
        && !hit.isInside()
        && hit.getDirection() == Direction.UP
        && Math.abs(hit.getLocation().y - contact.y) <= HEIGHT_TOLERANCE;
  }

  static void pruneUnsupported(
      Deque<TrailsModule.PawMark> marks,
      Predicate<BlockPos> loaded,
      Function<BlockPos, VoxelShape> shapes) {
    Map<BlockPos, VoxelShape> cache = new HashMap<>();
    // Marks in unloaded blocks are kept, because their shape cannot be checked.
    marks.removeIf(mark -> loaded.test(mark.supportPosition()) && !supports(mark,
        cache.computeIfAbsent(mark.supportPosition(), shapes)));
  }

  static List<LitPaw> snapshot(
      Iterable<TrailsModule.PawMark> marks,
      Predicate<TrailsModule.PawMark> visible,
      Predicate<BlockPos> loaded,
      Function<BlockPos, VoxelShape> shapes,
      ToIntFunction<BlockPos> lighting) {
    Map<BlockPos, VoxelShape> cache = new HashMap<>();
    Map<BlockPos, Integer> lights = new HashMap<>();
    List<LitPaw> result = new ArrayList<>();
    for (TrailsModule.PawMark mark : marks) {
      if (!visible.test(mark)
          || !loaded.test(mark.supportPosition())
          || !supports(mark, cache.computeIfAbsent(mark.supportPosition(), shapes))) {
        continue;
      }
      // Light is sampled slightly above the mark.
      BlockPos lightPosition = BlockPos.containing(mark.position().add(0.0, 0.04, 0.0));
      if (!loaded.test(lightPosition)) {
        continue;
      }
      // Light is looked up once per block position per call.
      int light = lights.computeIfAbsent(lightPosition, lighting::applyAsInt);
      result.add(new LitPaw(mark, light));
    }
    // The returned list is unmodifiable.
    return List.copyOf(result);
  }

  record LitPaw(TrailsModule.PawMark mark, int lightCoords) {}
}
