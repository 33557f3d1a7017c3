/*
 * Restarts the server in the middle of matches and checks that players return to their earlier
 * level, game mode and inventory, that balance stakes are refunded, and that a blocked return spot
 * sends the player to a safe one. Some tests damage the stored run data on purpose, and recovery
 * must still finish once the players log in again and 200 ticks pass.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryTest {
    @TempDir
    Path world;

    @Test
    void duelInterruptedByARestartRestoresBothPlayersWithTheirStakes() throws Exception {
        try (TestServer server = new TestServer(world)) {
            server.itemDuel();
            server.restart();
            // Restarts once more with the Runtime entry of the stored duel damaged; both stakes
            // must still go back to their owners.
            server.restartWithDamagedRun("Runtime");
            ServerPlayer a = server.host.login("A", false);
            server.host.login("B", false);
            server.ticks(200);
            assertEquals(Level.f_46428_, a.m_9236_().m_46472_());
            // Besides the level, A's game mode must be survival after the restore.
            assertEquals(GameType.SURVIVAL, a.f_8941_.m_9290_());
            assertEquals("[slot 0: 1 diamond]", server.host.inventory("A").toString());
            assertEquals("[slot 0: 1 emerald]", server.host.inventory("B").toString());
        }
    }

    @Test
    void balanceDuelInterruptedByARestartRefundsBothStakes() {
        try (TestServer server = new TestServer(world, "deceasedcraftshops")) {
            server.setUpArena("1v1", "runeveilduels:duel_1v1");
            server.host.login("A", false);
            server.host.login("B", false);
            server.host.setMoney("A", 500);
            server.host.setMoney("B", 500);
            server.run("A /duel challenge B balance 100");
            server.run("B /duel accept A balance 100");
            assertTrue(server.run("A /duel confirm B").contains("Duel started."));
            // The restart comes right after confirm, while both 100 stakes are held; after
            // recovery each player is back at 500.
            server.restart("deceasedcraftshops");
            server.host.login("A", false);
            server.host.login("B", false);
            server.ticks(200);
            assertEquals(500, server.host.balance("A"));
            assertEquals(500, server.host.balance("B"));
        }
    }

    @Test
    void returnSpotFilledDuringTheMatchSendsThePlayerToTheNearestSafeSpot() {
        try (TestServer server = new TestServer(world)) {
            server.itemDuel();
            // Two blocks fill A's return spot at heights 64 and 65, so the nearest free place is
            // at 66, which is where A ends up.
            server.host.level("minecraft:overworld").m_7731_(new BlockPos(0, 64, 0), Blocks.f_50069_.m_49966_(), 3);
            server.host.level("minecraft:overworld").m_7731_(new BlockPos(0, 65, 0), Blocks.f_50069_.m_49966_(), 3);
            server.run("B /duel forfeit");
            server.ticks(200);
            ServerPlayer a = server.host.player("A");
            assertTrue(server.said().contains("Your original inventory and location were restored safely."));
            assertEquals(Level.f_46428_, a.m_9236_().m_46472_());
            assertEquals(66.0, a.m_20186_());
        }
    }

    @Test
    void teamMatchInterruptedByARestartIsResetAndItsPlayersRestored() throws Exception {
        try (TestServer server = new TestServer(world)) {
            server.setUpArena("team", "runeveilduels:suburbs");
            // A saved kit is set up before the match; the restart below happens while kit
            // selection is running.
            server.host.give("Staff", "minecraft:iron_sword", 1);
            server.run("Staff /dueladmin kit save sword");
            server.host.login("A", false);
            server.host.login("B", false);
            server.host.give("A", "minecraft:bread", 4);
            server.run("A /duel team challenge B");
            server.run("B /duel team accept A");
            assertTrue(server.run("A /duel team start").contains("kit selection started"));
            server.restart();
            // Stored run data under FeatureData and TeamRuntime is damaged, yet A still returns
            // with the 4 bread.
            server.restartWithDamagedRun("FeatureData", "TeamRuntime");
            server.host.login("A", false);
            server.ticks(200);
            assertEquals(Level.f_46428_, server.host.player("A").m_9236_().m_46472_());
            assertEquals("[slot 0: 4 bread]", server.host.inventory("A").toString());
        }
    }
}
