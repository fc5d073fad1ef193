// Stand-in for NeoForge's FMLPaths (no loader here): the config directory under a settable game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /** {@code <game dir>/config}. */
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Sets the game directory (default {@code run}). */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
