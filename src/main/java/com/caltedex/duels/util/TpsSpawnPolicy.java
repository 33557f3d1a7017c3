/*
 * Estimates ticks per second from the average tick time, capped at 20, with the divisor floored at
 * 1 ms. New spawns are paused when that estimate falls below the minimum; for example, 80 ms gives
 * 12.5 TPS.
 */
package com.caltedex.duels.util;

public final class TpsSpawnPolicy {
    private TpsSpawnPolicy() {}

    public static double estimatedTps(double averageTickMillis) {
        return Math.min(20.0D, 1000.0D / Math.max(1.0D, averageTickMillis));
    }

    public static boolean pauseNewSpawns(double averageTickMillis, double minimumTps) {
        return estimatedTps(averageTickMillis) < minimumTps;
    }
}
