// Stand-in for Minecraft 1.20.1 (host): an entity with health and effects that can be hurt and die.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private float health;
    private float lastHurt;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return m_6095_().maxHealth();
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    /**
     * Clears effects without the removal events or removal hooks that the game runs for each
     * effect.
     */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /**
     * Replaces any effect of the same kind outright; the game merges with the existing one and may
     * refuse the effect.
     */
    public boolean m_7292_(MobEffectInstance instance) {
        effects.put(instance.m_19544_(), instance);
        return true;
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        return m_20147_() && !bypassesInvulnerability(source);
    }

    protected static boolean bypassesInvulnerability(DamageSource source) {
        return source.m_269150_().m_203543_().map(key -> key.m_135782_().m_135815_().equals("generic_kill")).orElse(false);
    }

    /**
     * Posts the attack, hurt and death events in the game's order; damage applies only when none is cancelled.
     * While the hurt cooldown (f_19802_) is above 10, only damage above the last hit lands, and only the difference.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_() || MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount)) || isInvulnerableTo(source)) {
            return false;
        }
        float dealt = amount;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
        } else {
            f_19802_ = 20;
        }
        lastHurt = amount;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) {
            return false;
        }
        // Health drops by the full hurt amount; the game first subtracts armour, resistance and
        // absorption and posts Forge's damage event.
        health = Math.max(0.0F, health - hurt.getAmount());
        if (health <= 0.0F && !MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            die(source);
        }
        return true;
    }

    protected void die(DamageSource source) {
        m_146870_();
    }

    @Override
    public void tick() {
        if (f_19802_ > 0) {
            f_19802_--;
        }
        effects.values().removeIf(effect -> !effect.tick());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128350_("Health", health);
        ListTag list = new ListTag();
        effects.forEach((effect, instance) -> {
            CompoundTag entry = new CompoundTag();
            // The effect is saved by name under Id, whereas the game saves a numeric id there.
            entry.m_128359_("Id", BuiltInRegistries.f_256974_.m_7981_(effect).toString());
            entry.m_128405_("Duration", instance.m_19557_());
            entry.m_128405_("Amplifier", instance.m_19564_());
            list.add(entry);
        });
        tag.m_128365_("ActiveEffects", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128425_("Health", Tag.TAG_ANY_NUMERIC)) {
            health = tag.m_128457_("Health");
        }
        effects.clear();
        ListTag list = tag.m_128437_("ActiveEffects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Id"));
            BuiltInRegistries.f_256974_.m_6612_(id == null ? new ResourceLocation("empty") : id).ifPresent(effect ->
                    effects.put(effect, new MobEffectInstance(effect, entry.m_128451_("Duration"), entry.m_128451_("Amplifier"), false, false, false)));
        }
    }
}
