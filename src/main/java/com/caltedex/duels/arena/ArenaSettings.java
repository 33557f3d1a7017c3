/*
 * Immutable per-arena settings that persist to and from a CompoundTag. Every edit returns a copy;
 * border, spawn, spectator and disable changes all clear published, so any change requires
 * publishing again. markPublished is the only step that raises revision.
 */
package com.caltedex.duels.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record ArenaSettings(
        int borderDiameter,
        BlockPos spawnOne,
        BlockPos spawnTwo,
        BlockPos spectator,
        boolean disabled,
        boolean published,
        String maintenanceReason,
        long revision) {
    public ArenaSettings {
        // The inclusive 32 to 2048 range applies to every instance, including loaded ones and
        // withBorder copies; a null reason becomes an empty string.
        if (borderDiameter < 32 || borderDiameter > 2048) {
            throw new IllegalArgumentException("Arena border must be 32-2048 blocks");
        }
        maintenanceReason = maintenanceReason == null ? "" : maintenanceReason;
    }

    public static ArenaSettings defaults(ArenaId arena) {
        // TEAM starts published and enabled with no reason; every other arena starts disabled and
        // unpublished with "Setup required". Both start with a 192 border and no spawns.
        return new ArenaSettings(192, null, null, null,
                arena != ArenaId.TEAM,
                arena == ArenaId.TEAM,
                arena == ArenaId.TEAM ? "" : "Setup required",
                0L);
    }

    public boolean ready() {
        // The spectator spawn is not required; validate checks it before publishing instead.
        return published && !disabled && spawnOne != null && spawnTwo != null;
    }

    public ArenaSettings withBorder(int diameter) {
        return new ArenaSettings(
                diameter, spawnOne, spawnTwo, spectator, disabled, false, maintenanceReason, revision);
    }

    public ArenaSettings withSpawn(int slot, BlockPos pos) {
        return new ArenaSettings(borderDiameter,
                slot == 1 ? pos : spawnOne,
                slot == 2 ? pos : spawnTwo,
                spectator, disabled, false,
                maintenanceReason, revision);
    }

    public ArenaSettings withSpectator(BlockPos pos) {
        return new ArenaSettings(
                borderDiameter, spawnOne, spawnTwo, pos, disabled, false, maintenanceReason, revision);
    }

    public ArenaSettings disabled(String reason) {
        // Keeps the spawns and revision; a null reason is stored as an empty string by the
        // constructor.
        return new ArenaSettings(
                borderDiameter, spawnOne, spawnTwo, spectator, true, false, reason, revision);
    }

    public ArenaSettings markPublished() {
        // Clears disabled and the reason and raises revision by one, for example from 0 to 1.
        return new ArenaSettings(borderDiameter, spawnOne, spawnTwo, spectator,
                false, true, "", revision + 1L);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("BorderDiameter", borderDiameter);
        // Unset positions are left out of the tag, so load reads them back as null.
        if (spawnOne != null) {
            tag.m_128356_("SpawnOne", spawnOne.m_121878_());
        }
        if (spawnTwo != null) {
            tag.m_128356_("SpawnTwo", spawnTwo.m_121878_());
        }
        if (spectator != null) {
            tag.m_128356_("Spectator", spectator.m_121878_());
        }
        tag.m_128379_("Disabled", disabled);
        tag.m_128379_("Published", published);
        tag.m_128359_("MaintenanceReason", maintenanceReason);
        tag.m_128356_("Revision", revision);
        return tag;
    }

    public static ArenaSettings load(ArenaId arena, CompoundTag tag) {
        ArenaSettings defaults = defaults(arena);
        // A missing diameter or flag falls back to the arena's defaults, and a stored diameter
        // outside 32 to 2048 makes loading throw.
        return new ArenaSettings(
                tag.m_128441_("BorderDiameter") ? tag.m_128451_("BorderDiameter") : defaults.borderDiameter,
                tag.m_128441_("SpawnOne") ? BlockPos.m_122022_(tag.m_128454_("SpawnOne")) : null,
                tag.m_128441_("SpawnTwo") ? BlockPos.m_122022_(tag.m_128454_("SpawnTwo")) : null,
                tag.m_128441_("Spectator") ? BlockPos.m_122022_(tag.m_128454_("Spectator")) : null,
                tag.m_128441_("Disabled") ? tag.m_128471_("Disabled") : defaults.disabled,
                tag.m_128441_("Published") ? tag.m_128471_("Published") : defaults.published,
                tag.m_128461_("MaintenanceReason"),
                tag.m_128454_("Revision"));
    }
}
