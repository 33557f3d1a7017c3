/*
 * Returns a player to a saved location in two phases: an `advance` call with nothing staged
 * searches for a safe destination, moves the player there in spectator mode and records a
 * verification tick. Later calls check the staged position through `SafeReturnPolicy` and only
 * then restore the saved player data. A failed search, verification or commit puts the player in
 * spectator where they stand and sets a retry tick in `retryAt`. `pending` and `retryAt`, keyed by
 * player id, together make up the state that `recovering` reports. Callers keep calling `advance`
 * on later ticks until it returns `COMPLETE`.
 */
package com.caltedex.duels.game;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.model.PlayerSnapshot;
import com.caltedex.duels.util.SafeReturnPolicy;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stages, verifies, and then commits a player's return position. */
public final class SafePlayerReturn {
	/**
	 * Ticks between staging and the earliest verification, and also the retry delay after a failed
	 * verification or commit; staged at tick 100, `verifyAtTick` becomes 102.
	 */
	private static final int VERIFY_DELAY_TICKS = 2;
	/**
	 * Half-width of the square rings `findNear` scans, so x and z offsets run from -8 to 8.
	 */
	private static final int SEARCH_RADIUS = 8;
	/**
	 * Largest vertical offset tried above and below the requested feet block.
	 */
	private static final int SEARCH_VERTICAL = 12;

	/**
	 * Entries exist only from staging until the return commits or fails.
	 */
	private final Map<UUID, PendingReturn> pending = new LinkedHashMap<>();
	/**
	 * Server tick before which no new destination search runs for the player.
	 */
	private final Map<UUID, Integer> retryAt = new LinkedHashMap<>();

	/** True while a return is staged or waiting for a retry. */
	public boolean recovering(final UUID playerId) {
		return this.pending.containsKey(playerId) || this.retryAt.containsKey(playerId);
	}

	/** Discards staging progress and any pending retry. */
	public void restart(final UUID playerId) {
		this.pending.remove(playerId);
		this.retryAt.remove(playerId);
	}

	/** Discards staging progress and holds the player in an isolated spectator state. */
	public void isolateForRetry(final ServerPlayer player) {
		// Clearing both maps leaves no retry tick behind, so the next `advance` call searches for
		// a destination straight away.
		this.restart(player.m_20148_());
		isolate(player);
	}

	/** Advances the staged return without committing any player state until verification succeeds. */
	public Result advance(
		final MinecraftServer server, final ServerPlayer player, final PlayerSnapshot snapshot,
		final String context
	) {
		// With no staged entry, this call is in the search phase: it is either the first call or
		// the first call after a failure.
		PendingReturn current = this.pending.get(player.m_20148_());
		if (current == null) {
			final Integer delayUntil = this.retryAt.get(player.m_20148_());
			// Holds off a new search until the retry tick; when no retry is scheduled, the search
			// runs at once.
			if (delayUntil != null && server.m_129921_() < delayUntil) return Result.WAITING;
			this.retryAt.remove(player.m_20148_());

			final Optional<Destination> destination = findDestination(server, player, snapshot);
			if (destination.isEmpty()) {
				isolate(player);
				// After a failed search, the next attempt waits 20 ticks instead of
				// `VERIFY_DELAY_TICKS`.
				this.retryAt.put(player.m_20148_(), server.m_129921_() + 20);
				CalteDexDuelsMod.LOGGER.error(
					"Could not find a safe {} return for {}; recovery snapshot retained", context,
					player.m_36316_().getName()
				);
				return Result.WAITING;
			}
			current = new PendingReturn(destination.get(), server.m_129921_() + VERIFY_DELAY_TICKS);
			this.pending.put(player.m_20148_(), current);
			// Staging only moves the player and puts them in spectator; the saved player data is
			// applied later, in `restoreSnapshot`.
			stage(player, current.destination());
			CalteDexDuelsMod.LOGGER.info(
				"Staged {} return for {} from {} {} {} to {} {} {} via {}", context, player.m_36316_().getName(),
				snapshot.dimension().m_135782_(), format(snapshot.x()), format(snapshot.y()) + " " + format(snapshot.z()),
				current.destination().level().m_46472_().m_135782_(), format(current.destination().position().f_82479_),
				format(current.destination().position().f_82480_) + " " + format(current.destination().position().f_82481_),
				current.destination().route()
			);
			return Result.WAITING;
		}

		// Verification phase: motion and the `f_19789_` field are reset on every call so the
		// player stays put while waiting.
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		final boolean sameDimension = player.m_9236_() == current.destination().level();
		final double distanceSquared = player.m_20182_().m_82557_(current.destination().position());
		// The collision check needs the destination level to be the player's level, so it is
		// skipped when the dimensions differ.
		final boolean collisionSafe = sameDimension
			&& safeAt(current.destination().level(), player, current.destination().position());
		if (!SafeReturnPolicy.mayCommit(
			server.m_129921_(), current.verifyAtTick(), sameDimension, distanceSquared, collisionSafe
		)) {
			// A refusal before `verifyAtTick` only waits; from that tick on, the staged entry is
			// dropped and a fresh search is scheduled.
			if (server.m_129921_() < current.verifyAtTick()) return Result.WAITING;
			this.pending.remove(player.m_20148_());
			this.retryAt.put(player.m_20148_(), server.m_129921_() + VERIFY_DELAY_TICKS);
			isolate(player);
			CalteDexDuelsMod.LOGGER.warn(
				"{} return verification failed for {}; retrying with recovery snapshot retained",
				context, player.m_36316_().getName()
			);
			return Result.WAITING;
		}

		// `restoreSnapshot` both writes the saved state and re-checks the result; on failure this
		// branch clears the staged entry, schedules a retry and isolates the player, the same way
		// a failed verification does.
		if (!restoreSnapshot(player, snapshot, current.destination())) {
			this.pending.remove(player.m_20148_());
			this.retryAt.put(player.m_20148_(), server.m_129921_() + VERIFY_DELAY_TICKS);
			isolate(player);
			CalteDexDuelsMod.LOGGER.error(
				"{} return commit failed for {}; retrying with recovery snapshot retained",
				context, player.m_36316_().getName()
			);
			return Result.WAITING;
		}
		// Removing both entries makes `recovering` return false for this player.
		this.pending.remove(player.m_20148_());
		this.retryAt.remove(player.m_20148_());
		CalteDexDuelsMod.LOGGER.info(
			"Completed verified {} return for {} in {} at {} {} {} via {}", context,
			player.m_36316_().getName(), current.destination().level().m_46472_().m_135782_(),
			format(current.destination().position().f_82479_), format(current.destination().position().f_82480_),
			format(current.destination().position().f_82481_), current.destination().route()
		);
		return Result.COMPLETE;
	}

