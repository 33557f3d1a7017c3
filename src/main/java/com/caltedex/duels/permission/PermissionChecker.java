package com.caltedex.duels.permission;

import com.caltedex.duels.CalteDexDuelsMod;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Command predicates for the roles that DuelConfig documents. Regular players need no node; staff
 * roles are the runeveilduels.admin, .kit and .event nodes, resolved through Forge's permission API
 * so a permissions mod can grant them. Without one, operators hold them. A source that is not a
 * player (the console) needs operator level instead.
 */
@Mod.EventBusSubscriber(modid = CalteDexDuelsMod.MOD_ID)
public final class PermissionChecker {
    /**
     * Each staff node resolves under the mod id; its default is the level-2 check from node()
     * below.
     */
    private static final PermissionNode<Boolean> ADMIN = node("admin");
    private static final PermissionNode<Boolean> KIT = node("kit");
    private static final PermissionNode<Boolean> EVENT = node("event");

    private PermissionChecker() {
    }

    /**
     * Default resolver used when no permission handler overrides it. A null player resolves false,
     * so an offline lookup never grants the node.
     */
    private static PermissionNode<Boolean> node(String name) {
        return new PermissionNode<>(CalteDexDuelsMod.MOD_ID, name, PermissionTypes.BOOLEAN,
                (player, id, context) -> player != null && player.m_20310_(2));
    }

    /**
     * Nodes reach Forge only through this gather event; a node left out of addNodes is not part of
     * the gathered set.
     */
    @SubscribeEvent
    public static void registerNodes(PermissionGatherEvent.Nodes event) {
        event.addNodes(ADMIN, KIT, EVENT);
    }

    /**
     * Only a ServerPlayer entity counts; the console and command blocks do not.
     */
    public static boolean isPlayer(CommandSourceStack source) {
        return source.m_81373_() instanceof ServerPlayer;
    }

    public static boolean isAdmin(CommandSourceStack source) {
        return holds(source, ADMIN);
    }

    public static boolean isKitAdmin(CommandSourceStack source) {
        return holds(source, KIT);
    }

    public static boolean isEventAdmin(CommandSourceStack source) {
        return holds(source, EVENT);
    }

    /**
     * Short-circuits, so the first held node ends the check.
     */
    public static boolean isAnyStaff(CommandSourceStack source) {
        return isAdmin(source) || isKitAdmin(source) || isEventAdmin(source);
    }

    /**
     * Players go through PermissionAPI so a permissions mod can grant or deny regardless of level;
     * other sources fall back to level 2, the same level the node default uses.
     */
    private static boolean holds(CommandSourceStack source, PermissionNode<Boolean> node) {
        return source.m_81373_() instanceof ServerPlayer player
                ? PermissionAPI.getPermission(player, node)
                : source.m_6761_(2);
    }
}
