// Stand-in for Minecraft's Shapes (no game here): the full block, an empty shape and a single box.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    private static final VoxelShape EMPTY = new VoxelShape(null, null);

    private Shapes() {}

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** A box in block-local coordinates (0..1 on each axis). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new double[] {minX, minY, minZ}, new double[] {maxX, maxY, maxZ});
    }
}
