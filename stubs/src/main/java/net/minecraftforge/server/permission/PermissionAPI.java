// Stand-in for Forge 1.20.1 (host): answers permission queries. A node granted to a player (as a permissions mod would grant it; the
// console's "perm" line) holds; otherwise the node's own default resolver decides. Unregistered nodes are refused.
package net.minecraftforge.server.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<String> REGISTERED = new HashSet<>();
    private static final Map<UUID, Set<String>> GRANTS = new HashMap<>();

    private PermissionAPI() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!REGISTERED.contains(node.getNodeName())) {
            throw new IllegalStateException("Attempted to query an unregistered permission node " + node.getNodeName());
        }
        if (node.getType().typeToken() == Boolean.class && GRANTS.getOrDefault(player.m_20148_(), Set.of()).contains(node.getNodeName())) {
            return (T) Boolean.TRUE;
        }
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }

    /** Host side: gathers the mods' nodes at server start and drops earlier grants. */
    public static void initialize() {
        REGISTERED.clear();
        GRANTS.clear();
        // Only the Nodes event is posted; Forge also posts PermissionGatherEvent.Handler to choose
        // the permission handler.
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        event.getNodes().forEach(node -> REGISTERED.add(node.getNodeName()));
    }

    public static void grant(UUID player, String node) {
        GRANTS.computeIfAbsent(player, ignored -> new HashSet<>()).add(node);
    }
}
