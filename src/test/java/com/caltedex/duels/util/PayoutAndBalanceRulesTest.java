package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.caltedex.duels.util.ParimutuelPayouts.Bet;

import org.junit.jupiter.api.Test;

class PayoutAndBalanceRulesTest {
    /**
     * RED and BLUE are the sides bet on; the other ids are bettors.
     */
    private static final UUID RED = UUID.fromString("00000000-0000-0000-0000-0000000000aa");
    private static final UUID BLUE = UUID.fromString("00000000-0000-0000-0000-0000000000bb");
    // String order is A, B, C; UUID.compareTo (signed) would put B and C before A.
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID B = UUID.fromString("80000000-0000-0000-0000-000000000000");
    private static final UUID C = UUID.fromString("ffffffff-0000-0000-0000-000000000000");
    private static final UUID D = UUID.fromString("11111111-0000-0000-0000-000000000000");

    @Test
    void winnersSplitWholePoolWithLeftoverUnitsInBettorIdStringOrder() {
        // Pool 11 over three equal winning stakes: 3 each, and the 2 leftover units go to A then B.
        Map<UUID, Long> payouts = ParimutuelPayouts.settle(List.of(
                new Bet(C, RED, 1), new Bet(B, RED, 1), new Bet(A, RED, 1), new Bet(D, BLUE, 8)), RED);
        // A and B get the extra units because their id strings sort first, whatever order the bets
        // came in.
        assertEquals(Map.of(A, 4L, B, 4L, C, 3L), payouts);

        // Proportional to stake, rounded down, and a bettor's several bets are one summed entry.
        payouts = ParimutuelPayouts.settle(List.of(
                new Bet(A, RED, 2), new Bet(A, RED, 1), new Bet(B, RED, 3), new Bet(D, BLUE, 4)), RED);
        // A's stakes sum to 3 and B's to 3; pool 10 over winning stake 6 gives 10 * 3 / 6 = 5
        // each.
        assertEquals(Map.of(A, 5L, B, 5L), payouts);
        // The payouts add up to the whole pool.
        assertEquals(10L, payouts.values().stream().mapToLong(Long::longValue).sum());
    }

    @Test
    void drawOrUnbackedWinnerRefundsEveryStake() {
        List<Bet> bets = List.of(new Bet(A, RED, 5), new Bet(A, BLUE, 2), new Bet(B, RED, 7));
        // A's 5 on RED and 2 on BLUE come back as one refund of 7.
        Map<UUID, Long> refunds = Map.of(A, 7L, B, 7L);
        assertEquals(refunds, ParimutuelPayouts.settle(bets, null));
        // Nobody backed D, so D winning refunds like a draw.
        assertEquals(refunds, ParimutuelPayouts.settle(bets, D));
        // Blue was backed here, so A's blue bet wins the whole pool.
        assertEquals(Map.of(A, 14L), ParimutuelPayouts.settle(bets, BLUE));
        // No bets give an empty map.
        assertTrue(ParimutuelPayouts.settle(List.of(), RED).isEmpty());
    }

    @Test
    void hugeStakesDoNotOverflowButAnOverflowingPoolIsRefused() {
        // pool * stake exceeds a long; the share must still be exact.
        assertEquals(Map.of(A, Long.MAX_VALUE), ParimutuelPayouts.settle(List.of(
                new Bet(A, RED, Long.MAX_VALUE - 10), new Bet(B, BLUE, 10)), RED));
        // A pool of Long.MAX_VALUE + 1 cannot be held in a long.
        assertThrows(ArithmeticException.class, () -> ParimutuelPayouts.settle(List.of(
                new Bet(A, RED, Long.MAX_VALUE), new Bet(B, BLUE, 1)), RED));
        // A stake must be positive and a side must be given.
        assertThrows(IllegalArgumentException.class, () -> new Bet(A, RED, 0));
        assertThrows(IllegalArgumentException.class, () -> new Bet(A, null, 5));
    }

    @Test
    void debitRefusesOverdraftsAndNonPositiveAmounts() {
        // Debiting the whole balance down to zero is allowed.
        assertEquals(0L, BalanceMath.debit(10, 10));
        assertThrows(IllegalArgumentException.class, () -> BalanceMath.debit(10, 11));
        assertThrows(IllegalArgumentException.class, () -> BalanceMath.debit(10, 0));
        assertThrows(IllegalArgumentException.class, () -> BalanceMath.debit(10, -5));
    }

    @Test
    void creditRefusesNonPositiveAmountsAndOverflow() {
        // Credit may reach Long.MAX_VALUE exactly; one more throws.
        assertEquals(Long.MAX_VALUE, BalanceMath.credit(Long.MAX_VALUE - 1, 1));
        assertThrows(ArithmeticException.class, () -> BalanceMath.credit(Long.MAX_VALUE, 1));
        assertThrows(IllegalArgumentException.class, () -> BalanceMath.credit(5, 0));
    }
}
