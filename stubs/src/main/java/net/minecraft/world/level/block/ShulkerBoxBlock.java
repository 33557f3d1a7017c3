// Stand-in for Minecraft 1.20.1 (host): the shulker box, a block that keeps its items when broken.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock() {
        super(true, true, false);
    }
}
