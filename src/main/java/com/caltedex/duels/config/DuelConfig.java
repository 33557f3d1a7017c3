/*
 * Builds four independent Forge config specs (general, 1v1, team and mob), each with a holder
 * class whose final fields are the live values the rest of the code reads. The static block runs
 * each holder constructor through its own Builder and keeps both the holder and the finished spec.
 * Values is created last and gathers the reset and 1v1 settings into one object. Every section
 * opens with the same permission reference text, followed by a line specific to that section.
 */
package com.caltedex.duels.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;
import net.minecraftforge.common.ForgeConfigSpec.LongValue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The four file-name constants pair with the four specs below, one TOML file per spec.
 */
public final class DuelConfig {
    public static final String GENERAL_FILE = "runeveilduels-general.toml";
    public static final String ONE_V_ONE_FILE = "runeveilduels-1v1.toml";
    public static final String TEAM_FILE = "runeveilduels-team.toml";
    public static final String MOB_FILE = "runeveilduels-mob.toml";

    public static final ForgeConfigSpec GENERAL_SPEC;
    public static final ForgeConfigSpec ONE_V_ONE_SPEC;
    public static final ForgeConfigSpec TEAM_SPEC;
    public static final ForgeConfigSpec MOB_SPEC;

    public static final GeneralValues GENERAL;
    public static final OneVOneValues ONE_V_ONE;
    public static final TeamValues TEAM;
    public static final MobValues MOB;

    public static final Values VALUES;

    private DuelConfig() {}

    /**
     * Settings shared by all three arena dimensions. Arena geometry and publish state are kept
     * elsewhere, as the section comment states.
     */
    public static final class GeneralValues {
        public final IntValue schemaVersion;
        public final IntValue resetBlocksPerTick;
        public final IntValue resetMillisPerTick;
        public final BooleanValue blockNonParticipantDamage;
        public final BooleanValue blockEnvironmentalMatchDamage;
        public final BooleanValue freezeHunger;
        public final BooleanValue freezeThirst;
        public final BooleanValue stabilizeTemperature;
        public final ConfigValue<List<? extends String>> unsafeStorageItemPatterns;

        /**
         * A dotted key such as "reset.blocksPerTick" puts the value under a [reset] table in the
         * TOML file.
         */
        private GeneralValues(ForgeConfigSpec.Builder b) {
            b.comment("CalteDex Duels general server configuration.", "Applies to the team, 1v1, and mob-arena dimensions.",
                "Arena borders, spawns, spectator points, disabled state, and publish state live in world SavedData", "and are changed only with /dueladmin arena commands. Splitting configs never replaces those settings.");
            permissions(b, "- No additional nodes exist for betting, spectating, wagers, team duels, or mob arenas.");
            // The range runs from 3 to 3, so 3 is the only value the spec accepts.
            schemaVersion = b.comment("Internal format marker. Do not lower this value.").defineInRange("metadata.schemaVersion", 3, 3, 3);
            // Works together with resetMillisPerTick: each tick, a reset stops at whichever limit
            // it reaches first, 2048 blocks or 4 ms by default.
            resetBlocksPerTick = b.comment("Maximum changed blocks restored per server tick after a match.", "Higher values reset faster but can cause tick lag in heavily damaged arenas.").defineInRange("reset.blocksPerTick", 2048, 64, 65536);
            resetMillisPerTick = b.comment("Maximum wall-clock milliseconds spent restoring an arena each tick.", "This time budget is the main safeguard against reset-related server stalls.").defineInRange("reset.millisecondsPerTick", 4, 1, 25);
            blockNonParticipantDamage = b.comment("Make spectators, builders, waiting players, and other nonparticipants invulnerable in arena dimensions.").define("survival.blockNonParticipantDamage", true);
            blockEnvironmentalMatchDamage = b.comment("Block fire, falling, drowning, void, starvation, temperature, thirst, and other non-entity damage during active matches.", "Player, mob, and projectile combat damage remains enabled for active participants.").define("survival.blockEnvironmentalMatchDamage", true);
            freezeHunger = b.comment("Freeze food, saturation, and exhaustion at their entry values while inside an arena.").define("survival.freezeHunger", true);
            freezeThirst = b.comment("Pause Legendary Survival Overhaul thirst while inside an arena and restore its prior active state on exit.").define("survival.freezeThirst", true);
            stabilizeTemperature = b.comment("Continuously apply Legendary Survival Overhaul temperature immunity while inside an arena.").define("survival.stabilizeTemperature", true);
            // defineListAllowEmpty accepts an empty list. Each entry must be a String containing
            // ':', so "minecraft:bundle" passes while "bundle" is rejected by the validator.
            unsafeStorageItemPatterns = b.comment("Item-ID patterns removed from personal arena loadouts and rejected from kits/wagers/reward templates.",
                "These items are restored from the player's pre-match snapshot afterward.",
                "Vanilla shulker detection and known external-storage UUID tags always apply in addition to this list.",
                "Use namespace:path, namespace:*, *:path, or one '*' wildcard inside either side.")
                .defineListAllowEmpty("security.unsafeStorageItemPatterns", List.of(
                    "sophisticatedbackpacks:*", "sophisticatedstorage:*", "minecraft:*shulker_box",
                    "minecraft:bundle", "*:*backpack*", "*:*satchel*", "*:*pouch*", "*:*storage_bag*"),
                    value -> value instanceof String text && text.contains(":"));
        }
    }

