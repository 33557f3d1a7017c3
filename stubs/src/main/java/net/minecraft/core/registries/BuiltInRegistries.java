// Stand-in for Minecraft 1.20.1 (host): the built-in registries, filled by the game's bootstrap.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("block")), new ResourceLocation("air"));
    public static final MappedRegistry<Item> f_257033_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("item")), new ResourceLocation("air"));
    public static final MappedRegistry<MobEffect> f_256974_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("mob_effect")), null);
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("entity_type")), new ResourceLocation("pig"));
    /**
     * The game has no built-in damage type registry, since damage types load per world from data
     * packs; this stub fills one at bootstrap.
     */
    public static final MappedRegistry<DamageType> DAMAGE_TYPE = new MappedRegistry<>(Registries.f_268580_, null);

    static {
        Blocks.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
        MobEffects.bootstrap();
        DamageType.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
