/*
 * Runs one-on-one arena duels: challenges with escrowed stakes (a held stack, the whole vanilla
 * inventory, an economy balance, or no stake for loadout duels), a first-in-first-out queue while
 * the arena is busy, the live match with spectators and balance bets, and the return of each
 * finished duelist to a saved snapshot. Every stake movement first writes an item or economy
 * intent to DuelSavedData and flushes it, and only then changes the inventory or balance, so a
 * crash leaves a record that serverStarted or playerLoggedIn can reconcile. After each state
 * change, saveRuntime serializes pending, active, the queue, the recovery map and the kit choices.
 * tick drives expiries, deaths, timeouts, disconnect forfeits and the HUD. When an arena reset
 * completes, recovering players are released and the next queued challenge is promoted.
 */
package com.caltedex.duels.game;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaService;
import com.caltedex.duels.arena.ArenaSettings;
import com.caltedex.duels.config.DuelConfig;
import com.caltedex.duels.integration.DeceasedCraftEconomy;
import com.caltedex.duels.model.AdminReturnLocation;
import com.caltedex.duels.model.DuelPreferences;
import com.caltedex.duels.model.PlayerSnapshot;
import com.caltedex.duels.model.SpectatorReturnLocation;
import com.caltedex.duels.model.Stake;
import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.BalanceMath;
import com.caltedex.duels.util.ClaimDeliveryPlanner;
import com.caltedex.duels.util.EscrowRecoveryDecision;
import com.caltedex.duels.util.FullInventoryConfirmationPolicy;
import com.caltedex.duels.util.KitValidator;
import com.caltedex.duels.util.ParimutuelPayouts;
import com.caltedex.duels.util.StorageItemPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * At most one challenge is pending and at most one duel is active. A challenge made while
 * arenaBusy is true is appended to queued instead, and its response timer starts only when
 * promoteNext turns it into the pending challenge.
 */
public final class DuelManager {
    /**
     * Persistent-data keys on the player. hasAdminReturn and hasSpectatorReturn test only for a
     * compound under these keys, so a player keeps inspector or spectator status across relogs
     * until the tag is removed.
     */
    private static final String ADMIN_RETURN_KEY = "runeveilduels:admin_return";
    private static final String SPECTATOR_RETURN_KEY = "runeveilduels:spectator_return";
    private final ArenaService arena;
    /**
     * opponentStake is null until the opponent submits a counter-stake. tick and
     * validateAcceptance use that null to choose between the response phase and the confirmation
     * phase.
     */
    private PendingChallenge pending;
    private ActiveDuel active;
    /**
     * Only the challenger's stake is escrowed for a queued entry. The opponent has staked nothing
     * yet, so every cancellation path refunds only the challenger.
     */
    private final Deque<PendingChallenge> queued = new ArrayDeque<>();
    /**
     * Players whose duel ended and whose pre-match snapshot still has to be restored. An entry is
     * removed only after safeReturns reports COMPLETE, and hasAnyDuelActivity stays true while any
     * entry remains.
     */
    private final Map<UUID, PlayerSnapshot> recovery = new LinkedHashMap<>();
    private final SafePlayerReturn safeReturns = new SafePlayerReturn();
    /**
     * Keyed by challenger UUID. An empty string means a personal-loadout duel and a name means a
     * preset kit. Staked challenges have no entry, which confirm treats like an empty string.
     */
    private final Map<UUID, String> challengeKits = new LinkedHashMap<>();
    /**
     * One confirmation per player, written by the warn methods with a 30-second expiry.
     * consumeFullInventoryConfirmation removes the entry on every check, matched or not.
     */
    private final Map<UUID, FullInventoryConfirmationPolicy.Confirmation> fullInventoryConfirmations = new HashMap<>();
    /**
     * The kit name of the running duel, moved out of challengeKits in start and cleared in finish.
     * saveRuntime persists it with the rest of the state.
     */
    private String activeKit;
    /**
     * Null until serverStarted or tick assigns it. spectatorTargets(), hasOnlineAdminVisitor and
     * saveRuntime check for null, but most other methods dereference it directly.
     */
    private MinecraftServer server;
    /**
     * Holds the first duelist reported dead. The next tick resolves it as a loss, unless
     * playerDied sees the other duelist die first, which turns the match into a draw.
     */
    private UUID pendingDeath;
    /**
     * Set only in serverStarted and never cleared in this class. While it is true, tick stops
     * after the arena tick, so expiries, timeouts and recovery releases wait for a restart.
     */
    private boolean recoveryPaused;
    /**
     * Lets other arena users block new starts and force queuing. A null predicate passed to the
     * setter becomes a constant false.
     */
    private BooleanSupplier externalArenaBusy = () -> false;
    /**
     * Supplies candidate camera targets for spectators. validSpectatorTargets filters the result;
     * the method spectatorTargets() below does not read this supplier.
     */
    private Supplier<List<ServerPlayer>> spectatorTargets = List::of;
    /**
     * The epoch time in milliseconds of the next HUD refresh, which limits updateHud to about one
     * refresh per second.
     */
    private long nextHudAt;
    public DuelManager(ArenaService arena) { this.arena = arena; }

    public ArenaService arena() { return arena; }
    public void setExternalArenaBusy(BooleanSupplier predicate) {
        externalArenaBusy = predicate == null ? () -> false : predicate;
    }
    public void setSpectatorTargets(Supplier<List<ServerPlayer>> targets) {
        spectatorTargets = targets == null ? List::of : targets;
    }
    public boolean hasActiveDuel() { return active != null; }
    /**
     * Lists only online duelists whose disconnect timestamp is 0L, which is the connected value;
     * withDisconnect writes 0L on reconnect. It is empty when there is no duel or the server is
     * not yet known.
     */
    public List<ServerPlayer> spectatorTargets() {
        if (active == null || server == null) return List.of();
        List<ServerPlayer> targets = new ArrayList<>();
        ServerPlayer first = server.m_6846_().m_11259_(active.first());
        ServerPlayer second = server.m_6846_().m_11259_(active.second());
        if (first != null && active.firstDisconnectedAt() == 0L) targets.add(first);
        if (second != null && active.secondDisconnectedAt() == 0L) targets.add(second);
        return targets;
    }
    /**
     * Counts recovery as activity, so this stays true after a duel ends until every former duelist
     * has been restored.
     */
    public boolean hasAnyDuelActivity() {
        return pending != null || active != null || !queued.isEmpty() || !recovery.isEmpty();
    }
    public boolean isParticipant(UUID player) { return active != null && active.contains(player); }
    public boolean isInvolvedInDuel(UUID player) { return isInvolved(player); }
    public boolean isRecovering(UUID uuid) { return recovery.containsKey(uuid); }
    /**
     * Returns false for anyone not awaiting a snapshot restore. Otherwise the player is passed to
     * safeReturns.isolateForRetry and the caller is told the case was handled.
     */
    public boolean protectRecovery(ServerPlayer player) {
        if (!isRecovering(player.m_20148_())) return false;
        safeReturns.isolateForRetry(player);
        return true;
    }

    /**
     * DuelPreferences.toggleChallenges returns the new state, and the reply is chosen from that
     * state. validateChallenge later reads the same persistent data.
     */
    public Result toggleChallenges(ServerPlayer player) {
        boolean accepting = DuelPreferences.toggleChallenges(player.getPersistentData());
        return Result.ok(accepting
                ? "Duel challenges enabled. Other players can challenge you again."
                : "Duel challenges disabled. New challenges targeting you will be rejected.");
    }

    /**
     * Order matters. The runtime is loaded first. If any economy intent survived a crash, nothing
     * is refunded or reset, the intents are flagged, and recoveryPaused stops tick from acting on
     * the loaded state.
     */
    public void serverStarted(MinecraftServer server) {
        this.server = server;
        arena.serverStarted(server);
        DuelSavedData data = DuelSavedData.get(server);
        loadRuntime(data.runtime());
        if (!data.economyIntents().isEmpty()) {
            recoveryPaused = true;
            data.flagPersistedEconomyIntents();
            DuelSavedData.flush(server);
            CalteDexDuelsMod.LOGGER.error("Duel recovery paused because an interrupted economy transaction requires reconciliation");
            return;
        }
        // A half-formed challenge cannot resume after a restart. The challenger's stake is always
        // refunded, and the opponent's only when a counter-stake had been escrowed.
        if (pending != null) {
            refund(pending.challenger(), pending.challengerStake(), "startup challenge recovery");
            if (pending.opponentStake() != null) {
                refund(pending.opponent(), pending.opponentStake(), "startup challenge recovery");
            }
            pending = null;
        }
        // Queued opponents never staked, so each queued entry refunds only its challenger.
        while (!queued.isEmpty()) {
            PendingChallenge challenge = queued.removeFirst();
            refund(challenge.challenger(), challenge.challengerStake(), "startup queue recovery");
        }
        // Every challenge has just been dissolved, so no kit choice can still be needed.
        challengeKits.clear();
        // An interrupted duel is settled as a draw. Both snapshots go into recovery so the players
        // are restored after the arena reset, stakes and bets become claims, and no match history
        // is written.
        if (active != null) {
            recovery.put(active.first(), active.firstSnapshot());
            recovery.put(active.second(), active.secondSnapshot());
            refund(active.first(), active.firstStake(), "startup duel recovery");
            refund(active.second(), active.secondStake(), "startup duel recovery");
            refundBets(active.bets(), "startup spectator bet recovery");
            active = null;
        }
        // A reset is started when the saved data holds journal entries or a captured entity
        // baseline, which covers a duel interrupted after start had already captured the baseline.
        if (!DuelSavedData.get(server).journal().isEmpty()
                || DuelSavedData.get(server).entityBaselineCaptured()) arena.beginReset(server);
        // The refund claims are persisted and flushed before processBalanceClaims starts crediting
        // balances.
        saveRuntime();
        DuelSavedData.flush(server);
        processBalanceClaims();
    }

    /**
     * Copies the runtime into DuelSavedData but calls no flush; writing to disk is left to the
     * saved data's own save.
     */
    public void shutdown() {
        saveRuntime();
    }

    /**
     * The arena always ticks, even while paused, so a reset can finish. All duel logic below is
     * skipped while recoveryPaused is set.
     */
    public void tick(MinecraftServer server) {
        this.server = server;
        arena.tick(server, this::arenaResetCompleted);
        if (recoveryPaused) return;
        // Never return a loadout snapshot to a player whose previous match is still being removed.
        if (!arena.isResetting(ArenaId.ONE_V_ONE) && !recovery.isEmpty()) releaseRecoveryPlayers();
        long now = System.currentTimeMillis();
        if (pending != null) {
            // Before a counter-stake the response deadline applies; after it, the confirmation
            // deadline set by withOpponentStake applies. Expiry refunds through cancelPending,
            // which also promotes the next queued challenge.
            long deadline = pending.opponentStake() == null ? pending.challengeDeadline() : pending.confirmationDeadline();
            if (now >= deadline) cancelPending("The duel request expired.");
        }
        if (active == null) return;
        updateHud(now);
        // The death is resolved one tick late so a simultaneous death can turn it into a draw. The
        // return skips the timeout and disconnect checks for this tick, because finish has cleared
        // active.
        if (pendingDeath != null) {
            UUID loser = pendingDeath; pendingDeath = null;
            finish(active.other(loser), name(loser) + " was defeated.");
            return;
        }
        // Reaching endsAt is a draw, with both stakes refunded through finish(null, ...).
        if (now >= active.endsAt()) { finish(null, "The duel timed out. Both stakes were refunded."); return; }
        // The grace period is in milliseconds: 60 configured seconds gives 60000. A duelist who
        // disconnected at time t and has not reconnected by t+60000 times out. A value of 0L means
        // connected and never times out.
        long grace = DuelConfig.VALUES.reconnectGraceSeconds.get() * 1000L;
        boolean firstTimedOut = active.firstDisconnectedAt() > 0L
                && now - active.firstDisconnectedAt() >= grace;
        boolean secondTimedOut = active.secondDisconnectedAt() > 0L
                && now - active.secondDisconnectedAt() >= grace;
        // When both deadlines pass in the same tick, the match is a draw rather than a forfeit by
        // whichever check runs first.
        if (firstTimedOut && secondTimedOut) {
            DuelSavedData.get(server).addAudit(null, "1v1.disconnect.draw", "both reconnect deadlines expired");
            finish(null, "Both duelists disconnected. Both stakes were refunded.");
        } else if (firstTimedOut) {
            DuelSavedData.get(server).addAudit(active.first(), "1v1.disconnect.forfeit", "reconnect deadline expired");
            finish(active.second(), "A duelist failed to reconnect and forfeited.");
        } else if (secondTimedOut) {
            DuelSavedData.get(server).addAudit(active.second(), "1v1.disconnect.forfeit", "reconnect deadline expired");
            finish(active.first(), "A duelist failed to reconnect and forfeited.");
        }
    }

