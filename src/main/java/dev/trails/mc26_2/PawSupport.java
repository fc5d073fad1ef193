/*
 * Decides which paw marks still rest on a block top and gathers visible, lit marks for drawing.
 * supports casts a short vertical ray through the mark's contact point against the shape at its
 * support position. pruneUnsupported drops failing marks from the queue. snapshot filters marks
 * and pairs each kept one with light. Both cache shapes per block position for one call.
 */
package dev.trails.mc26_2;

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
	/**
	 * Marks sit this far above the surface they rest on.
	 */
	static final double SURFACE_OFFSET = 0.006;
	private static final double PROBE_DISTANCE = 0.02;
	private static final double HEIGHT_TOLERANCE = 1.0e-5;

	private PawSupport() {
	}

	static boolean supports(TrailsModule.PawMark mark, VoxelShape shape) {
		Vec3 contact = mark.position().add(0, -SURFACE_OFFSET, 0);
		BlockHitResult hit = shape.clip(
			contact.add(0, PROBE_DISTANCE, 0),
			contact.add(0, -PROBE_DISTANCE, 0),
			mark.supportPosition());
		// A mark is supported only when the ray meets an upward face from outside at the contact
		// height. For example, a mark at y 64.006 over a full block at y 63 hits the block's top
		// at 64.0.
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
		// Marks whose support block isn't loaded are kept, since their shape can't be checked.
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
			if (!visible.test(mark) || !loaded.test(mark.supportPosition())) {
				continue;
			}
			VoxelShape shape = cache.computeIfAbsent(mark.supportPosition(), shapes);
			if (!supports(mark, shape)) {
				continue;
			}
			// Light comes from the block just above the mark, which must also be loaded, and is
			// cached per block for the call.
			BlockPos lightPosition = BlockPos.containing(mark.position().add(0, 0.04, 0));
			if (!loaded.test(lightPosition)) {
				continue;
			}
			int light = lights.computeIfAbsent(lightPosition, lighting::applyAsInt);
			result.add(new LitPaw(mark, light));
		}
		return List.copyOf(result);
	}

	record LitPaw(TrailsModule.PawMark mark, int lightCoords) {
	}
}
