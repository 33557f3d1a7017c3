// Stand-in for Minecraft 1.20.1 (host): data attached to a block, saved as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private Level level;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public void m_142339_(Level level) {
        this.level = level;
    }

    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()).toString());
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        saveAdditional(tag);
        return tag;
    }

    public void m_142466_(CompoundTag tag) {
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    /**
     * This only marks the level; the game also updates comparators next to the block.
     */
    public void m_6596_() {
        if (level != null) {
            level.markChanged();
        }
    }
}
