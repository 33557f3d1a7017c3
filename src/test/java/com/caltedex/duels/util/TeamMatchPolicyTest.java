/*
 * Checks the kit rules of TeamMatchPolicy against a fixed four-player team and three kits. Kit
 * completion must keep valid picks in team order and replace unknown or over-limit picks. It must
 * stay within each kit's limit and give the same map for the same seed. It must also throw when
 * there are no kits or when the limits cannot seat the whole team. Other tests cover selection and
 * capacity checks that treat absent or non-positive limits as unlimited, and a lives count that
 * stops at zero.
 */
package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TeamMatchPolicyTest {
    /**
     * Fixed UUIDs keep TEAM in the order P1 to P4, and that order decides which participant keeps
     * a contested kit.
     */
    private static final UUID P1 = new UUID(0, 1);
    private static final UUID P2 = new UUID(0, 2);
    private static final UUID P3 = new UUID(0, 3);
    private static final UUID P4 = new UUID(0, 4);
    private static final List<UUID> TEAM = List.of(P1, P2, P3, P4);
    private static final List<String> KITS = List.of("archer", "knight", "mage");

    @Test
    void completionKeepsValidChoicesInOrderAndFillsTheRestWithinLimits() {
        // The limits add up to 1 + 1 + 2 = 4, exactly the team size, so every valid result holds
        // one archer, one knight and two mages.
        Map<String, Integer> limits = Map.of("archer", 1, "knight", 1, "mage", 2);
        // P3's archer clashes with P2's under a limit of 1, and "unknown" is not in KITS, so both
        // must be replaced; P1 has no choice and must be filled in.
        Map<UUID, String> chosen = Map.of(P2, "archer", P3, "archer", P4, "unknown");
        // Fifty seeds give varied random fills, and each one must meet the same rules.
        for (long seed = 0; seed < 50; seed++) {
            Map<UUID, String> result = TeamMatchPolicy.completeKitSelection(TEAM, chosen, KITS, limits, seed);
            assertEquals(TEAM.size(), result.size());
            // The earlier participant keeps the limited kit; the later one is moved elsewhere.
            assertEquals("archer", result.get(P2));
            assertNotEquals("archer", result.get(P3));
            Map<String, Long> counts = result.values().stream()
                    .collect(Collectors.groupingBy(kit -> kit, Collectors.counting()));
            counts.forEach((kit, used) -> assertTrue(used <= limits.get(kit), kit + " over its limit"));
            assertTrue(KITS.containsAll(result.values()));
            // A second call with the same seed must give an equal map, so the random fill is
            // repeatable for a given seed.
            assertEquals(result, TeamMatchPolicy.completeKitSelection(TEAM, chosen, KITS, limits, seed));
        }
    }

    @Test
    void completionRefusesWhenKitsOrCapacityRunOut() {
        // With an empty kit list there is nothing to hand out, and this overload without limits
        // rejects that as a bad argument.
        assertThrows(IllegalArgumentException.class,
                () -> TeamMatchPolicy.completeKitSelection(TEAM, Map.of(), List.of(), 1L));
        // Limits of 1 + 1 + 1 = 3 slots cannot seat four players, and this is reported as an
        // illegal state rather than a bad argument.
        assertThrows(IllegalStateException.class, () -> TeamMatchPolicy.completeKitSelection(
                TEAM, Map.of(), KITS, Map.of("archer", 1, "knight", 1, "mage", 1), 1L));
        // Without limits every participant gets a kit.
        assertEquals(4, TeamMatchPolicy.completeKitSelection(TEAM, Map.of(), KITS, 7L).size());
    }

    @Test
    void selectionLimitCountsOnlyOtherTeammates() {
        Map<String, Integer> limits = Map.of("archer", 1, "knight", 0, "mage", -1);
        Map<UUID, String> selections = Map.of(P1, "archer", P2, "knight", P3, "knight");
        // P1 already holds archer, whose limit is 1, so P2 cannot take it.
        assertFalse(TeamMatchPolicy.canSelect(P2, TEAM, selections, "archer", limits));
        // P1 re-selecting its own kit does not count against itself.
        assertTrue(TeamMatchPolicy.canSelect(P1, TEAM, selections, "archer", limits));
        // Someone outside the team does not use up this team's limit.
        assertTrue(TeamMatchPolicy.canSelect(P3, List.of(P2, P3), selections, "archer", limits));
        // Zero, negative and missing limits are unlimited.
        assertTrue(TeamMatchPolicy.canSelect(P4, TEAM, selections, "knight", limits));
        assertTrue(TeamMatchPolicy.canSelect(P4, TEAM, selections, "mage", limits));
        assertTrue(TeamMatchPolicy.canSelect(P4, TEAM, selections, "rogue", limits));
    }

    @Test
    void capacitySumsLimitsUnlessAKitIsUnlimited() {
        List<String> kits = List.of("archer", "knight");
        // The limits give 2 + 1 = 3 slots, which fit three players but not four.
        assertTrue(TeamMatchPolicy.hasCapacity(3, kits, Map.of("archer", 2, "knight", 1)));
        assertFalse(TeamMatchPolicy.hasCapacity(4, kits, Map.of("archer", 2, "knight", 1)));
        // A kit with no limit entry makes capacity unbounded, so even 50 players fit.
        assertTrue(TeamMatchPolicy.hasCapacity(50, kits, Map.of("archer", 2)));
        assertTrue(TeamMatchPolicy.hasCapacity(50, kits, Map.of("archer", 2, "knight", -3)));
    }

    @Test
    void livesNeverGoBelowZero() {
        // The result is one less than the argument, clamped at zero: 2 gives 1, 1 gives 0, and 0
        // stays 0.
        assertEquals(1, TeamMatchPolicy.remainingLives(2));
        assertEquals(0, TeamMatchPolicy.remainingLives(1));
        assertEquals(0, TeamMatchPolicy.remainingLives(0));
    }
}
