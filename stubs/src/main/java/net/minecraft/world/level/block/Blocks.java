// Stand-in for Minecraft 1.20.1 (host): the blocks that the stand-in world knows.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Only these 14 blocks are registered here, not the game's full list.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(false, false, false));
    public static final Block f_50069_ = register("stone", new Block(true, false, false));
    public static final Block f_50440_ = register("grass_block", new Block(true, false, false));
    public static final Block f_50493_ = register("dirt", new Block(true, false, false));
    public static final Block f_50652_ = register("cobblestone", new Block(true, false, false));
    public static final Block f_50705_ = register("oak_planks", new Block(true, false, false));
    public static final Block f_50752_ = register("bedrock", new Block(true, false, false));
    public static final Block f_50058_ = register("glass", new Block(true, false, false));
    public static final Block f_49992_ = register("sand", new Block(true, false, false));
    public static final Block f_50062_ = register("obsidian", new Block(true, false, false));
    public static final Block f_49990_ = register("water", new Block(false, false, true));
    public static final Block f_49991_ = register("lava", new Block(false, false, true));
    public static final Block f_50087_ = register("chest", new Block(true, true, false));
    public static final Block f_50456_ = register("shulker_box", new ShulkerBoxBlock());

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(id, block);
    }

    public static void bootstrap() {
    }
}
