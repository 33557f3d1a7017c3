// Stand-in for Minecraft 1.20.1 (host): a block state; solid blocks are full sturdy cubes.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final int id;

    public BlockState(Block block, int id) {
        this.block = block;
        this.id = id;
    }

    public int id() {
        return id;
    }

    public Block m_60734_() {
        return block;
    }

    /**
     * Any block that is neither solid nor fluid counts as air here, unlike Minecraft, where only
     * air blocks do.
     */
    public boolean m_60795_() {
        return !block.solid() && !block.fluid();
    }

    public boolean m_155947_() {
        return block.hasBlockEntity();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.solid();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.solid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public FluidState m_60819_() {
        return block.fluid() ? FluidState.FLOWING : FluidState.EMPTY;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.BLOCK.m_7981_(block).toString();
    }
}