	/**
	 * Switches the player to `SPECTATOR` and moves them to the destination level and coordinates
	 * with the snapshot's yaw and pitch.
	 */
	private static void stage(final ServerPlayer player, final Destination destination) {
		player.m_6915_();
		player.m_9213_(player);
		player.m_143403_(GameType.SPECTATOR);
		player.m_20331_(true);
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		final Vec3 position = destination.position();
		player.m_8999_(
			destination.level(), position.f_82479_, position.f_82480_, position.f_82481_,
			destination.yaw(), destination.pitch()
		);
		player.m_6885_();
	}

	/**
	 * The same steps as `stage` without moving the player, so they stay where they are, in
	 * spectator.
	 */
	private static void isolate(final ServerPlayer player) {
		player.m_9213_(player);
		player.m_143403_(GameType.SPECTATOR);
		player.m_20331_(true);
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		player.m_6885_();
	}

	/** Restores the complete saved player state and checks that the player ended up at the destination. */
	private static boolean restoreSnapshot(
		final ServerPlayer player, final PlayerSnapshot snapshot, final Destination destination
	) {
		// The saved data is loaded before the move, so the final position comes from the
		// destination and not from whatever the loaded data holds.
		player.m_21219_();
		player.m_20258_(snapshot.playerData());
		final Vec3 position = destination.position();
		player.m_9213_(player);
		player.m_8999_(
			destination.level(), position.f_82479_, position.f_82480_, position.f_82481_,
			destination.yaw(), destination.pitch()
		);
		// The game mode stored in the saved data under "playerGameType" replaces the `SPECTATOR`
		// mode that staging set.
		final GameType originalMode = GameType.m_46393_(snapshot.playerData().m_128451_("playerGameType"));
		player.m_143403_(originalMode);
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		player.m_20091_();
		player.f_36095_.m_38946_();
		player.m_6885_();

		// Success means the player is in the destination level, less than 0.5 blocks away (squared
		// distance under 0.25), and at a spot that still passes `safeAt`.
		return player.m_9236_() == destination.level()
			&& player.m_20182_().m_82557_(position) < 0.25D
			&& safeAt(destination.level(), player, position);
	}

