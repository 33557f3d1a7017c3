// Stand-in for Minecraft 1.20.1 (host): one hit of damage: its type and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Keeps only a type and causing entity, without the game's separate direct entity or source
 * position.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public static DamageSource of(String typeId, Entity causingEntity) {
        DamageType type = BuiltInRegistries.DAMAGE_TYPE.m_6612_(new ResourceLocation(typeId)).orElseThrow();
        return new DamageSource(BuiltInRegistries.DAMAGE_TYPE.holder(type).orElseThrow(), causingEntity);
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Holder<DamageType> m_269150_() {
        return type;
    }

    @Override
    public String toString() {
        return type.m_203334_().msgId() + (causingEntity == null ? "" : " by " + causingEntity);
    }
}
