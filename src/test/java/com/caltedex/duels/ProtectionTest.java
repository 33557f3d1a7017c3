/*
 * Checks arena protection during a 1v1 item duel. With legendarysurvivaloverhaul loaded, it also
 * checks that survival stats stay fixed in the arena and change normally again afterwards.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil;

class ProtectionTest {
    @TempDir
    Path world;

    /**
     * Builds a server with the named mods and puts A and B into a running item duel.
     */
    private static TestServer duel(Path world, String... mods) {
        TestServer server = new TestServer(world, mods);
        server.itemDuel();
        return server;
    }

    @Test
    void blocksChangedDuringADuelAreRestoredAndStrayMobsKeptOut() {
        try (TestServer server = duel(world)) {
            ServerLevel arena = server.host.level("runeveilduels:duel_1v1");
            // Breaking a block and placing planks are allowed in the arena, placing a chest is
            // refused, and spawning a new entity into the arena level returns false.
            assertTrue(server.host.breakBlock("A", new BlockPos(5, 63, 0)));
            assertTrue(server.host.place("A", new BlockPos(6, 64, 0), "minecraft:oak_planks"));
            assertFalse(server.host.place("A", new BlockPos(7, 64, 0), "minecraft:chest"));
            assertFalse(arena.m_7967_(EntityType.f_20501_.m_20615_(arena)));
            server.host.hurt("B", Float.MAX_VALUE, "A");
            server.ticks(200);
            // After the match ends and 200 ticks pass, both changed positions hold their earlier
            // blocks again.
            assertEquals(Blocks.f_50069_, arena.m_8055_(new BlockPos(5, 63, 0)).m_60734_());
            assertEquals(Blocks.f_50016_, arena.m_8055_(new BlockPos(6, 64, 0)).m_60734_());
        }
    }

    @Test
    void survivalAttritionIsFrozenInTheArenaAndReleasedAfter() {
        try (TestServer server = new TestServer(world, "legendarysurvivaloverhaul")) {
            server.offerItemDuel();
            ServerPlayer a = server.host.player("A");
            // These stats are set before confirm; two ticks into the match the value reads back as
            // 5.0, so the arena has overwritten it.
            a.m_36324_().m_38705_(18);
            a.m_36324_().m_38717_(0.0F);
            server.run("A /duel confirm B");
            MobEffect immunity = BuiltInRegistries.f_256974_.m_6612_(new ResourceLocation("legendarysurvivaloverhaul:temperature_immunity")).orElseThrow();
            server.ticks(2);
            assertEquals(5.0F, a.m_36324_().m_38722_());
            // Lowered again mid-match, the value is back at 20 two ticks later, thirst is
            // inactive, and the temperature immunity effect is on A.
            a.m_36324_().m_38705_(3);
            a.m_36324_().m_150378_(30.0F);
            server.ticks(2);
            assertEquals(20, a.m_36324_().m_38702_());
            assertFalse(ThirstUtil.isThirstActive(a));
            assertNotNull(a.m_21124_(immunity));
            // Duel commands such as history are unknown while the player is fighting.
            assertTrue(server.run("A /duel history").contains("Unknown command"));
            server.host.hurt("B", Float.MAX_VALUE, "A");
            server.ticks(200);
            assertTrue(ThirstUtil.isThirstActive(a));
            // After the match thirst is active again, and a value of 3 stays 3, so the stats are
            // no longer being held.
            a.m_36324_().m_38705_(3);
            server.ticks(2);
            assertEquals(3, a.m_36324_().m_38702_());
        }
    }
}
