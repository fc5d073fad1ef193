// Stand-in for Minecraft's ClientLevel (no game here): flat ground plus a map of placed blocks.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Every block at y <= 63 is solid and everything above is air (the surface is y = 64), unless
 * {@link #setBlock} placed something else. Chunks within 8 chunks of the player's are loaded.
 */
public class ClientLevel extends Level {
    public static final int GROUND_TOP = 63;
    public static final int LOADED_CHUNK_RADIUS = 8;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) {
            return placed;
        }
        return pos.getY() <= GROUND_TOP ? BlockState.SOLID : BlockState.AIR;
    }

    /** Places a block (AIR digs a hole in the ground). */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.immutable(), state);
    }

    /** Within 8 chunks (x and z) of the current player's chunk, or of chunk 0, 0 without a player. */
    @Override
    public boolean hasChunkAt(BlockPos pos) {
        var player = Minecraft.getInstance().player;
        BlockPos centre = player == null ? new BlockPos(0, 0, 0) : BlockPos.containing(player.position());
        return Math.abs(Math.floorDiv(pos.getX(), 16) - Math.floorDiv(centre.getX(), 16)) <= LOADED_CHUNK_RADIUS
            && Math.abs(Math.floorDiv(pos.getZ(), 16) - Math.floorDiv(centre.getZ(), 16)) <= LOADED_CHUNK_RADIUS;
    }

    /** Open to the sky: above the ground (y >= 64) with no full block at or above it in the same column. */
    public boolean canSeeSky(BlockPos pos) {
        if (pos.getY() <= GROUND_TOP) {
            return false;
        }
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos other = entry.getKey();
            if (other.getX() == pos.getX() && other.getZ() == pos.getZ() && other.getY() >= pos.getY()
                && entry.getValue().canOcclude()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the blocks the segment passes through, in order, and returns the first hit on a block's
     * shape (the nearest); otherwise a MISS at {@code to}. Fluids and the world border play no part.
     */
    public BlockHitResult clipIncludingBorder(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] stride = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            cell[axis] = (int) Math.floor(start[axis]);
            step[axis] = (int) Math.signum(delta[axis]);
            stride[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta[axis]);
            next[axis] = step[axis] > 0 ? (cell[axis] + 1 - start[axis]) / delta[axis]
                : step[axis] < 0 ? (cell[axis] - start[axis]) / delta[axis]
                : Double.POSITIVE_INFINITY;
        }
        // After 100,000 cells this gives up and reports a miss, whereas the game's traversal runs
        // to the end of the segment.
        for (int visited = 0; visited < 100_000; visited++) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockHitResult hit = context.getBlockShape(getBlockState(pos), this, pos).clip(from, to, pos);
            if (hit != null) {
                return hit;
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1.0) {
                break;
            }
            cell[axis] += step[axis];
            next[axis] += stride[axis];
        }
        Direction facing = Direction.getApproximateNearest(-delta[0], -delta[1], -delta[2]);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }
}
