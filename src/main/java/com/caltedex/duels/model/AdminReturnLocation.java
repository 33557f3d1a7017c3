/*
 * Records a player's dimension (as text), position and rotation, and round-trips them through an
 * NBT compound. capture reads the live player, save writes one key per component, and load reads
 * the same keys back, so a renamed key must change in both save and load.
 */
package com.caltedex.duels.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public record AdminReturnLocation(String dimension, double x, double y, double z,
                                  float yaw, float pitch) {
    public static AdminReturnLocation capture(ServerPlayer player) {
        // The dimension is kept as the string form of the level's key, not as the key object.
        return new AdminReturnLocation(player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", dimension);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yaw);
        tag.m_128350_("Pitch", pitch);
        return tag;
    }

    public static AdminReturnLocation load(CompoundTag tag) {
        return new AdminReturnLocation(tag.m_128461_("Dimension"), tag.m_128459_("X"),
                tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
    }
}
