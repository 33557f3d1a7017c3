/*
 * Opens a 54-slot chest editor in which staff lay out a kit, and turns the layout into a list of
 * slot-tagged stacks when the screen closes. open stores and flushes a snapshot of the staff
 * inventory before showing the menu. KitContainer places marker and filler slots and loads the
 * initial kit through the slot mapping, and LockedChestMenu keeps clicks and shift-moves off the
 * locked slots. Closing hands the kit to the caller's callback, then puts the snapshot back and
 * clears the record. isEditing and recover read the same per-UUID record under RECOVERY_KEY, so an
 * editor that never closed can still be undone.
 */
package com.caltedex.duels.game;

import com.caltedex.duels.storage.DuelSavedData;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class KitEditor {
    private static final String RECOVERY_KEY = "KitEditorRecovery";
    private static final String PLACEHOLDER_KEY = "runeveilduels:kit_slot_marker";
    /**
     * Pairs each editable chest slot to the right of a marker with the inventory tag slot number
     * it stands for; chest slots 0..35 map one to one and never reach this table.
     */
    private static final Map<Integer, Integer> GUI_TO_INVENTORY = Map.ofEntries(
        Map.entry(37, 100), // boots
        Map.entry(39, 101), // leggings
        Map.entry(41, 102), // chestplate
        Map.entry(43, 103), // helmet
        Map.entry(45, 150)  // offhand
    );

    private KitEditor() {}

    /**
     * Reverse lookup by scanning the table's values: 102 gives chest slot 41, 20 gives 20, and a
     * slot with no entry such as 36 or 104 gives -1, which the loader treats as skip.
     */
    static int guiSlotForInventorySlot(int inventorySlot) {
        if (inventorySlot >= 0 && inventorySlot <= 35) return inventorySlot;
        return GUI_TO_INVENTORY.entrySet().stream()
            .filter(mapping -> mapping.getValue() == inventorySlot)
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(-1);
    }

    /**
     * Forward lookup used when saving: chest slot 45 gives 150, while a locked slot such as 44
     * gives -1.
     */
    static int inventorySlotForGuiSlot(int guiSlot) {
        return guiSlot >= 0 && guiSlot <= 35 ? guiSlot : GUI_TO_INVENTORY.getOrDefault(guiSlot, -1);
    }

    /**
     * True while a recovery record for this player's UUID is stored, which lasts from open until
     * the editor closes or recover runs.
     */
    public static boolean isEditing(ServerPlayer staff) {
        return DuelSavedData.get(staff.m_20194_()).featureData()
            .m_128469_(RECOVERY_KEY).m_128425_(staff.m_20148_().toString(), Tag.TAG_COMPOUND);
    }

    static void open(ServerPlayer staff, String name, CompoundTag initial, Consumer<CompoundTag> onSave) {
        // The snapshot is saved and flushed before the menu opens, so an editor interrupted before
        // closing still leaves a record to restore from.
        ListTag originalInventory = new ListTag();
        staff.m_150109_().m_36026_(originalInventory);
        saveRecovery(staff, originalInventory);
        // The close callback runs the caller's save first and restores the snapshot in a finally
        // block, so the inventory comes back and the record is cleared even if onSave throws;
        // items the staff moved from their own inventory into the kit are returned this way.
        KitContainer container = new KitContainer(initial, kit -> {
            try {
                onSave.accept(kit);
            } finally {
                // The cursor stack is emptied so nothing carried at close survives next to the
                // restored snapshot.
                staff.f_36096_.m_142503_(ItemStack.f_41583_);
                staff.m_150109_().m_6211_();
                staff.m_150109_().m_36035_(originalInventory);
                staff.f_36095_.m_38946_();
                clearRecovery(staff);
            }
        });
        // An empty result means no menu was opened, so no close will ever clear the record and it
        // is removed right away.
        if (staff.m_5893_(new SimpleMenuProvider((id, inventory, player) ->
            new LockedChestMenu(id, inventory, container), Component.m_237113_("Kit Editor: " + name))).isEmpty()) {
            clearRecovery(staff);
        }
    }

    /**
     * Does nothing unless a record exists for this player's UUID.
     */
    public static void recover(ServerPlayer staff) {
        DuelSavedData data = DuelSavedData.get(staff.m_20194_());
        CompoundTag recovery = data.featureData().m_128469_(RECOVERY_KEY);
        String key = staff.m_20148_().toString();
        if (!recovery.m_128425_(key, Tag.TAG_COMPOUND)) return;
        // Same order as the close callback: cursor emptied, inventory cleared, snapshot loaded,
        // changes sent, record removed.
        staff.f_36096_.m_142503_(ItemStack.f_41583_);
        staff.m_150109_().m_6211_();
        staff.m_150109_().m_36035_(recovery.m_128469_(key).m_128437_("Inventory", Tag.TAG_COMPOUND));
        staff.f_36095_.m_38946_();
        clearRecovery(staff);
        staff.m_213846_(Component.m_237113_("§eYour inventory was restored from an interrupted duel kit editor."));
    }

    private static void saveRecovery(ServerPlayer staff, ListTag inventory) {
        DuelSavedData data = DuelSavedData.get(staff.m_20194_());
        CompoundTag features = data.featureData();
        CompoundTag recovery = features.m_128469_(RECOVERY_KEY);
        CompoundTag entry = new CompoundTag();
        // A copy of the list is stored, so the entry does not share the list the close callback
        // later loads from.
        entry.m_128365_("Inventory", inventory.m_6426_());
        recovery.m_128365_(staff.m_20148_().toString(), entry);
        features.m_128365_(RECOVERY_KEY, recovery);
        data.setFeatureData(features);
        // Written back and flushed before returning, so the record is already stored when open
        // goes on to show the menu.
        DuelSavedData.flush(staff.m_20194_());
    }

    private static void clearRecovery(ServerPlayer staff) {
        DuelSavedData data = DuelSavedData.get(staff.m_20194_());
        CompoundTag features = data.featureData();
        CompoundTag recovery = features.m_128469_(RECOVERY_KEY);
        recovery.m_128473_(staff.m_20148_().toString());
        // When this was the last pending editor, the whole RECOVERY_KEY compound is removed rather
        // than left empty.
        if (recovery.m_128456_()) {
            features.m_128473_(RECOVERY_KEY);
        } else {
            features.m_128365_(RECOVERY_KEY, recovery);
        }
        data.setFeatureData(features);
        DuelSavedData.flush(staff.m_20194_());
    }

    private static ItemStack marker(ItemStack stack, String label) {
        // Markers get a grey label and a boolean flag, and they sit only in locked slots, so
        // players cannot move them.
        stack.m_41714_(Component.m_237113_("§7" + label + " slot marker →"));
        stack.m_41784_().m_128379_(PLACEHOLDER_KEY, true);
        return stack;
    }

    /**
     * Six-row chest menu whose first container-size slot ids are the kit itself, so ids below that
     * bound index the kit directly and are checked against locked.
     */
    private static final class LockedChestMenu extends ChestMenu {
        private final KitContainer kit;
        private LockedChestMenu(int id, Inventory inventory, KitContainer kit) {
            super(MenuType.f_39962_, id, inventory, kit, 6);
            this.kit = kit;
        }
        @Override public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
            // Any click type on a locked kit slot is ignored; ids past the container belong to the
            // player's inventory and pass through.
            if (slotId >= 0 && slotId < kit.m_6643_() && kit.locked(slotId)) return;
            super.m_150399_(slotId, button, clickType, player);
        }
        @Override public ItemStack m_7648_(Player player, int index) {
            // Shift-clicking a locked slot moves nothing and returns an empty stack.
            return index >= 0 && index < kit.m_6643_() && kit.locked(index)
                ? ItemStack.f_41583_ : super.m_7648_(player, index);
        }
        /**
         * Slots place without asking the container, so shift-moves into the chest stop before the
         * locked filler slots 46..53; the marker slots below them are never empty.
         */
        @Override protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
            return super.m_38903_(stack, start, start < kit.m_6643_() ? Math.min(end, 46) : end, reverse);
        }
    }

    private static final class KitContainer extends SimpleContainer {
        private final Consumer<CompoundTag> save; private boolean saved;
        private KitContainer(CompoundTag initial, Consumer<CompoundTag> save) {
            // Markers fill the even slots 36..44, each just left of the editable slot it labels,
            // e.g. the boots marker at 36 sits beside 37, which saves as slot 100.
            super(54); this.save = save;
            m_6836_(36, marker(new ItemStack(Items.f_42471_), "Boots"));
            m_6836_(38, marker(new ItemStack(Items.f_42470_), "Leggings"));
            m_6836_(40, marker(new ItemStack(Items.f_42469_), "Chestplate"));
            m_6836_(42, marker(new ItemStack(Items.f_42468_), "Helmet"));
            m_6836_(44, marker(new ItemStack(Items.f_42740_), "Offhand"));
            if (initial != null) {
                for (Tag raw : initial.m_128437_("Inventory", Tag.TAG_COMPOUND)) {
                    CompoundTag entry = (CompoundTag) raw;
                    // Slot bytes are read unsigned because 150 is stored as the signed byte -106;
                    // a plain read would miss the offhand mapping.
                    int inventorySlot = Byte.toUnsignedInt(entry.m_128445_("Slot"));
                    int guiSlot = guiSlotForInventorySlot(inventorySlot);
                    ItemStack stack = ItemStack.m_41712_(entry);
                    // Entries with no chest position, and empty stacks, are skipped.
                    if (guiSlot >= 0 && !stack.m_41619_()) m_6836_(guiSlot, stack);
                }
            }
        }
        /**
         * Locked slots are the five markers plus 46..53; the editable ones are 0..35 and the odd
         * slots 37..45.
         */
        boolean locked(int slot) { return slot == 36 || slot == 38 || slot == 40 || slot == 42 || slot == 44 || slot >= 46; }
        /**
         * Refusing placement here covers inserts that go through the container; menu clicks are
         * guarded separately by LockedChestMenu.
         */
        @Override public boolean m_7013_(int slot, ItemStack stack) { return !locked(slot); }
        @Override public void m_5785_(Player player) {
            // The saved flag makes the callback run at most once even if close is reported again,
            // which would otherwise restore the inventory twice.
            super.m_5785_(player); if (saved) return; saved = true; ListTag inventory = new ListTag();
            for (int guiSlot = 0; guiSlot < m_6643_(); guiSlot++) {
                if (locked(guiSlot)) continue;
                ItemStack stack = m_8020_(guiSlot); if (stack.m_41619_()) continue;
                int inventorySlot = inventorySlotForGuiSlot(guiSlot);
                if (inventorySlot < 0) continue;
                // The cast keeps the low eight bits, so 150 round-trips through the unsigned read
                // in the constructor.
                CompoundTag entry = stack.m_41739_(new CompoundTag()); entry.m_128344_("Slot", (byte) inventorySlot); inventory.add(entry);
            }
            // The kit has the same shape the constructor reads, an Inventory list of slot-tagged
            // stacks, so a saved kit can be reopened as is.
            CompoundTag kit = new CompoundTag(); kit.m_128365_("Inventory", inventory); save.accept(kit);
        }
    }
}
