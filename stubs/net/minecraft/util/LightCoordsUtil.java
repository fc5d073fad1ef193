// Stand-in for Minecraft's LightCoordsUtil (no game here): packed light at a block.
package net.minecraft.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    /** {@code sky << 20 | block << 4}: sky 15 where {@link ClientLevel#canSeeSky} else 0, block light always 0. */
    public static int getLightCoords(ClientLevel level, BlockPos pos) {
        int sky = level.canSeeSky(pos) ? 15 : 0;
        int block = 0;
        return sky << 20 | block << 4;
    }
}
