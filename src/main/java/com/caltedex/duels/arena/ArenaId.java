/*
 * Lists the three arenas, each with a command word and a dimension path in the mod namespace, and
 * converts user input or dimension keys back to an arena.
 */
package com.caltedex.duels.arena;

import com.caltedex.duels.CalteDexDuelsMod;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public enum ArenaId {
    TEAM("team", "suburbs"),
    ONE_V_ONE("1v1", "duel_1v1"),
    MOB("mob", "mob_arena");

    private final String commandName;
    private final String dimensionPath;

    ArenaId(String commandName, String dimensionPath) {
        this.commandName = commandName;
        this.dimensionPath = dimensionPath;
    }

    public String commandName() {
        return commandName;
    }

    /**
     * A new key is built from the mod namespace and the dimension path on every call.
     */
    public ResourceKey<Level> dimension() {
        return ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(CalteDexDuelsMod.MOD_ID, dimensionPath));
    }

    /**
     * Input is lower-cased with Locale.ROOT and matched against either name, so 1V1 and DUEL_1V1
     * both give ONE_V_ONE; anything else throws.
     */
    public static ArenaId parse(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        for (ArenaId arena : values()) {
            if (arena.commandName.equals(normalized) || arena.dimensionPath.equals(normalized)) {
                return arena;
            }
        }
        throw new IllegalArgumentException("Unknown arena '" + value + "'. Use team, 1v1, or mob.");
    }

    /**
     * Returns null for any dimension that is not an arena, so callers must check.
     */
    public static ArenaId fromDimension(ResourceKey<Level> dimension) {
        for (ArenaId arena : values()) {
            if (arena.dimension().equals(dimension)) {
                return arena;
            }
        }
        return null;
    }
}
