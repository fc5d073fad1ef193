// Stand-in for Minecraft's LevelReader (no game here): only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader {
    boolean hasChunkAt(BlockPos pos);
}
