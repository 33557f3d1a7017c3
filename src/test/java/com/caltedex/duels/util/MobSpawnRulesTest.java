/*
 * Checks the mob spawn planner, which maps a spawn index to a spot near one of the spawn points,
 * cycling through the points and spreading over a three by three grid. Also checks the policy that
 * turns a tick time into an estimated TPS capped at 20 and pauses new spawns below a minimum.
 */
package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class MobSpawnRulesTest {
    private static final List<BlockPos> POINTS = List.of(new BlockPos(0, 64, 0), new BlockPos(10, 70, -20));

    @Test
    void mobsCycleThroughPointsAndSpreadOverAThreeByThreeGrid() {
        // The documented example: 2 points, index 5 is point 1 on ring 2, offset +1.5 / -1.5.
        assertEquals(new MobSpawnPlanner.PlannedSpawn(12.0, 70, -21.0), MobSpawnPlanner.position(POINTS, 5));
        // Index 3 also lands on point 1 (3 mod 2 = 1), so it takes that point's height of 70.
        assertEquals(70, MobSpawnPlanner.position(POINTS, 3).y());
        // Nine rings give nine distinct positions per point, then the grid repeats.
        List<BlockPos> one = List.of(new BlockPos(0, 64, 0));
        Set<MobSpawnPlanner.PlannedSpawn> ring = new HashSet<>();
        // With a single point, each of the first nine indexes lies within 1.5 of the block centre
        // 0.5, 0.5, and all nine positions differ.
        for (int index = 0; index < 9; index++) {
            MobSpawnPlanner.PlannedSpawn spawn = MobSpawnPlanner.position(one, index);
            assertTrue(Math.abs(spawn.x() - 0.5) <= 1.5 && Math.abs(spawn.z() - 0.5) <= 1.5);
            ring.add(spawn);
        }
        assertEquals(9, ring.size());
        // With one point, index 11 is ring 11 mod 9 = 2, so it repeats index 2.
        assertEquals(MobSpawnPlanner.position(one, 2), MobSpawnPlanner.position(one, 11));
    }

    @Test
    void planningRefusesNoPointsAndNegativeIndexes() {
        // An empty point list or a negative index throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MobSpawnPlanner.position(List.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> MobSpawnPlanner.position(POINTS, -1));
    }

    @Test
    void tpsIsCappedAtTwentyAndPausesOnlyBelowTheMinimum() {
        // A tick time of 100 gives 1000 / 100 = 10; times of 0, 0.2 and 50 all cap at 20.
        assertEquals(10.0, TpsSpawnPolicy.estimatedTps(100.0));
        assertEquals(20.0, TpsSpawnPolicy.estimatedTps(0.0));
        assertEquals(20.0, TpsSpawnPolicy.estimatedTps(0.2));
        assertEquals(20.0, TpsSpawnPolicy.estimatedTps(50.0));
        // Spawns pause only when the estimate falls below the minimum: 100 (10 TPS) against 10
        // does not pause, while 101 does.
        assertFalse(TpsSpawnPolicy.pauseNewSpawns(50.0, 20.0));
        assertFalse(TpsSpawnPolicy.pauseNewSpawns(100.0, 10.0));
        assertTrue(TpsSpawnPolicy.pauseNewSpawns(101.0, 10.0));
    }
}
