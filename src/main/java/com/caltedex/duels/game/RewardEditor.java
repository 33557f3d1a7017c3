/*
 * Opens a plain 54-slot chest where staff edit a list of reward stacks, handing the non-empty
 * stacks back through a callback when the chest closes. open first stores and flushes a snapshot
 * of the staff inventory under a per-UUID record. The close callback runs the caller's save and
 * then restores that snapshot in a finally block, and recover applies a leftover snapshot when the
 * editor was never closed. isEditing, recover, saveRecovery and clearRecovery all read or write
 * that one record under RECOVERY_KEY.
 */
package com.caltedex.duels.game;

import com.caltedex.duels.storage.DuelSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

public final class RewardEditor {
    private static final String RECOVERY_KEY = "RewardEditorRecovery";

    private RewardEditor() {}

    /** True after staff started a reward edit and before its recovery record was cleared. */
    public static boolean isEditing(ServerPlayer staff) {
        CompoundTag recovery = DuelSavedData.get(staff.m_20194_())
            .featureData().m_128469_(RECOVERY_KEY);
        return recovery.m_128425_(staff.m_20148_().toString(), Tag.TAG_COMPOUND);
    }

    static void open(ServerPlayer staff, Component title,
                     List<ItemStack> initial, Consumer<List<ItemStack>> onSave) {
        // Persist a snapshot of the staff inventory so it can be restored if the editor is interrupted.
        ListTag originalInventory = new ListTag();
        staff.m_150109_().m_36026_(originalInventory);
        saveRecovery(staff, originalInventory);

        // The restore runs after onSave even if it throws, so stacks the staff moved from their
        // own inventory into the chest come back with the snapshot.
        RewardContainer container = new RewardContainer(initial, items -> {
            try {
                onSave.accept(items);
            } finally {
                staff.f_36096_.m_142503_(ItemStack.f_41583_);
                // Replace the current inventory with the snapshot taken before the editor opened.
                staff.m_150109_().m_6211_();
                staff.m_150109_().m_36035_(originalInventory);
                staff.f_36095_.m_38946_();
                clearRecovery(staff);
            }
        });
        // An empty result means the chest never opened and no close will clear the record, so it
        // is removed here.
        if (staff.m_5893_(new SimpleMenuProvider(
            (id, inventory, player) -> ChestMenu.m_39246_(id, inventory, container), title)).isEmpty()) {
            clearRecovery(staff);
        }
    }

    /**
     * Applies the inventory snapshot of an interrupted reward editor, if one was stored.
     */
    static void recover(ServerPlayer staff) {
        DuelSavedData data = DuelSavedData.get(staff.m_20194_());
        CompoundTag features = data.featureData();
        CompoundTag recovery = features.m_128469_(RECOVERY_KEY);
        String key = staff.m_20148_().toString();
        // A missing or other-typed entry is treated as no pending edit.
        if (!recovery.m_128425_(key, Tag.TAG_COMPOUND)) return;

        CompoundTag entry = recovery.m_128469_(key);
        // The cursor stack is emptied first so nothing carried is kept alongside the restored
        // snapshot.
        staff.f_36096_.m_142503_(ItemStack.f_41583_);
        staff.m_150109_().m_6211_();
        staff.m_150109_().m_36035_(entry.m_128437_("Inventory", Tag.TAG_COMPOUND));
        staff.f_36095_.m_38946_();
        clearRecovery(staff);
        staff.m_213846_(Component.m_237113_("§eYour inventory was restored from an interrupted duel reward editor."));
    }

    private static void saveRecovery(ServerPlayer staff, ListTag inventory) {
        DuelSavedData data = DuelSavedData.get(staff.m_20194_());
        CompoundTag features = data.featureData();
        CompoundTag recovery = features.m_128469_(RECOVERY_KEY);
        CompoundTag entry = new CompoundTag();
        // Stored as a copy, separate from the list the close callback loads.
        entry.m_128365_("Inventory", inventory.m_6426_());
        recovery.m_128365_(staff.m_20148_().toString(), entry);
        features.m_128365_(RECOVERY_KEY, recovery);
        data.setFeatureData(features);
        DuelSavedData.flush(staff.m_20194_());
    }

    private static void clearRecovery(ServerPlayer staff) {
        DuelSavedData data = DuelSavedData.get(staff.m_20194_());
        CompoundTag features = data.featureData();
        CompoundTag recovery = features.m_128469_(RECOVERY_KEY);
        recovery.m_128473_(staff.m_20148_().toString());
        // Removing the last entry drops the whole compound instead of keeping an empty one.
        if (recovery.m_128456_()) features.m_128473_(RECOVERY_KEY);
        else features.m_128365_(RECOVERY_KEY, recovery);
        data.setFeatureData(features);
        DuelSavedData.flush(staff.m_20194_());
    }

    private static final class RewardContainer extends SimpleContainer {
        private final Consumer<List<ItemStack>> save;
        private boolean saved;

        private RewardContainer(List<ItemStack> initial, Consumer<List<ItemStack>> save) {
            super(54); this.save = save;
            // Stacks are copied into slots 0..53 in list order; anything past the 54th is left
            // out, and the caller's stacks are not placed in the chest themselves.
            for (int i = 0; i < Math.min(initial.size(), m_6643_()); i++)
                m_6836_(i, initial.get(i).m_41777_());
        }

        @Override public void m_5785_(Player player) {
            super.m_5785_(player);
            // Stops a second close from running save, and with it the inventory restore, again.
            if (saved) return;
            saved = true;
            List<ItemStack> items = new ArrayList<>();
            // Copies are collected in slot order and empties skipped, so gaps close up: stacks in
            // slots 0 and 5 come back as a two-item list.
            for (int i = 0; i < m_6643_(); i++)
                if (!m_8020_(i).m_41619_()) items.add(m_8020_(i).m_41777_());
            save.accept(items);
        }
    }
}
