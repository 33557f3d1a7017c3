// Stand-in for Minecraft 1.20.1 (host): a player's 27-slot ender chest.
package net.minecraft.world.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }

    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < m_6643_()) {
                m_6836_(slot, ItemStack.m_41712_(entry));
            }
        }
    }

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
