/*
 * Tests and clamps horizontal coordinates against a square of the given diameter centred on 0,0.
 */
package com.caltedex.duels.util;

/** Square arena bounds centred on the origin. */
public final class ArenaBounds {
    private ArenaBounds() {}

    public static boolean contains(double x, double z, int diameter) {
        double radius = diameter / 2.0;
        // Half-open range: a diameter of 10 accepts -5 up to, but not including, 5.
        return x >= -radius && x < radius && z >= -radius && z < radius;
    }

    public static double clamp(double coordinate, int diameter) {
        double radius = diameter / 2.0;
        // Keeps half a block inside each edge: with a diameter of 10, values clamp to -4.5 through
        // 4.5.
        return Math.max(-radius + 0.5, Math.min(radius - 0.5, coordinate));
    }
}
