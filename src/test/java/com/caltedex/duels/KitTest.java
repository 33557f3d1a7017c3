/*
 * Exercises the kit admin commands with a player granted the runeveilduels.kit node: saving a kit
 * from the inventory, editing it through the menu, previewing it as a plain player, and getting
 * the inventory back when an editor session is cut off by a new host.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KitTest {
    @TempDir
    Path world;

    @Test
    void kitIsSavedEditedThroughTheMenuAndPreviewed() {
        try (TestServer server = new TestServer(world)) {
            server.host.login("K", false);
            server.host.login("P", false);
            server.host.perm("K", "runeveilduels.kit");
            server.host.give("K", "minecraft:iron_sword", 1);
            server.host.give("K", "minecraft:bread", 16);
            // The saved kit is the sword and 16 bread; the diamond given afterwards is not part of
            // it.
            assertTrue(server.run("K /dueladmin kit save sword").contains("Saved kit sword."));
            server.host.give("K", "minecraft:diamond", 1);
            assertTrue(server.run("K /dueladmin kit edit sword").contains("Opened kit editor"));
            // A right-button pickup takes half of the 16 bread, and the next click puts those 8
            // down elsewhere, so the preview lists two stacks of 8.
            server.host.click("K", 1, 1, net.minecraft.world.inventory.ClickType.PICKUP);
            server.host.click("K", 9, 0, net.minecraft.world.inventory.ClickType.PICKUP);
            server.host.close("K");
            assertTrue(server.said().contains("Saved edited kit sword"));
            // Closing the editor saves the kit and hands K's own items back, diamond included.
            assertEquals("[slot 0: 1 iron_sword, slot 1: 16 bread, slot 2: 1 diamond]", server.host.inventory("K").toString());
            assertTrue(server.run("P /duel kit preview sword").contains("1x Iron Sword, 8x Bread, 8x Bread"));
            // P holds no kit node, so the staff command does not parse for P.
            assertTrue(server.run("P /dueladmin kit delete sword").contains("Incorrect argument"));
        }
    }

    @Test
    void editorInterruptedByACrashGivesTheInventoryBackAtLogin() {
        try (TestServer server = new TestServer(world)) {
            server.host.login("K", false);
            server.host.perm("K", "runeveilduels.kit");
            server.host.give("K", "minecraft:iron_sword", 1);
            server.run("K /dueladmin kit save sword");
            server.host.give("K", "minecraft:diamond", 2);
            // K's player data is saved while K holds the sword and 2 diamonds; that saved
            // inventory is what the later login must bring back.
            server.host.server.m_6846_().save(server.host.player("K"));
            server.run("K /dueladmin kit edit sword");
            server.host.click("K", 82, 0, net.minecraft.world.inventory.ClickType.PICKUP);
            server.host.click("K", 20, 0, net.minecraft.world.inventory.ClickType.PICKUP);
            // A new host starts on the same world while the editor is still open, so the session
            // never closes normally.
            server.host = host.Host.start(world, java.util.List.of(), server.out::add);
            server.host.login("K", false);
            assertTrue(server.said().contains("restored from an interrupted duel kit editor"));
            assertEquals("[slot 0: 1 iron_sword, slot 1: 2 diamond]", server.host.inventory("K").toString());
        }
    }
}
