// Stand-in for the Curios API (another mod, reached by reflection): each player has a "back" and a "ring"
// slot, each with one worn and one cosmetic stack, kept as a capability saved with the player; the console's
// "curio" line fills the back slot.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private CuriosApi() {
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return LazyOptional.of(entity.capability("curios:inventory", Inventory::new));
    }

    private static final class Inventory implements ICuriosItemHandler, INBTSerializable<CompoundTag> {
        /**
         * In Curios, slot types and their sizes come from configuration. This stub has exactly two
         * types, back and ring, each with one worn slot and one cosmetic slot.
         */
        private final Map<String, ICurioStacksHandler> slots = new LinkedHashMap<>(Map.of("back", new Slots(), "ring", new Slots()));

        public Map<String, ICurioStacksHandler> getCurios() {
            return slots;
        }

        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            slots.forEach((type, handler) -> {
                CompoundTag stacks = new CompoundTag();
                stacks.m_128365_("Stacks", handler.getStacks().getStackInSlot(0).m_41739_(new CompoundTag()));
                stacks.m_128365_("Cosmetics", handler.getCosmeticStacks().getStackInSlot(0).m_41739_(new CompoundTag()));
                tag.m_128365_(type, stacks);
            });
            return tag;
        }

        public void deserializeNBT(CompoundTag tag) {
            slots.forEach((type, handler) -> {
                CompoundTag stacks = tag.m_128469_(type);
                handler.getStacks().setStackInSlot(0, ItemStack.m_41712_(stacks.m_128469_("Stacks")));
                handler.getCosmeticStacks().setStackInSlot(0, ItemStack.m_41712_(stacks.m_128469_("Cosmetics")));
            });
        }
    }

    /**
     * Real Curios stack handlers can also grow, shrink and insert. This one can only read and
     * replace a slot.
     */
    private record Stacks(NonNullList<ItemStack> stacks) implements IDynamicStackHandler {
        public int getSlots() {
            return stacks.size();
        }

        public ItemStack getStackInSlot(int slot) {
            return stacks.get(slot);
        }

        public void setStackInSlot(int slot, ItemStack stack) {
            stacks.set(slot, stack);
        }
    }

    private static final class Slots implements ICurioStacksHandler {
        private final Stacks worn = new Stacks(NonNullList.m_122780_(1, ItemStack.f_41583_));
        private final Stacks cosmetic = new Stacks(NonNullList.m_122780_(1, ItemStack.f_41583_));

        public IDynamicStackHandler getStacks() {
            return worn;
        }

        public IDynamicStackHandler getCosmeticStacks() {
            return cosmetic;
        }
    }
}
