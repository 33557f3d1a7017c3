/*
 * Plays a two-against-one team match with a 10-second kit selection and a balance reward of 250,
 * checking damage rules, lives, the reward, everyone's return and the history line.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.caltedex.duels.config.DuelConfig;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamTest {
    @TempDir
    Path world;

    @Test
    void twoAgainstOneTeamMatchRewardsTheWinnersAndRestoresEveryone() throws Exception {
        try (TestServer server = new TestServer(world, "deceasedcraftshops")) {
            // Shortens kit selection from 30 to 10 seconds, so waiting 11 seconds is enough to
            // reach combat.
            server.configure(DuelConfig.TEAM_FILE, "kitSelectionSeconds = 30", "kitSelectionSeconds = 10");
            server.setUpArena("team", "runeveilduels:suburbs");
            server.host.give("Staff", "minecraft:iron_sword", 1);
            server.run("Staff /dueladmin kit save sword");
            server.run("Staff /dueladmin team reward balance 250");
            for (String name : new String[] {"A", "B", "C"}) {
                server.host.login(name, false);
            }
            server.run("A /duel team challenge B");
            assertTrue(server.run("B /duel team accept A").contains("Team lobby opened"));
            // C joins A's team, making it A and C against B; the start from A is what reports that
            // kit selection began.
            server.run("C /duel team join A");
            server.run("B /duel team start");
            assertTrue(server.run("A /duel team start").contains("kit selection started"));
            server.run("A /duel team kit sword");
            // Damage is blocked during kit selection, and once combat starts A still cannot hurt
            // teammate C.
            assertFalse(server.host.hurt("C", 5, "B"));
            server.waitSeconds(11);
            assertTrue(server.said().contains("Team combat started"));
            assertFalse(server.host.hurt("C", 5, "A"));
            // A 20-point hit costs B one life instead of ending the match, a hit right after it
            // does nothing, and after 60 ticks a lethal hit ends the match.
            assertTrue(server.host.hurt("B", 20, "A"));
            assertTrue(server.said().contains("You lost a life. 1 life remains."));
            assertFalse(server.host.hurt("B", 5, "A"));
            server.ticks(60);
            assertTrue(server.host.hurt("B", Float.MAX_VALUE, "A"));
            assertTrue(server.said().contains("A's team won!"), server.said());
            server.ticks(200);
            for (String name : new String[] {"A", "B", "C"}) {
                assertEquals(Level.f_46428_, server.host.player(name).m_9236_().m_46472_());
            }
            // C, on the winning side, ends at 250 from the reward, while B, on the losing side,
            // ends at 0.
            assertEquals(250, server.host.balance("C"));
            assertEquals(0, server.host.balance("B"));
            String history = server.run("C /duel history");
            // The history entry lists the winners A and C between separators.
            assertTrue(history.contains(" | A, C | "), history);
        }
    }
}
