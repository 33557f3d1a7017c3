// Stand-in for Forge 1.20.1 (host): posted at server start so mods can register their permission nodes.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... added) {
            Collections.addAll(nodes, added);
        }

        public List<PermissionNode<?>> getNodes() {
            return nodes;
        }
    }
}
