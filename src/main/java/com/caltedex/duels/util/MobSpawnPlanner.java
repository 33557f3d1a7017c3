/*
 * Spreads mobs over the configured spawn points. Indices cycle through the points first; each
 * later cycle moves that cycle's mobs to another cell of a 3x3 grid, 1.5 blocks apart, around each
 * point's block centre.
 */
package com.caltedex.duels.util;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class MobSpawnPlanner {
    private MobSpawnPlanner() {}

    public static PlannedSpawn position(List<BlockPos> points, int mobIndex) {
        if (points.isEmpty()) throw new IllegalArgumentException("At least one mob spawn point is required.");
        if (mobIndex < 0) throw new IllegalArgumentException("The mob index cannot be negative.");
        BlockPos center = points.get(mobIndex % points.size());
        int ring = mobIndex / points.size();
        // With 2 points and mobIndex 5 the centre is points[1] and ring is 2, giving an x offset
        // of (2%3-1)*1.5 = 1.5 and a z offset of (0%3-1)*1.5 = -1.5. Ring 4 is the centre itself,
        // ring 9 reuses ring 0, and y is the block's y unchanged.
        return new PlannedSpawn(center.m_123341_() + 0.5 + ((ring % 3) - 1) * 1.5,
                center.m_123342_(), center.m_123343_() + 0.5 + ((ring / 3 % 3) - 1) * 1.5);
    }

    public record PlannedSpawn(double x, double y, double z) {}
}
