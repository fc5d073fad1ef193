// Stand-in for Minecraft's SharedConstants (no game here): the running game version, settable.
package net.minecraft;

public final class SharedConstants {
    private static WorldVersion currentVersion = new WorldVersion("26.1");

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return currentVersion;
    }

    /** Sets the running version's name (default 26.1). */
    public static void setCurrentVersion(String name) {
        currentVersion = new WorldVersion(name);
    }
}
