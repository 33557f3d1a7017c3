// Stand-in for Minecraft 1.20.1 (host): the player's own inventory menu, always open underneath.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        addPlayerSlots(inventory);
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        // Shift-click moves nothing here, unlike Minecraft.
        return ItemStack.f_41583_;
    }
}