    /**
     * Timers, queue size and wager limits for 1v1 duels. Values re-exposes all of these.
     */
    public static final class OneVOneValues {
        public final IntValue matchSeconds;
        public final IntValue reconnectGraceSeconds;
        public final IntValue challengeSeconds;
        public final IntValue confirmationSeconds;
        public final IntValue bettingSeconds;
        public final IntValue maximumQueuedChallenges;
        public final LongValue maximumBalanceStake;
        public final LongValue maximumSpectatorBet;

        private OneVOneValues(ForgeConfigSpec.Builder b) {
            b.comment("CalteDex Duels 1v1 dimension and wager configuration.", "These settings do not change the saved 1v1 border, spawns, structure, or publish state.");
            permissions(b, "- 1v1 challenges, all wager types, balance betting, spectating, and /duel toggle need no node.");
            // Default 10 * 60 = 600 seconds, within 60 to 3600.
            matchSeconds = b.comment("Maximum 1v1 match duration. A timeout is a draw and refunds both stakes.").defineInRange("timers.matchSeconds", 10 * 60, 60, 60 * 60);
            reconnectGraceSeconds = b.comment("Seconds a disconnected active duelist has to return before forfeiting.").defineInRange("timers.reconnectGraceSeconds", 30, 5, 300);
            challengeSeconds = b.comment("Seconds before an unanswered 1v1 challenge expires.").defineInRange("timers.challengeSeconds", 60, 10, 600);
            confirmationSeconds = b.comment("Seconds the challenger has to confirm the opponent's counter-stake.").defineInRange("timers.confirmationSeconds", 30, 10, 300);
            bettingSeconds = b.comment("Seconds after match start during which chat spectators may place balance bets.").defineInRange("timers.bettingSeconds", 30, 5, 120);
            // With 0 allowed, no challenge can wait behind the running session.
            maximumQueuedChallenges = b.comment("Maximum FIFO 1v1 challenges waiting behind the current arena session.").defineInRange("queue.maximumChallenges", 5, 0, 10);
            // The upper bound is Long.MAX_VALUE / 4, about 2.3e18, so adding four maximum stakes
            // together still fits in a long.
            maximumBalanceStake = b.comment("Largest whole-number balance stake per duelist when an economy integration is available.").defineInRange("wagers.maximumBalanceStake", 1_000_000L, 1L, Long.MAX_VALUE / 4);
            // Capped separately from duelist stakes, from 1 to 1,000,000,000 per bet.
            maximumSpectatorBet = b.comment("Largest balance bet per non-duelist. A player may place one bet per match.").defineInRange("wagers.maximumSpectatorBet", 100_000L, 1L, 1_000_000_000L);
        }
    }

