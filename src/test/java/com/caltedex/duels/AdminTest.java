/*
 * Drives the staff arena commands through a TestServer as an operator named Staff, checking both
 * chat replies and the arena state read back through DuelSavedData. The tests lay out and publish
 * the 1v1 arena, copy blocks and chest contents from one arena into another, and refuse a match
 * while a pending reset journal names a different arena. Each test builds its own server in the
 * JUnit temporary folder and closes it with try-with-resources.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.storage.DuelSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
    @TempDir
    Path world;

    @Test
    void oneVOneArenaIsLaidOutValidatedAndEnabled() {
        try (TestServer server = new TestServer(world)) {
            server.host.login("Staff", true);
            // Setting a spawn is refused until the player stands in that arena's dimension, so the
            // teleport below has to come before the real setspawn.
            assertTrue(server.run("Staff /dueladmin arena setspawn 1v1 1").contains("Stand inside that arena dimension first."));
            assertTrue(server.run("Staff /dueladmin arena visit foo").contains("Unknown arena 'foo'. Use team, 1v1, or mob."));
            server.run("Staff /dueladmin arena visit 1v1");
            server.host.teleport("Staff", "runeveilduels:duel_1v1", 5.5, 64, 0.5);
            server.run("Staff /dueladmin arena setspawn 1v1 1");
            // Enabling checks the layout before publishing; with only spawn 1 set, the reply names
            // the missing spawn 2.
            assertTrue(server.run("Staff /dueladmin arena enable 1v1").contains("spawn 2 is not set"));
            server.host.teleport("Staff", "runeveilduels:duel_1v1", -4.5, 70, 0.5);
            server.run("Staff /dueladmin arena setspawn 1v1 2");
            server.host.teleport("Staff", "runeveilduels:duel_1v1", 0.5, 64, 8.5);
            server.run("Staff /dueladmin arena setspectator 1v1");
            // Spawn 2 was set at height 70 here and is set again at 64 below; that height is the
            // only difference between this failing validation and the passing one.
            assertFalse(server.run("Staff /dueladmin arena validate 1v1").contains("validation passed"));
            server.host.teleport("Staff", "runeveilduels:duel_1v1", -4.5, 64, 0.5);
            server.run("Staff /dueladmin arena setspawn 1v1 2");
            assertTrue(server.run("Staff /dueladmin arena validate 1v1").contains("1v1 arena validation passed."));
            assertTrue(server.run("Staff /dueladmin arena enable 1v1").contains("Published and enabled"));
            assertTrue(DuelSavedData.get(server.host.server).arena(ArenaId.ONE_V_ONE).ready());
            // Changing the border takes the published arena out of publication, and the arena
            // level then reports the new size, 64.0.
            server.run("Staff /dueladmin arena border 1v1 64");
            assertFalse(DuelSavedData.get(server.host.server).arena(ArenaId.ONE_V_ONE).published());
            assertEquals(64.0, server.host.level("runeveilduels:duel_1v1").m_6857_().m_61959_());
        }
    }

    @Test
    void copyIntoADisabledArenaLandsBlocksAndChestContents() {
        try (TestServer server = new TestServer(world)) {
            server.host.login("Staff", true);
            // Both arenas get a border of 32 first; the copy reads the 1v1 arena and writes into
            // the team arena, whose level is runeveilduels:suburbs.
            server.run("Staff /dueladmin arena border 1v1 32");
            server.run("Staff /dueladmin arena border team 32");
            ServerLevel source = server.host.level("runeveilduels:duel_1v1");
            // The block at (3, 64, 3) has to be a chest, because the next line casts its block
            // entity to ChestBlockEntity to put 5 diamonds in slot 0.
            source.m_7731_(new BlockPos(3, 64, 3), Blocks.f_50087_.m_49966_(), 3);
            source.m_7731_(new BlockPos(4, 64, 3), Blocks.f_50058_.m_49966_(), 3);
            ((ChestBlockEntity) source.m_7702_(new BlockPos(3, 64, 3))).items().m_6836_(0, new ItemStack(Items.DIAMOND, 5));
            // A copy into an arena that is still enabled is refused; after disabling the team
            // arena, the same command starts the copy.
            assertTrue(server.run("Staff /dueladmin arena copy team 1v1 confirm").contains("Disable the target arena"));
            server.run("Staff /dueladmin arena disable team");
            assertTrue(server.run("Staff /dueladmin arena copy team 1v1 confirm").contains("Arena copy started."));
            // After 100 ticks the copy has finished, and the target level holds the second block
            // and the chest's 5 diamonds at the same coordinates.
            server.ticks(100);
            assertTrue(server.run("Staff /dueladmin arena copy status").contains("No arena copy is running."));
            ServerLevel target = server.host.level("runeveilduels:suburbs");
            assertEquals(Blocks.f_50058_, target.m_8055_(new BlockPos(4, 64, 3)).m_60734_());
            assertEquals("5 diamond", ((ChestBlockEntity) target.m_7702_(new BlockPos(3, 64, 3))).items().m_8020_(0).toString());
        }
    }

    @Test
    void matchIsRefusedWhileAnotherArenasResetJournalIsPending() {
        try (TestServer server = new TestServer(world)) {
            server.offerItemDuel();
            DuelSavedData data = DuelSavedData.get(server.host.server);
            // A remembered block plus a JournalArena entry of team stand for a reset journal left
            // by another arena; a 1v1 confirm must then fail and leave the entry as it was.
            data.remember(new BlockPos(2, 64, 2), Blocks.f_50069_.m_49966_(), (CompoundTag) null);
            CompoundTag features = data.featureData();
            features.m_128359_("JournalArena", "team");
            data.setFeatureData(features);
            assertFalse(server.run("A /duel confirm B").contains("Duel started."));
            assertEquals("team", data.featureData().m_128461_("JournalArena"));
        }
    }
}
