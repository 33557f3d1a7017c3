// Stand-in for Minecraft 1.20.1 (host): the packet that gives a client its level's world border.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundInitializeBorderPacket implements Packet<Object> {
    private final double centerX;
    private final double centerZ;
    private final double size;

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this.centerX = border.m_6347_();
        this.centerZ = border.m_6345_();
        this.size = border.m_61959_();
    }

    @Override
    public String toString() {
        return "border center " + centerX + ", " + centerZ + " size " + size;
    }
}
