// Stand-in for Minecraft's BlockState (no game here): three kinds of block and their collision shapes.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    public static final BlockState AIR = new BlockState("air", Shapes.empty());
    /** A full solid block. */
    public static final BlockState SOLID = new BlockState("solid", Shapes.block());
    /** A bottom slab: the lower half of the block. */
    public static final BlockState SLAB = new BlockState("slab", Shapes.box(0.0, 0.0, 0.0, 1.0, 0.5, 1.0));

    private final String name;
    private final VoxelShape shape;

    private BlockState(String name, VoxelShape shape) {
        this.name = name;
        this.shape = shape;
    }

    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos, CollisionContext context) {
        // Ignores all arguments; in the game they can change the shape.
        return shape;
    }

    /** A full block, which blocks sky light. */
    public boolean canOcclude() {
        return this == SOLID;
    }

    @Override
    public String toString() {
        return name;
    }
}
