/*
 * Plans how a requested item count fits across slots, filling partial compatible stacks before
 * empty slots. The plan is all-or-nothing.
 */
package com.caltedex.duels.util;

import java.util.ArrayList;
import java.util.List;

/** Calculates a complete slot plan for a stake, or an empty plan if it does not fit. */
public final class InventoryCapacityPlanner {
    private InventoryCapacityPlanner() {}

    public static List<Change> plan(List<Slot> slots, int requested, int emptySlotLimit) {
        if (requested < 1 || emptySlotLimit < 1) return List.of();
        int remaining = requested;
        List<Change> changes = new ArrayList<>();
        for (int index = 0; index < slots.size() && remaining > 0; index++) {
            Slot slot = slots.get(index);
            if (slot.empty() || !slot.compatible()) continue;
            // Math.max(0, …) keeps a slot already over its limit from producing a negative move.
            int moved = Math.min(remaining, Math.max(0, slot.limit() - slot.count()));
            if (moved > 0) {
                changes.add(new Change(index, slot.count() + moved));
                remaining -= moved;
            }
        }
        for (int index = 0; index < slots.size() && remaining > 0; index++) {
            if (!slots.get(index).empty()) continue;
            int moved = Math.min(remaining, emptySlotLimit);
            changes.add(new Change(index, moved));
            remaining -= moved;
        }
        // Example: a 60/64 compatible slot, then two empty ones, with 100 requested and an
        // empty-slot limit of 64, gives 0→64, 1→64, 2→32; any shortfall returns an empty plan.
        return remaining == 0 ? List.copyOf(changes) : List.of();
    }

    public record Slot(boolean empty, boolean compatible, int count, int limit) {}

    public record Change(int slot, int newCount) {}
}
