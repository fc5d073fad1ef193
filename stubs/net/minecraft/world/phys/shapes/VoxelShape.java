// Stand-in for Minecraft's VoxelShape (no game here): one box in block-local coordinates, or empty.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block's shape: a single axis-aligned box within the unit cube, or nothing. Made by {@link Shapes}. */
public final class VoxelShape {
    private final double[] min;
    private final double[] max;

    VoxelShape(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    public boolean isEmpty() {
        return min == null;
    }

    /**
     * Ray test of the segment {@code from -> to} against this shape placed at {@code pos}: the face
     * the ray enters through and where, an inside hit at {@code from} when it starts inside the box,
     * or null when it misses (or the segment has no length).
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) {
            return null;
        }
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        if (delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2] < 1.0E-14) {
            return null;
        }
        double[] lo = {pos.getX() + min[0], pos.getY() + min[1], pos.getZ() + min[2]};
        double[] hi = {pos.getX() + max[0], pos.getY() + max[1], pos.getZ() + max[2]};
        boolean inside = true;
        for (int axis = 0; axis < 3; axis++) {
            inside &= start[axis] >= lo[axis] && start[axis] < hi[axis];
        }
        if (inside) {
            return new BlockHitResult(from, Direction.getApproximateNearest(-delta[0], -delta[1], -delta[2]), pos, true);
        }
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        Direction face = null;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0) {
                if (start[axis] < lo[axis] || start[axis] > hi[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (lo[axis] - start[axis]) / delta[axis];
            double t2 = (hi[axis] - start[axis]) / delta[axis];
            if (Math.min(t1, t2) > enter) {
                enter = Math.min(t1, t2);
                face = face(axis, delta[axis] < 0.0);
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (face == null || enter > exit || enter < 0.0 || enter > 1.0) {
            return null;
        }
        Vec3 location = new Vec3(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter);
        return new BlockHitResult(location, face, pos, false);
    }

    /** The face of the given axis on its positive side (EAST, UP, SOUTH) or negative side. */
    private static Direction face(int axis, boolean positive) {
        return switch (axis) {
            case 0 -> positive ? Direction.EAST : Direction.WEST;
            case 1 -> positive ? Direction.UP : Direction.DOWN;
            default -> positive ? Direction.SOUTH : Direction.NORTH;
        };
    }

    @Override
    public String toString() {
        return isEmpty() ? "VoxelShape{empty}" : "VoxelShape{" + java.util.Arrays.toString(min) + " to " + java.util.Arrays.toString(max) + "}";
    }
}
