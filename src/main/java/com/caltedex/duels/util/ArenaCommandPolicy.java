/*
 * Decides from raw command text which commands arena players, spectators, duelists, team and
 * mob-arena participants may run, and whether a command reaches an arena player. Every check goes
 * through tokens, which trims and strips one leading slash. Roots go through normalizeRoot, which
 * lower-cases them and drops a namespace prefix. The rules are lookups in fixed sets plus
 * case-insensitive sub-command matches at fixed token positions. Player names are never resolved
 * here; the caller supplies a predicate for that.
 */
package com.caltedex.duels.util;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/** Pure arena command policy. */
public final class ArenaCommandPolicy {
    /**
     * Roots allowed from the arena with any arguments.
     */
    private static final Set<String> SAFE_INFORMATION_AND_CHAT = Set.of(
            "help", "runeveilessentials", "rve", "rules", "info", "list", "rankperks",
            "colors", "seen", "playtime", "msg", "tell", "w", "m", "pm", "reply",
            "r", "msgtoggle", "ignore", "ignorelist", "mail", "pc", "balance",
            "bal", "baltop");

    /**
     * Builder-tool roots allowed from the arena with any arguments, alongside any root that still
     * begins with a slash.
     */
    private static final Set<String> SINGLE_SLASH_BUILDER_TOOLS = Set.of(
            "worldedit", "we", "brush", "tool", "mask", "gmask",
            "unstuck", "thru", "jumpto", "up", "ceil", "ascend", "descend");

    /**
     * Roots rejected outright by blockedFromArena, judged only by the root and not by arguments.
     */
    private static final Set<String> BLOCKED_FROM_ARENA = Set.of(
            "home", "sethome", "tpa", "tpahere", "tpaccept", "tp", "teleport");

    /**
     * Only these roots are scanned by targetsArenaPlayer for arena player names.
     */
    private static final Set<String> PLAYER_TARGETING_TELEPORTS = Set.of(
            "tpa", "tpahere", "tp", "teleport");

    // Commands that may refer to another player by name or selector; only @s is exempt.
    private static final Set<String> GAMEPLAY_TARGETING = Set.of(
            "duel", "mobarena", "spawn", "sethome", "home", "back", "warp", "rtp",
            "tpa", "tpahere", "tpaccept", "otp", "offlinetp", "otpspawn", "setspawn",
            "setwarp", "delwarp", "hat", "workbench", "craft", "enderchest", "ec",
            "disposal", "trash", "anvil", "loom", "stonecutter", "smithingtable",
            "smithing", "grindstone", "rename", "repair", "heal", "feed", "speed",
            "top", "bottom", "openinv", "openec", "cookie", "lore", "god", "fly",
            "gmc", "gms", "gma", "gmsp", "vanish", "freeze", "smite", "sudo", "kit",
            "kiteditor", "shop", "ah", "auctionhouse", "pay", "eco", "money", "gamemode",
            "give", "clear", "effect", "enchant", "experience", "xp", "kill", "damage",
            "attribute", "teleport", "tp", "execute", "summon", "setblock", "fill",
            "clone", "loot", "item", "place", "spreadplayers");

    private ArenaCommandPolicy() {}

    /** Safe social commands, builder tools, admin commands and selected duel/Mob Arena commands. */
    public static boolean allowedFromArena(String rawCommand) {
        // An empty or null command yields no tokens and is refused.
        String[] command = tokens(rawCommand);
        if (command.length == 0) return false;
        String root = normalizeRoot(command[0]);
        if (SAFE_INFORMATION_AND_CHAT.contains(root)) return true;
        // After tokens strips one slash, "//wand" leaves a root of "/wand", so any double-slash
        // command passes here.
        if (root.startsWith("/") || SINGLE_SLASH_BUILDER_TOOLS.contains(root)) return true;
        if (root.equals("dueladmin")) return true;
        if (root.equals("duel")) {
            // && binds tighter than ||, so "duel kit preview" and "duel team status" need both
            // tokens, while "duel help" needs only one.
            return is(command, 1, "help") || is(command, 1, "status") || is(command, 1, "history")
                    || is(command, 1, "kit") && is(command, 2, "preview")
                    || is(command, 1, "team") && is(command, 2, "status")
                    || is(command, 1, "arena") && is(command, 2, "leave");
        }
        return root.equals("mobarena") && is(command, 1, "status");
    }

    public static boolean allowedForSpectator(String rawCommand) {
        String[] command = tokens(rawCommand);
        // Allows only the duel sub-commands leave, status, bet and spectate; matching ignores
        // case, and any further arguments are unchecked.
        return rootIs(command, "duel") && (is(command, 1, "leave") || is(command, 1, "status")
                || is(command, 1, "bet") || is(command, 1, "spectate"));
    }

