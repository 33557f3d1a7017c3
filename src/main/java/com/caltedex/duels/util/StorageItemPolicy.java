/*
 * Detects items that carry their own storage and removes them from players. isUnsafe flags
 * shulker-box block items, items whose tag tree holds a contents, storage or inventory UUID key,
 * and registry IDs matching configured wildcard patterns. firstUnsafe and KitValidator apply it to
 * stored NBT. stripPersonalLoadout removes flagged items from the main inventory and Curios slots,
 * while clearTemporaryLoadout empties them outright. Curios is reached only through reflection and
 * only when that mod is loaded.
 */
package com.caltedex.duels.util;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.config.DuelConfig;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraftforge.fml.ModList;

public final class StorageItemPolicy {
    private StorageItemPolicy() {}

    public static boolean isUnsafe(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof BlockItem blockItem
                && blockItem.m_40614_() instanceof ShulkerBoxBlock) {
            return true;
        }

        // The ID is lowercased here and each pattern is lowercased in matchesAny, so pattern
        // matching ignores case.
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().toLowerCase(Locale.ROOT);
        // The tag scan runs first, and the config patterns are consulted only when it finds
        // nothing.
        return containsExternalStorageId(stack.m_41783_())
                || matchesAny(id, DuelConfig.GENERAL.unsafeStorageItemPatterns.get());
    }

    /**
     * Returns the display name of the first flagged entry, or null when none is flagged, including
     * for an empty list.
     */
    public static String firstUnsafe(ListTag inventory) {
        for (Tag raw : inventory) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) raw);
            if (isUnsafe(stack)) return stack.m_41786_().getString();
        }
        return null;
    }

    /**
     * Checks every main-inventory slot and replaces flagged stacks with ItemStack.f_41583_. The
     * returned total counts those slots plus the flagged Curios stacks.
     */
    public static int stripPersonalLoadout(ServerPlayer player) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isUnsafe(stack)) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                removed++;
            }
        }
        // clearAll is false, so only Curios stacks that isUnsafe flags are removed.
        removed += stripCurios(player, false);
        // This call runs for every player whatever is held, and it adds nothing to the returned
        // count.
        player.m_36327_().m_6211_();
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        return removed;
    }

    /**
     * Unlike stripPersonalLoadout, this calls m_6211_ on the inventory itself and passes clearAll
     * true, so every non-empty Curios slot is emptied whether flagged or not. No count is
     * returned.
     */
    public static void clearTemporaryLoadout(ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.m_36327_().m_6211_();
        stripCurios(player, true);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    static boolean matchesAny(String itemId, List<? extends String> patterns) {
        for (String rawPattern : patterns) {
            String pattern = rawPattern.toLowerCase(Locale.ROOT);
            if (wildcard(itemId, pattern)) return true;
        }
        return false;
    }

    /**
     * Turns a glob into an anchored regex: '*' becomes '.*', regex metacharacters are escaped, and
     * ^...$ forces a whole-ID match. For example, "examplemod:*_bag" becomes ^examplemod:.*_bag$.
     * The regex is rebuilt and compiled on every call.
     */
    private static boolean wildcard(String value, String pattern) {
        StringBuilder regex = new StringBuilder("^");
        for (int index = 0; index < pattern.length(); index++) {
            char character = pattern.charAt(index);
            if (character == '*') {
                regex.append(".*");
            } else if ("\\.^$|?+()[]{}".indexOf(character) >= 0) {
                regex.append('\\').append(character);
            } else {
                regex.append(character);
            }
        }
        return value.matches(regex.append('$').toString());
    }

    /**
     * Walks the tag tree to any depth through nested compounds and through compounds held directly
     * in lists, comparing key names without case. Lists nested inside lists are not entered.
     */
    private static boolean containsExternalStorageId(CompoundTag tag) {
        if (tag == null) return false;
        for (String key : tag.m_128431_()) {
            String normalized = key.toLowerCase(Locale.ROOT);
            if (normalized.equals("contentsuuid")
                    || normalized.equals("storageuuid")
                    || normalized.equals("inventoryuuid")) {
                return true;
            }
            Tag value = tag.m_128423_(key);
            if (value instanceof CompoundTag child && containsExternalStorageId(child)) {
                return true;
            }
            if (value instanceof ListTag list) {
                for (Tag raw : list) {
                    if (raw instanceof CompoundTag child && containsExternalStorageId(child)) return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static int stripCurios(ServerPlayer player, boolean clearAll) {
        // Returns before any Curios class is loaded, so the reflective lookups below only run when
        // that mod is present.
        if (!ModList.get().isLoaded("curios")) return 0;
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Object lazy = curiosApi.getMethod("getCuriosInventory", LivingEntity.class).invoke(null, player);
            Optional<?> resolved = (Optional<?>) lazy.getClass().getMethod("resolve").invoke(lazy);
            // An empty Optional means the player has no Curios inventory, so nothing is removed.
            if (resolved.isEmpty()) return 0;
            Object handler = resolved.get();
            Class<?> itemHandlerType =
                    Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Map<?, ?> curios = (Map<?, ?>) itemHandlerType.getMethod("getCurios").invoke(handler);
            Class<?> stacksHandlerType =
                    Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            int removed = 0;
            for (Object stacksHandler : curios.values()) {
                // Both the regular and the cosmetic stacks of each slot type are processed.
                removed += stripDynamicHandler(stacksHandlerType.getMethod("getStacks").invoke(stacksHandler), clearAll);
                removed += stripDynamicHandler(stacksHandlerType.getMethod("getCosmeticStacks").invoke(stacksHandler), clearAll);
            }
            return removed;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Could not inspect Curios slots for arena storage protection", exception);
            return 0;
        }
    }

    /**
     * Resolves the handler methods reflectively on each call. A slot is cleared only when it is
     * non-empty and either clearAll is set or isUnsafe flags it.
     */
    private static int stripDynamicHandler(Object handler, boolean clearAll) throws ReflectiveOperationException {
        Class<?> handlerType =
                Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        Method getSlots = handlerType.getMethod("getSlots");
        Method getStack = handlerType.getMethod("getStackInSlot", int.class);
        Method setStack = handlerType.getMethod("setStackInSlot", int.class, ItemStack.class);
        int removed = 0;
        int slots = (int) getSlots.invoke(handler);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStack.invoke(handler, slot);
            if (!stack.m_41619_() && (clearAll || isUnsafe(stack))) {
                setStack.invoke(handler, slot, ItemStack.f_41583_);
                removed++;
            }
        }
        return removed;
    }
}
