// Stand-in for Minecraft 1.20.1 (host): a player's connection; keeps the packets sent to the client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    /**
     * Unlike the game, packets are only kept in the list, never sent.
     */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sent() {
        return sent;
    }
}
