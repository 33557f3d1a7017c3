/*
 * Holds a player's hunger, temperature and thirst fixed while they are in an arena and undoes the
 * thirst change once they leave. The first protected tick stores the current food, saturation,
 * exhaustion and thirst state in a compound under `STATE_KEY` in the player's persistent data.
 * Later protected ticks write those stored values back, refresh a temperature immunity effect and
 * keep thirst off. A tick outside the arena reactivates thirst if it was on before and then
 * removes the compound. Thirst is reached by reflection into the optional survival mod, resolved
 * once. `shouldCancelDamage` is a separate, config-driven damage decision.
 */
package com.caltedex.duels.integration;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.config.DuelConfig;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/** Disables optional survival attrition only while a player is inside an arena. */
public final class ArenaSurvivalProtection {
	static final String SURVIVAL_OVERHAUL_ID = "legendarysurvivaloverhaul";
	static final String SURVIVAL_DAMAGE_NAMESPACE = "legendarysurvivaloverhaul";
	private static final String STATE_KEY = "runeveilduels:arena_survival";
	private static final String FOOD_KEY = "Food";
	private static final String SATURATION_KEY = "Saturation";
	private static final String EXHAUSTION_KEY = "Exhaustion";
	private static final String THIRST_KEY = "ThirstState";
	/**
	 * Both stored markers are nonzero, and restore reactivates thirst only for
	 * `THIRST_WAS_ACTIVE`.
	 */
	private static final int THIRST_WAS_ACTIVE = 1;
	private static final int THIRST_WAS_INACTIVE = 2;

	/**
	 * These three handles are filled once by `initializeThirst` and stay null if the lookup
	 * failed.
	 */
	private Method thirstActive;
	private Method deactivateThirst;
	private Method activateThirst;
	private boolean thirstInitialized;
	/**
	 * Only the first thirst failure is logged, whichever operation caused it.
	 */
	private boolean thirstFailureLogged;

	/**
	 * Leaving the arena triggers `restore`, which does nothing when no saved state is stored, so
	 * non-arena ticks are cheap for players who never entered.
	 */
	public void tick(final ServerPlayer player, final boolean insideArena) {
		if (insideArena) {
			protect(player);
		} else {
			restore(player);
		}
	}

	public static boolean shouldCancelDamage(
		final boolean activeParticipant, final String damageNamespace, final boolean hasCausingEntity
	) {
		// Reads both protection switches from `DuelConfig` and passes them to the testable
		// overload.
		return shouldCancelDamage(
			activeParticipant, damageNamespace, hasCausingEntity, DuelConfig.GENERAL.blockNonParticipantDamage.get(),
			DuelConfig.GENERAL.blockEnvironmentalMatchDamage.get()
		);
	}

	static boolean shouldCancelDamage(
		final boolean activeParticipant, final String damageNamespace, final boolean hasCausingEntity,
		final boolean protectNonParticipants, final boolean protectMatchEnvironment
	) {
		// For non-participants, the outcome depends only on the config flag, whatever the damage
		// source. For a participant with the environment flag on, survival-mod damage is
		// cancelled, damage from the "minecraft" namespace with a causing entity is not, and
		// damage with no causing entity is.
		if (!activeParticipant) return protectNonParticipants;
		return protectMatchEnvironment
			// Survival-mod damage and damage without a causing entity count as environmental.
			&& (SURVIVAL_OVERHAUL_ID.equals(damageNamespace) || !hasCausingEntity);
	}

	private void protect(final ServerPlayer player) {
		final CompoundTag persistent = player.getPersistentData();
		final CompoundTag state;
		// The snapshot is taken only when no state compound exists, so every later protected tick
		// reuses the values from arena entry.
		if (!persistent.m_128425_(STATE_KEY, Tag.TAG_COMPOUND)) {
			state = new CompoundTag();
			state.m_128405_(FOOD_KEY, player.m_36324_().m_38702_());
			state.m_128350_(SATURATION_KEY, player.m_36324_().m_38722_());
			state.m_128350_(EXHAUSTION_KEY, player.m_36324_().m_150380_());
			persistent.m_128365_(STATE_KEY, state);
		} else {
			state = persistent.m_128469_(STATE_KEY);
		}

		// Writing the stored values back on every protected tick holds them at their entry values.
		if (DuelConfig.GENERAL.freezeHunger.get()) {
			player.m_36324_().m_38705_(state.m_128451_(FOOD_KEY));
			player.m_36324_().m_38717_(state.m_128457_(SATURATION_KEY));
			player.m_36324_().m_150378_(state.m_128457_(EXHAUSTION_KEY));
		}
		if (DuelConfig.GENERAL.stabilizeTemperature.get()) protectTemperature(player);
		if (DuelConfig.GENERAL.freezeThirst.get()) protectThirst(player, state);
	}

