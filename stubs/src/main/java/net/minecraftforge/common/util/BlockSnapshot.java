// Stand-in for Forge 1.20.1 (host): the block and block-entity data at a position before a change.
package net.minecraftforge.common.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final BlockState replaced;
    private final CompoundTag tag;

    public BlockSnapshot(BlockState replaced, CompoundTag tag) {
        this.replaced = replaced;
        this.tag = tag;
    }

    public BlockState getReplacedBlock() {
        return replaced;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
