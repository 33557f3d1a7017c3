// Stand-in for Minecraft 1.20.1 (host): a 27-slot block container (chests and shulker boxes).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SimpleContainer items() {
        return items;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        items.m_6211_();
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.m_6643_()) {
                items.m_6836_(slot, ItemStack.m_41712_(entry));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.m_6643_(); i++) {
            if (!items.m_8020_(i).m_41619_()) {
                CompoundTag entry = items.m_8020_(i).m_41739_(new CompoundTag());
                entry.m_128344_("Slot", (byte) i);
                list.add(entry);
            }
        }
        tag.m_128365_("Items", list);
    }
}