	private void protectTemperature(final ServerPlayer player) {
		// If the survival mod's effect is not registered, the lookup comes back empty and
		// temperature protection is skipped.
		final Optional<MobEffect> immunity = BuiltInRegistries.f_256974_.m_6612_(
			new ResourceLocation(SURVIVAL_OVERHAUL_ID, "temperature_immunity")
		);
		if (immunity.isEmpty()) return;
		final MobEffectInstance current = player.m_21124_(immunity.get());
		// Renews the effect to 60 ticks once fewer than 40 remain; the flags make it ambient, with
		// particles and icon hidden.
		if (current == null || current.m_19557_() < 40) {
			// A short immunity effect, refreshed whenever it runs low, lasts as long as the player stays in the arena.
			player.m_7292_(new MobEffectInstance(immunity.get(), 60, 0, true, false, false));
		}
	}

	private void protectThirst(final ServerPlayer player, final CompoundTag state) {
		if (!thirstAvailable()) return;
		try {
			// The original thirst state is recorded only once, before the first deactivation, so
			// later ticks that see thirst off do not overwrite it with `THIRST_WAS_INACTIVE`.
			if (!state.m_128441_(THIRST_KEY)) {
				final boolean wasActive = (boolean) this.thirstActive.invoke(null, player);
				state.m_128405_(THIRST_KEY, wasActive ? THIRST_WAS_ACTIVE : THIRST_WAS_INACTIVE);
			}
			if ((boolean) this.thirstActive.invoke(null, player)) this.deactivateThirst.invoke(null, player);
		} catch (final ReflectiveOperationException | RuntimeException exception) {
			logThirstFailure("disable", exception);
		}
	}

	private void restore(final ServerPlayer player) {
		final CompoundTag persistent = player.getPersistentData();
		if (!persistent.m_128425_(STATE_KEY, Tag.TAG_COMPOUND)) return;
		final CompoundTag state = persistent.m_128469_(STATE_KEY);
		if (state.m_128451_(THIRST_KEY) == THIRST_WAS_ACTIVE) {
			// Returning early keeps the state compound, so a later tick outside the arena tries
			// the restore again; the failure path below does the same.
			if (!thirstAvailable()) return;
			try {
				this.activateThirst.invoke(null, player);
			} catch (final ReflectiveOperationException | RuntimeException exception) {
				logThirstFailure("restore", exception);
				return;
			}
		}
		// The compound is removed only after thirst is handled, so the next arena entry captures
		// fresh values.
		persistent.m_128473_(STATE_KEY);
	}

	private boolean thirstAvailable() {
		// Reflection is attempted only when the mod is loaded.
		if (!ModList.get().isLoaded(SURVIVAL_OVERHAUL_ID)) return false;
		initializeThirst();
		return this.thirstActive != null && this.deactivateThirst != null && this.activateThirst != null;
	}

	/**
	 * The flag is set before the lookup, so a failed lookup is never retried; a partial success
	 * leaves some handles null, and `thirstAvailable` then reports false.
	 */
	private synchronized void initializeThirst() {
		if (this.thirstInitialized) return;
		this.thirstInitialized = true;
		try {
			final Class<?> thirstUtil = Class.forName("sfiomn.legendarysurvivaloverhaul.api.thirst.ThirstUtil");
			this.thirstActive = thirstUtil.getMethod("isThirstActive", Player.class);
			this.deactivateThirst = thirstUtil.getMethod("deactivateThirst", Player.class);
			this.activateThirst = thirstUtil.getMethod("activateThirst", Player.class);
		} catch (final ReflectiveOperationException | LinkageError exception) {
			logThirstFailure("initialize", exception);
		}
	}

	private void logThirstFailure(final String operation, final Throwable exception) {
		if (this.thirstFailureLogged) return;
		this.thirstFailureLogged = true;
		CalteDexDuelsMod.LOGGER.error(
			"Legendary Survival Overhaul thirst protection failed to {}", operation, exception
		);
	}
}
