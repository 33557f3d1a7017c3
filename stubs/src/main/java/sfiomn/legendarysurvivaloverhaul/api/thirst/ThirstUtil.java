// Stand-in for the Legendary Survival Overhaul mod (another mod, reached by reflection): a thirst flag
// per player, on until switched off. It also registers that mod's temperature immunity effect.
package sfiomn.legendarysurvivaloverhaul.api.thirst;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

public final class ThirstUtil {
    private static final Set<UUID> INACTIVE = new HashSet<>();

    private ThirstUtil() {
    }

    /** Host side: what the mod registers when it loads. */
    public static void registerContent() {
        INACTIVE.clear();
        if (BuiltInRegistries.f_256974_.m_6612_(new net.minecraft.resources.ResourceLocation("legendarysurvivaloverhaul:temperature_immunity")).isEmpty()) {
            BuiltInRegistries.f_256974_.register("legendarysurvivaloverhaul:temperature_immunity", new MobEffect());
        }
    }

    public static boolean isThirstActive(Player player) {
        return !INACTIVE.contains(player.m_20148_());
    }

    public static void deactivateThirst(Player player) {
        INACTIVE.add(player.m_20148_());
    }

    public static void activateThirst(Player player) {
        INACTIVE.remove(player.m_20148_());
    }
}
