// Stand-in for Forge 1.20.1 (host): events about a piston moving blocks.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

public class PistonEvent extends BlockEvent {
    /**
     * Unlike Forge, no direction or move type is kept.
     */
    public PistonEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(LevelAccessor level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }
}
