/*
 * Checks the bounds arithmetic for a square arena centred on 0,0 with a given diameter, and the
 * gate that decides whether a safe return may be committed.
 */
package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArenaPositionRulesTest {
    @Test
    void boundsIncludeTheLowerEdgeAndExcludeTheUpperEdge() {
        // A diameter of 10 gives the half-open range -5 up to 5 on each axis.
        assertTrue(ArenaBounds.contains(-5, -5, 10));
        assertTrue(ArenaBounds.contains(4.99, 4.99, 10));
        assertFalse(ArenaBounds.contains(5, 0, 10));
        assertFalse(ArenaBounds.contains(0, 5, 10));
        assertFalse(ArenaBounds.contains(-5.01, 0, 10));
        // An odd diameter has a half-block radius.
        assertTrue(ArenaBounds.contains(5, 0, 11));
        // A diameter of 11 gives -5.5 up to 5.5, so 5 is in and 5.5 is out.
        assertFalse(ArenaBounds.contains(5.5, 0, 11));
    }

    @Test
    void clampKeepsHalfABlockInsideEachEdge() {
        // With a diameter of 10, clamping pulls 100 back to 5 - 0.5 = 4.5, while values already
        // inside stay as they are.
        assertEquals(4.5, ArenaBounds.clamp(100, 10));
        assertEquals(-4.5, ArenaBounds.clamp(-100, 10));
        assertEquals(3.25, ArenaBounds.clamp(3.25, 10));
        // A clamped position is always back inside the bounds.
        assertTrue(ArenaBounds.contains(ArenaBounds.clamp(5, 10), ArenaBounds.clamp(-7, 10), 10));
    }

    @Test
    void safeReturnCommitsOnlyWhenEveryCheckHolds() {
        // Here 99 against 100 fails while 100 against 100 passes, either false flag fails, and the
        // fourth value must stay below 1.0.
        assertTrue(SafeReturnPolicy.mayCommit(100, 100, true, 0.99, true));
        assertFalse(SafeReturnPolicy.mayCommit(99, 100, true, 0.0, true));
        assertFalse(SafeReturnPolicy.mayCommit(100, 100, false, 0.0, true));
        assertFalse(SafeReturnPolicy.mayCommit(100, 100, true, 1.0, true));
        assertFalse(SafeReturnPolicy.mayCommit(100, 100, true, 0.0, false));
    }
}
