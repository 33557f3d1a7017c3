/*
 * Starts the mod and checks that every arena's dimension and checkpoint dimension exist, that
 * /dueladmin works only for an operator, and that an edited 1v1 config survives a restart under
 * the Lost Cities profile.
 */
package com.caltedex.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.caltedex.duels.arena.ArenaCopyService;
import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.config.DuelConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadingTest {
    @TempDir
    Path world;

    @Test
    void modLoadsWithArenaLevelsConfigsAndCommands() throws Exception {
        try (TestServer server = new TestServer(world)) {
            assertTrue(server.said().contains("arena profile (standalone)"));
            for (ArenaId arena : ArenaId.values()) {
                assertNotNull(server.host.server.m_129880_(arena.dimension()));
                assertNotNull(server.host.server.m_129880_(ArenaCopyService.checkpointDimension(arena)));
            }
            server.host.login("Alice", false);
            server.host.login("Sam", true);
            assertTrue(server.run("Alice /duel help").contains("Duel Help 1/4"));
            // Alice is not an operator, so /dueladmin fails to parse for her, while Sam, an
            // operator, gets the status reply.
            assertTrue(server.run("Alice /dueladmin status").contains("Incorrect argument for command"));
            assertTrue(server.run("Sam /dueladmin status").contains("1v1 arena is not published"));

            Path oneVOne = world.resolve("serverconfig").resolve(DuelConfig.ONE_V_ONE_FILE);
            // Raises challengeSeconds from 60 to 120 in the 1v1 config file; the restart with
            // lostcities must keep that edit and also write the mob config file.
            Files.writeString(oneVOne, Files.readString(oneVOne).replace("challengeSeconds = 60", "challengeSeconds = 120"));
            server.restart("lostcities");
            assertTrue(server.said().contains("arena profile (Lost Cities)"));
            assertEquals(120, DuelConfig.ONE_V_ONE.challengeSeconds.get());
            assertTrue(Files.exists(world.resolve("serverconfig").resolve(DuelConfig.MOB_FILE)));
        }
    }
}
