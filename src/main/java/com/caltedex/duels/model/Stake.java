/*
 * Models what a duel is played for as one of four sealed variants, and converts each variant to
 * and from NBT. Each save writes a Type discriminator, and Stake.load switches on that same string
 * to pick the variant. The item-bearing variants validate in their constructors and pass stacks
 * through m_41777_ on the way in and out. Loading therefore rejects bad data by throwing rather
 * than by returning a partial stake.
 */
package com.caltedex.duels.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public sealed interface Stake permits Stake.ItemStake, Stake.InventoryStake,
        Stake.BalanceStake, Stake.NoStake {
    CompoundTag save();

    /**
     * The case strings here must match the Type values written by each variant's save; a new
     * variant needs both sides.
     */
    static Stake load(CompoundTag tag) {
        return switch (tag.m_128461_("Type")) {
            case "item" -> new ItemStake(ItemStack.m_41712_(tag.m_128469_("Stack")));
            case "inventory" -> InventoryStake.load(tag);
            case "balance" -> new BalanceStake(tag.m_128454_("Amount"));
            case "none" -> new NoStake();
            // An absent or unrecognised Type throws IllegalArgumentException, so callers loading
            // saved stakes must be ready for it.
            default -> throw new IllegalArgumentException("Unknown stake type: " + tag.m_128461_("Type"));
        };
    }

    record ItemStake(ItemStack stack) implements Stake {
        public ItemStake {
            // A null or empty stack is rejected, including one that loaded as empty from a damaged
            // Stack compound.
            if (stack == null || stack.m_41619_()) {
                throw new IllegalArgumentException("Item stake cannot be empty");
            }
            stack = stack.m_41777_();
        }

        @Override
        public ItemStack stack() { return stack.m_41777_(); }

        @Override
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", "item");
            tag.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
            return tag;
        }
    }

    record InventoryStake(List<SlotStack> slots) implements Stake {
        public InventoryStake {
            // A null list is treated as empty and then rejected below; each entry is rebuilt
            // through SlotStack.copy, and toList makes the stored list unmodifiable.
            slots = slots == null ? List.of() : slots.stream().map(SlotStack::copy).toList();
            if (slots.isEmpty()) throw new IllegalArgumentException("Full-inventory stake cannot be empty");
        }

        @Override
        public List<SlotStack> slots() {
            return slots.stream().map(SlotStack::copy).toList();
        }

        /**
         * Slot indexes are dropped here; each stack comes from the SlotStack accessor, so it has
         * been through m_41777_.
         */
        public List<ItemStack> stacks() {
            return slots.stream().map(SlotStack::stack).toList();
        }

        @Override
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", "inventory");
            ListTag list = new ListTag();
            for (SlotStack slot : slots) list.add(slot.save());
            tag.m_128365_("Slots", list);
            return tag;
        }

        static InventoryStake load(CompoundTag tag) {
            List<SlotStack> slots = new ArrayList<>();
            // Each entry is rebuilt through SlotStack.load, so a negative slot or empty stack in
            // saved data makes the whole load throw.
            for (Tag raw : tag.m_128437_("Slots", Tag.TAG_COMPOUND)) slots.add(SlotStack.load((CompoundTag) raw));
            return new InventoryStake(slots);
        }
    }

    record SlotStack(int slot, ItemStack stack) {
        public SlotStack {
            // Slot indexes must be zero or more; there is no upper bound check here.
            if (slot < 0 || stack == null || stack.m_41619_()) {
                throw new IllegalArgumentException("Invalid inventory slot stake");
            }
            stack = stack.m_41777_();
        }

        @Override
        public ItemStack stack() { return stack.m_41777_(); }

        /**
         * Reconstructing through the canonical constructor re-runs validation and the m_41777_
         * call on the stack.
         */
        SlotStack copy() { return new SlotStack(slot, stack); }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", slot);
            tag.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
            return tag;
        }

        static SlotStack load(CompoundTag tag) {
            return new SlotStack(tag.m_128451_("Slot"), ItemStack.m_41712_(tag.m_128469_("Stack")));
        }
    }

    record BalanceStake(long amount) implements Stake {
        public BalanceStake {
            // Zero and negative amounts are rejected; for example, an amount of 0 throws, while 1
            // is the smallest accepted stake.
            if (amount < 1) throw new IllegalArgumentException("Balance stake must be positive");
        }

        @Override
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", "balance");
            tag.m_128356_("Amount", amount);
            return tag;
        }
    }

    /**
     * The only variant that carries no data; its tag holds nothing but the Type.
     */
    record NoStake() implements Stake {
        @Override
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", "none");
            return tag;
        }
    }
}
