/*
 * Runs the mob arena end to end: staff set a wave, a spawn point and a reward, then a two-player
 * group fights and wins. A second test checks that a run cut off by a restart still returns its
 * player with their items. Staff configuration happens before setUpArena, and each spawn point is
 * added while Staff stands at the chosen position.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobTest {
    @TempDir
    Path world;

    @Test
    void oneWaveRunIsWonRewardedAndRestored() {
        try (TestServer server = new TestServer(world, "deceasedcraftshops")) {
            server.host.login("Staff", true);
            server.run("Staff /dueladmin arena visit mob");
            server.host.teleport("Staff", "runeveilduels:mob_arena", 0.5, 64, 8.5);
            // A wave entry must name a living mob type, so a block id is rejected.
            assertTrue(server.run("Staff /dueladmin mobarena wave add 1 minecraft:stone 1").contains("Invalid living mob"));
            server.run("Staff /dueladmin mobarena cap 3");
            // With the cap lowered to 3, a wave of 5 is rejected and a wave of 2 is accepted.
            assertTrue(server.run("Staff /dueladmin mobarena wave add 1 minecraft:zombie 5").contains("exceeds the configured cap"));
            server.run("Staff /dueladmin mobarena wave add 1 minecraft:zombie 2");
            server.run("Staff /dueladmin mobarena spawn add");
            server.run("Staff /dueladmin mobarena reward balance 100");
            server.setUpArena("mob", "runeveilduels:mob_arena");
            server.host.login("A", false);
            server.host.login("B", false);
            server.host.give("A", "minecraft:bread", 2);
            server.run("A /mobarena create");
            server.run("B /mobarena join A");
            // Only the group's creator, A, may start the run; B's attempt is refused.
            assertTrue(server.run("B /mobarena start").contains("not the captain"));
            assertTrue(server.run("A /mobarena start").contains("Mob arena run started."));
            List<Entity> mobs = server.host.level("runeveilduels:mob_arena").entityList().stream()
                    .filter(entity -> entity instanceof Mob).toList();
            // The run spawns exactly the 2 zombies configured for wave 1.
            assertEquals(2, mobs.size());
            for (Entity mob : mobs) {
                // Each mob is hurt by its entity id as a string, with a lethal amount credited to
                // A.
                server.host.hurt(String.valueOf(mob.m_19879_()), Float.MAX_VALUE, "A");
            }
            server.ticks(300);
            assertTrue(server.said().contains("A's group won!"));
            assertEquals(Level.f_46428_, server.host.player("B").m_9236_().m_46472_());
            assertEquals("[slot 0: 2 bread]", server.host.inventory("A").toString());
            // B's balance was never set, so the 100 it ends with is the configured reward.
            assertEquals(100, server.host.balance("B"));
        }
    }

    @Test
    void runInterruptedByARestartRestoresItsPlayerPastADamagedStoredRun() throws Exception {
        try (TestServer server = new TestServer(world)) {
            server.host.login("Staff", true);
            server.run("Staff /dueladmin arena visit mob");
            server.host.teleport("Staff", "runeveilduels:mob_arena", 0.5, 64, 8.5);
            server.run("Staff /dueladmin mobarena wave add 1 minecraft:zombie 1");
            server.run("Staff /dueladmin mobarena spawn add");
            server.setUpArena("mob", "runeveilduels:mob_arena");
            server.host.login("A", false);
            server.host.give("A", "minecraft:bread", 2);
            server.run("A /mobarena create");
            assertTrue(server.run("A /mobarena start").contains("Mob arena run started."));
            // Restarts once, then again with the stored mob run data under FeatureData damaged; A
            // must still come back with the 2 bread.
            server.restart();
            server.restartWithDamagedRun("FeatureData", "MobArenaRuntime");
            server.host.login("A", false);
            server.ticks(200);
            assertEquals(Level.f_46428_, server.host.player("A").m_9236_().m_46472_());
            assertEquals("[slot 0: 2 bread]", server.host.inventory("A").toString());
        }
    }
}
