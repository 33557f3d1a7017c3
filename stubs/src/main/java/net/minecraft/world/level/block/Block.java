// Stand-in for Minecraft 1.20.1 (host): a block kind. Each block has one state; state ids are global.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private static final List<BlockState> STATES = new ArrayList<>();
    private final boolean solid;
    private final boolean container;
    private final boolean fluid;
    private final BlockState state;

    public Block(boolean solid, boolean container, boolean fluid) {
        this.solid = solid;
        this.container = container;
        this.fluid = fluid;
        this.state = new BlockState(this, STATES.size());
        STATES.add(state);
    }

    public static int m_49956_(BlockState state) {
        return state == null ? 0 : state.id();
    }

    public static BlockState m_49803_(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.f_50016_.m_49966_();
    }

    public BlockState m_49966_() {
        return state;
    }

    public boolean solid() {
        return solid;
    }

    public boolean fluid() {
        return fluid;
    }

    public boolean hasBlockEntity() {
        return container;
    }

    /**
     * Every container block gets a chest block entity here, including the shulker box; the game
     * gives shulker boxes their own kind.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return container ? new ChestBlockEntity(pos, state) : null;
    }

    @Override
    public Item m_5456_() {
        return Items.byBlock(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.m_7981_(this) + "}";
    }
}
