/*
 * Splits the whole pool among bets on the winning selection in proportion to stake. When there is
 * no winner, or nobody backed it, every bettor gets their stakes back. Amounts are summed per
 * bettor, so one bettor with several bets gets one entry.
 */
package com.caltedex.duels.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ParimutuelPayouts {
    private ParimutuelPayouts() {}

    public record Bet(UUID bettor, UUID selection, long amount) {
        public Bet {
            if (bettor == null || selection == null || amount < 1L) {
                throw new IllegalArgumentException("Invalid duel bet");
            }
        }
    }

    public static Map<UUID, Long> settle(List<Bet> bets, UUID winner) {
        if (bets == null || bets.isEmpty()) return Map.of();
        // Refunding whenever no bet backs the winner also keeps winningStake above zero for the
        // division below.
        if (winner == null || bets.stream().noneMatch(candidate -> candidate.selection().equals(winner))) {
            return refunds(bets);
        }
        long pool = sum(bets);
        long winningPool = sum(bets.stream().filter(candidate -> candidate.selection().equals(winner)).toList());
        BigInteger totalPool = BigInteger.valueOf(pool);
        BigInteger winningStake = BigInteger.valueOf(winningPool);
        List<Bet> winners = new ArrayList<>(bets.stream()
                .filter(candidate -> candidate.selection().equals(winner))
                .toList());
        // Sorting by the UUID string makes the remainder handout independent of the order the bets
        // arrived in.
        winners.sort(Comparator.comparing(candidate -> candidate.bettor().toString()));
        Map<UUID, Long> payouts = new LinkedHashMap<>();
        long distributed = 0L;
        for (Bet bet : winners) {
            // Computes floor(pool * amount / winningStake) in BigInteger so the product cannot
            // overflow a long. With a pool of 100 and winning bets of 30 and 40, the shares are 42
            // and 57, leaving a remainder of 1.
            long share = totalPool.multiply(BigInteger.valueOf(bet.amount()))
                    .divide(winningStake).longValueExact();
            payouts.merge(bet.bettor(), share, Math::addExact);
            distributed = Math.addExact(distributed, share);
        }
        long remainder = pool - distributed;
        // The units lost to flooring are handed out one at a time to the winners in sorted order,
        // starting with the first. In the example above, the first sorted bettor receives the
        // extra 1.
        for (int index = 0; remainder > 0L; index++, remainder--) {
            payouts.merge(winners.get(index % winners.size()).bettor(), 1L, Math::addExact);
        }
        return Map.copyOf(payouts);
    }

    /**
     * Every bet is refunded in full, merged per bettor with overflow-checked addition.
     */
    private static Map<UUID, Long> refunds(List<Bet> bets) {
        Map<UUID, Long> refunds = new LinkedHashMap<>();
        for (Bet bet : bets) {
            refunds.merge(bet.bettor(), bet.amount(), Math::addExact);
        }
        return Map.copyOf(refunds);
    }

    private static long sum(List<Bet> bets) {
        long total = 0L;
        for (Bet bet : bets) total = Math.addExact(total, bet.amount());
        return total;
    }
}
