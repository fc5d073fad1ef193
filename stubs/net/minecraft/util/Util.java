// Stand-in for Minecraft's Util (no game here): the game clock.
package net.minecraft.util;

/** {@link #getMillis()} is a game clock: it starts at 0 and moves only when told (the launcher: 50 ms a tick). */
public final class Util {
    private static long millis;

    private Util() {}

    public static long getMillis() {
        return millis;
    }

    public static void setMillis(long value) {
        millis = value;
    }

    public static void advanceMillis(long delta) {
        millis += delta;
    }
}
