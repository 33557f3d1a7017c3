/*
 * Turns an inventory and one claimed stack into before-and-after slot changes. The inventory is
 * described as InventoryCapacityPlanner slots, and each planned change is mapped back to a
 * SlotChange holding the original and resulting stacks.
 */
package com.caltedex.duels.util;

import com.caltedex.duels.storage.DuelSavedData;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Plans the slot changes needed to deliver one claimed stack into an inventory. */
public final class ClaimDeliveryPlanner {
    private ClaimDeliveryPlanner() {}

    public static List<DuelSavedData.SlotChange> plan(List<ItemStack> inventory, ItemStack claim) {
        if (claim.m_41619_()) return List.of();
        // A slot is compatible only when it is non-empty and matches the claim under m_150942_; an
        // empty slot takes the claim's stack limit.
        List<InventoryCapacityPlanner.Slot> slots = inventory.stream()
                .map(existing -> new InventoryCapacityPlanner.Slot(
                        existing.m_41619_(),
                        !existing.m_41619_() && ItemStack.m_150942_(existing, claim),
                        existing.m_41613_(),
                        existing.m_41619_() ? claim.m_41741_() : existing.m_41741_()))
                .toList();
        // If the claim does not fit, the planner returns nothing, so this method returns an empty
        // list, just as it does for an empty claim.
        return InventoryCapacityPlanner.plan(slots, claim.m_41613_(), claim.m_41741_()).stream()
                .map(change -> {
                    ItemStack before = inventory.get(change.slot());
                    // For example, 20 items with a limit of 64 against a matching slot 0 holding
                    // 60 and an empty slot 1 give 0:60→64 and 1:empty→16.
                    ItemStack after = before.m_41619_() ? claim.m_41777_() : before.m_41777_();
                    after.m_41764_(change.newCount());
                    return new DuelSavedData.SlotChange(change.slot(), before, after);
                })
                .toList();
    }
}
