/*
 * Holds a player's data tag with the dimension key, position and rotation taken while they are in
 * the arena, and converts all of it to and from an NBT compound. The tag is passed through m_6426_
 * at construction, in the accessor and in save. That same call runs at every point where the tag
 * enters or leaves the record.
 */
package com.caltedex.duels.model;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Complete player state and return location persisted while a player is in the arena. */
public record PlayerSnapshot(CompoundTag playerData, ResourceKey<Level> dimension, double x, double y,
                             double z, float yaw, float pitch) {
    public PlayerSnapshot {
        playerData = playerData.m_6426_();
    }

    public static PlayerSnapshot capture(ServerPlayer player) {
        return new PlayerSnapshot(player.m_20240_(new CompoundTag()), player.m_9236_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
    }

    @Override
    public CompoundTag playerData() {
        return playerData.m_6426_();
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.m_128365_("Player", playerData.m_6426_());
        root.m_128359_("Dimension", dimension.m_135782_().toString());
        root.m_128347_("X", x);
        root.m_128347_("Y", y);
        root.m_128347_("Z", z);
        root.m_128350_("Yaw", yaw);
        root.m_128350_("Pitch", pitch);
        return root;
    }

    public static PlayerSnapshot load(CompoundTag tag) {
        // The Dimension text written by save is turned back into a level key in the
        // Registries.f_256858_ registry, so both methods must agree on that text form.
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(tag.m_128461_("Dimension")));
        // The Player compound goes through the constructor's m_6426_ call again before it is
        // stored.
        return new PlayerSnapshot(tag.m_128469_("Player"), dimension, tag.m_128459_("X"), tag.m_128459_("Y"),
                tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
    }
}