	/**
	 * Tries three origins in turn and returns the first safe spot found: the saved position, the
	 * player's respawn point, then the overworld spawn surface found with the
	 * `MOTION_BLOCKING_NO_LEAVES` heightmap. An empty result makes `advance` isolate the player
	 * and retry.
	 */
	private static Optional<Destination> findDestination(
		final MinecraftServer server, final ServerPlayer player, final PlayerSnapshot snapshot
	) {
		final ServerLevel preferred = server.m_129880_(snapshot.dimension());
		if (preferred != null) {
			final Optional<Vec3> position = findNear(
				preferred, player, new Vec3(snapshot.x(), snapshot.y(), snapshot.z())
			);
			if (position.isPresent()) {
				// A found spot within 0.1 blocks of the saved coordinates (squared distance under
				// 0.01) is logged as the exact saved position.
				final String route = position.get().m_82531_(snapshot.x(), snapshot.y(), snapshot.z()) < 0.01
					? "saved-position" : "near-saved-position";
				return Optional.of(new Destination(preferred, position.get(), snapshot.yaw(), snapshot.pitch(), route));
			}
		}

		final BlockPos respawn = player.m_8961_();
		final ServerLevel respawnLevel = server.m_129880_(player.m_8963_());
		if (respawn != null && respawnLevel != null) {
			final Optional<Vec3> position = findNear(respawnLevel, player, Vec3.m_82539_(respawn.m_7494_()));
			if (position.isPresent()) {
				return Optional.of(new Destination(respawnLevel, position.get(), snapshot.yaw(), snapshot.pitch(), "respawn-fallback"));
			}
		}

		final ServerLevel overworld = server.m_129783_();
		final BlockPos spawn = overworld.m_220360_();
		overworld.m_46745_(spawn);
		final BlockPos surface = overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
		return findNear(overworld, player, Vec3.m_82539_(surface)).map(found ->
			new Destination(overworld, found, snapshot.yaw(), snapshot.pitch(), "world-spawn-fallback"));
	}

	/**
	 * The exact requested position is tried first, keeping its fractional coordinates; after that,
	 * only block-based candidates are tried. Radius is the outer loop, so all 25 heights in the
	 * origin column (0, +1, -1 … +12, -12) are tried before ring 1. Each ring at radius r adds 8r
	 * cells, tried at every height.
	 */
	private static Optional<Vec3> findNear(
		final ServerLevel level, final ServerPlayer player, final Vec3 requested
	) {
		final BlockPos origin = BlockPos.m_274446_(requested);
		level.m_46745_(origin);
		if (safeAt(level, player, requested)) return Optional.of(requested);

		for (int radius = 0; radius <= SEARCH_RADIUS; ++radius) {
			for (int vertical = 0; vertical <= SEARCH_VERTICAL; ++vertical) {
				final int[] yOffsets = vertical == 0 ? new int[]{0} : new int[]{vertical, -vertical};
				for (final int yOffset : yOffsets) {
					for (int xOffset = -radius; xOffset <= radius; ++xOffset) {
						for (int zOffset = -radius; zOffset <= radius; ++zOffset) {
							// Only the outer ring of each radius is new; inner positions were already checked.
							if (radius > 0 && Math.abs(xOffset) != radius && Math.abs(zOffset) != radius) continue;
							final BlockPos feet = origin.m_7918_(xOffset, yOffset, zOffset);
							final Vec3 candidate = Vec3.m_82539_(feet);
							if (safeAt(level, player, candidate)) return Optional.of(candidate);
						}
					}
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Feet at or below the level's lowest height are rejected, as are feet within two blocks of
	 * its top; with a top of 320, feet at 318 fail. The standing-pose box at the position must
	 * pass the level's `m_45756_` check, and the same box moved 0.2 blocks down must fail it.
	 */
	static boolean safeAt(final ServerLevel level, final ServerPlayer player, final Vec3 position) {
		final BlockPos feet = BlockPos.m_274446_(position);
		if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 2 >= level.m_151558_()) return false;
		if (!level.m_6857_().m_61937_(feet)) return false;
		if (!level.m_46805_(feet)) level.m_46745_(feet);
		final AABB body = player.m_6972_(Pose.STANDING).m_20393_(position).m_82406_(1.0e-5D);
		return level.m_45756_(player, body)
			&& !level.m_45756_(player, body.m_82386_(0.0D, -0.2D, 0.0D));
	}

	/**
	 * `Locale.ROOT` keeps the decimal separator fixed in log lines; 3.14159 prints as "3.14".
	 */
	private static String format(final double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * `WAITING` means the return is unfinished and `advance` must be called again.
	 */
	public enum Result {
		WAITING, COMPLETE
	}

	private record PendingReturn(Destination destination, int verifyAtTick) {
	}

	/**
	 * `route` is only a label for the log lines that names which fallback produced the
	 * destination.
	 */
	private record Destination(ServerLevel level, Vec3 position, float yaw, float pitch, String route) {
	}
}
