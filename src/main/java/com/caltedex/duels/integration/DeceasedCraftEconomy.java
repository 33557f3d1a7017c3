/*
 * Reads and writes player balances in the DeceasedCraft Shops mod through methods resolved by
 * reflection once, on first use. Every operation first gets the mod's data object through `data`,
 * which throws `EconomyException` when the API is unavailable. `debit` and `credit` read the
 * balance, compute the new value with `BalanceMath`, write it and read it back, throwing if the
 * stored value differs. `setExact` does the same write and read-back for a given amount.
 */
package com.caltedex.duels.integration;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.util.BalanceMath;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

/** Reflective, verified access to DeceasedCraft Shops' balance API. */
public final class DeceasedCraftEconomy {
	/**
	 * These handles are shared by all callers and stay null if any lookup failed.
	 */
	private static Method getData;
	private static Method getBalance;
	private static Method setBalance;
	private static boolean initialized;

	private DeceasedCraftEconomy() {
	}

	public static boolean available() {
		if (!ModList.get().isLoaded("deceasedcraftshops")) return false;
		initialize();
		return getData != null && getBalance != null && setBalance != null;
	}

	public static long balance(final MinecraftServer server, final UUID playerId) {
		final Object data = data(server);
		try {
			// Only `ReflectiveOperationException` is wrapped here; other exceptions from the call
			// or the cast propagate unchanged.
			return (long) getBalance.invoke(data, playerId);
		} catch (final ReflectiveOperationException exception) {
			throw new EconomyException("Unable to read DeceasedCraft Shops balance", exception);
		}
	}

	public static long debit(final MinecraftServer server, final UUID playerId, final long amount) {
		final long before = balance(server, playerId);
		// The new value comes entirely from `BalanceMath.debit`; it is written and then confirmed
		// by a second read.
		final long after = BalanceMath.debit(before, amount);
		set(server, playerId, after);
		// A mismatch throws only after the write has already happened.
		verify(server, playerId, after);
		return after;
	}

	public static long credit(final MinecraftServer server, final UUID playerId, final long amount) {
		final long before = balance(server, playerId);
		final long after = BalanceMath.credit(before, amount);
		set(server, playerId, after);
		verify(server, playerId, after);
		return after;
	}

	public static void setExact(final MinecraftServer server, final UUID playerId, final long amount) {
		// Negative amounts are rejected before any write, and zero is accepted.
		if (amount < 0L) throw new EconomyException("Balance cannot be negative");
		set(server, playerId, amount);
		verify(server, playerId, amount);
	}

	private static Object data(final MinecraftServer server) {
		// Checking availability first means `getData` and the other handles are never invoked
		// while null.
		if (!available()) throw new EconomyException("DeceasedCraft Shops economy API is unavailable");
		try {
			return getData.invoke(null, server);
		} catch (final ReflectiveOperationException exception) {
			throw new EconomyException("Unable to access DeceasedCraft Shops data", exception);
		}
	}

	private static void set(final MinecraftServer server, final UUID playerId, final long amount) {
		try {
			// The data object is fetched again for this call instead of being reused from the
			// earlier read.
			setBalance.invoke(data(server), playerId, amount);
		} catch (final ReflectiveOperationException exception) {
			throw new EconomyException("Unable to update DeceasedCraft Shops balance", exception);
		}
	}

	private static void verify(final MinecraftServer server, final UUID playerId, final long expected) {
		final long actual = balance(server, playerId);
		if (actual != expected) {
			throw new EconomyException(
				"Economy verification failed: expected " + expected + ", got " + actual
			);
		}
	}

	/**
	 * `initialized` is set before the lookup, so there is only one attempt; if a later lookup
	 * fails, the fields after it stay null, and `available` reports false.
	 */
	private static synchronized void initialize() {
		if (initialized) return;
		initialized = true;
		try {
			final Class<?> dataClass = Class.forName("com.deadb.deceasedcraftshops.ShopData");
			getData = dataClass.getMethod("get", MinecraftServer.class);
			getBalance = dataClass.getMethod("balance", UUID.class);
			setBalance = dataClass.getMethod("setBalance", UUID.class, long.class);
		} catch (final ReflectiveOperationException | LinkageError exception) {
			CalteDexDuelsMod.LOGGER.error("DeceasedCraft Shops is present but its economy API is incompatible", exception);
		}
	}

	/** Thrown when an economy operation is unavailable, fails, or cannot be verified. */
	public static final class EconomyException extends RuntimeException {
		public EconomyException(final String message) {
			super(message);
		}

		public EconomyException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}
}
