// Stand-in for Minecraft's Direction (no game here): the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** The direction closest to the vector (x, y, z); NORTH is -z, EAST is +x. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ay >= ax && ay >= az) {
            return y > 0.0 ? UP : DOWN;
        }
        if (ax >= az) {
            return x > 0.0 ? EAST : WEST;
        }
        return z > 0.0 ? SOUTH : NORTH;
    }
}
