// Stand-in for Minecraft 1.20.1 (host): the items that the stand-in world knows.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Only these 29 items are registered here, not the game's full list.
 */
public final class Items {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final Item f_41852_ = block("air", Blocks.f_50016_, 64);
    public static final Item STONE = block("stone", Blocks.f_50069_, 64);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.f_50440_, 64);
    public static final Item DIRT = block("dirt", Blocks.f_50493_, 64);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.f_50652_, 64);
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.f_50705_, 64);
    public static final Item BEDROCK = block("bedrock", Blocks.f_50752_, 64);
    public static final Item GLASS = block("glass", Blocks.f_50058_, 64);
    public static final Item SAND = block("sand", Blocks.f_49992_, 64);
    public static final Item OBSIDIAN = block("obsidian", Blocks.f_50062_, 64);
    public static final Item CHEST = block("chest", Blocks.f_50087_, 64);
    public static final Item SHULKER_BOX = block("shulker_box", Blocks.f_50456_, 1);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item COOKED_BEEF = item("cooked_beef", 64);
    public static final Item ARROW = item("arrow", 64);
    public static final Item ENDER_PEARL = item("ender_pearl", 16);
    public static final Item BUNDLE = item("bundle", 1);
    public static final Item IRON_SWORD = item("iron_sword", 1);
    public static final Item DIAMOND_SWORD = item("diamond_sword", 1);
    public static final Item BOW = item("bow", 1);
    public static final Item f_42468_ = item("iron_helmet", 1);
    public static final Item f_42469_ = item("iron_chestplate", 1);
    public static final Item f_42470_ = item("iron_leggings", 1);
    public static final Item f_42471_ = item("iron_boots", 1);
    public static final Item f_42740_ = item("shield", 1);

    private Items() {
    }

    private static Item item(String id, int maxStackSize) {
        return BuiltInRegistries.f_257033_.register(id, new Item(maxStackSize));
    }

    private static Item block(String id, Block block, int maxStackSize) {
        Item item = BuiltInRegistries.f_257033_.register(id, new BlockItem(block, maxStackSize));
        BY_BLOCK.put(block, item);
        return item;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, f_41852_);
    }

    public static void bootstrap() {
    }
}
