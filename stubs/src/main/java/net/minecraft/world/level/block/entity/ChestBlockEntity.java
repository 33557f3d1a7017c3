// Stand-in for Minecraft 1.20.1 (host): a 27-slot block container (chests and shulker boxes).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SimpleContainer items() {
        return items;
    }

    /**
     * Reads only the Items list; unlike Minecraft, a LootTable key in the tag is ignored.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        items.m_7797_(tag.m_128437_("Items", Tag.TAG_COMPOUND));
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.m_128365_("Items", items.m_7927_());
    }
}
