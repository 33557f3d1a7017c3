/*
 * Reads and flips a per-player challenge opt-out flag kept inside the player data's
 * PlayerPersisted compound; acceptance is the negation of that stored flag.
 */
package com.caltedex.duels.model;

import net.minecraft.nbt.CompoundTag;

/** NBT accessors for the player's duel-challenge preference. */
public final class DuelPreferences {
    private static final String CHALLENGE_OPT_OUT_KEY = "runeveilduels:challenge_opt_out";

    private DuelPreferences() {
    }

    public static boolean acceptsChallenges(CompoundTag playerData) {
        return !playerData.m_128469_("PlayerPersisted")
                .m_128471_(CHALLENGE_OPT_OUT_KEY);
    }

    public static boolean toggleChallenges(CompoundTag playerData) {
        boolean currentlyAccepting = acceptsChallenges(playerData);
        CompoundTag persisted = playerData.m_128469_("PlayerPersisted");
        // Writing the current acceptance as the opt-out value flips the state: a player who
        // accepts (true) becomes opted out.
        persisted.m_128379_(CHALLENGE_OPT_OUT_KEY, currentlyAccepting);
        // Putting the compound back under the same key makes the flag land in playerData whatever
        // instance the lookup above returned.
        playerData.m_128365_("PlayerPersisted", persisted);
        return !currentlyAccepting;
    }
}
