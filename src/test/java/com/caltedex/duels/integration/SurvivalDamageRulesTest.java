/*
 * Checks when arena damage is cancelled, given whether the victim takes part in a match, the
 * damage's mod namespace and the flag the comments below describe as a causing entity. The first
 * test runs on default settings. The second rewrites the two survival switches through the shared
 * GeneralConfig extension and checks that each switch governs only its own group of cases.
 */
package com.caltedex.duels.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltedex.duels.GeneralConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SurvivalDamageRulesTest {
    private static final String SURVIVAL = "legendarysurvivaloverhaul";

    @RegisterExtension
    static final GeneralConfig CONFIG = new GeneralConfig();

    /**
     * Replaces the config text with a [survival] section holding just the two flags, spliced in as
     * TOML booleans.
     */
    private static void configure(boolean nonParticipants, boolean environment) throws Exception {
        CONFIG.write("[survival]\nblockNonParticipantDamage = " + nonParticipants
                + "\nblockEnvironmentalMatchDamage = " + environment + "\n");
    }

    @Test
    void byDefaultParticipantsLoseOnlyEnvironmentalDamage() {
        // Non-participants are protected from everything.
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", true));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", false));
        // Participants keep combat damage but not damage without a causing entity or from the survival mod.
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", true));
        // An empty namespace behaves like vanilla here, so with the flag set a participant's
        // damage goes through.
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, "", true));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", false));
        // The survival mod's namespace is cancelled for a participant even when the flag is set.
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(true, SURVIVAL, true));
    }

    @Test
    void eachSettingControlsOnlyItsOwnGroup() throws Exception {
        // Turning off non-participant blocking lets a bystander take environmental damage, while
        // participants still lose it.
        configure(false, true);
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", false));
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", false));

        // Swapped settings protect bystanders again and let participants keep environmental and
        // survival-mod damage.
        configure(true, false);
        assertTrue(ArenaSurvivalProtection.shouldCancelDamage(false, "minecraft", true));
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, "minecraft", false));
        assertFalse(ArenaSurvivalProtection.shouldCancelDamage(true, SURVIVAL, true));
    }
}
