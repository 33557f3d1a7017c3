/*
 * Pins the command filters for players in arenas, each a static predicate over the raw command
 * line. There is one per role: duelist, spectator, team participant with a combat-started flag,
 * and mob participant. A general allow list covers anyone in an arena, and a separate check flags
 * gameplay commands aimed at arena players. A helper reduces a line to its bare root.
 */
package com.caltedex.duels.util;

import static com.caltedex.duels.util.ArenaCommandPolicy.allowedForDuelist;
import static com.caltedex.duels.util.ArenaCommandPolicy.allowedForMobParticipant;
import static com.caltedex.duels.util.ArenaCommandPolicy.allowedForSpectator;
import static com.caltedex.duels.util.ArenaCommandPolicy.allowedForTeamParticipant;
import static com.caltedex.duels.util.ArenaCommandPolicy.allowedFromArena;
import static com.caltedex.duels.util.ArenaCommandPolicy.commandRoot;
import static com.caltedex.duels.util.ArenaCommandPolicy.gameplayCommandTargetsArenaPlayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class ArenaCommandPolicyTest {
    /**
     * Stands in for the lookup of who is in an arena; it matches Bob in any case, which the
     * lowercase "/tpa bob" check relies on.
     */
    private static final Predicate<String> BOB_IN_ARENA = name -> name.equalsIgnoreCase("Bob");

    @Test
    void duelistsMayOnlyForfeitOrCheckStatus() {
        assertTrue(allowedForDuelist("/duel forfeit"));
        // Surrounding spaces and upper case are tolerated, and the runeveilduels namespace form
        // without a slash is accepted too.
        assertTrue(allowedForDuelist("  /DUEL Status "));
        assertTrue(allowedForDuelist("runeveilduels:duel forfeit"));
        assertFalse(allowedForDuelist("/duel leave"));
        // A bare /duel has no subcommand and is refused, as are null and blank lines.
        assertFalse(allowedForDuelist("/duel"));
        assertFalse(allowedForDuelist("/msg Bob hi"));
        assertFalse(allowedForDuelist(null));
        assertFalse(allowedForDuelist("   "));
    }

    @Test
    void spectatorsGetOnlyTheirDuelSubcommands() {
        assertTrue(allowedForSpectator("/duel leave"));
        // Subcommands that carry arguments, such as a bet amount or a spectate target, still pass.
        assertTrue(allowedForSpectator("/duel bet Alice 50"));
        assertTrue(allowedForSpectator("/duel spectate next"));
        assertFalse(allowedForSpectator("/duel forfeit"));
        assertFalse(allowedForSpectator("/msg Bob hi"));
        assertFalse(allowedForSpectator("/spawn"));
    }

    @Test
    void teamKitCommandsStopWhenCombatBegins() {
        // The second argument says combat has begun: kit choice and kit preview pass only before
        // it, while team status and spectate cycling stay allowed after it.
        assertTrue(allowedForTeamParticipant("/duel team kit archer", false));
        assertFalse(allowedForTeamParticipant("/duel team kit archer", true));
        // A kit subcommand without a kit name is refused, as is a bare /duel spectate.
        assertFalse(allowedForTeamParticipant("/duel team kit", false));
        assertTrue(allowedForTeamParticipant("/duel kit preview archer", false));
        assertFalse(allowedForTeamParticipant("/duel kit preview archer", true));
        assertTrue(allowedForTeamParticipant("/duel team status", true));
        assertTrue(allowedForTeamParticipant("/duel spectate previous", true));
        assertFalse(allowedForTeamParticipant("/duel spectate", true));
        assertFalse(allowedForTeamParticipant("/duel team leave", false));
        assertFalse(allowedForTeamParticipant("/duel forfeit", true));
    }

    @Test
    void mobParticipantsMayCheckOrCancelAndMoveTheCamera() {
        assertTrue(allowedForMobParticipant("/mobarena status"));
        assertTrue(allowedForMobParticipant("/mobarena cancel"));
        // Mob participants may point the camera at a named player but may not use /duel status. Of
        // /mobarena, only status and cancel pass.
        assertTrue(allowedForMobParticipant("/duel spectate player Bob"));
        assertFalse(allowedForMobParticipant("/mobarena start"));
        assertFalse(allowedForMobParticipant("/duel status"));
        assertFalse(allowedForMobParticipant("/duel spectate"));
    }

    @Test
    void anyoneInAnArenaGetsSocialBuilderAdminAndSelectedDuelCommands() {
        // Namespaced roots are judged one by one: essentials:bal passes, but essentials:home and
        // minecraft:tp do not.
        assertTrue(allowedFromArena("/msg Bob hi"));
        assertTrue(allowedFromArena("/essentials:bal"));
        // The double slash of a builder command is accepted.
        assertTrue(allowedFromArena("//set stone"));
        assertTrue(allowedFromArena("/brush sphere"));
        assertTrue(allowedFromArena("/dueladmin arena visit 1v1"));
        assertTrue(allowedFromArena("/duel kit preview archer"));
        assertTrue(allowedFromArena("/duel arena leave"));
        assertTrue(allowedFromArena("/mobarena status"));
        // Bare /duel kit and /duel arena need a further subcommand. /mobarena cancel, allowed for
        // mob participants, is not on this general list.
        assertFalse(allowedFromArena("/duel kit"));
        assertFalse(allowedFromArena("/duel arena"));
        assertFalse(allowedFromArena("/duel challenge Bob"));
        assertFalse(allowedFromArena("/essentials:home"));
        assertFalse(allowedFromArena("/minecraft:tp Bob"));
        assertFalse(allowedFromArena("/mobarena cancel"));
        assertFalse(allowedFromArena(""));
    }

    @Test
    void gameplayCommandsAimedAtArenaPlayersAreFlagged() {
        // The arguments are the command line, the in-arena lookup and whether anyone is in an
        // arena. A player name in a known gameplay command flags the line, with or without the
        // minecraft: namespace.
        assertTrue(gameplayCommandTargetsArenaPlayer("/tpa bob", BOB_IN_ARENA, true));
        assertTrue(gameplayCommandTargetsArenaPlayer("/minecraft:give Bob diamond", BOB_IN_ARENA, true));
        assertFalse(gameplayCommandTargetsArenaPlayer("/give Alice diamond", BOB_IN_ARENA, true));
        // Selectors other than @s count while anyone is in an arena.
        assertTrue(gameplayCommandTargetsArenaPlayer("/effect give @a speed", BOB_IN_ARENA, true));
        // With the third argument false, the same @a line is not flagged, and @s is exempt in any
        // case.
        assertFalse(gameplayCommandTargetsArenaPlayer("/effect give @a speed", BOB_IN_ARENA, false));
        assertFalse(gameplayCommandTargetsArenaPlayer("/heal @S", BOB_IN_ARENA, true));
        // Bets, unknown roots, chat and bare roots are never flagged.
        assertFalse(gameplayCommandTargetsArenaPlayer("/duel bet Bob 100", BOB_IN_ARENA, true));
        // Unlike a bet, a challenge naming a player in an arena is flagged.
        assertTrue(gameplayCommandTargetsArenaPlayer("/duel challenge Bob", BOB_IN_ARENA, true));
        assertFalse(gameplayCommandTargetsArenaPlayer("/somemod:zap Bob", BOB_IN_ARENA, true));
        assertFalse(gameplayCommandTargetsArenaPlayer("/msg Bob hi", BOB_IN_ARENA, true));
        // A bare root is not flagged even when every name counts as in an arena, and neither is a
        // blank line.
        assertFalse(gameplayCommandTargetsArenaPlayer("/heal", name -> true, true));
        assertFalse(gameplayCommandTargetsArenaPlayer("  ", name -> true, true));
    }

    @Test
    void commandRootDropsSlashNamespaceAndCase() {
        // The root loses surrounding spaces, the slash, the namespace, its case and any arguments.
        // A lone slash or null gives an empty root.
        assertEquals("home", commandRoot("  /Essentials:HOME base"));
        assertEquals("tp", commandRoot("tp Bob"));
        assertEquals("", commandRoot("/"));
        assertEquals("", commandRoot(null));
    }
}
