// Stand-in for Minecraft's Level (no game here): a world of one dimension.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level implements LevelReader {
    public static final Identifier DIMENSION_REGISTRY = Identifier.fromNamespaceAndPath("minecraft", "dimension");
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** The key of the dimension {@code minecraft:<path>}. */
    public static ResourceKey<Level> dimensionKey(String path) {
        // Makes a new key each call, equal to OVERWORLD but not the same object, while the game
        // interns its keys.
        return new ResourceKey<>(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
