// Stand-in for Minecraft 1.20.1 (host): a kind of damage, registered by id.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;

public record DamageType(String msgId) {
    public static void bootstrap() {
        for (String id : new String[] {"generic", "generic_kill", "player_attack", "mob_attack", "fall", "in_fire", "drown", "out_of_world", "starve", "arrow"}) {
            BuiltInRegistries.DAMAGE_TYPE.register(id, new DamageType(id));
        }
    }
}
