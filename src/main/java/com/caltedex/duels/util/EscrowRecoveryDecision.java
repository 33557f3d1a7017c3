/*
 * Classifies how far an escrow step got, from observed state, so that recovery knows whether to
 * undo it.
 */
package com.caltedex.duels.util;

/** Maps observed escrow effects to a recovery state. */
public final class EscrowRecoveryDecision {
    private EscrowRecoveryDecision() {}

    public enum SlotState { BEFORE_ESCROW, AFTER_ESCROW }

    public enum EconomyState { NOT_APPLIED, APPLIED, REQUIRES_MANUAL_RECONCILIATION }

    public static SlotState itemSlotState(boolean applied) {
        return applied ? SlotState.AFTER_ESCROW : SlotState.BEFORE_ESCROW;
    }

    public static EconomyState economyState(long actual, long before, long after) {
        // The before value is checked first: with before 100 and after 70, an actual of 100 means
        // not applied, 70 means applied, and 85 needs manual reconciliation.
        if (actual == before) return EconomyState.NOT_APPLIED;
        if (actual == after) return EconomyState.APPLIED;
        return EconomyState.REQUIRES_MANUAL_RECONCILIATION;
    }
}
