// Stand-in for Minecraft 1.20.1 (host): an item kind with its stack limit.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    /**
     * Only the stack limit is kept; the game builds an item from a properties object.
     */
    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int m_41459_() {
        return maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(this).m_135815_();
    }
}
