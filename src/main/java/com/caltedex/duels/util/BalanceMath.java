/*
 * Checked long arithmetic for account balances: debits refuse non-positive amounts and overdrafts,
 * and credits refuse non-positive amounts and overflow.
 */
package com.caltedex.duels.util;

public final class BalanceMath {
    private BalanceMath() {}

    public static long debit(long balance, long amount) {
        // Both bad cases share one message, so a zero amount also reports an insufficient balance;
        // an exact debit, such as 50 from 50, leaves 0.
        if (amount < 1 || balance < amount) {
            throw new IllegalArgumentException("Insufficient balance");
        }
        return balance - amount;
    }

    public static long credit(long balance, long amount) {
        if (amount < 1) throw new IllegalArgumentException("Credit must be positive");
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        return Math.addExact(balance, amount);
    }
}
