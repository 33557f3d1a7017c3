// Stand-in for the DeceasedCraft Shops mod (another mod, reached by reflection): player balances for the
// running server, starting at 0. Only the members the duels mod calls, plus none else.
package com.deadb.deceasedcraftshops;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class ShopData {
    private static final Map<MinecraftServer, ShopData> BY_SERVER = new WeakHashMap<>();
    private final Map<UUID, Long> balances = new HashMap<>();

    public static synchronized ShopData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, ignored -> new ShopData());
    }

    public long balance(UUID player) {
        return balances.getOrDefault(player, 0L);
    }

    public void setBalance(UUID player, long amount) {
        balances.put(player, amount);
    }
}
