package com.caltedex.duels.game;

import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaSettings;
import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.StorageItemPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Helpers that move a match participant out of play without losing them from the match.
 */
public final class MatchPlayerSecurity {
    private MatchPlayerSecurity() {}

    /**
     * Puts a participant into spectator mode with the temporary loadout cleared and moves them to
     * the arena's spectator point, falling back to the first spawn and then to the world origin.
     */
    public static void holdAsSpectator(ServerPlayer player, MinecraftServer server, ArenaId arena) {
        // Any open menu is closed before the loadout is cleared so nothing can be moved back out
        // of it.
        player.m_6915_();
        StorageItemPolicy.clearTemporaryLoadout(player);
        player.m_9213_(player);
        player.m_143403_(GameType.SPECTATOR);
        // Health is refilled to its maximum and fall distance reset so the held player does not
        // die from damage carried in.
        player.m_21153_(player.m_21233_());
        player.f_19789_ = 0.0F;
        // If the arena dimension is not loaded the player stays where they are, still in spectator
        // mode.
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level != null) {
            ArenaSettings settings = DuelSavedData.get(server).arena(arena);
            BlockPos destination = settings.spectator() != null ? settings.spectator()
                : settings.spawnOne() != null ? settings.spawnOne() : new BlockPos(0, 100, 0);
            // The added 0.5 centres the player on the block rather than its corner.
            player.m_8999_(level, destination.m_123341_() + 0.5D, destination.m_123342_() + 0.5D,
                destination.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
        }
        player.m_6885_();
    }
}
