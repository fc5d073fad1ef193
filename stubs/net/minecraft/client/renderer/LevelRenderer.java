// Stand-in for Minecraft's LevelRenderer (no game here): only the light lookup the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;

public final class LevelRenderer {
    private LevelRenderer() {}

    /** The same packed light as {@link LightCoordsUtil#getLightCoords}. */
    public static int getLightCoords(ClientLevel level, BlockPos pos) {
        return LightCoordsUtil.getLightCoords(level, pos);
    }
}
