/*
 * Plays 1v1 duels on a server with the curios mod loaded: item stakes, own-gear duels that secure
 * curio storage, cancel and forfeit settlement, and queueing while the arena is busy. Each test
 * gets a fresh TestServer from start, with A holding one diamond and B one emerald, and stop
 * closes it afterwards.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DuelTest {
    @TempDir
    Path world;
    /**
     * Built anew in start for every test and closed in stop, so no test sees another test's world
     * or players.
     */
    TestServer server;
    ServerPlayer a;
    ServerPlayer b;

    @BeforeEach
    void start() {
        server = new TestServer(world, "curios");
        server.setUpArena("1v1", "runeveilduels:duel_1v1");
        a = server.host.login("A", false);
        b = server.host.login("B", false);
        server.host.give("A", "minecraft:diamond", 1);
        server.host.give("B", "minecraft:emerald", 1);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Renders a player's inventory as text, looked up by the player's name, for comparison with
     * expected strings.
     */
    private String count(ServerPlayer player) {
        return server.host.inventory(player.m_36316_().getName()).toString();
    }

    /**
     * Challenge, accept and confirm must run in this order; the confirm reply shows that the match
     * actually began.
     */
    private void startItemDuel() {
        server.run("A /duel challenge B item");
        server.run("B /duel accept A item");
        assertTrue(server.run("A /duel confirm B").contains("Duel started."));
    }

    @Test
    void itemStakeDuelPaysTheWinnerAndRestoresBoth() {
        server.host.give("A", "minecraft:bread", 3);
        startItemDuel();
        assertTrue(a.m_9236_().m_46472_().m_135782_().toString().equals("runeveilduels:duel_1v1"));
        assertTrue(server.host.hurt("B", Float.MAX_VALUE, "A"));
        server.ticks(200);
        assertTrue(server.said().contains("B was defeated. Winner: A."));
        assertEquals(Level.f_46428_, a.m_9236_().m_46472_());
        assertEquals(Level.f_46428_, b.m_9236_().m_46472_());
        // A keeps the diamond and bread it held and gains B's emerald in the next slot, while B
        // ends with nothing.
        assertEquals("[slot 0: 1 diamond, slot 1: 3 bread, slot 2: 1 emerald]", count(a));
        assertEquals("[]", count(b));
        assertTrue(server.run("A /duel history").contains("B was defeated."));
    }

    @Test
    void ownGearDuelSecuresCuriosStorageAndGivesItBackAfterTheReset() {
        server.host.curio("A", "minecraft:bundle");
        server.run("A /duel challenge B own");
        server.run("B /duel accept A own");
        // Confirming an own-gear duel takes the bundle out of A's curio slot, so only the diamond
        // shows until the reset gives the bundle back.
        assertTrue(server.run("A /duel confirm B").contains("1 portable-storage stack(s) were secured"));
        assertEquals("[slot 0: 1 diamond]", count(a));
        server.run("B /duel forfeit");
        server.ticks(200);
        assertEquals("[slot 0: 1 diamond, curio back: 1 bundle]", count(a));
    }

    @Test
    void cancelAndForfeitSettleTheEscrow() {
        server.run("A /duel challenge B item");
        // Issuing the challenge already empties A's inventory; the cancel reply mentions a refund,
        // and the diamond comes back.
        assertEquals("[]", count(a));
        assertTrue(server.run("A /duel cancel").contains("refund"));
        assertEquals("[slot 0: 1 diamond]", count(a));

        startItemDuel();
        server.run("A /duel forfeit");
        server.ticks(200);
        assertEquals("[]", count(a));
        assertEquals("[slot 0: 1 diamond, slot 1: 1 emerald]", count(b));
    }

    @Test
    void challengeWhileTheArenaIsBusyIsQueuedAndPromoted() {
        server.host.login("C", false);
        server.host.login("D", false);
        server.host.give("C", "minecraft:gold_ingot", 1);
        startItemDuel();
        // With A and B in the only 1v1 arena, C's challenge takes queue position 1 and becomes
        // pending once B forfeits; the chat log is passed as the failure message.
        assertTrue(server.run("C /duel challenge D item").contains("Duel queued in position 1"));
        assertTrue(server.run("C /duel queue").contains("1. C vs D"));
        server.run("B /duel forfeit");
        server.ticks(300);
        assertTrue(server.run("C /duel status").contains("pending between C and D"), server.said());
    }
}
