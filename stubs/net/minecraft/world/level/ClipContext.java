// Stand-in for Minecraft's ClipContext (no game here): a ray from one point to another.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ClipContext {
    /** Which shape of a block the ray tests. */
    public enum Block {
        COLLIDER
    }

    /** Which fluids the ray stops at. */
    public enum Fluid {
        NONE
    }

    private final Vec3 from;
    private final Vec3 to;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        // Ignores block and fluid, which the game uses to choose shapes.
        this.collisionContext = CollisionContext.of(entity);
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, LevelReader level, BlockPos pos) {
        return state.getCollisionShape(level, pos, collisionContext);
    }
}
