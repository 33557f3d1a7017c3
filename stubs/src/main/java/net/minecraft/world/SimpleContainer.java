// Stand-in for Minecraft 1.20.1 (host): a container backed by a plain list of stacks.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6211_() {
        items.clear();
        m_6596_();
    }

    /** Loads the stacks from a list of compounds that carry their slot. */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Unlike the game, which adds stacks in order, each returns to its saved slot.
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < m_6643_()) {
                m_6836_(slot, ItemStack.m_41712_(entry));
            }
        }
    }

    /** Saves the non-empty stacks as compounds that carry their slot. */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            if (!m_8020_(i).m_41619_()) {
                CompoundTag entry = m_8020_(i).m_41739_(new CompoundTag());
                entry.m_128344_("Slot", (byte) i);
                list.add(entry);
            }
        }
        return list;
    }
}
