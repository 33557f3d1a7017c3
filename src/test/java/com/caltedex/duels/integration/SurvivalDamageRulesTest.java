package com.caltedex.duels.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.caltedex.duels.config.DuelConfig;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurvivalDamageRulesTest {
    private static final String SURVIVAL = "legendarysurvivaloverhaul";

    @TempDir
    static Path configDir;

    @BeforeAll
    static void loadConfig() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, DuelConfig.GENERAL_SPEC, DuelConfig.GENERAL_FILE);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, configDir);
    }

    @AfterEach
    void restoreDefaults() throws Exception {
        Files.deleteIfExists(configDir.resolve(DuelConfig.GENERAL_FILE));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, configDir);
    }

    @AfterAll
    static void unloadConfig() {
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ModLoadingContext.get().clear();
    }

    private static void configure(boolean nonParticipants, boolean environment) throws Exception {
        Files.writeString(configDir.resolve(DuelConfig.GENERAL_FILE), "[survival]\n"
                + "blockNonParticipantDamage = " + nonParticipants + "\n"
                + "blockEnvironmentalMatchDamage = " + environment + "\n");
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, configDir);
    }

    @Test
    void byDefaultParticipantsLoseOnlyEnvironmentalDamage() {
        // Non-participants are protected from everything.
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", true));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", false));
        // Participants keep combat damage but not damage without a causing entity or from the survival mod.
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", true));
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, "", true));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", false));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(true, SURVIVAL, true));
    }

    @Test
    void eachSettingControlsOnlyItsOwnGroup() throws Exception {
        configure(false, true);
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", false));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", false));

        configure(true, false);
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", true));
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", false));
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, SURVIVAL, true));
    }
}
