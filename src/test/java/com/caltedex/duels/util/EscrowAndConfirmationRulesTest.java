/*
 * Checks two recovery decisions: the economy state derived from three balance numbers, and the
 * item slot state derived from one flag. Also checks how a stored full-inventory confirmation is
 * matched against a later request.
 */
package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.caltedex.duels.util.EscrowRecoveryDecision.EconomyState;
import com.caltedex.duels.util.FullInventoryConfirmationPolicy.Confirmation;

import org.junit.jupiter.api.Test;

class EscrowAndConfirmationRulesTest {
    @Test
    void unexpectedBalanceNeedsManualReconciliation() {
        // With 100 and 60 as the last two arguments, 100 is not applied and 60 is applied. A value
        // of 59, equal to neither, requires manual reconciliation.
        assertEquals(EconomyState.NOT_APPLIED, EscrowRecoveryDecision.economyState(100, 100, 60));
        assertEquals(EconomyState.APPLIED, EscrowRecoveryDecision.economyState(60, 100, 60));
        assertEquals(EconomyState.REQUIRES_MANUAL_RECONCILIATION, EscrowRecoveryDecision.economyState(59, 100, 60));
        assertEquals(EscrowRecoveryDecision.SlotState.AFTER_ESCROW, EscrowRecoveryDecision.itemSlotState(true));
        assertEquals(EscrowRecoveryDecision.SlotState.BEFORE_ESCROW, EscrowRecoveryDecision.itemSlotState(false));
    }

    @Test
    void confirmationMustMatchPeerDirectionAndExpiry() {
        UUID peer = UUID.randomUUID();
        // The offer holds a peer, a direction flag and a time of 1000. It matches only the same
        // peer and flag at a time up to 1000, and a null offer never matches.
        Confirmation offer = new Confirmation(peer, false, 1_000L);
        assertTrue(FullInventoryConfirmationPolicy.matches(offer, peer, false, 1_000L));
        assertFalse(FullInventoryConfirmationPolicy.matches(offer, peer, false, 1_001L));
        assertFalse(FullInventoryConfirmationPolicy.matches(offer, peer, true, 500L));
        assertFalse(FullInventoryConfirmationPolicy.matches(offer, UUID.randomUUID(), false, 500L));
        assertFalse(FullInventoryConfirmationPolicy.matches(null, peer, false, 500L));
    }
}
