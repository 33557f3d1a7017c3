/*
 * Accepts a stored full-inventory confirmation only if it is for the same opponent and the same
 * direction, and is still unexpired.
 */
package com.caltedex.duels.util;

import java.util.UUID;

/** Prevents one stale or reversed confirmation from authorizing a full-inventory stake. */
public final class FullInventoryConfirmationPolicy {
    private FullInventoryConfirmationPolicy() {}

    public static boolean matches(Confirmation confirmation, UUID otherPlayer, boolean acceptance,
                                  long now) {
        // Expiry is inclusive, so a check at exactly expiresAt still matches; a null confirmation
        // never matches.
        return confirmation != null
                && confirmation.otherPlayer().equals(otherPlayer)
                && confirmation.acceptance() == acceptance
                && now <= confirmation.expiresAt();
    }

    public record Confirmation(UUID otherPlayer, boolean acceptance, long expiresAt) {}
}
