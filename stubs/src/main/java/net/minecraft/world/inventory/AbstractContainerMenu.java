// Stand-in for Minecraft 1.20.1 (host): an open menu of slots with a carried (cursor) stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    protected void addPlayerSlots(Inventory inventory) {
        for (int i = 9; i < 36; i++) {
            m_38897_(new Slot(inventory, i));
        }
        for (int i = 0; i < 9; i++) {
            m_38897_(new Slot(inventory, i));
        }
    }

    /**
     * This is empty here, so nothing is synced; the game sends the changed slots to the menu's
     * listeners at this point.
     */
    public void m_38946_() {
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack m_7648_(Player player, int slot);

    /**
     * Only PICKUP, QUICK_MOVE, SWAP and THROW act here, while CLONE, QUICK_CRAFT and PICKUP_ALL do
     * nothing, unlike in the game. A PICKUP click outside the menu (slot -999) drops the whole
     * carried stack whatever the button, where the game drops a single item on a right click.
     */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) {
            if (slotId == -999 && !carried.m_41619_() && type == ClickType.PICKUP) {
                player.m_36176_(carried, false);
                carried = ItemStack.f_41583_;
            }
            return;
        }
        Slot slot = f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        switch (type) {
            case QUICK_MOVE -> m_7648_(player, slotId);
            case SWAP -> {
                Inventory inventory = player.m_150109_();
                ItemStack hotbar = inventory.m_8020_(button);
                if (hotbar.m_41619_() || slot.m_5857_(hotbar)) {
                    inventory.m_6836_(button, inSlot);
                    slot.m_5852_(hotbar);
                }
            }
            case THROW -> {
                if (!inSlot.m_41619_() && carried.m_41619_()) {
                    ItemStack thrown = inSlot.m_41777_();
                    thrown.m_41764_(button == 0 ? 1 : inSlot.m_41613_());
                    inSlot.m_41774_(thrown.m_41613_());
                    slot.m_5852_(inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot);
                    player.m_36176_(thrown, true);
                }
            }
            case PICKUP -> pickup(slot, inSlot, button);
            default -> {
            }
        }
    }

    private void pickup(Slot slot, ItemStack inSlot, int button) {
        if (carried.m_41619_()) {
            if (!inSlot.m_41619_()) {
                int take = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                carried = inSlot.m_41777_();
                carried.m_41764_(take);
                inSlot.m_41774_(take);
                slot.m_5852_(inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot);
            }
        } else if (slot.m_5857_(carried)) {
            if (inSlot.m_41619_()) {
                int put = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried));
                ItemStack placed = carried.m_41777_();
                placed.m_41764_(put);
                carried.m_41774_(put);
                slot.m_5852_(placed);
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                int put = Math.min(Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(inSlot) - inSlot.m_41613_()), carried.m_41613_());
                inSlot.m_41769_(Math.max(put, 0));
                carried.m_41774_(Math.max(put, 0));
                slot.m_5852_(inSlot);
            } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                slot.m_5852_(carried);
                carried = inSlot;
            }
            if (carried.m_41619_()) {
                carried = ItemStack.f_41583_;
            }
        }
    }

    /** Moves the stack into the slot range [start, end), merging first and then into empty slots. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.m_7993_();
                if (pass == 0 && !target.m_41619_() && ItemStack.m_150942_(target, stack)) {
                    int put = Math.min(stack.m_41613_(), slot.m_5866_(target) - target.m_41613_());
                    if (put > 0) {
                        target.m_41769_(put);
                        stack.m_41774_(put);
                        slot.m_5852_(target);
                        moved = true;
                    }
                } else if (pass == 1 && target.m_41619_() && slot.m_5857_(stack)) {
                    int put = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                    ItemStack placed = stack.m_41777_();
                    placed.m_41764_(put);
                    stack.m_41774_(put);
                    slot.m_5852_(placed);
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * The carried stack always goes back into the inventory here; the game drops it instead when
     * the player is dead or has disconnected.
     */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }
}
