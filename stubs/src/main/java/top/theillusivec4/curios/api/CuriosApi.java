// Stand-in for the Curios API (another mod, reached by reflection): each player has a "back" and a "ring"
// slot, each with one worn and one cosmetic stack; the console's "curio" line fills them.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static final Map<UUID, ICuriosItemHandler> INVENTORIES = new HashMap<>();

    private CuriosApi() {
    }

    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return LazyOptional.of(INVENTORIES.computeIfAbsent(entity.m_20148_(), ignored -> {
            Map<String, ICurioStacksHandler> slots = new LinkedHashMap<>();
            slots.put("back", new Slots());
            slots.put("ring", new Slots());
            return () -> slots;
        }));
    }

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
