package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.InventoryCapacityPlanner.Change;
import com.caltedex.duels.util.InventoryCapacityPlanner.Slot;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class InventoryDeliveryRulesTest {
    /**
     * Slot fields as used here: empty, matching, current count, stack limit.
     */
    private static final Slot EMPTY = new Slot(true, false, 0, 0);

    /**
     * A Change is a slot index with its count after the move; matching stacks fill first, then
     * empty slots in index order.
     */
    @Test
    void capacityTopsUpMatchingStacksBeforeEmptySlots() {
        // 100 over a stack of 60 (limit 64) and two empty slots: 4 top up, then 64 and 32.
        assertEquals(List.of(new Change(1, 64), new Change(0, 64), new Change(2, 32)),
                InventoryCapacityPlanner.plan(List.of(EMPTY, new Slot(false, true, 60, 64), EMPTY), 100, 64));
        // Incompatible and over-full stacks are skipped, never given a negative move.
        assertEquals(List.of(new Change(2, 10)), InventoryCapacityPlanner.plan(List.of(
                new Slot(false, false, 1, 64), new Slot(false, true, 70, 64), EMPTY), 10, 64));
        // An exact fit still counts.
        assertEquals(List.of(new Change(0, 64), new Change(1, 16)),
                InventoryCapacityPlanner.plan(List.of(EMPTY, EMPTY), 80, 64));
    }

    @Test
    void capacityIsAllOrNothing() {
        // The partial stack takes 4 and the empty slot 64, 68 in all, one short of 69, so nothing
        // is planned.
        assertEquals(List.of(), InventoryCapacityPlanner.plan(List.of(new Slot(false, true, 60, 64), EMPTY), 69, 64));
        // Zero to deliver and a zero stack limit give the same empty plan as a misfit.
        assertEquals(List.of(), InventoryCapacityPlanner.plan(List.of(EMPTY), 0, 64));
        assertEquals(List.of(), InventoryCapacityPlanner.plan(List.of(EMPTY), 5, 0));
    }

    @Test
    void claimDeliveryMergesOnlyIdenticalStacksAndCopiesTheClaimIntoEmptySlots() {
        // Slots 0 and 2 hold untagged diamonds and slot 1 is empty.
        List<ItemStack> inventory = List.of(new ItemStack(Items.DIAMOND, 60), ItemStack.f_41583_,
                new ItemStack(Items.DIAMOND, 62));
        ItemStack claim = new ItemStack(Items.DIAMOND, 70);
        claim.m_41784_().m_128359_("owner", "Alice");

        // The untagged diamond stacks do not match the tagged claim, so it all goes to the empty slot
        // and does not fit.
        assertEquals(List.of(), ClaimDeliveryPlanner.plan(inventory, claim));

        // 12 fits the one empty slot, and the placed stack must equal the tagged claim.
        claim.m_41764_(12);
        List<DuelSavedData.SlotChange> changes = ClaimDeliveryPlanner.plan(inventory, claim);
        assertEquals(1, changes.size());
        assertEquals(1, changes.get(0).slot());
        assertEquals(12, changes.get(0).after().m_41613_());
        assertTrue(ItemStack.m_150942_(changes.get(0).after(), claim));

        ItemStack plain = new ItemStack(Items.DIAMOND, 10);
        changes = ClaimDeliveryPlanner.plan(inventory, plain);
        // 10 plain diamonds: 4 bring 60 up to 64, 2 bring 62 up to 64, and the last 4 go to empty
        // slot 1.
        assertEquals(List.of(0, 2, 1), changes.stream().map(DuelSavedData.SlotChange::slot).toList());
        assertEquals(List.of(64, 64, 4), changes.stream().map(change -> change.after().m_41613_()).toList());
        // Planning works on copies; the inventory itself is untouched.
        assertEquals(60, inventory.get(0).m_41613_());
        // An empty claim plans no changes.
        assertEquals(List.of(), ClaimDeliveryPlanner.plan(inventory, ItemStack.f_41583_));
    }
}