    public static boolean allowedForDuelist(String rawCommand) {
        String[] command = tokens(rawCommand);
        // A duelist may run only "duel forfeit" or "duel status"; anything else is refused.
        return rootIs(command, "duel") && (is(command, 1, "forfeit") || is(command, 1, "status"));
    }

    public static boolean allowedForTeamParticipant(String rawCommand, boolean combatActive) {
        String[] command = tokens(rawCommand);
        if (!rootIs(command, "duel")) return false;
        if (is(command, 1, "team")) {
            // "duel team status" is always allowed; a team kit command needs at least four tokens,
            // as in "duel team kit <name>", and no active combat.
            return is(command, 2, "status")
                    || (!combatActive && is(command, 2, "kit") && command.length >= 4);
        }
        // Spectate navigation stays allowed even during combat.
        if (is(command, 1, "spectate")) {
            return is(command, 2, "next") || is(command, 2, "previous")
                    || is(command, 2, "player");
        }
        // Kit preview is allowed only outside combat; any other duel sub-command is refused.
        return !combatActive && is(command, 1, "kit") && is(command, 2, "preview");
    }

    public static boolean allowedForMobParticipant(String rawCommand) {
        String[] command = tokens(rawCommand);
        // Mob participants may run "mobarena status" or "mobarena cancel", or navigate spectating
        // with next, previous or player.
        return (rootIs(command, "mobarena") && (is(command, 1, "status") || is(command, 1, "cancel")))
                || (rootIs(command, "duel") && is(command, 1, "spectate")
                && (is(command, 2, "next") || is(command, 2, "previous") || is(command, 2, "player")));
    }

    /** Detect direct references and common target selectors without guessing at unknown roots. */
    public static boolean gameplayCommandTargetsArenaPlayer(
            String rawCommand, Predicate<String> isArenaPlayerName, boolean anyArenaPlayer) {
        String[] command = tokens(rawCommand);
        String root = command.length == 0 ? "" : normalizeRoot(command[0]);
        // A root with no arguments cannot name anyone, so it is treated as not targeting.
        if (command.length < 2 || !GAMEPLAY_TARGETING.contains(root)) return false;
        // "duel bet" is exempt even though its arguments may name a player.
        if (root.equals("duel") && is(command, 1, "bet")) {
            return false;
        }
        for (int index = 1; index < command.length; index++) {
            String token = command[index];
            // Tokens are tested as typed, so the predicate decides whether name matching ignores
            // case.
            if (isArenaPlayerName.test(token)) return true;
            // With anyArenaPlayer true, "tp @p" or "heal @a" counts as targeting; "@s" or "@S"
            // does not, since it only refers to the sender.
            if (anyArenaPlayer && token.startsWith("@") && !token.equalsIgnoreCase("@s")) {
                return true;
            }
        }
        return false;
    }

    public static boolean blockedFromArena(String rawCommand) {
        // A namespaced root such as "x:home" normalises to "home" and is blocked too.
        return BLOCKED_FROM_ARENA.contains(root(rawCommand));
    }

    public static boolean targetsArenaPlayer(String rawCommand, Predicate<String> isArenaPlayerName) {
        String[] command = tokens(rawCommand);
        // Argument scanning starts after the root, so the first argument onward is checked.
        if (command.length < 2 || !PLAYER_TARGETING_TELEPORTS.contains(normalizeRoot(command[0]))) {
            return false;
        }
        for (int index = 1; index < command.length; index++) {
            if (isArenaPlayerName.test(command[index])) return true;
        }
        return false;
    }

    static String root(String rawCommand) {
        String[] command = tokens(rawCommand);
        // Returns "" for null, blank or slash-only input.
        return command.length == 0 ? "" : normalizeRoot(command[0]);
    }

    public static String commandRoot(String rawCommand) {
        return root(rawCommand);
    }

    private static boolean rootIs(String[] command, String expected) {
        return command.length > 0 && normalizeRoot(command[0]).equals(expected);
    }

    private static boolean is(String[] command, int index, String expected) {
        // An index past the last token simply fails the match, so short commands never throw here.
        return command.length > index && command[index].equalsIgnoreCase(expected);
    }

    private static String[] tokens(String rawCommand) {
        if (rawCommand == null) return new String[0];
        String normalized = rawCommand.trim();
        // Only one leading slash is removed; a second one stays part of the root.
        if (normalized.startsWith("/")) normalized = normalized.substring(1).trim();
        // Runs of whitespace count as one separator, so "tp   x" gives two tokens.
        return normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
    }

    private static String normalizeRoot(String token) {
        String root = token.toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        // Cuts at the first colon: "minecraft:tp" becomes "tp".
        return namespace < 0 ? root : root.substring(namespace + 1);
    }
}