    /**
     * Team match settings. This class is reached through TEAM, not through Values.
     */
    public static final class TeamValues {
        public final IntValue matchSeconds;
        public final IntValue countdownSeconds;
        public final IntValue maximumPlayersPerTeam;
        public final IntValue kitSelectionSeconds;
        public final IntValue livesPerPlayer;
        public final IntValue reconnectGraceSeconds;

        private TeamValues(ForgeConfigSpec.Builder b) {
            b.comment("CalteDex Duels team dimension configuration.", "Team rewards remain admin-set world data and event overrides; saved arena layout settings are not stored here.");
            permissions(b, "- Joining, captaining, starting, leaving, and checking team duels need no player node.");
            matchSeconds = b.comment("Maximum team-match duration. A timeout ends without a winning-team reward.").defineInRange("match.maximumSeconds", 10 * 60, 60, 60 * 60);
            // Still defined so existing files keep this key valid, even though the kit-selection
            // timer now covers that phase.
            countdownSeconds = b.comment("Legacy pre-2.0.6 countdown value retained so existing TOMLs remain readable.", "Team matches now use match.kitSelectionSeconds for the frozen kit-selection phase.").defineInRange("match.countdownSeconds", 10, 3, 60);
            // The range of 1 to 5 bounds team size regardless of what a file contains.
            maximumPlayersPerTeam = b.comment("Maximum players on each captain's team. CalteDex currently supports one through five.").defineInRange("teams.maximumPlayersPerTeam", 5, 1, 5);
            kitSelectionSeconds = b.comment("Seconds team participants are frozen in the arena while choosing a shared preset kit.", "Players who do not choose receive a random safe kit when this timer ends.").defineInRange("match.kitSelectionSeconds", 30, 10, 120);
            livesPerPlayer = b.comment("Lives for each team-duel participant. A player becomes a spectator after losing the final life.").defineInRange("match.livesPerPlayer", 2, 1, 10);
            reconnectGraceSeconds = b.comment("Seconds a disconnected team participant has to return before losing all remaining lives.").defineInRange("match.reconnectGraceSeconds", 30, 5, 300);
        }
    }

    /**
     * Mob-arena settings. Most are defaults that apply only when world saved data has no value for
     * them.
     */
    public static final class MobValues {
        public final IntValue maximumParticipants;
        public final IntValue defaultMobCap;
        public final IntValue defaultWaveTimeoutSeconds;
        public final IntValue reconnectGraceSeconds;
        public final DoubleValue minimumSpawnTps;
        public final IntValue tpsRecoverySeconds;

        private MobValues(ForgeConfigSpec.Builder b) {
            b.comment("CalteDex Duels mob-arena dimension configuration.", "Configured waves, bosses, rewards, mob cap, and timeout are preserved in world SavedData.",
                "The default values below apply only when that SavedData has never defined the setting.");
            permissions(b, "- Creating, joining, starting, leaving, and checking mob-arena groups need no player node.");
            maximumParticipants = b.comment("Maximum eligible players in a solo/team mob-arena run.").defineInRange("teams.maximumParticipants", 5, 1, 5);
            defaultMobCap = b.comment("Default safety cap for simultaneously tracked arena mobs.", "Staff changes made with the mob-cap command remain authoritative once saved.").defineInRange("defaults.mobCap", 100, 1, 500);
            defaultWaveTimeoutSeconds = b.comment("Default seconds allowed for each wave or boss phase.", "Staff timeout changes remain authoritative once saved.").defineInRange("defaults.waveTimeoutSeconds", 300, 30, 60 * 60);
            reconnectGraceSeconds = b.comment("Seconds a disconnected mob-arena participant has to return before elimination.").defineInRange("safety.reconnectGraceSeconds", 30, 5, 300);
            // A DoubleValue between 5.0 and 20.0. Together with tpsRecoverySeconds, a paused wave
            // needs TPS above this value for 5 consecutive seconds by default.
            minimumSpawnTps = b.comment("Do not spawn a new wave while estimated server TPS is below this value.", "Existing mobs keep running; only the next wave or boss spawn is paused.").defineInRange("safety.minimumSpawnTps", 18.0D, 5.0D, 20.0D);
            tpsRecoverySeconds = b.comment("Continuous healthy-TPS seconds required before a paused wave may spawn.").defineInRange("safety.tpsRecoverySeconds", 5, 1, 60);
        }
    }

