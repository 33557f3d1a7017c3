/*
 * Checks a saved kit's NBT in two passes before it is used. validateStructure looks only at raw
 * tags: the inventory list must exist and be non-empty, hold at most 41 entries, fit under a size
 * cap as text, and have unique slot bytes, a string id and a positive byte Count in each entry.
 * validate runs that pass first and then builds an ItemStack from each entry, checking its count
 * and StorageItemPolicy.isUnsafe. The first failure becomes an invalid Result carrying a message.
 */
package com.caltedex.duels.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class KitValidator {
    public static final int MAX_SLOTS = 41;
    /**
     * The cap is measured on kit.toString() in characters, not bytes: 256 * 1024 = 262,144.
     */
    public static final int MAX_SERIALIZED_CHARACTERS = 256 * 1024;

    private KitValidator() {}

    public static Result validate(CompoundTag kit) {
        Result structure = validateStructure(kit);
        // Returning early keeps the per-item parsing below from running on a list that is missing,
        // empty, oversized or has duplicate slots.
        if (!structure.valid()) return structure;
        ListTag inventory = kit.m_128437_("Inventory", Tag.TAG_COMPOUND);
        for (Tag raw : inventory) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) raw);
            if (stack.m_41619_()) {
                return Result.invalid("an inventory entry has an invalid or missing item");
            }
            // The count must lie between 1 and the m_41741_ value of the same stack, so a count of
            // 0, or one above that value, fails.
            if (stack.m_41613_() < 1 || stack.m_41613_() > stack.m_41741_()) {
                return Result.invalid("invalid stack size for " + stack.m_41786_().getString());
            }
            if (StorageItemPolicy.isUnsafe(stack)) {
                return Result.invalid("portable storage is not allowed: " + stack.m_41786_().getString());
            }
        }
        // The structure result is passed through, so on success stacks equals the number of
        // inventory entries.
        return structure;
    }

    static Result validateStructure(CompoundTag kit) {
        if (kit == null || !kit.m_128425_("Inventory", Tag.TAG_LIST)) {
            return Result.invalid("missing inventory data");
        }
        ListTag inventory = kit.m_128437_("Inventory", Tag.TAG_COMPOUND);
        if (inventory.isEmpty()) return Result.invalid("the kit inventory is empty");
        if (inventory.size() > MAX_SLOTS) return Result.invalid("too many inventory entries");
        if (kit.toString().length() > MAX_SERIALIZED_CHARACTERS) {
            return Result.invalid("item NBT is too large");
        }
        // Slot is widened as an unsigned byte, so the index is always 0..255 and a stored byte of
        // -1 lands on 255 instead of throwing.
        boolean[] seen = new boolean[256];
        for (Tag raw : inventory) {
            CompoundTag item = (CompoundTag) raw;
            int slot = Byte.toUnsignedInt(item.m_128445_("Slot"));
            if (seen[slot]) return Result.invalid("duplicate inventory slot " + slot);
            seen[slot] = true;
            if (!item.m_128425_("id", Tag.TAG_STRING) || item.m_128461_("id").isBlank()) {
                return Result.invalid("an item ID is missing");
            }
            // Count must be stored as a byte tag and read as at least 1, so a stored byte of -1
            // fails here.
            if (!item.m_128425_("Count", Tag.TAG_BYTE) || item.m_128445_("Count") < 1) {
                return Result.invalid("an item count is invalid");
            }
        }
        return Result.valid(inventory.size());
    }

    /**
     * Invalid results always carry stacks 0, and valid ones carry an empty error string.
     */
    public record Result(boolean valid, String error, int stacks) {
        static Result valid(int stacks) { return new Result(true, "", stacks); }

        static Result invalid(String error) { return new Result(false, error, 0); }
    }
}
