// Stand-in for the DeceasedCraft Shops mod (another mod, reached by reflection): player balances, starting at 0,
// kept with the world as the overworld's saved data. Only the members the duels mod calls, plus none else.
package com.deadb.deceasedcraftshops;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ShopData extends SavedData {
    private final Map<UUID, Long> balances = new HashMap<>();

    public static ShopData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ShopData::load, ShopData::new, "deceasedcraftshops");
    }

    private static ShopData load(CompoundTag tag) {
        ShopData data = new ShopData();
        for (String key : tag.m_128431_()) {
            data.balances.put(UUID.fromString(key), tag.m_128454_(key));
        }
        return data;
    }

    public long balance(UUID player) {
        return balances.getOrDefault(player, 0L);
    }

    public void setBalance(UUID player, long amount) {
        balances.put(player, amount);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        balances.forEach((player, amount) -> tag.m_128356_(player.toString(), amount));
        return tag;
    }
}