    /**
     * Writes the shared permission reference as comment lines, with the section-specific line
     * last. It changes no values.
     */
    private static void permissions(ForgeConfigSpec.Builder b, String extra) {
        b.comment("LuckPerms reference (comments only; these are not configurable node names):",
            "- Regular players need no CalteDex Duels permission nodes.",
            "- runeveilduels.admin grants ordinary arena administration, excluding kits and staff events.",
            "- runeveilduels.kit grants only preset-kit management and is suitable for moderators.",
            "- runeveilduels.event grants staff team/mob event commands and reward setting/editors.",
            extra);
    }

    static {
        // Builder.configure runs the holder constructor on a fresh builder and returns the holder
        // on the left and the built spec on the right.
        Pair<GeneralValues, ForgeConfigSpec> generalPair = new ForgeConfigSpec.Builder().configure(GeneralValues::new);
        GENERAL = generalPair.getLeft(); GENERAL_SPEC = generalPair.getRight();
        Pair<OneVOneValues, ForgeConfigSpec> oneVOnePair = new ForgeConfigSpec.Builder().configure(OneVOneValues::new);
        ONE_V_ONE = oneVOnePair.getLeft(); ONE_V_ONE_SPEC = oneVOnePair.getRight();
        Pair<TeamValues, ForgeConfigSpec> teamPair = new ForgeConfigSpec.Builder().configure(TeamValues::new);
        TEAM = teamPair.getLeft(); TEAM_SPEC = teamPair.getRight();
        Pair<MobValues, ForgeConfigSpec> mobPair = new ForgeConfigSpec.Builder().configure(MobValues::new);
        MOB = mobPair.getLeft(); MOB_SPEC = mobPair.getRight();
        // Must come after GENERAL and ONE_V_ONE are assigned, because Values copies their fields
        // in its field initializers and would otherwise copy null.
        VALUES = new Values();
    }

    /**
     * A flat view over the reset and 1v1 fields. It holds the same IntValue and LongValue objects,
     * so reads stay in step with the loaded files.
     */
    public static final class Values {
        public final IntValue resetBlocksPerTick = GENERAL.resetBlocksPerTick;
        public final IntValue resetMillisPerTick = GENERAL.resetMillisPerTick;
        public final IntValue matchSeconds = ONE_V_ONE.matchSeconds;
        public final IntValue reconnectGraceSeconds = ONE_V_ONE.reconnectGraceSeconds;
        public final IntValue challengeSeconds = ONE_V_ONE.challengeSeconds;
        public final IntValue confirmationSeconds = ONE_V_ONE.confirmationSeconds;
        public final IntValue bettingSeconds = ONE_V_ONE.bettingSeconds;
        public final IntValue maximumQueuedChallenges = ONE_V_ONE.maximumQueuedChallenges;
        public final LongValue maximumBalanceStake = ONE_V_ONE.maximumBalanceStake;
        public final LongValue maximumSpectatorBet = ONE_V_ONE.maximumSpectatorBet;
    }
}
