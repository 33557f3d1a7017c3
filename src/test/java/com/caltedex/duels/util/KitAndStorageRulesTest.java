/*
 * Checks the storage item policy, which flags shulker boxes, items matching configured ID patterns
 * and items whose NBT holds storage ID keys. Also checks the kit validator on a kit's Inventory
 * list for structure, slot and size limits, existing items, stack limits and storage items. Kits
 * are built by hand from stacks saved to NBT, and the pattern list is rewritten through the shared
 * GeneralConfig extension.
 */
package com.caltedex.duels.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.caltedex.duels.GeneralConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class KitAndStorageRulesTest {
    @RegisterExtension
    static final GeneralConfig CONFIG = new GeneralConfig();

    /**
     * Replaces the config with only a [security] section; the argument is the pattern list as
     * literal TOML array text.
     */
    private static void usePatterns(String tomlList) throws Exception {
        CONFIG.write("[security]\nunsafeStorageItemPatterns = " + tomlList + "\n");
    }

    /**
     * Builds a single diamond whose item tag carries the keys of the given compound.
     */
    private static ItemStack tagged(CompoundTag tag) {
        ItemStack stack = new ItemStack(Items.DIAMOND, 1);
        stack.m_41784_().m_128391_(tag);
        return stack;
    }

    /**
     * Saves the stack into a fresh compound and adds the byte Slot key. A slot above 127 therefore
     * wraps to a negative byte.
     */
    private static CompoundTag entry(int slot, Item item, int count) {
        CompoundTag entry = new ItemStack(item, count).m_41739_(new CompoundTag());
        entry.m_128344_("Slot", (byte) slot);
        return entry;
    }

    /**
     * Puts the entries in an Inventory list under a new compound, the shape the validator reads.
     */
    private static CompoundTag kit(CompoundTag... entries) {
        ListTag inventory = new ListTag();
        inventory.addAll(List.of(entries));
        CompoundTag kit = new CompoundTag();
        kit.m_128365_("Inventory", inventory);
        return kit;
    }

    @Test
    void shulkerBoxesAndDefaultPatternsAreUnsafe() throws Exception {
        // By default shulker boxes and bundles are unsafe, while plain items and the empty stack
        // are not.
        assertTrue(StorageItemPolicy.isUnsafe(new ItemStack(Items.SHULKER_BOX, 1)));
        assertTrue(StorageItemPolicy.isUnsafe(new ItemStack(Items.BUNDLE, 1)));
        assertFalse(StorageItemPolicy.isUnsafe(new ItemStack(Items.DIAMOND, 5)));
        assertFalse(StorageItemPolicy.isUnsafe(new ItemStack(Items.STONE, 5)));
        assertFalse(StorageItemPolicy.isUnsafe(ItemStack.f_41583_));

        // Configured patterns compare case-insensitively; shulker detection applies whatever the list.
        usePatterns("[\"MineCraft:DIA*\"]");
        // Once the list holds only the diamond pattern, bundles are no longer flagged, so a
        // configured list replaces the defaults rather than adding to them.
        assertTrue(StorageItemPolicy.isUnsafe(new ItemStack(Items.DIAMOND, 5)));
        assertFalse(StorageItemPolicy.isUnsafe(new ItemStack(Items.BUNDLE, 1)));
        usePatterns("[]");
        assertFalse(StorageItemPolicy.isUnsafe(new ItemStack(Items.BUNDLE, 1)));
        assertTrue(StorageItemPolicy.isUnsafe(new ItemStack(Items.SHULKER_BOX, 1)));
    }

    @Test
    void patternsMatchTheWholeIdWithOnlyStarAsWildcard() {
        // A star can cover part of the namespace or part of the path.
        assertTrue(StorageItemPolicy.matchesAny("sophisticatedbackpacks:netherite_backpack", List.of("*:*backpack*")));
        assertTrue(StorageItemPolicy.matchesAny("minecraft:red_shulker_box", List.of("minecraft:*shulker_box")));
        assertTrue(StorageItemPolicy.matchesAny("minecraft:bundle", List.of("Minecraft:Bundle")));
        // Matching is anchored at both ends: a prefix alone fails, and so does an extra leading
        // namespace.
        assertFalse(StorageItemPolicy.matchesAny("minecraft:diamond", List.of("minecraft:dia")));
        assertFalse(StorageItemPolicy.matchesAny("other:minecraft:bundle", List.of("minecraft:bundle")));
        // Regex metacharacters match only themselves.
        assertFalse(StorageItemPolicy.matchesAny("minecraft:diamond", List.of("minecraft:diamon.")));
        // Because + is a plain character, mod:a+b matches only the literal ID.
        assertFalse(StorageItemPolicy.matchesAny("mod:aab", List.of("mod:a+b")));
        assertTrue(StorageItemPolicy.matchesAny("mod:a+b", List.of("mod:a+b")));
    }

    @Test
    void externalStorageIdKeysAreFoundAtAnyDepthIgnoringCase() {
        UUID id = UUID.randomUUID();
        CompoundTag top = new CompoundTag();
        // A storage ID key at the top of the item tag marks it unsafe. Nested compounds and
        // compounds inside lists are searched too, and key case is ignored.
        top.m_128362_("ContentsUUID", id);
        assertTrue(StorageItemPolicy.isUnsafe(tagged(top)));

        CompoundTag nested = new CompoundTag();
        CompoundTag inner = new CompoundTag();
        inner.m_128362_("storageUuid", id);
        nested.m_128365_("BlockEntityTag", inner);
        assertTrue(StorageItemPolicy.isUnsafe(tagged(nested)));

        CompoundTag inList = new CompoundTag();
        CompoundTag listEntry = new CompoundTag();
        listEntry.m_128362_("INVENTORYUUID", id);
        ListTag list = new ListTag();
        list.add(listEntry);
        inList.m_128365_("Items", list);
        assertTrue(StorageItemPolicy.isUnsafe(tagged(inList)));

        // Other UUID keys do not count, and neither does a storage key name that appears only as a
        // string value.
        CompoundTag harmless = new CompoundTag();
        harmless.m_128362_("OwnerUUID", id);
        harmless.m_128359_("note", "contentsuuid");
        assertFalse(StorageItemPolicy.isUnsafe(tagged(harmless)));
    }

    @Test
    void structureRefusesMalformedInventories() {
        // A null tag is invalid. Every other failure here is checked by its exact error text.
        assertFalse(KitValidator.validate(null).valid());
        assertEquals("missing inventory data", KitValidator.validate(new CompoundTag()).error());
        assertEquals("the kit inventory is empty", KitValidator.validate(kit()).error());
        // An entry without Slot reads as slot 0; slot byte -1 is slot 255, which is distinct.
        CompoundTag noSlot = entry(0, Items.DIAMOND, 1);
        // Without Slot, the diamond reads as slot 0 and clashes with the stone at slot 0. Next to
        // slot -1 (255) it is valid.
        noSlot.m_128473_("Slot");
        assertEquals("duplicate inventory slot 0", KitValidator.validate(kit(entry(0, Items.STONE, 1), noSlot)).error());
        assertTrue(KitValidator.validate(kit(entry(-1, Items.STONE, 1), noSlot)).valid());

        // An id made only of whitespace counts as missing.
        CompoundTag blankId = entry(0, Items.DIAMOND, 1);
        blankId.m_128359_("id", " ");
        assertEquals("an item ID is missing", KitValidator.validate(kit(blankId)).error());
        // Replacing the byte Count with an int tag makes the count invalid.
        CompoundTag intCount = entry(0, Items.DIAMOND, 1);
        intCount.m_128365_("Count", IntTag.valueOf(5));
        assertEquals("an item count is invalid", KitValidator.validate(kit(intCount)).error());
        // A stored 200 reads back as a negative signed byte.
        assertEquals("an item count is invalid", KitValidator.validate(kit(entry(0, Items.DIAMOND, 200))).error());
    }

    @Test
    void slotCountAndSerializedSizeLimitsAreInclusive() {
        // Builds MAX_SLOTS + 1 entries in distinct slots. The first MAX_SLOTS are accepted, and
        // the full array is one too many.
        CompoundTag[] full = new CompoundTag[KitValidator.MAX_SLOTS + 1];
        for (int slot = 0; slot < full.length; slot++) full[slot] = entry(slot, Items.DIAMOND, 1);
        KitValidator.Result fortyOne = KitValidator.validate(kit(java.util.Arrays.copyOf(full, KitValidator.MAX_SLOTS)));
        assertTrue(fortyOne.valid());
        assertEquals(KitValidator.MAX_SLOTS, fortyOne.stacks());
        assertEquals("too many inventory entries", KitValidator.validate(kit(full)).error());

        // The pad starts empty to measure the kit's printed length, then is filled by the
        // difference so the length lands exactly on MAX_SERIALIZED_CHARACTERS, as the assertion
        // confirms. One more character makes it too large.
        CompoundTag padded = entry(0, Items.DIAMOND, 1);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("pad", "");
        padded.m_128365_("tag", tag);
        CompoundTag kit = kit(padded);
        tag.m_128359_("pad", "a".repeat(KitValidator.MAX_SERIALIZED_CHARACTERS - kit.toString().length()));
        assertEquals(KitValidator.MAX_SERIALIZED_CHARACTERS, kit.toString().length());
        assertTrue(KitValidator.validate(kit).valid());
        tag.m_128359_("pad", tag.m_128461_("pad") + "a");
        assertEquals("item NBT is too large", KitValidator.validate(kit).error());
    }

    @Test
    void itemsMustExistFitTheirStackLimitAndHoldNoStorage() {
        // A full stack of 64 diamonds plus one sword passes, and stacks() counts both entries.
        KitValidator.Result ok = KitValidator.validate(kit(entry(0, Items.DIAMOND, 64), entry(1, Items.IRON_SWORD, 1)));
        assertTrue(ok.valid());
        assertEquals(2, ok.stacks());

        CompoundTag unknown = entry(0, Items.DIAMOND, 1);
        unknown.m_128359_("id", "minecraft:no_such_item");
        assertEquals("an inventory entry has an invalid or missing item", KitValidator.validate(kit(unknown)).error());
        // Stack limits come from the item, so 2 swords or 65 diamonds fail, and the message
        // carries the item's display name.
        assertEquals("invalid stack size for Iron Sword", KitValidator.validate(kit(entry(0, Items.IRON_SWORD, 2))).error());
        assertEquals("invalid stack size for Diamond", KitValidator.validate(kit(entry(0, Items.DIAMOND, 65))).error());
        // Only the shulker box is named; the diamond beside it passes.
        assertEquals("portable storage is not allowed: Shulker Box",
                KitValidator.validate(kit(entry(0, Items.DIAMOND, 1), entry(1, Items.SHULKER_BOX, 1))).error());

        // A ContentsUUID key in the entry's tag is enough to refuse an otherwise ordinary diamond.
        CompoundTag backpack = entry(0, Items.DIAMOND, 1);
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("ContentsUUID", UUID.randomUUID());
        backpack.m_128365_("tag", tag);
        assertFalse(KitValidator.validate(kit(backpack)).valid());
    }
}
