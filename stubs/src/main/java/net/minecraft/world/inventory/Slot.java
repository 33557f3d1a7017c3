// Stand-in for Minecraft 1.20.1 (host): one slot of a menu, looking into a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container f_40218_;
    private final int index;

    public Slot(Container container, int index) {
        this.f_40218_ = container;
        this.index = index;
    }

    public ItemStack m_7993_() {
        return f_40218_.m_8020_(index);
    }

    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(index, stack);
        f_40218_.m_6596_();
    }

    /** A plain slot takes any stack, as in the game: the container's own check is not asked here. */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public int m_5866_(ItemStack stack) {
        return Math.min(f_40218_.m_6893_(), stack.m_41741_());
    }
}
