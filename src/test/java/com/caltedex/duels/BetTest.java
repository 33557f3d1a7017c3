/*
 * Checks balance stakes and side bets on a 1v1 duel: settlement through the deceasedcraftshops
 * economy integration, and refusal of balance stakes when no economy mod is loaded.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BetTest {
    @TempDir
    Path world;

    @Test
    void balanceDuelWithABetOnEachSideSettlesPariMutuel() {
        try (TestServer server = new TestServer(world, "deceasedcraftshops")) {
            server.setUpArena("1v1", "runeveilduels:duel_1v1");
            for (String name : new String[] {"A", "B", "C", "D"}) {
                server.host.login(name, false);
                // A and B sort before C, so they start with 500; C and D start with 1000.
                server.host.setMoney(name, name.compareTo("C") < 0 ? 500 : 1000);
            }
            server.run("A /duel challenge B balance 100");
            server.run("B /duel accept A balance 100");
            server.run("A /duel confirm B");
            // Confirming takes A's 100 stake at once: 500 - 100 = 400.
            assertEquals(400, server.host.balance("A"));
            server.run("C /duel bet A 50");
            server.run("D /duel bet B 30");
            assertTrue(server.run("C /duel bet A 10").contains("already placed a bet"));
            server.run("B /duel forfeit");
            server.ticks(200);
            // Pari-mutuel settlement: A gets the 200 pot (400 + 200 = 600), C, the only bettor on
            // the winner, takes the whole 80 bet pool for 1000 - 50 + 80 = 1030, and D loses the
            // 30 bet.
            assertEquals(600, server.host.balance("A"));
            assertEquals(400, server.host.balance("B"));
            assertEquals(1030, server.host.balance("C"));
            assertEquals(970, server.host.balance("D"));
        }
    }

    @Test
    void withoutTheEconomyModBalanceStakesAreRefused() {
        try (TestServer server = new TestServer(world)) {
            server.setUpArena("1v1", "runeveilduels:duel_1v1");
            server.host.login("A", false);
            server.host.login("B", false);
            assertTrue(server.run("A /duel challenge B balance 100").contains("requires a supported economy integration"));
        }
    }
}
