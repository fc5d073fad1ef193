// Stand-in for Minecraft's BlockHitResult (no game here): only the members the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ray hit on a block face, or a miss. */
public final class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(true, location, direction, blockPos, inside);
    }

    private BlockHitResult(boolean hit, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.miss = !hit;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(false, location, direction, blockPos, false);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /** True when the ray started inside the shape. */
    public boolean isInside() {
        return inside;
    }

    @Override
    public String toString() {
        return "BlockHitResult{" + getType() + " " + direction + " at " + location + " in " + blockPos
            + (inside ? " inside" : "") + "}";
    }
}