    /**
     * A count of zero or less stakes the whole held stack. Validation runs before any escrow.
     * Placing the challenge and saving the runtime happen inside the item intent's commit, so a
     * failure there rolls the slot back and is reported as an error.
     */
    public Result challengeItem(ServerPlayer challenger, ServerPlayer target, int count) {
        Result check = validateChallenge(challenger, target);
        if (!check.success()) return check;
        // Captured once before escrow. The challenge goes to the queue or to pending according to
        // this value even if the arena's state changes during the transaction.
        boolean queue = arenaBusy();
        try {
            transactHeldItem(challenger, count, "item challenge escrow", (stake, ignored) -> {
                PendingChallenge challenge = queue ? PendingChallenge.queued(challenger, target, stake)
                        : PendingChallenge.active(challenger, target, stake);
                placeChallenge(challenge, queue);
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        if (queue) return queuedResult(challenger, target);
        notifyChallenge(challenger, target);
        return Result.ok("Your item is in escrow. Waiting for " + target.m_36316_().getName() + ".");
    }

    /**
     * Requires a confirmation that warnChallengeFull created for this same target within the last
     * 30 seconds. It is consumed even when it does not match, so an expired or mismatched attempt
     * needs a new warning.
     */
    public Result challengeFull(ServerPlayer challenger, ServerPlayer target) {
        Result check = validateChallenge(challenger, target);
        if (!check.success()) return check;
        if (!consumeFullInventoryConfirmation(challenger.m_20148_(), target.m_20148_(), false)) {
            return Result.error("Run /duel challenge " + target.m_36316_().getName() + " full first and review the full-inventory warning.");
        }
        boolean queue = arenaBusy();
        try {
            transactFullInventory(challenger, "full-inventory challenge escrow", (stake, ignored) -> {
                PendingChallenge challenge = queue ? PendingChallenge.queued(challenger, target, stake)
                        : PendingChallenge.active(challenger, target, stake);
                placeChallenge(challenge, queue);
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        if (queue) return queuedResult(challenger, target);
        notifyChallenge(challenger, target);
        return Result.ok("Your full vanilla inventory is in escrow. Waiting for " + target.m_36316_().getName() + ".");
    }

    /**
     * Stores a confirmation with accepting=false that expires 30000 ms from now. acceptFull checks
     * for accepting=true, so this confirmation cannot be used to accept a challenge.
     */
    public Result warnChallengeFull(ServerPlayer challenger, ServerPlayer target) {
        Result check = validateChallenge(challenger, target);
        if (!check.success()) return check;
        fullInventoryConfirmations.put(challenger.m_20148_(), new FullInventoryConfirmationPolicy.Confirmation(
                target.m_20148_(), false, System.currentTimeMillis() + 30_000L));
        challenger.m_213846_(fullInventoryWarning("challenge",
                "/duel challenge " + target.m_36316_().getName() + " full confirm"));
        return Result.ok("Nothing has been escrowed yet. Confirm only if you accept the full-inventory risk.");
    }

    /**
     * The challenge record is built before the debit, so its response deadline is measured from
     * before the economy call. The negative delta makes transactBalance debit the amount, and the
     * challenge is placed only in the commit step.
     */
    public Result challengeBalance(ServerPlayer challenger, ServerPlayer target, long amount) {
        Result check = validateChallenge(challenger, target);
        if (!check.success()) return check;
        Result amountCheck = validateAmount(amount);
        if (!amountCheck.success()) return amountCheck;
        boolean queue = arenaBusy();
        PendingChallenge challenge = queue
                ? PendingChallenge.queued(challenger, target, new Stake.BalanceStake(amount))
                : PendingChallenge.active(challenger, target, new Stake.BalanceStake(amount));
        try {
            transactBalance(challenger.m_20148_(), -amount, "challenge escrow", () -> {
                placeChallenge(challenge, queue);
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        if (queue) return queuedResult(challenger, target);
        notifyChallenge(challenger, target);
        return Result.ok("Your " + amount + " balance stake is in escrow. Waiting for " + target.m_36316_().getName() + ".");
    }

    /**
     * Nothing is escrowed. An empty or null kit name means each player fights with their own
     * equipment; otherwise the kit must exist and pass validation. The kit entry is stored before
     * placeChallenge because notifyChallenge reads it to build the accept command.
     */
    public Result challengeLoadout(ServerPlayer challenger, ServerPlayer target, String kitName) {
        Result check = validateChallenge(challenger, target);
        if (!check.success()) return check;
        String chosen = kitName == null ? "" : kitName.toLowerCase(Locale.ROOT);
        if (!chosen.isEmpty() && DuelSavedData.get(server).kit(chosen) == null) {
            return Result.error("Unknown duel kit: " + chosen);
        }
        if (!chosen.isEmpty() && !isKitSafe(chosen)) {
            return Result.error("That legacy kit contains portable storage and must be resaved safely.");
        }
        boolean queue = arenaBusy();
        PendingChallenge challenge = queue ? PendingChallenge.queued(challenger, target, new Stake.NoStake())
                : PendingChallenge.active(challenger, target, new Stake.NoStake());
        challengeKits.put(challenger.m_20148_(), chosen);
        placeChallenge(challenge, queue);
        saveRuntime();
        if (!queue) notifyChallenge(challenger, target);
        return Result.ok(queue ? "Loadout duel queued." : "Loadout challenge sent.");
    }

    /**
     * The kit names must match after lowercasing. For example, a challenge using kit "archer"
     * accepts expectedKit "Archer", while expectedKit "" fails and the error names the kit.
     * NoStake becomes the opponent stake, and withOpponentStake starts the confirmation timer.
     */
    public Result acceptLoadout(ServerPlayer opponent, ServerPlayer challenger, String expectedKit) {
        Result check = validateAcceptance(opponent, challenger);
        if (!check.success()) return check;
        if (!(pending.challengerStake() instanceof Stake.NoStake)) {
            return Result.error("That is not a loadout challenge.");
        }
        String actual = challengeKits.getOrDefault(challenger.m_20148_(), "");
        String expected = expectedKit == null ? "" : expectedKit.toLowerCase(Locale.ROOT);
        if (!actual.equals(expected)) {
            return Result.error(actual.isEmpty()
                    ? "That challenge uses personal equipment; accept it with /duel accept " + challenger.m_36316_().getName() + " own."
                    : "That challenge uses preset kit " + actual + ".");
        }
        pending = pending.withOpponentStake(new Stake.NoStake());
        saveRuntime();
        notifyCounterStake(opponent, challenger);
        return Result.ok("Loadout duel accepted; waiting for confirmation.");
    }

    /**
     * Serializes the staff member's vanilla inventory into an "Inventory" list and refuses an
     * empty list or one that fails KitValidator. The key is lowercased. Unlike the editor
     * callback, this path audits but does not flush.
     */
    public Result saveKit(ServerPlayer staff, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        ListTag inventory = new ListTag();
        staff.m_150109_().m_36026_(inventory);
        if (inventory.isEmpty()) return Result.error("Your vanilla inventory is empty.");
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Inventory", inventory);
        KitValidator.Result validation = KitValidator.validate(tag);
        if (!validation.valid()) return Result.error("Kit validation failed: " + validation.error() + ".");
        DuelSavedData.get(server).putKit(key, tag);
        DuelSavedData.get(server).addAudit(staff.m_20148_(), "kit.save", key);
        return Result.ok("Saved kit " + key + ".");
    }

    public Result deleteKit(ServerPlayer staff, String name) {
        boolean removed = DuelSavedData.get(server).removeKit(name);
        // Only an actual removal is audited, and the audit stores the lowercased name.
        if (removed) DuelSavedData.get(server).addAudit(staff.m_20148_(), "kit.delete", name.toLowerCase(Locale.ROOT));
        return removed ? Result.ok("Deleted kit.") : Result.error("That kit does not exist.");
    }

    /** Opens the kit editor; the edited kit is validated and saved when the editor closes. */
    public Result openKitEditor(ServerPlayer staff, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        CompoundTag original = DuelSavedData.get(server).kit(key);
        // The original tag may be null for a new name. The callback runs when the editor closes,
        // after this method has returned its message. An invalid edit leaves the stored kit
        // unchanged and only informs the staff member.
        KitEditor.open(staff, key, original, edited -> {
            KitValidator.Result validation = KitValidator.validate(edited);
            if (!validation.valid()) {
                staff.m_213846_(Component.m_237113_("§cKit was not saved: " + validation.error() + "."));
                return;
            }
            DuelSavedData.get(server).putKit(key, edited);
            DuelSavedData.get(server).addAudit(staff.m_20148_(), "kit.edit", key + " stacks=" + validation.stacks());
            DuelSavedData.flush(server);
            staff.m_213846_(Component.m_237113_("§aSaved edited kit " + key + " with exact hotbar, inventory, armor, and offhand slots."));
        });
        return Result.ok("Opened kit editor for " + key + ". Close it to validate and save.");
    }

    public Set<String> kitNames() {
        return DuelSavedData.get(server).kits().keySet();
    }

    /**
     * Hides kits that fail validation, such as legacy kits with portable storage, and sorts the
     * names for display.
     */
    public List<String> safeKitNames() {
        return kitNames().stream().filter(this::isKitSafe).sorted().toList();
    }

    /**
     * A missing kit counts as unsafe, so callers can use this single check for both existence and
     * validity.
     */
    public boolean isKitSafe(String name) {
        CompoundTag tag = DuelSavedData.get(server).kit(name);
        return tag != null && KitValidator.validate(tag).valid();
    }

    /**
     * A kit is previewed only if it exists and validates. Its stacks are then sent as chat lines
     * of six. For example, 14 non-empty stacks give rows of 6, 6 and 2. Empty stacks are skipped
     * and not counted.
     */
    public Result previewKit(ServerPlayer player, String name) {
        CompoundTag kit = DuelSavedData.get(server).kit(name);
        if (kit == null) return Result.error("That kit does not exist.");
        KitValidator.Result validation = KitValidator.validate(kit);
        if (!validation.valid()) return Result.error("That kit is unavailable: " + validation.error() + ".");
        // The list holds one compound tag per stored slot.
        ListTag inventory = kit.m_128437_("Inventory", Tag.TAG_COMPOUND);
        player.m_213846_(Component.m_237113_("§6[Kit Preview] §e" + name.toLowerCase(Locale.ROOT)
                + " §7(" + validation.stacks() + " stacks; Curios are never copied)"));
        MutableComponent row = Component.m_237119_();
        int count = 0;
        for (Tag entry : inventory) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) entry);
            if (stack.m_41619_()) continue;
            if (count > 0) row.m_7220_(Component.m_237113_("§7, "));
            row.m_7220_(Component.m_237113_("§f" + stack.m_41613_() + "x " + stack.m_41786_().getString()));
            // The row is sent and a new one started after every sixth counted stack. The comma
            // separator uses count before this increment.
            if (++count % 6 == 0) {
                player.m_213846_(row);
                row = Component.m_237119_();
            }
        }
        // Sends the final partial row. When the stack count is an exact multiple of six the row is
        // empty here and nothing more is sent.
        if (!row.getString().isEmpty()) player.m_213846_(row);
        return Result.ok("Previewed kit " + name.toLowerCase(Locale.ROOT) + ".");
    }

    /** Returns a copy of a safe kit, or null when the kit is missing or unsafe. */
    public CompoundTag kitSnapshot(String name) {
        CompoundTag kit = DuelSavedData.get(server).kit(name);
        return kit != null && isKitSafe(name) ? kit.m_6426_() : null;
    }

    /**
     * Uses the same held-stack escrow as challengeItem. Recording the opponent stake, which also
     * starts the confirmation deadline, happens inside the item intent's commit.
     */
    public Result acceptItem(ServerPlayer opponent, ServerPlayer challenger, int count) {
        Result check = validateAcceptance(opponent, challenger);
        if (!check.success()) return check;
        try {
            transactHeldItem(opponent, count, "item counter-stake escrow", (stake, ignored) -> {
                pending = pending.withOpponentStake(stake);
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        notifyCounterStake(opponent, challenger);
        return Result.ok("Your item is in escrow. Waiting for the challenger to confirm.");
    }

    /**
     * The confirmation must carry accepting=true and name this challenger as the peer, so only a
     * warning from warnAcceptFull for this challenge is accepted.
     */
    public Result acceptFull(ServerPlayer opponent, ServerPlayer challenger) {
        Result check = validateAcceptance(opponent, challenger);
        if (!check.success()) return check;
        if (!consumeFullInventoryConfirmation(opponent.m_20148_(), challenger.m_20148_(), true)) {
            return Result.error("Run /duel accept " + challenger.m_36316_().getName() + " full first and review the full-inventory warning.");
        }
        try {
            transactFullInventory(opponent, "full-inventory counter-stake escrow", (stake, ignored) -> {
                pending = pending.withOpponentStake(stake);
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        notifyCounterStake(opponent, challenger);
        return Result.ok("Your full vanilla inventory is in escrow. Waiting for confirmation.");
    }

    /**
     * Stores a 30-second confirmation with accepting=true, tied to the challenger. No inventory
     * changes until acceptFull consumes it.
     */
    public Result warnAcceptFull(ServerPlayer opponent, ServerPlayer challenger) {
        Result check = validateAcceptance(opponent, challenger);
        if (!check.success()) return check;
        fullInventoryConfirmations.put(opponent.m_20148_(), new FullInventoryConfirmationPolicy.Confirmation(
                challenger.m_20148_(), true, System.currentTimeMillis() + 30_000L));
        opponent.m_213846_(fullInventoryWarning("counter-stake",
                "/duel accept " + challenger.m_36316_().getName() + " full confirm"));
        return Result.ok("Nothing has been escrowed yet. Confirm only if you accept the full-inventory risk.");
    }

    /**
     * The updated challenge, including its confirmation deadline, is computed before the debit and
     * assigned only in the commit step, after the balance has been set.
     */
    public Result acceptBalance(ServerPlayer opponent, ServerPlayer challenger, long amount) {
        Result check = validateAcceptance(opponent, challenger);
        if (!check.success()) return check;
        Result amountCheck = validateAmount(amount);
        if (!amountCheck.success()) return amountCheck;
        PendingChallenge updated = pending.withOpponentStake(new Stake.BalanceStake(amount));
        try {
            transactBalance(opponent.m_20148_(), -amount, "counter-stake escrow", () -> {
                pending = updated;
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        notifyCounterStake(opponent, challenger);
        return Result.ok("Your " + amount + " balance stake is in escrow. Waiting for confirmation.");
    }

    /**
     * Only the pending challenger can confirm, and only after a counter-stake exists. If the arena
     * is not ready, the challenge stays pending until its deadline. The kit is checked again
     * because it may have been deleted or edited since the challenge.
     */
    public Result confirm(ServerPlayer challenger, ServerPlayer opponent) {
        if (pending == null || !pending.challenger().equals(challenger.m_20148_())
                || !pending.opponent().equals(opponent.m_20148_()) || pending.opponentStake() == null) {
            return Result.error("There is no counter-stake from that player to confirm.");
        }
        if (!arenaAvailableForStart()) return Result.error("The arena is not ready.");
        String chosenKit = challengeKits.get(challenger.m_20148_());
        if (chosenKit != null && !chosenKit.isEmpty()) {
            if (DuelSavedData.get(server).kit(chosenKit) == null) {
                cancelPending("The selected duel kit no longer exists.");
                return Result.error("The selected duel kit no longer exists; the challenge was cancelled safely.");
            }
            if (!isKitSafe(chosenKit)) {
                cancelPending("The selected duel kit contains unsafe portable storage.");
                return Result.error("The selected kit is unsafe and the challenge was cancelled safely.");
            }
        }
        start(challenger, opponent);
        return Result.ok("Duel started.");
    }

    /**
     * The pending challenge is checked first. Otherwise only the first queued entry involving the
     * player is removed per call, and its challenger is refunded, handed any claimable items, and
     * paid any balance claims.
     */
    public Result declineOrCancel(ServerPlayer player) {
        if (pending != null && pending.contains(player.m_20148_())) {
            cancelPending("The duel request was cancelled.");
            return Result.ok("Duel request cancelled and escrow refunded.");
        }
        Iterator<PendingChallenge> iterator = queued.iterator();
        while (iterator.hasNext()) {
            PendingChallenge queuedChallenge = iterator.next();
            if (!queuedChallenge.contains(player.m_20148_())) continue;
            iterator.remove();
            challengeKits.remove(queuedChallenge.challenger());
            refund(queuedChallenge.challenger(), queuedChallenge.challengerStake(), "queued challenge cancellation");
            sendTo(queuedChallenge.challenger(), "§eQueued duel cancelled; the escrowed stake was refunded.");
            sendTo(queuedChallenge.opponent(), "§eA queued duel involving you was cancelled.");
            saveRuntime();
            DuelSavedData.flush(server);
            deliverQueuedItems(queuedChallenge.challenger());
            processBalanceClaims();
            notifyQueuePositions();
            return Result.ok("Queued duel cancelled and escrow refunded.");
        }
        return Result.error("You have no pending or queued duel request.");
    }

    /**
     * The forfeiting player's opponent is passed to finish as the winner.
     */
    public Result forfeit(ServerPlayer player) {
        if (active == null || !active.contains(player.m_20148_())) return Result.error("You are not in an active duel.");
        finish(active.other(player.m_20148_()), player.m_36316_().getName() + " forfeited the duel.");
        return Result.ok("You forfeited the duel.");
    }

    /**
     * Bets are refused for duelists, after bettingClosesAt, as a second bet from the same bettor,
     * or outside 1 to maximumSpectatorBet. If the duel has ended by the time the commit runs, the
     * throw makes transactBalance record the transaction as unresolved and the bet is not
     * recorded.
     */
    public Result bet(ServerPlayer bettor, ServerPlayer duelist, long amount) {
        if (active == null) return Result.error("There is no active duel to bet on.");
        if (!active.contains(duelist.m_20148_())) return Result.error("That player is not in the active duel.");
        if (active.contains(bettor.m_20148_())) return Result.error("Duelists cannot bet on their own match.");
        if (System.currentTimeMillis() >= active.bettingClosesAt()) return Result.error("Betting for this duel is closed.");
        if (active.bets().stream().anyMatch(existing -> existing.bettor().equals(bettor.m_20148_()))) {
            return Result.error("You already placed a bet on this duel.");
        }
        if (amount < 1L || amount > DuelConfig.VALUES.maximumSpectatorBet.get()) {
            return Result.error("Balance bet must be between 1 and " + DuelConfig.VALUES.maximumSpectatorBet.get() + ".");
        }
        if (!DeceasedCraftEconomy.available()) return Result.error("Balance wagering requires a supported economy integration.");
        BalanceBet bet = new BalanceBet(bettor.m_20148_(), duelist.m_20148_(), amount);
        try {
            transactBalance(bettor.m_20148_(), -amount, "spectator bet escrow", () -> {
                if (active == null) throw new IllegalStateException("The duel ended before the bet was recorded");
                active = active.withBet(bet);
                saveRuntime();
            });
        } catch (RuntimeException exception) {
            return Result.error(exception.getMessage());
        }
        server.m_6846_().m_240416_(Component.m_237113_("§6[Duels] §e"
                + bettor.m_36316_().getName() + " bet " + amount + " balance on "
                + duelist.m_36316_().getName() + "."), false);
        return Result.ok("Bet placed. Payouts use the final pari-mutuel pool; draws are refunded.");
    }

    /**
     * Stores the return point together with both duelists' UUIDs, so a later login can tell
     * whether the same duel is still running. The player is then switched to spectator mode above
     * the arena's spectator point, or above the inspection spawn when no spectator point is set.
     */
    public Result spectate(ServerPlayer player) {
        if (active == null) return Result.error("There is no active duel to spectate.");
        if (active.contains(player.m_20148_())) return Result.error("You are already fighting in this duel.");
        if (hasSpectatorReturn(player)) return Result.error("You are already spectating. Use /duel leave to return.");
        if (hasAdminReturn(player)) return Result.error("Leave arena inspection before spectating.");
        if (isInvolved(player.m_20148_())) return Result.error("You cannot spectate while involved in another duel.");

        ServerLevel arenaLevel = server.m_129880_(ArenaService.DIMENSION);
        if (arenaLevel == null) return Result.error("The duel dimension is unavailable.");
        CompoundTag stored = SpectatorReturnLocation.capture(player).save();
        stored.m_128362_("DuelFirst", active.first());
        stored.m_128362_("DuelSecond", active.second());
        player.getPersistentData().m_128365_(SPECTATOR_RETURN_KEY, stored);

        ArenaSettings settings = DuelSavedData.get(server).arena(ArenaId.ONE_V_ONE);
        BlockPos anchor = settings.spectator() != null ? settings.spectator() : arena.inspectionSpawn(arenaLevel);
        // The viewpoint is 12 blocks above the anchor, capped at two below arenaLevel.m_151558_().
        // For example, an anchor at y 70 gives y 82 unless the cap is lower.
        BlockPos viewpoint = new BlockPos(anchor.m_123341_(), Math.min(arenaLevel.m_151558_() - 2, anchor.m_123342_() + 12), anchor.m_123343_());
        player.m_143403_(GameType.SPECTATOR);
        player.m_8999_(arenaLevel, viewpoint.m_123341_() + 0.5D, viewpoint.m_123342_() + 0.5D, viewpoint.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
        focusFirstAvailable(player);
        return Result.ok("Now spectating. Use /duel leave to return.");
    }

    /** Cycles a spectator's camera between the living arena participants. */
    public Result cycleSpectator(ServerPlayer spectator, int direction) {
        if (!spectator.m_5833_() || (!hasSpectatorReturn(spectator) && !arena.isArenaLevel(spectator.m_9236_()))) {
            return Result.error("You are not an arena spectator.");
        }
        List<ServerPlayer> targets = validSpectatorTargets();
        if (targets.isEmpty()) {
            // With no valid targets the camera is pointed back at the spectator before the error
            // is returned.
            spectator.m_9213_(spectator);
            return Result.error("No living arena participants are available.");
        }
        // Finds the target the spectator's camera is on. If it is on none, a negative direction
        // picks the last target and any other direction the first. Otherwise the index wraps: with
        // 3 targets, index 0 and direction -1 give floorMod(-1, 3) = 2.
        int currentIndex = -1;
        for (int i = 0; i < targets.size(); i++) if (targets.get(i).equals(spectator.m_8954_())) currentIndex = i;
        int next = currentIndex < 0
                ? (direction < 0 ? targets.size() - 1 : 0)
                : Math.floorMod(currentIndex + (direction < 0 ? -1 : 1), targets.size());
        ServerPlayer viewed = targets.get(next);
        spectator.m_9213_(viewed);
        return Result.ok("Now watching " + viewed.m_36316_().getName() + ".");
    }

    /** Focuses an arena spectator's camera on a living participant. */
    public Result focusSpectator(ServerPlayer spectator, ServerPlayer target) {
        // The caller must be in spectator mode and either hold a spectator return point or already
        // be in an arena level, which admits spectators that this class did not place.
        if (!spectator.m_5833_() || (!hasSpectatorReturn(spectator) && !arena.isArenaLevel(spectator.m_9236_()))) {
            return Result.error("You are not an arena spectator.");
        }
        // Targets are compared by UUID against validSpectatorTargets, so a duelist who has died or
        // left the arena level cannot be focused.
        if (validSpectatorTargets().stream().noneMatch(player -> player.m_20148_().equals(target.m_20148_()))) {
            return Result.error("That player is not a living participant in the active arena match.");
        }
        spectator.m_9213_(target);
        return Result.ok("Now watching " + target.m_36316_().getName() + ".");
    }

    public Result leaveSpectating(ServerPlayer player) {
        return returnSpectator(player, "Returned to your pre-spectator location.");
    }

    public boolean isSpectator(ServerPlayer player) {
        return hasSpectatorReturn(player);
    }

    /**
     * Deaths outside the active duel are ignored. The first death is held for tick. A second,
     * different duelist dying before that tick is a draw, and a repeated death of the same duelist
     * changes nothing.
     */
    public void playerDied(ServerPlayer player) {
        if (active == null || !active.contains(player.m_20148_())) return;
        if (pendingDeath == null) pendingDeath = player.m_20148_();
        else if (!pendingDeath.equals(player.m_20148_())) {
            pendingDeath = null;
            finish(null, "Both duelists were defeated in the same tick. Both stakes were refunded.");
        }
    }

    /**
     * The grace period runs from this timestamp. The change is saved so a restart keeps it, and
     * both duelists are told when the missing one must return by.
     */
    public void playerLoggedOut(ServerPlayer player) {
        if (active == null || !active.contains(player.m_20148_())) return;
        active = active.withDisconnect(player.m_20148_(), System.currentTimeMillis());
        DuelSavedData.get(server).addAudit(player.m_20148_(), "1v1.disconnect", "grace=" + DuelConfig.VALUES.reconnectGraceSeconds.get());
        saveRuntime();
        broadcast("§e" + player.m_36316_().getName() + " disconnected and has "
                + DuelConfig.VALUES.reconnectGraceSeconds.get() + " seconds to return.");
    }

    /**
     * Item intents are recovered first, so interrupted escrows restore the inventory before any
     * spectator, recovery or duel logic acts on it. A spectator whose duel has ended is sent back,
     * while one whose duel continues is put back into spectator mode.
     */
    public void playerLoggedIn(ServerPlayer player) {
        KitEditor.recover(player);
        recoverItemIntents(player);
        if (hasSpectatorReturn(player)) {
            if (!spectatorMatchesActive(player)) {
                Result returned = returnSpectator(player, "The duel ended while you were offline; you were returned safely.");
                if (!returned.success()) {
                    CalteDexDuelsMod.LOGGER.error("Could not return offline duel spectator {}: {}",
                            player.m_36316_().getName(), returned.message());
                } else player.m_213846_(Component.m_237113_("§e" + returned.message()));
            } else player.m_143403_(GameType.SPECTATOR);
        }
        PlayerSnapshot recoverySnapshot = recovery.get(player.m_20148_());
        if (recoverySnapshot != null) {
            // A finished duelist is not restored while the 1v1 arena is still resetting. They are
            // held as a spectator, and tick or arenaResetCompleted releases them later.
            if (arena.isResetting(ArenaId.ONE_V_ONE)) {
                MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.ONE_V_ONE);
                player.m_213846_(Component.m_237113_("§eYour duel inventory is secured while the arena finishes resetting."));
            } else releaseRecoveryPlayer(player, recoverySnapshot);
        }
        // An inspection return point is cleared automatically only when a duel is active. If the
        // return fails, the tag stays for staff.
        if (active != null && hasAdminReturn(player)) {
            Result returned = adminLeave(player);
            if (returned.success()) {
                player.m_213846_(Component.m_237113_("§eAn active duel started while you were offline, so your arena inspection ended automatically."));
            } else {
                // The return point stays saved so staff can recover it manually.
                CalteDexDuelsMod.LOGGER.error("Could not return arena visitor {} during login: {}",
                        player.m_36316_().getName(), returned.message());
            }
        }
        // Reaching this point means the grace period had not yet been forfeited by tick, because
        // that forfeit would have ended the duel. Writing 0L clears the disconnect timestamp.
        if (active == null || !active.contains(player.m_20148_())) return;
        active = active.withDisconnect(player.m_20148_(), 0L);
        DuelSavedData.get(server).addAudit(player.m_20148_(), "1v1.reconnect", "returned before deadline");
        saveRuntime();
        player.m_213846_(Component.m_237113_("§aYou rejoined the active duel."));
    }

    /**
     * Returns the number of claim stacks moved into the inventory. It stops at the first claim
     * that has no room.
     */
    public int claim(ServerPlayer player) {
        return deliverClaimsSafely(player);
    }

    /**
     * Reports only when at least one stack arrived, so players with no claims see nothing.
     */
    public void deliverLoginClaims(ServerPlayer player) {
        int delivered = deliverClaimsSafely(player);
        if (delivered > 0) player.m_213846_(Component.m_237113_("§aDelivered "
                + delivered + " pending duel wager stack(s)."));
    }

    public int pendingClaims(ServerPlayer player) {
        return DuelSavedData.get(player.m_20194_()).pendingClaimCount(player.m_20148_());
    }

    /** Queues a balance reward claim for the player and records it in the audit log. */
    public void grantBalanceReward(UUID player, long amount, String auditReason) {
        // Amounts below 1 are ignored. The credit is not paid here: it waits in the balance claims
        // until processBalanceClaims runs, for example through processQueuedBalanceRewards.
        if (amount < 1L) return;
        DuelSavedData.get(server).addBalanceClaim(player, amount);
        DuelSavedData.get(server).addAudit(player, "balance.reward", auditReason + " amount=" + amount);
    }

    public void processQueuedBalanceRewards() { processBalanceClaims(); }

    /**
     * Acts only on a spectator who is now outside every arena level. Moves within the duel
     * dimension keep them spectating.
     */
    public void spectatorChangedDimension(ServerPlayer player) {
        if (!hasSpectatorReturn(player) || arena.isArenaLevel(player.m_9236_())) return;
        Result returned = returnSpectator(player, "Spectating ended because you left the duel dimension.");
        player.m_213846_(Component.m_237113_((returned.success() ? "§e" : "§c") + returned.message()));
    }

    /**
     * Positions are 1-based in queue order. Only the challenger's stake is shown, since queued
     * opponents have none yet.
     */
    public List<String> queueLines() {
        List<String> lines = new ArrayList<>();
        int position = 1;
        for (PendingChallenge challenge : queued) {
            lines.add(position++ + ". " + name(challenge.challenger()) + " vs " + name(challenge.opponent())
                    + " — " + describe(challenge.challengerStake()));
        }
        return lines;
    }

    /**
     * Checks the active duel, then the pending challenge, then the queue. The queue position
     * counts every entry ahead of the player's first match.
     */
    public String queueStatus(ServerPlayer player) {
        if (active != null && active.contains(player.m_20148_())) return "Your duel is active.";
        if (pending != null && pending.contains(player.m_20148_())) {
            return "Your challenge is at the front and awaiting a response or confirmation.";
        }
        int position = 1;
        for (PendingChallenge challenge : queued) {
            if (challenge.contains(player.m_20148_())) {
                return "Queue position " + position + "/" + queued.size() + ": "
                        + name(challenge.challenger()) + " vs " + name(challenge.opponent())
                        + ", stake " + describe(challenge.challengerStake()) + ".";
            }
            position++;
        }
        return "You are not in the duel queue.";
    }

    /**
     * Only queued entries are affected. A pending challenge must be withdrawn with declineOrCancel
     * instead.
     */
    public Result leaveQueue(ServerPlayer player) {
        Iterator<PendingChallenge> iterator = queued.iterator();
        while (iterator.hasNext()) {
            PendingChallenge challenge = iterator.next();
            if (!challenge.contains(player.m_20148_())) continue;
            iterator.remove();
            challengeKits.remove(challenge.challenger());
            refund(challenge.challenger(), challenge.challengerStake(), "queue leave refund");
            sendTo(challenge.challenger(), "§eThe queued duel was left; its escrowed stake was refunded.");
            sendTo(challenge.opponent(), "§eA queued duel involving you was left.");
            saveRuntime();
            DuelSavedData.flush(server);
            deliverQueuedItems(challenge.challenger());
            processBalanceClaims();
            notifyQueuePositions();
            return Result.ok("Left the duel queue.");
        }
        return Result.error("You are not in the duel queue.");
    }

    /**
     * Inspection is refused while the player is already in the duel dimension or involved in a
     * duel, while any duel is pending, queued or active, while another online inspector is
     * present, and while the arena is preparing or resetting. The return point is stored before
     * the teleport.
     */
    public Result adminVisit(ServerPlayer player, ArenaId arenaId) {
        if (arena.isArenaLevel(player.m_9236_())) return Result.error("You are already in the duel dimension.");
        if (hasAdminReturn(player)) {
            return Result.error("You already have a saved arena inspection return point. Use /dueladmin leave first.");
        }
        if (isInvolved(player.m_20148_())) return Result.error("You cannot inspect the arena while involved in a duel.");
        if (pending != null || active != null || !queued.isEmpty()) {
            return Result.error("The arena cannot be inspected while a duel is pending, queued, or active.");
        }
        if (hasOnlineAdminVisitor()) return Result.error("Another administrator is already inspecting the duel arena.");
        if (arena.isPreparing()) return Result.error("Arena preparation is still in progress. Wait for it to finish before visiting.");
        if (arena.isResetting()) return Result.error("The arena is currently resetting.");
        DuelSavedData data = DuelSavedData.get(server);
        ServerLevel level = server.m_129880_(arenaId.dimension());
        if (level == null) return Result.error("The duel dimension is unavailable.");
        BlockPos spawn = arena.inspectionSpawn(level);
        // An unconfigured arena may still be visited, so staff can set it up. The flag only
        // changes the message.
        boolean unconfigured = !data.arena(arenaId).ready();
        player.getPersistentData().m_128365_(ADMIN_RETURN_KEY, AdminReturnLocation.capture(player).save());
        player.m_8999_(level, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
        player.m_20091_();
        return Result.ok(unconfigured
                ? "Entered the unconfigured " + arenaId.commandName()
                        + " arena. Set its spawns, spectator point, border, validate, and publish it before use."
                : "Entered the " + arenaId.commandName() + " arena for inspection. Use /dueladmin leave to return.");
    }

    /**
     * The return tag is removed only after the teleport. An unreadable tag or an unloaded
     * destination leaves it in place, and hasOnlineAdminVisitor keeps treating the player as an
     * inspector while they stay in the arena.
     */
    public Result adminLeave(ServerPlayer player) {
        if (!hasAdminReturn(player)) return Result.error("You do not have an active arena inspection return point.");
        AdminReturnLocation location;
        try {
            location = AdminReturnLocation.load(player.getPersistentData().m_128469_(ADMIN_RETURN_KEY));
        } catch (RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Invalid arena inspection return point for {}", player.m_36316_().getName(), exception);
            return Result.error("Your saved return point is invalid; ask staff to inspect the server log before clearing it.");
        }
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(location.dimension()));
        ServerLevel destination = server.m_129880_(dimension);
        if (destination == null) return Result.error("Your saved return dimension is currently unavailable.");
        player.m_8999_(destination, location.x(), location.y(), location.z(), location.yaw(), location.pitch());
        player.f_19789_ = 0.0F;
        player.m_20091_();
        player.getPersistentData().m_128473_(ADMIN_RETURN_KEY);
        return Result.ok("Returned to your saved pre-inspection location.");
    }

    /**
     * Conditions are reported in priority order, so a paused recovery hides every other state and
     * an active duel hides the pending challenge and the queue.
     */
    public String status() {
        if (recoveryPaused) return "Duel recovery is paused for economy reconciliation and a server restart.";
        if (arena.isPreparing()) return "Arena preparation is in progress.";
        if (arena.isResetting()) return "Arena reset is in progress.";
        if (hasOnlineAdminVisitor()) return "The arena is being inspected by an administrator.";
        if (active != null) return "A duel is active between " + name(active.first()) + " and " + name(active.second()) + ".";
        if (pending != null) return "A challenge is pending between " + name(pending.challenger()) + " and " + name(pending.opponent())
                + ". Queue: " + queued.size() + "/" + DuelConfig.VALUES.maximumQueuedChallenges.get() + ".";
        if (!queued.isEmpty()) return "The arena is becoming available. Queue: " + queued.size() + "/"
                + DuelConfig.VALUES.maximumQueuedChallenges.get() + ".";
        return DuelSavedData.get(server).arena(ArenaId.ONE_V_ONE).ready()
                ? "1v1 arena is ready." : "1v1 arena is not published and ready.";
    }

    /**
     * The queue is emptied first, because cancelPending calls promoteNext, which would otherwise
     * activate the next queued challenge. The active duel is then settled as a draw.
     */
    public void adminCancel() {
        while (!queued.isEmpty()) {
            PendingChallenge challenge = queued.removeFirst();
            challengeKits.remove(challenge.challenger());
            refund(challenge.challenger(), challenge.challengerStake(), "admin queue cancellation");
            sendTo(challenge.challenger(), "§eAn administrator cancelled the duel queue; your stake was refunded.");
            sendTo(challenge.opponent(), "§eAn administrator cancelled a queued duel involving you.");
        }
        if (pending != null) cancelPending("An administrator cancelled the pending duel.");
        if (active != null) finish(null, "An administrator cancelled the duel. Both stakes were refunded.");
        saveRuntime();
        DuelSavedData.flush(server);
        processBalanceClaims();
    }

    /**
     * Rejects self-duels, targets who turned challenges off, an unready arena, an inspector
     * present, unresolved economy transactions, and players already involved. The queue-size limit
     * applies only when the new challenge would actually be queued.
     */
    private Result validateChallenge(ServerPlayer challenger, ServerPlayer target) {
        if (challenger.m_20148_().equals(target.m_20148_())) return Result.error("You cannot duel yourself.");
        if (!DuelPreferences.acceptsChallenges(target.getPersistentData())) {
            return Result.error(target.m_36316_().getName() + " is not accepting duel challenges.");
        }
        if (!DuelSavedData.get(server).arena(ArenaId.ONE_V_ONE).ready()) return Result.error("The 1v1 arena has not been published and opened.");
        if (hasOnlineAdminVisitor()) return Result.error("The duel arena is temporarily closed for administrative inspection.");
        if (!DuelSavedData.get(server).unresolvedTransactions().isEmpty()) {
            return Result.error("Duels are paused for economy reconciliation.");
        }
        if (isInvolved(challenger.m_20148_()) || isInvolved(target.m_20148_())) {
            return Result.error("One of those players already has a pending, queued, or active duel.");
        }
        if (arenaBusy() && queued.size() >= DuelConfig.VALUES.maximumQueuedChallenges.get()) {
            return Result.error("The duel queue is full.");
        }
        return Result.ok("");
    }

    /**
     * Returns an error unless this exact pair is the pending challenge and the opponent has not
     * yet staked. Every accept method calls this before escrowing anything.
     */
    private Result validateAcceptance(ServerPlayer opponent, ServerPlayer challenger) {
        if (pending == null || !pending.opponent().equals(opponent.m_20148_())
                || !pending.challenger().equals(challenger.m_20148_())) return Result.error("That player has not challenged you.");
        if (pending.opponentStake() != null) return Result.error("You already submitted a counter-stake.");
        return Result.ok("");
    }

    /**
     * The range check runs before the economy availability check. Zero, negative amounts and
     * amounts above maximumBalanceStake are all refused.
     */
    private Result validateAmount(long amount) {
        if (amount < 1L || amount > DuelConfig.VALUES.maximumBalanceStake.get()) {
            return Result.error("Balance stake must be between 1 and " + DuelConfig.VALUES.maximumBalanceStake.get() + ".");
        }
        return DeceasedCraftEconomy.available() ? Result.ok("")
                : Result.error("Balance wagering requires a supported economy integration.");
    }

    /**
     * Unlike arenaBusy, this ignores pending and active but also requires no inspector, a loaded
     * duel dimension, and a published 1v1 arena. It decides whether a start or promotion can
     * happen right now.
     */
    private boolean arenaAvailableForStart() {
        return !arena.isPreparing()
                && !arena.isResetting()
                && !arena.isRecording()
                && !hasOnlineAdminVisitor()
                && !externalArenaBusy.getAsBoolean()
                && server.m_129880_(ArenaId.ONE_V_ONE.dimension()) != null
                && DuelSavedData.get(server).arena(ArenaId.ONE_V_ONE).ready();
    }

    /**
     * The baseline and both snapshots are captured before anything moves. The new state is then
     * saved and flushed before the players are touched, so a crash from here on is handled by
     * serverStarted's active-duel branch. Loadouts are applied after the teleports, and recording
     * starts last.
     */
    private void start(ServerPlayer first, ServerPlayer second) {
        DuelSavedData data = DuelSavedData.get(server);
        arena.captureBaseline(server);
        PlayerSnapshot firstSnapshot = PlayerSnapshot.capture(first);
        PlayerSnapshot secondSnapshot = PlayerSnapshot.capture(second);
        long now = System.currentTimeMillis();
        active = new ActiveDuel(first.m_20148_(), second.m_20148_(), pending.challengerStake(), pending.opponentStake(),
                firstSnapshot, secondSnapshot, now + DuelConfig.VALUES.matchSeconds.get() * 1000L,
                now + DuelConfig.VALUES.bettingSeconds.get() * 1000L,
                List.of(),
                0L,
                0L);
        // Removing the kit entry here leaves challengeKits with nothing for this pair, and
        // activeKit carries the choice for the match.
        activeKit = challengeKits.remove(first.m_20148_());
        pending = null;
        saveRuntime();
        DuelSavedData.flush(server);
        ServerLevel level = server.m_129880_(ArenaService.DIMENSION);
        if (level == null) throw new IllegalStateException("Duel arena dimension is unavailable");
        ArenaSettings settings = data.arena(ArenaId.ONE_V_ONE);
        first.m_143403_(GameType.SURVIVAL);
        second.m_143403_(GameType.SURVIVAL);
        teleport(first, level, settings.spawnOne());
        teleport(second, level, settings.spawnTwo());
        // A full-inventory stake emptied the player's slots during escrow. The staked stacks are
        // put back into their original slots for the fight, while item and balance stakes leave
        // the inventory alone.
        applyFullStakeLoadout(first, active.firstStake());
        applyFullStakeLoadout(second, active.secondStake());
        // A preset kit replaces the loadout for both players. Otherwise each player's own gear is
        // kept and only portable storage is stripped, with a count reported.
        if (activeKit != null && !activeKit.isEmpty()) {
            applyPresetKit(first, activeKit);
            applyPresetKit(second, activeKit);
        } else {
            notifyStripped(first, StorageItemPolicy.stripPersonalLoadout(first));
            notifyStripped(second, StorageItemPolicy.stripPersonalLoadout(second));
        }
        arena.setRecording(true);
        saveRuntime();
        broadcastDuelStarted(first, second);
    }

    /**
     * Clearing active first makes repeated calls return at the guard. Stakes and bets become
     * claims rather than direct deliveries, so winners receive items only when their recovery
     * completes.
     */
    private void finish(UUID winner, String reason) {
        if (active == null) return;
        ActiveDuel finished = active;
        active = null; activeKit = null; pendingDeath = null;
        arena.setRecording(false);
        recovery.put(finished.first(), finished.firstSnapshot());
        recovery.put(finished.second(), finished.secondSnapshot());
        ServerPlayer first = server.m_6846_().m_11259_(finished.first());
        ServerPlayer second = server.m_6846_().m_11259_(finished.second());
        // Offline duelists are skipped here. Their snapshot is in recovery, and playerLoggedIn
        // holds or releases them when they return.
        if (first != null) MatchPlayerSecurity.holdAsSpectator(first, server, ArenaId.ONE_V_ONE);
        if (second != null) MatchPlayerSecurity.holdAsSpectator(second, server, ArenaId.ONE_V_ONE);
        returnAllSpectators();
        // A null winner refunds each stake to its owner. Otherwise both stakes are awarded to the
        // winner.
        if (winner == null) {
            refund(finished.first(), finished.firstStake(), "draw refund");
            refund(finished.second(), finished.secondStake(), "draw refund");
        } else {
            award(winner, finished.firstStake());
            award(winner, finished.secondStake());
        }
        settleBets(finished.bets(), winner);
        // The sum of every bet amount. It is computed after settleBets but is independent of the
        // payouts.
        long spectatorPool = finished.bets().stream().mapToLong(BalanceBet::amount).sum();
        String scoreboard = reason + " | stakes: "
                + name(finished.first()) + "=" + describe(finished.firstStake()) + ", "
                + name(finished.second()) + "=" + describe(finished.secondStake())
                + " | spectator pool=" + spectatorPool;
        DuelSavedData.get(server).addMatchHistory("1v1", List.of(finished.first(), finished.second()),
                winner == null ? List.of() : List.of(winner), scoreboard);
        // The reset starts after recovery and claims are recorded, and everything is flushed
        // before players are messaged and balance claims are paid.
        arena.beginReset(server); saveRuntime();
        DuelSavedData.flush(server);
        sendTo(finished.first(), "§6" + reason + (winner == null ? "" : " Winner: " + name(winner) + "."));
        sendTo(finished.second(), "§6" + reason + (winner == null ? "" : " Winner: " + name(winner) + "."));
        if (winner != null) {
            UUID loser = finished.other(winner);
            server.m_6846_().m_240416_(Component.m_237113_(
                    "§6[Duels] §e" + name(winner) + " won a duel against " + name(loser) + "!"), false);
        }
        processBalanceClaims();
    }

    /**
     * Clears pending before refunding and messaging. Both sides are refunded (the opponent only if
     * they staked), offered their items when online and not in recovery, paid any balance claims,
     * and then the next queued challenge is promoted.
     */
    private void cancelPending(String message) {
        PendingChallenge cancelled = pending; pending = null;
        challengeKits.remove(cancelled.challenger());
        refund(cancelled.challenger(), cancelled.challengerStake(), "challenge refund");
        if (cancelled.opponentStake() != null) refund(cancelled.opponent(), cancelled.opponentStake(), "challenge refund");
        sendTo(cancelled.challenger(), "§e" + message);
        sendTo(cancelled.opponent(), "§e" + message);
        saveRuntime();
        DuelSavedData.flush(server);
        deliverQueuedItems(cancelled.challenger(), cancelled.opponent());
        processBalanceClaims();
        promoteNext();
    }

    /**
     * The only place a new challenge is stored. Callers run it inside their escrow commit, so a
     * failed escrow never leaves a challenge behind.
     */
    private void placeChallenge(PendingChallenge challenge, boolean queue) {
        if (queue) queued.addLast(challenge); else pending = challenge;
    }

    private Result queuedResult(ServerPlayer challenger, ServerPlayer target) {
        // The challenge was just appended, so the queue size equals its 1-based position.
        int position = queued.size();
        challenger.m_213846_(Component.m_237113_("§eYour stake is escrowed. Queue position: " + position + "."));
        target.m_213846_(Component.m_237113_("§e" + challenger.m_36316_().getName()
                + " queued a duel challenge for you at position " + position + "."));
        return Result.ok("Duel queued in position " + position + ". The response timer begins when it reaches the front.");
    }

    /**
     * Any of these conditions sends a new challenge to the queue. The check ignores the inspector
     * and readiness conditions that arenaAvailableForStart also checks.
     */
    private boolean arenaBusy() {
        return pending != null || active != null || arena.isPreparing() || arena.isResetting()
                || arena.isRecording() || externalArenaBusy.getAsBoolean();
    }

    /**
     * A player counts only while holding the admin return tag and standing in an arena level, so a
     * stale tag on a player elsewhere does not close the arena.
     */
    private boolean hasOnlineAdminVisitor() {
        if (server == null) return false;
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            if (hasAdminReturn(online) && arena.isArenaLevel(online.m_9236_())) return true;
        }
        return false;
    }

    private static boolean hasAdminReturn(ServerPlayer player) {
        return player.getPersistentData().m_128425_(ADMIN_RETURN_KEY, Tag.TAG_COMPOUND);
    }

    /**
     * Checks the pending challenge, the active duel and every queued entry. One player can
     * therefore appear in at most one challenge or duel at a time.
     */
    private boolean isInvolved(UUID player) {
        if (pending != null && pending.contains(player)) return true;
        if (active != null && active.contains(player)) return true;
        for (PendingChallenge challenge : queued) if (challenge.contains(player)) return true;
        return false;
    }

    /**
     * Called by the arena's tick when a reset finishes. Players are restored first, then the state
     * is persisted, and only then can a queued challenge take the arena.
     */
    private void arenaResetCompleted() {
        releaseRecoveryPlayers();
        saveRuntime();
        DuelSavedData.flush(server);
        promoteNext();
    }

    /**
     * Entries are popped from the front. An entry whose challenger or opponent is offline is
     * refunded and dropped, and the loop continues. The first entry with both players online
     * becomes pending with a fresh response deadline, and the method returns at that point.
     */
    private void promoteNext() {
        if (pending != null || active != null || !arenaAvailableForStart()) return;
        while (!queued.isEmpty()) {
            PendingChallenge next = queued.removeFirst();
            ServerPlayer challenger = server.m_6846_().m_11259_(next.challenger());
            ServerPlayer opponent = server.m_6846_().m_11259_(next.opponent());
            if (challenger != null && opponent != null) {
                pending = next.activate(); saveRuntime();
                DuelSavedData.flush(server);
                notifyQueuePositions(); notifyChallenge(challenger, opponent);
                challenger.m_213846_(Component.m_237113_("§aYour queued duel is now ready for a counter-stake."));
                opponent.m_213846_(Component.m_237113_("§aYour queued duel is now ready. Submit your counter-stake."));
                return;
            }
            challengeKits.remove(next.challenger());
            refund(next.challenger(), next.challengerStake(), "unavailable queued challenge refund");
            sendTo(next.challenger(), "§eYour queued duel could not start and its stake was refunded.");
            sendTo(next.opponent(), "§eA queued duel involving you could not start.");
        }
        // Reached only when the queue ran out without a promotion. Refunds from dropped entries
        // are saved, flushed and paid.
        saveRuntime();
        DuelSavedData.flush(server);
        processBalanceClaims();
    }

    private void refund(UUID player, Stake stake, String reason) {
        award(player, stake, reason);
    }

    private void award(UUID player, Stake stake) {
        award(player, stake, "duel payout");
    }

    /**
     * Each bet becomes a balance claim for its bettor. The claims are paid by the next
     * processBalanceClaims.
     */
    private void refundBets(List<BalanceBet> bets, String reason) {
        for (BalanceBet bet : bets) {
            DuelSavedData.get(server).addBalanceClaim(bet.bettor(), bet.amount());
        }
        if (!bets.isEmpty()) {
            CalteDexDuelsMod.LOGGER.info("Queued {} spectator bet refund(s) for {}", bets.size(), reason);
        }
    }

    /**
     * ParimutuelPayouts.settle computes a map from bettor to amount using the recorded bets and
     * the winner. A null winner is passed for draws, and the announcement for that case says the
     * bets were refunded.
     */
    private void settleBets(List<BalanceBet> bets, UUID winner) {
        Map<UUID, Long> payouts = ParimutuelPayouts.settle(bets.stream()
                .map(bet -> new ParimutuelPayouts.Bet(bet.bettor(), bet.selection(), bet.amount()))
                .toList(), winner);
        DuelSavedData data = DuelSavedData.get(server);
        // Every payout becomes a balance claim for that bettor, paid later by
        // processBalanceClaims.
        payouts.forEach(data::addBalanceClaim);
        if (!bets.isEmpty()) {
            long pool = bets.stream().mapToLong(BalanceBet::amount).sum();
            server.m_6846_().m_240416_(winner == null
                    ? Component.m_237113_("§6[Duels] §eAll " + bets.size() + " spectator bet(s) were refunded after the draw.")
                    : Component.m_237113_("§6[Duels] §eSettling a " + pool + " balance spectator pool across winning bets."), false);
        }
    }

    /**
     * An item stake becomes one claim, an inventory stake one claim per slot stack, and a balance
     * stake one balance claim. NoStake matches no branch and awards nothing.
     */
    private void award(UUID player, Stake stake, String reason) {
        DuelSavedData data = DuelSavedData.get(server);
        if (stake instanceof Stake.ItemStake itemStake) data.addClaim(player, itemStake.stack());
        else if (stake instanceof Stake.InventoryStake inventory) {
            for (ItemStack itemStack : inventory.stacks()) data.addClaim(player, itemStack);
        }
        else if (stake instanceof Stake.BalanceStake balance) data.addBalanceClaim(player, balance.amount());
    }

    /**
     * Iterates over a copy because releaseRecoveryPlayer removes completed entries from recovery.
     * Offline players are skipped until they log in.
     */
    private void releaseRecoveryPlayers() {
        if (arena.isResetting(ArenaId.ONE_V_ONE)) return;
        for (Map.Entry<UUID, PlayerSnapshot> entry : List.copyOf(recovery.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) releaseRecoveryPlayer(player, entry.getValue());
        }
    }

    private void releaseRecoveryPlayer(ServerPlayer player, PlayerSnapshot snapshot) {
        // Checked before advance so the notice is sent only on the first incomplete attempt, not
        // on every tick that retries.
        boolean firstAttempt = !safeReturns.recovering(player.m_20148_());
        // advance may need several calls before it reports COMPLETE. Until then the entry stays in
        // recovery and the player's claims stay stored.
        if (safeReturns.advance(server, player, snapshot, "1v1") != SafePlayerReturn.Result.COMPLETE) {
            if (firstAttempt) {
                player.m_213846_(Component.m_237113_("§eYour duel is over. Verifying a safe return location before restoring your inventory."));
            }
            return;
        }
        recovery.remove(player.m_20148_());
        // Persist the completed return before delivering any duel winnings.
        saveRuntime();
        DuelSavedData.flush(server);
        deliverAvailableClaims(player, DuelSavedData.get(server));
        player.m_213846_(Component.m_237113_("§eYour original inventory and location were restored safely."));
    }

    /**
     * Players who are offline or still in recovery are skipped. Their claims stay stored until
     * login or until the snapshot has been restored.
     */
    private void deliverQueuedItems(UUID... players) {
        DuelSavedData data = DuelSavedData.get(server);
        for (UUID uuid : players) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null || recovery.containsKey(uuid)) continue;
            deliverAvailableClaims(player, data);
        }
    }

    /**
     * After delivering what fits, any remaining claim stacks are counted and the player is told to
     * free space and use /duel claim.
     */
    private void deliverAvailableClaims(ServerPlayer player, DuelSavedData data) {
        deliverClaimsSafely(player);
        int remaining = data.pendingClaimCount(player.m_20148_());
        if (remaining > 0) {
            player.m_213846_(Component.m_237113_("§eYour inventory could not hold the full duel reward. "
                    + remaining + " stack(s) are safely stored; make space and use /duel claim."));
        }
    }

    /**
     * Claims are delivered in order until none are left or the first one cannot be placed. For
     * example, with three claims and room for two, two are delivered and the loop stops at the
     * third. Each delivery is an item intent whose commit removes exactly that claim.
     */
    private int deliverClaimsSafely(ServerPlayer player) {
        DuelSavedData data = DuelSavedData.get(player.m_20194_());
        int delivered = 0;
        while (true) {
            ItemStack next = data.firstClaim(player.m_20148_());
            if (next.m_41619_()) return delivered;
            // The planner works on copies of the main inventory list, so planning never alters
            // live slots. Only transactItems applies the resulting changes.
            List<ItemStack> slots = player.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
            List<DuelSavedData.SlotChange> changes = ClaimDeliveryPlanner.plan(slots, next);
            // An empty plan means the stack does not fit. The loop stops rather than skipping to
            // later claims, so claims are always delivered in order.
            if (changes.isEmpty()) break;
            transactItems(player, changes, "duel claim delivery",
                    ignored -> data.removeFirstClaim(player.m_20148_(), next));
            delivered++;
        }
        return delivered;
    }

    /**
     * Nothing is paid while any unresolved transaction or open economy intent exists. On the first
     * failed payout the claim is recorded as unresolved and the loop stops, which then blocks all
     * later payouts and new challenges.
     */
    private void processBalanceClaims() {
        DuelSavedData data = DuelSavedData.get(server);
        if (!data.unresolvedTransactions().isEmpty() || !data.economyIntents().isEmpty()) return;
        for (Map.Entry<UUID, Long> claim : data.balanceClaims().entrySet()) {
            try {
                transactBalance(claim.getKey(), claim.getValue(), "duel balance payout",
                        () -> data.removeBalanceClaim(claim.getKey(), claim.getValue()));
            } catch (RuntimeException exception) {
                data.recordUnresolved("Payout for " + claim.getKey() + " failed: " + exception.getMessage());
                DuelSavedData.flush(server);
                CalteDexDuelsMod.LOGGER.error("Unresolved duel economy payout for {}", claim.getKey(), exception);
                return;
            }
        }
    }

    /**
     * Writes the intent with the balance before and the target after to disk before setting the
     * balance, then runs commitState and completes the intent. On failure the intent stays open
     * and an unresolved entry is added, so a restart finds it and pauses. The exception is then
     * rethrown to the caller.
     */
    private void transactBalance(UUID player, long delta, String context, Runnable commitState) {
        DuelSavedData data = DuelSavedData.get(server);
        long before = DeceasedCraftEconomy.balance(server, player);
        // A negative delta becomes a debit of its magnitude: delta -200 calls
        // BalanceMath.debit(before, 200). negateExact throws for Long.MIN_VALUE, and that happens
        // before any intent is written.
        long target = delta < 0
                ? BalanceMath.debit(before, Math.negateExact(delta))
                : BalanceMath.credit(before, delta);
        DuelSavedData.EconomyIntent intent = data.beginEconomyIntent(player, before, target, context);
        DuelSavedData.flush(server);
        try {
            // Sets an absolute target rather than applying a delta, so the recorded before and
            // target values fully describe what was written.
            DeceasedCraftEconomy.setExact(server, player, target);
            commitState.run();
            data.completeEconomyIntent(intent.id()); DuelSavedData.flush(server);
        } catch (RuntimeException exception) {
            data.recordUnresolved("Interrupted " + context + " for " + player + ": " + before + " -> " + target
                    + " (transaction " + intent.id() + ") - " + exception.getMessage());
            DuelSavedData.flush(server);
            throw exception;
        }
    }

    /**
     * Uses the selected hotbar slot. A count of zero or less takes the whole stack. For example,
     * holding 64 with a request of 10 stakes 10 and leaves 54; a request of 0 stakes all 64. Empty
     * hands, counts above the stack size and portable storage are refused before anything is
     * journaled.
     */
    private void transactHeldItem(ServerPlayer player, int requestedCount, String context,
                                  BiConsumer<Stake.ItemStake, UUID> commitState) {
        int slot = player.m_150109_().f_35977_;
        ItemStack original = player.m_150109_().m_8020_(slot).m_41777_();
        int count = requestedCount <= 0 ? original.m_41613_() : requestedCount;
        if (original.m_41619_() || count < 1 || count > original.m_41613_()) {
            throw new IllegalArgumentException("Hold the item stack you want to wager.");
        }
        ItemStack staked = original.m_41777_();
        if (StorageItemPolicy.isUnsafe(staked)) {
            throw new IllegalArgumentException("Portable storage, backpacks, and shulker boxes cannot be wagered.");
        }
        staked.m_41764_(count);
        ItemStack reduced = original.m_41777_();
        reduced.m_41774_(count);
        transactItems(player, List.of(new DuelSavedData.SlotChange(slot, original, reduced)), context,
                intentId -> commitState.accept(new Stake.ItemStake(staked), intentId));
    }

    /**
     * Escrows every occupied vanilla inventory slot, refusing before any slot changes if one of them
     * holds portable storage.
     */
    private void transactFullInventory(ServerPlayer player, String context,
                                       BiConsumer<Stake.InventoryStake, UUID> commitState) {
        // Every slot in the container is scanned. The first unsafe stack throws before any intent
        // exists.
        List<DuelSavedData.SlotChange> changes = new ArrayList<>();
        List<Stake.SlotStack> snapshots = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stored = player.m_150109_().m_8020_(slot);
            if (stored.m_41619_()) continue;
            if (StorageItemPolicy.isUnsafe(stored)) {
                throw new IllegalArgumentException("Remove backpacks, storage items, and shulker boxes before wagering a full inventory.");
            }
            // Each occupied slot goes from its stack to empty. The snapshot keeps the slot index
            // so applyFullStakeLoadout can put each stack back into the same slot.
            changes.add(new DuelSavedData.SlotChange(slot, stored, ItemStack.f_41583_));
            snapshots.add(new Stake.SlotStack(slot, stored));
        }
        if (snapshots.isEmpty()) throw new IllegalArgumentException("Your vanilla inventory is empty.");
        Stake.InventoryStake stake = new Stake.InventoryStake(snapshots);
        transactItems(player, changes, context, intentId -> commitState.accept(stake, intentId));
    }

    /** Journals both slot values before mutating the player's inventory; rolls the slots back on failure. */
    private void transactItems(ServerPlayer player, List<DuelSavedData.SlotChange> changes, String context,
                               Consumer<UUID> commitState) {
        DuelSavedData data = DuelSavedData.get(server);
        // Order: begin the intent and flush, apply the slots, run the commit, mark the intent
        // applied and flush, then complete it and flush. The applied flag tells recoverItemIntents
        // whether the commit finished before a crash. On failure the slots revert to their before
        // values and the intent is closed.
        DuelSavedData.ItemIntent intent = data.beginItemIntent(player.m_20148_(), changes, context);
        DuelSavedData.flush(server);
        try {
            applySlotChanges(player, changes, true);
            commitState.accept(intent.id());
            data.markItemIntentApplied(intent.id()); DuelSavedData.flush(server);
            data.completeItemIntent(intent.id()); DuelSavedData.flush(server);
        } catch (RuntimeException exception) {
            applySlotChanges(player, changes, false);
            data.completeItemIntent(intent.id());
            DuelSavedData.flush(server);
            throw exception;
        }
    }

    /**
     * Writes each change's after or before stack, skipping indexes beyond the container size, then
     * marks the inventory changed once and broadcasts the menu so the client sees the result.
     */
    private static void applySlotChanges(ServerPlayer player, List<DuelSavedData.SlotChange> changes, boolean after) {
        for (DuelSavedData.SlotChange change : changes) {
            if (change.slot() < player.m_150109_().m_6643_()) {
                player.m_150109_().m_6836_(change.slot(), after ? change.after() : change.before());
            }
        }
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    private void recoverItemIntents(ServerPlayer player) {
        DuelSavedData data = DuelSavedData.get(server);
        // Only this player's intents can be recovered, because the slots can be changed only while
        // the player is online. Other players' intents wait for their own login.
        List<DuelSavedData.ItemIntent> intents = data.itemIntents().stream()
                .filter(intent -> intent.playerId().equals(player.m_20148_())).toList();
        if (intents.isEmpty()) return;
        // Restores each interrupted transaction to the slot state its applied flag records.
        for (DuelSavedData.ItemIntent intent : intents) {
            boolean after = EscrowRecoveryDecision.itemSlotState(intent.applied())
                    == EscrowRecoveryDecision.SlotState.AFTER_ESCROW;
            applySlotChanges(player, intent.changes(), after);
            // Each recovered intent is closed after its slots are written. A single flush after
            // the loop persists them all.
            data.completeItemIntent(intent.id());
            CalteDexDuelsMod.LOGGER.warn("Recovered interrupted duel item transaction {} ({}) for {} using {} slot state",
                    intent.id(), intent.context(), player.m_36316_().getName(),
                    intent.applied() ? "committed" : "pre-escrow");
        }
        DuelSavedData.flush(server);
    }

    /**
     * Does nothing for item, balance or NoStake stakes. Inventory slots whose index exceeds the
     * container size are skipped.
     */
    private static void applyFullStakeLoadout(ServerPlayer player, Stake stake) {
        if (stake instanceof Stake.InventoryStake inventory) {
            for (Stake.SlotStack entry : inventory.slots()) {
                if (entry.slot() < player.m_150109_().m_6643_()) {
                    player.m_150109_().m_6836_(entry.slot(), entry.stack());
                }
            }
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Public and throwing. A missing or invalid kit raises IllegalStateException, which start does
     * not catch. The temporary loadout is cleared before the kit list is loaded into the
     * inventory.
     */
    public void applyPresetKit(ServerPlayer player, String name) {
        CompoundTag kit = DuelSavedData.get(server).kit(name);
        if (kit == null) throw new IllegalStateException("Duel kit disappeared before match start: " + name);
        KitValidator.Result validation = KitValidator.validate(kit);
        if (!validation.valid()) throw new IllegalStateException("Duel kit failed validation: " + name
                + " (" + validation.error() + ")");
        StorageItemPolicy.clearTemporaryLoadout(player);
        player.m_150109_().m_36035_(kit.m_128437_("Inventory", Tag.TAG_COMPOUND));
        player.f_36095_.m_38946_();
    }

    /**
     * Nothing is sent when nothing was stripped.
     */
    private static void notifyStripped(ServerPlayer player, int count) {
        if (count > 0) player.m_213846_(Component.m_237113_("§e" + count
                + " portable-storage stack(s) were secured and will be restored after the arena resets."));
    }

    private static void teleport(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Arrival heals the player fully and sets food to 20 and saturation to 5, so both duelists
        // start equal. The refill comes first, so the arena records these values on entry.
        player.m_21153_(player.m_21233_()); player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F); player.f_19789_ = 0.0F;
        // The player arrives at the centre of the block on X and Z, at the position's Y, with yaw
        // and pitch set to zero, so both duelists face the same way on arrival.
        player.m_8999_(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
    }

    private static boolean hasSpectatorReturn(ServerPlayer player) {
        return player.getPersistentData().m_128425_(SPECTATOR_RETURN_KEY, Tag.TAG_COMPOUND);
    }

    /**
     * Both stored duelist UUIDs must belong to the current active duel. A spectator saved during
     * an earlier duel with other players fails this check and is sent home.
     */
    private boolean spectatorMatchesActive(ServerPlayer player) {
        if (active == null || !hasSpectatorReturn(player)) return false;
        CompoundTag stored = player.getPersistentData().m_128469_(SPECTATOR_RETURN_KEY);
        return stored.m_128403_("DuelFirst") && stored.m_128403_("DuelSecond")
                && active.contains(stored.m_128342_("DuelFirst"))
                && active.contains(stored.m_128342_("DuelSecond"));
    }

    /**
     * An unreadable return tag is kept and an error returned. Otherwise the camera is reset to the
     * player, the tag is removed, the saved game mode is restored, and the player is moved back.
     * If the saved dimension is not loaded, server.m_129783_() supplies the level instead.
     */
    private Result returnSpectator(ServerPlayer player, String successMessage) {
        if (!hasSpectatorReturn(player)) return Result.error("You are not spectating a duel.");
        SpectatorReturnLocation location;
        try {
            location = SpectatorReturnLocation.load(player.getPersistentData().m_128469_(SPECTATOR_RETURN_KEY));
        } catch (RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Invalid spectator return point for {}", player.m_36316_().getName(), exception);
            return Result.error("Your spectator return point is invalid; ask staff to inspect the server log.");
        }
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(location.dimension()));
        ServerLevel destination = server.m_129880_(dimension);
        if (destination == null) destination = server.m_129783_();
        player.m_9213_(player);
        player.getPersistentData().m_128473_(SPECTATOR_RETURN_KEY);
        player.m_143403_(location.parsedGameMode());
        player.m_8999_(destination, location.x(), location.y(), location.z(), location.yaw(), location.pitch());
        player.f_19789_ = 0.0F;
        player.m_20091_();
        return Result.ok(successMessage);
    }

    private void returnAllSpectators() {
        // Iterates over a copy of the online list, so the loop does not rely on that list staying
        // unchanged while players are moved. Failures are logged and the player is left in place
        // with the tag.
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            if (!hasSpectatorReturn(player)) continue;
            Result returned = returnSpectator(player, "The duel ended; you were returned safely.");
            if (!returned.success()) {
                CalteDexDuelsMod.LOGGER.error("Could not return spectator {}: {}",
                        player.m_36316_().getName(), returned.message());
            } else player.m_213846_(Component.m_237113_("§e" + returned.message()));
        }
    }

    /**
     * Takes the supplier's players and keeps non-null ones that pass m_6084_ and are in an arena
     * level, removing duplicates while keeping the supplier's order. Cycling and focusing both
     * index into this list.
     */
    private List<ServerPlayer> validSpectatorTargets() {
        return spectatorTargets.get().stream()
                .filter(Objects::nonNull)
                .filter(ServerPlayer::m_6084_)
                .filter(player -> arena.isArenaLevel(player.m_9236_()))
                .distinct()
                .toList();
    }

    /**
     * Focuses the first valid target, or the spectator itself when there is none.
     */
    private void focusFirstAvailable(ServerPlayer spectator) {
        List<ServerPlayer> targets = validSpectatorTargets();
        spectator.m_9213_(targets.isEmpty() ? spectator : targets.get(0));
    }

    /**
     * Refreshes at most once per second. The seconds remaining round up: 1500 ms left gives
     * (1500+999)/1000 = 2, and a past end time is clamped to 0. Duelists and spectators receive
     * the HUD, and a spectator whose camera is on something other than a valid target is
     * refocused.
     */
    private void updateHud(long now) {
        if (server == null || active == null || now < nextHudAt) return;
        nextHudAt = now + 1_000L;
        long seconds = Math.max(0L, (active.endsAt() - now + 999L) / 1_000L);
        boolean reconnecting = active.firstDisconnectedAt() > 0L || active.secondDisconnectedAt() > 0L;
        String suffix = reconnecting ? " §cRECONNECT GRACE" : "";
        Component hud = Component.m_237113_("§6Duel §f" + name(active.first()) + " §7vs §f"
                + name(active.second()) + " §e" + seconds + "s" + suffix);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (active.contains(player.m_20148_()) || hasSpectatorReturn(player)) player.m_5661_(hud, true);
            if (hasSpectatorReturn(player)) {
                if (player.m_8954_() != player
                        && validSpectatorTargets().stream().noneMatch(target -> target.equals(player.m_8954_()))) {
                    focusFirstAvailable(player);
                }
            }
        }
    }

    /**
     * The bet buttons only suggest a command, so the player still types an amount. The spectate
     * button runs its command directly. The closing note repeats the configured betting window.
     */
    private void broadcastDuelStarted(ServerPlayer first, ServerPlayer second) {
        String names = first.m_36316_().getName() + " vs " + second.m_36316_().getName();
        MutableComponent announcement = Component.m_237113_("§6[Duels] §cDuel started: " + names + "! ");
        announcement.m_7220_(suggest("[BET " + first.m_36316_().getName() + "]",
                "/duel bet " + first.m_36316_().getName() + " ", "Enter a balance bet"));
        announcement.m_7220_(Component.m_237113_(" "));
        announcement.m_7220_(suggest("[BET " + second.m_36316_().getName() + "]",
                "/duel bet " + second.m_36316_().getName() + " ", "Enter a balance bet"));
        announcement.m_7220_(Component.m_237113_(" "));
        announcement.m_7220_(action("[SPECTATE]", "/duel spectate", "Watch safely in spectator mode"));
        announcement.m_7220_(Component.m_237113_(" §7(Betting closes in " + DuelConfig.VALUES.bettingSeconds.get() + "s)"));
        server.m_6846_().m_240416_(announcement, false);
    }

    /**
     * Reads pending, so it must run after the challenge is stored; promoteNext and the challenge
     * methods call it only in that order. Loadout challenges offer a single accept command built
     * from the stored kit, and wagered ones offer every counter-stake type.
     */
    private void notifyChallenge(ServerPlayer challenger, ServerPlayer target) {
        String challengerName = challenger.m_36316_().getName();
        if (pending.challengerStake() instanceof Stake.NoStake) {
            String kit = challengeKits.getOrDefault(challenger.m_20148_(), "");
            MutableComponent loadoutMessage = Component.m_237113_("§6" + challengerName + " challenged you to a "
                    + (kit.isEmpty() ? "personal-loadout" : "preset-kit " + kit) + " duel. ");
            String acceptCommand = kit.isEmpty()
                    ? "/duel accept " + challengerName + " own"
                    : "/duel accept " + challengerName + " kit " + kit;
            loadoutMessage.m_7220_(action("[ACCEPT]", acceptCommand, "Accept the same loadout rules"));
            loadoutMessage.m_7220_(Component.m_237113_(" "));
            loadoutMessage.m_7220_(action("[DECLINE]", "/duel cancel", "Decline the challenge"));
            target.m_213846_(loadoutMessage);
            return;
        }
        MutableComponent message = Component.m_237113_("§6" + challengerName + " challenged you to a wagered duel with "
                + describe(pending.challengerStake()) + ". Submit your counter-stake: ");
        message.m_7220_(action("[HELD ITEM]", "/duel accept " + challengerName + " item", "Wager the held stack"));
        message.m_7220_(Component.m_237113_(" "));
        message.m_7220_(action("[FULL INVENTORY]", "/duel accept " + challengerName + " full",
                "Review a warning before wagering every eligible inventory slot"));
        // The balance option is shown only while the economy integration reports it is available,
        // matching the check in validateAmount.
        if (DeceasedCraftEconomy.available()) {
            message.m_7220_(Component.m_237113_(" "));
            message.m_7220_(suggest("[BALANCE]", "/duel accept " + challengerName + " balance ", "Enter a balance amount"));
        }
        message.m_7220_(Component.m_237113_(" "));
        message.m_7220_(action("[DECLINE]", "/duel cancel", "Decline and refund the challenger"));
        target.m_213846_(message);
    }

    /**
     * Reads both stakes from pending, so it must run after the counter-stake has been recorded.
     * The buttons confirm or cancel with the opponent named.
     */
    private void notifyCounterStake(ServerPlayer opponent, ServerPlayer challenger) {
        String opponentName = opponent.m_36316_().getName();
        MutableComponent confirmation = Component.m_237113_("§6" + opponentName + " submitted "
                + describe(pending.opponentStake()) + " against your " + describe(pending.challengerStake()) + ". ");
        confirmation.m_7220_(action("[CONFIRM]", "/duel confirm " + opponentName, "Start the duel with these stakes"));
        confirmation.m_7220_(Component.m_237113_(" "));
        confirmation.m_7220_(action("[DECLINE]", "/duel cancel", "Cancel and refund both stakes"));
        challenger.m_213846_(confirmation);
    }

    /**
     * RUN_COMMAND buttons run the command on click. suggest below uses SUGGEST_COMMAND, which only
     * fills in the chat box.
     */
    private static MutableComponent action(String label, String command, String hover) {
        return Component.m_237113_("§a" + label).m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }

    private static MutableComponent suggest(String label, String command, String hover) {
        return Component.m_237113_("§e" + label).m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }


    /**
     * The confirm button runs the exact command the caller passed in. The warn methods pass the
     * matching full-confirm command for a challenge or a counter-stake.
     */
    private static MutableComponent fullInventoryWarning(String role, String confirmCommand) {
        MutableComponent warning = Component.m_237113_("§c§lFULL INVENTORY WAGER WARNING§r§c: You are about to place your hotbar, main inventory, armor, and offhand into escrow as a " + role + ". If you lose, the winner receives every eligible wagered item. Portable storage is not allowed. ");
        warning.m_7220_(Component.m_237113_("§4§l[CONFIRM FULL INVENTORY WAGER]").m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCommand))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Immediately escrow all eligible vanilla inventory contents")))));
        return warning;
    }

    /**
     * The entry is removed before matching, so every attempt, successful or not, uses up the
     * confirmation.
     */
    private boolean consumeFullInventoryConfirmation(UUID player, UUID peer, boolean accepting) {
        FullInventoryConfirmationPolicy.Confirmation confirmation = fullInventoryConfirmations.remove(player);
        return FullInventoryConfirmationPolicy.matches(confirmation, peer, accepting, System.currentTimeMillis());
    }

    /**
     * Sends both players in every queued entry their new 1-based position after a removal or
     * promotion.
     */
    private void notifyQueuePositions() {
        int position = 1;
        for (PendingChallenge challenge : queued) {
            sendTo(challenge.challenger(), "§eYour duel queue position is now " + position + ".");
            sendTo(challenge.opponent(), "§eA duel involving you is now at queue position " + position + ".");
            position++;
        }
    }

    /**
     * NoStake, balance and inventory stakes are handled first. Any other stake is cast to
     * ItemStake and described by its count and item name.
     */
    private static String describe(Stake stake) {
        if (stake instanceof Stake.NoStake) return "a protected loadout";
        if (stake instanceof Stake.BalanceStake balance) return balance.amount() + " balance";
        if (stake instanceof Stake.InventoryStake inventory) {
            return "a full inventory (" + inventory.slots().size() + " occupied slots)";
        }
        Stake.ItemStake item = (Stake.ItemStake) stake;
        return item.stack().m_41613_() + "x " + item.stack().m_41786_().getString();
    }

    /**
     * Sends to the active duelists, or else to the pending pair. The identity check stops a player
     * from receiving the message twice if both lookups return the same player.
     */
    private void broadcast(String message) {
        if (active != null) {
            ServerPlayer first = server.m_6846_().m_11259_(active.first());
            ServerPlayer second = server.m_6846_().m_11259_(active.second());
            if (first != null) first.m_213846_(Component.m_237113_(message));
            if (second != null && second != first) second.m_213846_(Component.m_237113_(message));
        } else if (pending != null) {
            ServerPlayer first = server.m_6846_().m_11259_(pending.challenger());
            ServerPlayer second = server.m_6846_().m_11259_(pending.opponent());
            if (first != null) first.m_213846_(Component.m_237113_(message));
            if (second != null && second != first) second.m_213846_(Component.m_237113_(message));
        }
    }

    private void sendTo(UUID player, String message) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) online.m_213846_(Component.m_237113_(message));
    }

    /**
     * Falls back from the online player to the server's profile cache, and then to the UUID
     * string, so offline names still appear in messages and history.
     */
    private String name(UUID uuid) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        if (online != null) return online.m_36316_().getName();
        return server.m_129927_().m_11002_(uuid).map(profile -> profile.getName()).orElse(uuid.toString());
    }

    /**
     * Rebuilds the full runtime tag on each call and hands it to DuelSavedData without flushing.
     * Callers that need it on disk flush afterwards.
     */
    private void saveRuntime() {
        if (server == null) return;
        CompoundTag tag = new CompoundTag();
        if (pending != null) tag.m_128365_("Pending", pending.save());
        if (active != null) tag.m_128365_("Active", active.save());
        ListTag queueTag = new ListTag();
        for (PendingChallenge challenge : queued) queueTag.add(challenge.save());
        tag.m_128365_("Queue", queueTag);
        ListTag recoveryTag = new ListTag();
        recovery.forEach((uuid, snapshot) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("UUID", uuid); entry.m_128365_("Snapshot", snapshot.save());
            recoveryTag.add(entry);
        });
        tag.m_128365_("Recovery", recoveryTag);
        ListTag kitTag = new ListTag();
        challengeKits.forEach((uuid, kitName) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("UUID", uuid); entry.m_128359_("Kit", kitName); kitTag.add(entry);
        });
        tag.m_128365_("ChallengeKits", kitTag);
        if (activeKit != null) tag.m_128359_("ActiveKit", activeKit);
        DuelSavedData.get(server).setRuntime(tag);
    }

    /**
     * If a later entry fails to load, the error is recorded as unresolved, which makes
     * validateChallenge refuse new duels. Pending, active and the queue are cleared, while
     * recovery entries and kit choices loaded before the failure are kept.
     */
    private void loadRuntime(CompoundTag tag) {
        try {
            // Recovery rows are read first, so a damaged challenge or duel does not lose them.
            for (Tag entry : tag.m_128437_("Recovery", Tag.TAG_COMPOUND)) {
                CompoundTag recoveryTag = (CompoundTag) entry;
                if (recoveryTag.m_128403_("UUID")) {
                    recovery.put(recoveryTag.m_128342_("UUID"), PlayerSnapshot.load(recoveryTag.m_128469_("Snapshot")));
                }
            }
            if (tag.m_128441_("Pending")) pending = PendingChallenge.load(tag.m_128469_("Pending"));
            if (tag.m_128441_("Active")) active = ActiveDuel.load(tag.m_128469_("Active"));
            for (Tag entry : tag.m_128437_("Queue", Tag.TAG_COMPOUND)) {
                queued.addLast(PendingChallenge.load((CompoundTag) entry));
            }
            for (Tag entry : tag.m_128437_("ChallengeKits", Tag.TAG_COMPOUND)) {
                CompoundTag kitTag = (CompoundTag) entry;
                if (kitTag.m_128403_("UUID")) challengeKits.put(kitTag.m_128342_("UUID"), kitTag.m_128461_("Kit"));
            }
            if (tag.m_128441_("ActiveKit")) activeKit = tag.m_128461_("ActiveKit");
        } catch (RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Failed to load persisted duel state; duels remain disabled until staff review",
                    exception);
            DuelSavedData.get(server).recordUnresolved("Persisted duel state could not be loaded: " + exception.getMessage());
            pending = null; active = null; queued.clear();
        }
    }

    /**
     * The message is meant for the command sender. Success messages may be empty when only
     * validation passed.
     */
    public record Result(boolean success, String message) {
        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result error(String message) {
            return new Result(false, message);
        }
    }

    /**
     * Both deadlines are 0L while queued. confirmationDeadline stays 0L until a counter-stake is
     * recorded, and tick compares the current time against whichever deadline applies to the
     * phase.
     */
    private record PendingChallenge(UUID challenger, UUID opponent, Stake challengerStake, Stake opponentStake,
                                    long challengeDeadline, long confirmationDeadline) {
        static PendingChallenge active(ServerPlayer challenger, ServerPlayer opponent, Stake stake) {
            return new PendingChallenge(challenger.m_20148_(), opponent.m_20148_(), stake, null,
                    System.currentTimeMillis() + DuelConfig.VALUES.challengeSeconds.get() * 1000L, 0L);
        }

        static PendingChallenge queued(ServerPlayer challenger, ServerPlayer opponent, Stake stake) {
            return new PendingChallenge(challenger.m_20148_(), opponent.m_20148_(), stake, null, 0L, 0L);
        }

        /**
         * Clears any opponent stake and starts the response timer from now, which is why queued
         * challenges cannot expire while waiting.
         */
        PendingChallenge activate() {
            return new PendingChallenge(challenger, opponent, challengerStake, null,
                    System.currentTimeMillis() + DuelConfig.VALUES.challengeSeconds.get() * 1000L, 0L);
        }

        boolean contains(UUID uuid) { return challenger.equals(uuid) || opponent.equals(uuid); }

        /**
         * Keeps the original response deadline and sets the confirmation deadline to now plus
         * confirmationSeconds.
         */
        PendingChallenge withOpponentStake(Stake stake) {
            return new PendingChallenge(challenger, opponent, challengerStake, stake, challengeDeadline,
                    System.currentTimeMillis() + DuelConfig.VALUES.confirmationSeconds.get() * 1000L);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag(); tag.m_128362_("Challenger", challenger);
            tag.m_128362_("Opponent", opponent); tag.m_128365_("ChallengerStake", challengerStake.save());
            if (opponentStake != null) tag.m_128365_("OpponentStake", opponentStake.save());
            tag.m_128356_("ChallengeDeadline", challengeDeadline);
            tag.m_128356_("ConfirmationDeadline", confirmationDeadline); return tag;
        }

        /**
         * A missing OpponentStake loads as null, which restores the response phase.
         */
        static PendingChallenge load(CompoundTag tag) {
            Stake opponentStake = tag.m_128441_("OpponentStake") ? Stake.load(tag.m_128469_("OpponentStake")) : null;
            return new PendingChallenge(tag.m_128342_("Challenger"), tag.m_128342_("Opponent"),
                    Stake.load(tag.m_128469_("ChallengerStake")), opponentStake, tag.m_128454_("ChallengeDeadline"),
                    tag.m_128454_("ConfirmationDeadline"));
        }
    }

    /**
     * Immutable. Each change builds a new instance, and the compact constructor copies bets into
     * an unmodifiable list and turns null into an empty list. A disconnect timestamp of 0L means
     * the duelist is connected.
     */
    private record ActiveDuel(UUID first, UUID second, Stake firstStake, Stake secondStake,
                              PlayerSnapshot firstSnapshot, PlayerSnapshot secondSnapshot, long endsAt,
                              long bettingClosesAt, List<BalanceBet> bets,
                              long firstDisconnectedAt, long secondDisconnectedAt) {
        ActiveDuel {
            bets = bets == null ? List.of() : List.copyOf(bets);
        }

        boolean contains(UUID uuid) { return first.equals(uuid) || second.equals(uuid); }
        /**
         * Returns second for first and first for any other UUID, so it gives the opponent only
         * when called with a participant.
         */
        UUID other(UUID uuid) { return first.equals(uuid) ? second : first; }

        ActiveDuel withBet(BalanceBet bet) {
            List<BalanceBet> updated = new ArrayList<>(bets); updated.add(bet);
            return new ActiveDuel(first, second, firstStake, secondStake, firstSnapshot, secondSnapshot,
                    endsAt, bettingClosesAt, updated, firstDisconnectedAt, secondDisconnectedAt);
        }

        /**
         * Any UUID other than first updates the second duelist's timestamp, so callers check
         * contains before calling.
         */
        ActiveDuel withDisconnect(UUID player, long timestamp) {
            return first.equals(player)
                    ? new ActiveDuel(first, second, firstStake, secondStake, firstSnapshot, secondSnapshot,
                    endsAt, bettingClosesAt, bets, timestamp, secondDisconnectedAt)
                    : new ActiveDuel(first, second, firstStake, secondStake, firstSnapshot, secondSnapshot,
                    endsAt, bettingClosesAt, bets, firstDisconnectedAt, timestamp);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag(); tag.m_128362_("First", first); tag.m_128362_("Second", second);
            tag.m_128365_("FirstStake", firstStake.save()); tag.m_128365_("SecondStake", secondStake.save());
            tag.m_128365_("FirstSnapshot", firstSnapshot.save()); tag.m_128365_("SecondSnapshot", secondSnapshot.save());
            tag.m_128356_("EndsAt", endsAt); tag.m_128356_("BettingClosesAt", bettingClosesAt);
            ListTag betsTag = new ListTag(); for (BalanceBet bet : bets) betsTag.add(bet.save());
            tag.m_128365_("Bets", betsTag);
            tag.m_128356_("FirstDisconnectedAt", firstDisconnectedAt);
            tag.m_128356_("SecondDisconnectedAt", secondDisconnectedAt); return tag;
        }

        /**
         * A missing BettingClosesAt loads as 0L, which closes betting immediately because the
         * current time is always later.
         */
        static ActiveDuel load(CompoundTag tag) {
            List<BalanceBet> loadedBets = new ArrayList<>();
            for (Tag betTag : tag.m_128437_("Bets", Tag.TAG_COMPOUND)) loadedBets.add(BalanceBet.load((CompoundTag) betTag));
            return new ActiveDuel(tag.m_128342_("First"), tag.m_128342_("Second"), Stake.load(tag.m_128469_("FirstStake")),
                    Stake.load(tag.m_128469_("SecondStake")), PlayerSnapshot.load(tag.m_128469_("FirstSnapshot")),
                    PlayerSnapshot.load(tag.m_128469_("SecondSnapshot")), tag.m_128454_("EndsAt"),
                    tag.m_128441_("BettingClosesAt") ? tag.m_128454_("BettingClosesAt") : 0L, loadedBets,
                    tag.m_128454_("FirstDisconnectedAt"), tag.m_128454_("SecondDisconnectedAt"));
        }
    }

    private record BalanceBet(UUID bettor, UUID selection, long amount) {
        /**
         * Rejects null UUIDs and amounts below 1. A corrupt saved bet therefore throws while
         * ActiveDuel loads, and loadRuntime catches it.
         */
        BalanceBet { if (bettor == null || selection == null || amount < 1L) throw new IllegalArgumentException("Invalid spectator bet"); }
        CompoundTag save() { CompoundTag tag = new CompoundTag(); tag.m_128362_("Bettor", bettor);
            tag.m_128362_("Selection", selection); tag.m_128356_("Amount", amount); return tag; }
        static BalanceBet load(CompoundTag tag) { return new BalanceBet(tag.m_128342_("Bettor"),
                tag.m_128342_("Selection"), tag.m_128454_("Amount")); }
    }
}
