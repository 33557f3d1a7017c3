// Stand-in for Minecraft 1.20.1 (host): a level's square world border.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /**
     * Sets the size at once; unlike Minecraft, no border listeners are notified.
     */
    public void m_61917_(double size) {
        this.size = size;
    }

    public void m_61949_(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public double m_6347_() {
        return centerX;
    }

    public double m_6345_() {
        return centerZ;
    }

    public double m_61959_() {
        return size;
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > centerX - size / 2 && pos.m_123341_() < centerX + size / 2
                && pos.m_123343_() + 1 > centerZ - size / 2 && pos.m_123343_() < centerZ + size / 2;
    }
}
