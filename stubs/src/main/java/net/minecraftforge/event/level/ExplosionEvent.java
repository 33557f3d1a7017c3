// Stand-in for Forge 1.20.1 (host): events about an explosion.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;

    public ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affected;

        /**
         * Unlike Forge, this Detonate has no explosion object or affected-entity list.
         */
        public Detonate(Level level, List<BlockPos> affected) {
            super(level);
            this.affected = affected;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affected;
        }
    }
}
