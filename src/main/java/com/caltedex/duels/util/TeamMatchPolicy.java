/*
 * Team-match rules: lives that drop by one but never below zero, per-team kit limits, and filling
 * in kit choices. completeKitSelection first honours valid requests in participant order, then
 * assigns random kits with spare capacity from a Random seeded by the caller, so the same inputs
 * and seed give the same result. A missing limit, or one of 0 or less, means unlimited throughout.
 */
package com.caltedex.duels.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class TeamMatchPolicy {
    private TeamMatchPolicy() {}

    public static int remainingLives(int currentLives) {
        // A player already at 0 lives stays at 0.
        return Math.max(0, currentLives - 1);
    }

    public static Map<UUID, String> completeKitSelection(List<UUID> participants,
                                                         Map<UUID, String> selections,
                                                         List<String> safeKits,
                                                         long seed) {
        // Passing an empty limits map leaves every safe kit unlimited.
        return completeKitSelection(participants, selections, safeKits, Map.of(), seed);
    }

    public static Map<UUID, String> completeKitSelection(List<UUID> participants,
                                                         Map<UUID, String> selections,
                                                         List<String> safeKits,
                                                         Map<String, Integer> limits,
                                                         long seed) {
        if (safeKits.isEmpty()) throw new IllegalArgumentException("At least one safe kit is required");
        Map<UUID, String> result = new LinkedHashMap<>();
        Map<String, Integer> used = new LinkedHashMap<>();
        Random random = new Random(seed);
        for (UUID participant : participants) {
            String selected = selections.get(participant);
            // A request is dropped if the kit is not in safeKits or is already full, and that
            // participant is filled in by the random pass. With a limit of 1 on a kit that two
            // players request, only the first in participant order keeps it.
            if (selected != null && safeKits.contains(selected) && available(selected, used, limits)) {
                result.put(participant, selected);
                used.merge(selected, 1, Integer::sum);
            }
        }
        for (UUID participant : participants) {
            if (result.containsKey(participant)) continue;
            // Choices are recomputed for each participant because the previous pick may have
            // filled a kit.
            List<String> choices = safeKits.stream()
                    .filter(kit -> available(kit, used, limits))
                    .toList();
            // This can only happen when every safe kit has a positive limit and all of them are
            // full.
            if (choices.isEmpty()) throw new IllegalStateException("Team kit limits do not have enough capacity");
            String kit = choices.get(random.nextInt(choices.size()));
            result.put(participant, kit);
            used.merge(kit, 1, Integer::sum);
        }
        return Map.copyOf(result);
    }

    /**
     * Counts only teammates other than player who currently hold requestedKit, so re-picking one's
     * own kit never counts against the limit. With a limit of 2 and two other teammates on the
     * kit, the answer is false.
     */
    public static boolean canSelect(UUID player, List<UUID> team, Map<UUID, String> selections,
                                    String requestedKit, Map<String, Integer> limits) {
        int limit = limits.getOrDefault(requestedKit, 0);
        if (limit <= 0) return true;
        long usedByOtherTeammates = team.stream()
                .filter(id -> !id.equals(player))
                .filter(id -> requestedKit.equals(selections.get(id)))
                .count();
        return usedByOtherTeammates < limit;
    }

    public static boolean hasCapacity(int teamSize, List<String> safeKits, Map<String, Integer> limits) {
        // Any unlimited kit makes capacity unbounded. Otherwise the limits are summed, so limits
        // of 1 and 2 cannot cover a team of 4.
        if (safeKits.stream().anyMatch(kit -> limits.getOrDefault(kit, 0) <= 0)) return true;
        int capacity = safeKits.stream()
                .mapToInt(kit -> Math.max(0, limits.getOrDefault(kit, 0)))
                .sum();
        return capacity >= teamSize;
    }

    private static boolean available(String kit, Map<String, Integer> used, Map<String, Integer> limits) {
        int limit = limits.getOrDefault(kit, 0);
        return limit <= 0 || used.getOrDefault(kit, 0) < limit;
    }
}
