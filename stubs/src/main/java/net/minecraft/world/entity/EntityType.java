// Stand-in for Minecraft 1.20.1 (host): an entity kind: its factory, base class and size.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Registers only ten types, each with one size and a health value, unlike the game.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = register("player", Player.class, null, 0.6F, 1.8F, 20.0F);
    public static final EntityType<ItemEntity> f_20461_ = register("item", ItemEntity.class, ItemEntity::new, 0.25F, 0.25F, 0.0F);
    public static final EntityType<Projectile> f_20548_ = register("arrow", Projectile.class, Projectile::new, 0.5F, 0.5F, 0.0F);
    public static final EntityType<Mob> f_20501_ = register("zombie", Mob.class, Mob::new, 0.6F, 1.95F, 20.0F);
    public static final EntityType<Mob> f_20524_ = register("skeleton", Mob.class, Mob::new, 0.6F, 1.99F, 20.0F);
    public static final EntityType<Mob> f_20479_ = register("spider", Mob.class, Mob::new, 1.4F, 0.9F, 16.0F);
    public static final EntityType<Mob> f_20558_ = register("creeper", Mob.class, Mob::new, 0.6F, 1.7F, 20.0F);
    public static final EntityType<Mob> f_20510_ = register("pig", Mob.class, Mob::new, 0.9F, 0.9F, 10.0F);
    public static final EntityType<Mob> f_20496_ = register("wither_skeleton", Mob.class, Mob::new, 0.7F, 2.4F, 20.0F);
    public static final EntityType<Mob> f_20565_ = register("ravager", Mob.class, Mob::new, 1.95F, 2.2F, 100.0F);

    private final Class<? extends T> baseClass;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final EntityDimensions dimensions;
    private final float maxHealth;

    private EntityType(Class<? extends T> baseClass, BiFunction<EntityType<T>, Level, T> factory, EntityDimensions dimensions, float maxHealth) {
        this.baseClass = baseClass;
        this.factory = factory;
        this.dimensions = dimensions;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String id, Class<T> baseClass, BiFunction<EntityType<T>, Level, T> factory,
                                                             float width, float height, float maxHealth) {
        return BuiltInRegistries.f_256780_.register(id, new EntityType<>(baseClass, factory, new EntityDimensions(width, height), maxHealth));
    }

    public static void bootstrap() {
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    /**
     * Returns the class given at registration; the game's entity type returns Entity.class here.
     */
    public Class<? extends T> m_142225_() {
        return baseClass;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public float maxHealth() {
        return maxHealth;
    }

    /**
     * Loads no passengers; the game also reads and attaches the Passengers list.
     */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> afterLoad) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_20258_(tag);
        return afterLoad.apply(entity);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return "entity." + id.m_135827_() + "." + id.m_135815_();
    }
}
