/*
 * Captures a spectator's dimension id, position, rotation and current game mode so they can be put
 * back where they were, and round-trips those values through an NBT compound under fixed keys. The
 * game mode stays a string in the record and becomes a GameType only when parsedGameMode is
 * called.
 */
package com.caltedex.duels.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Exact return point and game mode for spectators; distinct from normal duel/admin return locations. */
public record SpectatorReturnLocation(String dimension, double x, double y, double z,
                                      float yaw, float pitch, String gameMode) {
    public static SpectatorReturnLocation capture(ServerPlayer player) {
        return new SpectatorReturnLocation(player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
                player.f_8941_.m_9290_().m_46405_());
    }

    public GameType parsedGameMode() {
        // SURVIVAL is passed as the fallback, so a stored name that GameType cannot resolve still
        // yields a usable mode.
        return GameType.m_46402_(gameMode, GameType.SURVIVAL);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", dimension);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yaw);
        tag.m_128350_("Pitch", pitch);
        tag.m_128359_("GameMode", gameMode);
        return tag;
    }

    public static SpectatorReturnLocation load(CompoundTag tag) {
        return new SpectatorReturnLocation(tag.m_128461_("Dimension"), tag.m_128459_("X"),
                tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"),
                tag.m_128457_("Pitch"), tag.m_128461_("GameMode"));
    }
}
