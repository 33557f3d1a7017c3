/*
 * Allows a return teleport to be committed only once the verify tick has been reached, the player
 * is in the same dimension and less than one block from the target (squared distance below 1.0),
 * and the collision check passed.
 */
package com.caltedex.duels.util;

public final class SafeReturnPolicy {
    private SafeReturnPolicy() {}

    public static boolean mayCommit(int currentTick, int verifyAtTick, boolean sameDimension,
                                    double distanceSquared, boolean collisionSafe) {
        return currentTick >= verifyAtTick
                && sameDimension
                && distanceSquared < 1.0D
                && collisionSafe;
    }
}
