/*
 * Runs a cooperative mob arena where a group forms a lobby, is snapshotted and teleported into the
 * mob arena dimension, and then fights the configured waves in ascending wave number followed by
 * an optional boss group, one phase at a time and each under a deadline. Runtime state is two
 * immutable records, lobby and active, replaced on every change and written by save() into the
 * shared feature data together with the recovery map of player snapshots. tick() drives a run: it
 * expires reconnect grace, refreshes the HUD, prunes dead or missing mobs and advances once a
 * phase is cleared. finish() ends every run by discarding tracked mobs, moving snapshots into
 * recovery, granting rewards on success and starting an arena reset; players are restored only
 * after that reset is over. Staff edits go to a separate MobConfig and are refused during a run,
 * except the balance reward.
 */
package com.caltedex.duels.game;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaService;
import com.caltedex.duels.arena.ArenaSettings;
import com.caltedex.duels.config.DuelConfig;
import com.caltedex.duels.model.PlayerSnapshot;
import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.MobSpawnPlanner;
import com.caltedex.duels.util.StorageItemPolicy;
import com.caltedex.duels.util.TpsSpawnPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public final class MobArenaManager {
    /**
     * Upper bound for wave numbers accepted by setWave, removeWave and clearWave and kept by
     * MobConfig.load; the error messages and the limit in waveStatus repeat the value 20 as
     * literal text.
     */
    public static final int MAX_WAVE = 20;
    /**
     * Boolean flag written into the persistent data of every mob spawned here; isArenaMob reads
     * it, so mobDied ignores deaths of any unflagged entity.
     */
    private static final String MOB_MARKER = "runeveilduels:mob_arena";
    /**
     * Config and runtime state sit under separate keys of the same feature tag, so save() rewrites
     * runtime state without touching staff configuration, and saveConfig does the reverse.
     */
    private static final String CONFIG_KEY = "MobArenaConfig";
    private static final String RUNTIME_KEY = "MobArenaRuntime";

    private final ArenaService arena;
    private final DuelManager duels;
    private MinecraftServer server;
    /**
     * Open lobby, or null. create, openStaffEvent and openStaffEventRewardEditor refuse while
     * either this or active is set, and startLobby clears it as it creates the run, so the two are
     * not both set by these paths.
     */
    private Lobby lobby;
    /**
     * Running match, or null when none; every mutation replaces the record and is followed by
     * save() so a restart can see the last state.
     */
    private Run active;
    /**
     * Pre-arena snapshots of players whose run has ended or was interrupted, held until release()
     * completes for each; LinkedHashMap keeps insertion order for both saving and release.
     */
    private final Map<UUID, PlayerSnapshot> recovery = new LinkedHashMap<>();
    private final SafePlayerReturn safeReturns = new SafePlayerReturn();
    /**
     * Lets another system report that it is busy; the setter turns null into an always-false
     * supplier so callers never need a null check.
     */
    private BooleanSupplier externalBusy = () -> false;
    /**
     * Set while spawning is held back for low TPS; tpsHealthySince records the first healthy check
     * after a pause (0 means no healthy streak yet) and nextTpsNoticeAt throttles the pause
     * broadcast.
     */
    private boolean tpsSpawnPaused;
    private long tpsHealthySince;
    private long nextTpsNoticeAt;
    /**
     * Earliest wall-clock time for the next HUD refresh, keeping updateHud to one send per second
     * although tick() runs more often.
     */
    private long nextHudAt;

    public MobArenaManager(ArenaService arena, DuelManager duels) {
        this.arena = arena;
        this.duels = duels;
    }

    public void setExternalBusy(BooleanSupplier supplier) {
        this.externalBusy = supplier == null ? () -> false : supplier;
    }

    public boolean active() { return active != null; }
    public boolean hasActivity() { return lobby != null || active != null; }
    /**
     * Counts everyone snapshotted at start, eliminated players included, whereas aliveParticipant
     * only counts those still in the alive set.
     */
    public boolean participant(UUID player) { return active != null && active.snapshots().containsKey(player); }
    public boolean aliveParticipant(UUID player) { return active != null && active.alive().contains(player); }
    /**
     * Returns the online players among the alive set; an empty list when no run or no server is
     * known.
     */
    public List<ServerPlayer> spectatorTargets() {
        if (active == null || server == null) return List.of();
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID uuid : active.alive()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) result.add(player);
        }
        return result;
    }
    public boolean isArenaMob(Entity entity) {
        return entity.getPersistentData().m_128471_(MOB_MARKER);
    }
    public boolean isRecovering(UUID player) { return recovery.containsKey(player); }

    /**
     * Returns false for anyone not awaiting restoration so the caller can handle the player
     * normally; otherwise the player is isolated by SafePlayerReturn and true is returned.
     */
    public boolean protectRecovery(ServerPlayer player) {
        if (!isRecovering(player.m_20148_())) return false;
        safeReturns.isolateForRetry(player);
        return true;
    }

    /**
     * A run persisted across a restart is never resumed: its snapshots join recovery, its tracked
     * mobs are discarded, the run is dropped and an arena reset is started when there is something
     * to roll back. Any lobby is dropped too, and the cleared state is saved at once.
     */
    public void serverStarted(MinecraftServer server) {
        this.server = server;
        load();
        if (active != null) {
            // putIfAbsent keeps a snapshot that was already waiting in recovery rather than
            // overwriting it with the run's copy.
            active.snapshots().forEach(recovery::putIfAbsent);
            discardTracked(active.mobIds());
            active = null;
            DuelSavedData data = DuelSavedData.get(server);
            // A reset is needed only when the saved data holds a journal or a captured entity
            // baseline; an ongoing reset is not restarted.
            if (!data.journal().isEmpty() || data.entityBaselineCaptured()) {
                if (!arena.isResetting()) arena.beginReset(server, ArenaId.MOB);
            }
        }
        lobby = null;
        save();
    }

    /**
     * With no run, each tick just tries to release recovered players. With a run, the order is
     * disconnect expiry, HUD, phase advance, timeout, then mob pruning.
     */
    public void tick() {
        if (active == null) {
            releaseRecoveryIfSafe();
            return;
        }
        long now = System.currentTimeMillis();
        expireDisconnects(now);
        // expireDisconnects may have called finish(), which sets active to null.
        if (active == null) return;
        updateHud(now);
        // An empty mob set means either the current phase was cleared or advancePhase returned
        // early because TPS was low; in both cases advancePhase is tried again on this tick.
        if (active.mobIds().isEmpty()) {
            advancePhase();
            return;
        }
        // waveEndsAt stays Long.MAX_VALUE until the first spawn, so no timeout can occur before
        // mobs exist.
        if (now >= active.waveEndsAt()) {
            finish(false, "The mob arena wave timed out.");
            return;
        }
        ServerLevel level = server.m_129880_(ArenaId.MOB.dimension());
        if (level == null) {
            finish(false, "The mob arena dimension became unavailable.");
            return;
        }
        // Rebuilds the live set from the level; an id whose entity is not returned by the lookup,
        // is not a Mob, or is no longer alive is dropped from tracking.
        Set<UUID> remaining = new LinkedHashSet<>();
        for (UUID mobId : active.mobIds()) {
            Entity entity = level.m_8791_(mobId);
            if (entity instanceof Mob mob && mob.m_6084_()) {
                remaining.add(mobId);
                // Mobs outside the published border are pulled back to the centre of the first
                // spawn anchor, which is the first custom point or else arena spawn two.
                if (!arena.insideBorder(level, mob.m_20183_())) {
                    BlockPos center = spawnPoints(config()).get(0);
                    mob.m_6021_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
                }
            }
        }
        // Saving only on a change avoids writing the feature data on every tick while mobs remain.
        if (!remaining.equals(active.mobIds())) {
            active = active.withMobs(remaining);
            save();
        }
    }

    /**
     * The creating player becomes captain and first member, so the configured maximum counts the
     * captain.
     */
    public DuelManager.Result create(ServerPlayer captain) {
        if (lobby != null || active != null) {
            return DuelManager.Result.error("A mob arena lobby or run already exists.");
        }
        if (externalBusy.getAsBoolean()) return DuelManager.Result.error("Another duel, team lobby, or arena copy is active.");
        if (!DuelSavedData.get(server).arena(ArenaId.MOB).ready()) {
            return DuelManager.Result.error("The mob arena is disabled or not published.");
        }
        if (inAnyArenaActivity(captain.m_20148_())) {
            return DuelManager.Result.error("You are already involved in an arena activity.");
        }
        lobby = Lobby.playerCreated(captain.m_20148_());
        save();
        announceLobby();
        return DuelManager.Result.ok("Created a mob arena group. Up to four players can join you.");
    }

    /**
     * Opens a lobby with no captain; the first player to join through joinStaffEvent becomes
     * captain. A negative reward is refused, and the opening is audited against the staff id.
     */
    public DuelManager.Result openStaffEvent(long reward, UUID staff) {
        if (lobby != null || active != null) {
            return DuelManager.Result.error("A mob arena lobby or run already exists.");
        }
        if (externalBusy.getAsBoolean()) return DuelManager.Result.error("Another duel, team lobby, or arena copy is active.");
        if (!DuelSavedData.get(server).arena(ArenaId.MOB).ready()) {
            return DuelManager.Result.error("The mob arena is disabled or not published.");
        }
        if (reward < 0L) return DuelManager.Result.error("The one-match reward cannot be negative.");
        lobby = Lobby.staffEvent(reward);
        DuelSavedData.get(server).addAudit(staff, "mobarena.event.open", "reward=" + reward);
        save();
        announceLobby();
        return DuelManager.Result.ok("Opened a staff mob arena event. The first player to join becomes captain.");
    }

    /**
     * Checks preconditions now and then again inside openStaffItemEvent, because the GUI can stay
     * open while other activity starts; the callback reports the final result to the staff member
     * in chat.
     */
    public DuelManager.Result openStaffEventRewardEditor(ServerPlayer staff) {
        if (lobby != null || active != null) return DuelManager.Result.error("A mob arena lobby or run already exists.");
        if (externalBusy.getAsBoolean()) return DuelManager.Result.error("Another duel, team lobby, or arena copy is active.");
        if (!DuelSavedData.get(server).arena(ArenaId.MOB).ready()) {
            return DuelManager.Result.error("The mob arena is disabled or not published.");
        }
        RewardEditor.open(staff, Component.m_237113_("Mob Event Item Rewards"), List.of(), items -> {
            DuelManager.Result result = openStaffItemEvent(items, staff.m_20148_());
            staff.m_213846_(Component.m_237113_((result.success() ? "§a" : "§c") + result.message()));
        });
        return DuelManager.Result.ok("Opened the one-match mob event reward GUI. Close it to create the event.");
    }

    /**
     * Called only from the reward GUI callback; an empty item list or any unsafe portable-storage
     * stack refuses the event before the lobby state is rechecked.
     */
    private DuelManager.Result openStaffItemEvent(List<ItemStack> rewards, UUID staff) {
        if (rewards.isEmpty()) return DuelManager.Result.error("No item rewards were saved, so the mob event was not opened.");
        if (rewards.stream().anyMatch(StorageItemPolicy::isUnsafe)) {
            return DuelManager.Result.error("Portable storage cannot be used as a copied mob-event reward.");
        }
        if (lobby != null || active != null) return DuelManager.Result.error("A mob arena lobby or run already exists.");
        if (externalBusy.getAsBoolean()) return DuelManager.Result.error("Another duel, team lobby, or arena copy became active.");
        if (!DuelSavedData.get(server).arena(ArenaId.MOB).ready()) {
            return DuelManager.Result.error("The mob arena is disabled or not published.");
        }
        lobby = Lobby.staffItemEvent(rewards);
        DuelSavedData.get(server).addAudit(staff, "mobarena.event.open", "item_stacks=" + rewards.size());
        save();
        announceLobby();
        return DuelManager.Result.ok("Opened a staff mob event with " + rewards.size() + " item reward stack(s) per winner.");
    }

    /**
     * The lobby is identified by its captain, so the request fails if the named player no longer
     * leads the current lobby. Checks run in order: duplicate membership, outside busy state,
     * capacity, then other arena involvement.
     */
    public DuelManager.Result join(ServerPlayer player, ServerPlayer captain) {
        if (lobby == null || !Objects.equals(lobby.captain(), captain.m_20148_())) {
            return DuelManager.Result.error("That mob arena group is unavailable.");
        }
        if (lobby.members().contains(player.m_20148_())) {
            return DuelManager.Result.error("You already joined that group.");
        }
        if (externalBusy.getAsBoolean()) return DuelManager.Result.error("Another arena mode became active.");
        // The member list includes the captain; for example with a maximum of 5 and members
        // [captain, A, B, C, D] a sixth join is refused.
        if (lobby.members().size() >= DuelConfig.MOB.maximumParticipants.get()) {
            return DuelManager.Result.error("That mob arena group is full.");
        }
        if (inAnyArenaActivity(player.m_20148_())) {
            return DuelManager.Result.error("You are already involved in an arena activity.");
        }

        List<UUID> members = new ArrayList<>(lobby.members());
        members.add(player.m_20148_());
        lobby = lobby.withMembers(members);
        save();
        announceLobby();
        return DuelManager.Result.ok("Joined " + captain.m_36316_().getName() + "'s mob arena group.");
    }

    /**
     * Unlike join(), no captain argument is needed; withEventJoin makes the first joiner captain,
     * and becameCaptain is read before the update for the reply.
     */
    public DuelManager.Result joinStaffEvent(ServerPlayer player) {
        if (lobby == null || !lobby.staffEvent()) return DuelManager.Result.error("There is no open staff mob arena event.");
        if (lobby.members().contains(player.m_20148_())) return DuelManager.Result.error("You already joined the event.");
        if (externalBusy.getAsBoolean()) return DuelManager.Result.error("Another arena mode became active.");
        if (lobby.members().size() >= DuelConfig.MOB.maximumParticipants.get()) {
            return DuelManager.Result.error("That mob arena event is full.");
        }
        if (inAnyArenaActivity(player.m_20148_())) {
            return DuelManager.Result.error("You are already involved in an arena activity.");
        }
        boolean becameCaptain = lobby.captain() == null;
        lobby = lobby.withEventJoin(player.m_20148_());
        save();
        announceLobby();
        return DuelManager.Result.ok(becameCaptain
                ? "Joined the mob event as captain."
                : "Joined the mob event team.");
    }

    /**
     * Three cases: the captain of a staff event is removed and the first remaining member is
     * promoted, keeping the lobby even if empty; the captain of a player lobby dissolves it;
     * anyone else is just removed. Example: staff event [A, B, C], A leaves, B becomes captain.
     */
    public DuelManager.Result leave(ServerPlayer player) {
        if (lobby == null || !lobby.members().contains(player.m_20148_())) {
            return DuelManager.Result.error("You are not in a mob arena lobby.");
        }
        if (Objects.equals(lobby.captain(), player.m_20148_()) && lobby.staffEvent()) {
            lobby = lobby.withoutAndPromote(player.m_20148_());
            boolean promoted = lobby.captain() != null;
            save();
            announceLobby();
            return DuelManager.Result.ok(promoted
                    ? "Left the staff mob event; the next member is now captain."
                    : "Left the staff mob event; the next player to join becomes captain.");
        }
        if (Objects.equals(lobby.captain(), player.m_20148_())) {
            lobby = null;
            save();
            return DuelManager.Result.ok("Mob arena lobby cancelled.");
        }
        List<UUID> members = new ArrayList<>(lobby.members());
        members.remove(player.m_20148_());
        lobby = lobby.withMembers(members);
        save();
        announceLobby();
        return DuelManager.Result.ok("Left the mob arena lobby.");
    }

    /**
     * A lobby captain check runs before the run captain check; cancelling a run goes through
     * finish(false, ...) so mobs are discarded, snapshots enter recovery and the arena still
     * resets.
     */
    public DuelManager.Result cancel(ServerPlayer player) {
        if (lobby != null && Objects.equals(lobby.captain(), player.m_20148_())) {
            lobby = null;
            save();
            return DuelManager.Result.ok("Mob arena lobby cancelled.");
        }
        if (active != null && active.captain().equals(player.m_20148_())) {
            finish(false, "The captain cancelled the mob arena run.");
            return DuelManager.Result.ok("Mob arena run cancelled.");
        }
        return DuelManager.Result.error("Only the mob arena captain can cancel.");
    }

    public DuelManager.Result start(ServerPlayer captain) {
        if (lobby == null || !Objects.equals(lobby.captain(), captain.m_20148_())) {
            return DuelManager.Result.error("You are not the captain of a mob arena lobby.");
        }
        return startLobby();
    }

    /**
     * The reward description is read before startLobby because a successful start clears the
     * lobby; the audit is written only when the start succeeded.
     */
    public DuelManager.Result startStaffEvent(UUID staff) {
        if (lobby == null || !lobby.staffEvent()) return DuelManager.Result.error("There is no open staff mob arena event.");
        if (lobby.captain() == null) return DuelManager.Result.error("At least one player must join and become captain first.");
        String rewardDescription = lobby.rewardDescription();
        DuelManager.Result result = startLobby();
        if (result.success()) {
            DuelSavedData.get(server).addAudit(staff, "mobarena.event.start", rewardDescription);
        }
        return result;
    }

    /**
     * Every check runs before any state changes, so a refusal leaves the lobby intact for a later
     * attempt.
     */
    private DuelManager.Result startLobby() {
        if (externalBusy.getAsBoolean() || arena.isRecording() || arena.isResetting()) {
            return DuelManager.Result.error("Another arena operation is active.");
        }
        ArenaSettings settings = DuelSavedData.get(server).arena(ArenaId.MOB);
        if (!settings.ready()) return DuelManager.Result.error("The mob arena is disabled or not published.");
        MobConfig config = config();
        // A run needs at least one wave or a boss group; otherwise advancePhase would end it as a
        // victory straight away.
        if (config.waves().isEmpty() && config.bosses().isEmpty()) {
            return DuelManager.Result.error("Staff must configure at least one wave or boss first.");
        }
        // Staff events always use the lobby's own item list, even when empty, and never fall back
        // to the configured items.
        List<ItemStack> effectiveItems = lobby.staffEvent() ? lobby.itemRewards() : config.itemRewards();
        if (effectiveItems.stream().anyMatch(StorageItemPolicy::isUnsafe)) {
            return DuelManager.Result.error("The configured item rewards contain portable storage and must be replaced.");
        }
        for (UUID member : lobby.members()) {
            if (server.m_6846_().m_11259_(member) == null) {
                return DuelManager.Result.error("Every group member must be online.");
            }
        }
        // Any online player in the arena dimension who is not a member blocks the start, so only
        // the group is present when the baseline is captured.
        for (ServerPlayer occupant : server.m_6846_().m_11314_()) {
            if (occupant.m_9236_().m_46472_().equals(ArenaId.MOB.dimension())
                    && !lobby.members().contains(occupant.m_20148_())) {
                return DuelManager.Result.error("A builder, administrator, or spectator is still inside the mob arena.");
            }
        }
        ServerLevel level = server.m_129880_(ArenaId.MOB.dimension());
        if (level == null) return DuelManager.Result.error("The mob arena dimension is unavailable.");
        List<BlockPos> spawns = spawnPoints(config);
        // spawnPoints yields an empty list when there are no custom points and no arena spawn two,
        // which is refused here as well.
        if (spawns.isEmpty() || spawns.stream().anyMatch(point -> !arena.insideBorder(level, point))) {
            return DuelManager.Result.error("Every mob spawn point must be inside the published mob-arena border.");
        }

        // Snapshots are taken before the baseline capture, the loadout strip and the teleport, so
        // restoring them returns players to their pre-arena state.
        Map<UUID, PlayerSnapshot> snapshots = new LinkedHashMap<>();
        for (UUID member : lobby.members()) snapshots.put(member, PlayerSnapshot.capture(server.m_6846_().m_11259_(member)));
        arena.captureBaseline(server, ArenaId.MOB);
        List<UUID> participants = List.copyOf(lobby.members());
        UUID captain = lobby.captain();
        // Wave numbers may have gaps and are run in ascending order; for configured waves {5, 1,
        // 3} the order is [1, 3, 5].
        List<Integer> order = new ArrayList<>(config.waves().keySet());
        order.sort(Integer::compareTo);
        // A staff item event stores 0 as its balance override; player lobbies carry -1 there but
        // take the configured balance reward because they are not staff events.
        long balanceReward = lobby.staffEvent() ? lobby.rewardOverride() : config.balanceReward();
        List<ItemStack> itemRewards = lobby.staffEvent() ? lobby.itemRewards() : config.itemRewards();
        active = Run.create(captain, participants, snapshots, order, balanceReward, itemRewards);
        // Clears TPS pause state so a pause left over from an earlier run does not hold back this
        // run's first wave.
        tpsSpawnPaused = false;
        tpsHealthySince = 0L;
        nextTpsNoticeAt = 0L;
        lobby = null;
        // Recording is turned on and the new run is saved and flushed before anyone is moved, so a
        // restart after this point finds the run with its snapshots and recovers it in
        // serverStarted.
        arena.setRecording(ArenaId.MOB, true);
        save();
        DuelSavedData.flush(server);

        int index = 0;
        // Members were confirmed online earlier in this call, so each lookup returns a player;
        // index places them on the three-wide grid used by teleportParticipant.
        for (UUID member : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(member);
            player.m_143403_(GameType.SURVIVAL);
            int removed = StorageItemPolicy.stripPersonalLoadout(player);
            if (removed > 0) {
                player.m_213846_(Component.m_237113_("§e" + removed
                        + " portable-storage stack(s) were secured and will be restored after the mob arena resets."));
            }
            teleportParticipant(player, level, settings.spawnOne(), index++);
        }
        server.m_6846_().m_240416_(Component.m_237113_(
                "§6[Mob Arena] §e" + name(active.captain()) + "'s group entered the mob arena!"), false);
        // Spawns the first phase immediately unless TPS is low, in which case tick() keeps
        // retrying while the mob set is empty.
        advancePhase();
        return DuelManager.Result.ok("Mob arena run started.");
    }

    /**
     * Run status takes precedence over lobby status; the lobby size is shown against a literal 5.
     */
    public String status() {
        if (active != null) return "Mob arena active: " + name(active.captain())
                + "'s group, " + active.alive().size() + " player(s) alive, phase "
                + active.phaseLabel() + ", " + active.mobIds().size() + " mob(s) remaining.";
        if (lobby != null) return "Mob arena lobby: " + name(lobby.captain())
                + "'s group, " + lobby.members().size() + "/5.";
        return "No mob arena lobby or run is active.";
    }

    public void adminCancel() {
        if (active != null) finish(false, "Staff cancelled the mob arena run.");
        else if (lobby != null) {
            lobby = null;
            save();
        }
    }

    /**
     * Returns false for anyone who is not an alive participant so the caller can treat the death
     * normally. The last elimination ends the run as a failure.
     */
    public boolean playerDefeated(ServerPlayer player) {
        if (!aliveParticipant(player.m_20148_())) return false;
        active = active.eliminate(player.m_20148_());
        MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.MOB);
        player.m_213846_(Component.m_237113_("§eYou were eliminated. You will spectate until the arena is reset, then your original inventory will be restored."));
        save();
        if (active.alive().isEmpty()) finish(false, "Every mob arena participant was defeated.");
        return true;
    }

    /**
     * Lobby handling mirrors leave() without replies. Alive participants get a disconnect
     * timestamp instead of elimination; expireDisconnects eliminates them once the configured
     * grace has passed.
     */
    public void playerLoggedOut(ServerPlayer player) {
        if (lobby != null && lobby.members().contains(player.m_20148_())) {
            if (Objects.equals(lobby.captain(), player.m_20148_()) && lobby.staffEvent()) {
                lobby = lobby.withoutAndPromote(player.m_20148_());
            } else if (Objects.equals(lobby.captain(), player.m_20148_())) lobby = null;
            else {
                List<UUID> members = new ArrayList<>(lobby.members());
                members.remove(player.m_20148_());
                lobby = lobby.withMembers(members);
            }
            save();
        }
        // Eliminated participants are skipped here because aliveParticipant is false for them;
        // they simply rejoin as spectators later.
        if (aliveParticipant(player.m_20148_())) {
            active = active.withDisconnect(player.m_20148_(), System.currentTimeMillis());
            DuelSavedData.get(server).addAudit(player.m_20148_(), "mobarena.disconnect",
                    "grace=" + DuelConfig.MOB.reconnectGraceSeconds.get());
            save();
            server.m_6846_().m_240416_(Component.m_237113_(
                    "§6[Mob Arena] §e" + player.m_36316_().getName()
                            + " disconnected and has " + DuelConfig.MOB.reconnectGraceSeconds.get()
                            + " seconds to return."), false);
        }
    }

    /**
     * Handled in priority order: a pending recovery snapshot, then a reconnect inside the grace
     * period, then an eliminated participant returning as spectator.
     */
    public void playerLoggedIn(ServerPlayer player) {
        PlayerSnapshot saved = recovery.get(player.m_20148_());
        if (saved != null) {
            // While the mob arena reset runs, the player is held as a spectator; release happens
            // on a later login or through releaseRecoveryIfSafe once the reset completes.
            if (arena.isResetting(ArenaId.MOB)) {
                MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.MOB);
                player.m_213846_(Component.m_237113_("§eThe mob arena is still resetting. Your original inventory is secured and will return when reset completes."));
            } else release(player, saved, "Your pre-mob-arena state was restored after recovery.");
            return;
        }
        if (active != null && active.disconnectedAt().containsKey(player.m_20148_())
                && aliveParticipant(player.m_20148_())) {
            // A time of 0 removes the disconnect entry, so expireDisconnects no longer counts this
            // player.
            active = active.withDisconnect(player.m_20148_(), 0L);
            save();
            player.m_143403_(GameType.SURVIVAL);
            ServerLevel level = server.m_129880_(ArenaId.MOB.dimension());
            BlockPos spawn = DuelSavedData.get(server).arena(ArenaId.MOB).spawnOne();
            if (level == null || spawn == null) {
                finish(false, "The mob arena became unavailable during reconnect recovery.");
                return;
            }
            // The player is moved only when in another level or outside the border, using the same
            // three-wide grid as teleportParticipant but without refilling health or food.
            if (player.m_9236_() != level || !arena.insideBorder(level, player.m_20183_())) {
                int index = active.participants().indexOf(player.m_20148_());
                // The participant's position in the original list decides the slot; index 4 gives
                // column 0 and row 1, so the player lands two blocks behind the spawn's centre
                // line.
                int column = index % 3 - 1;
                int row = index / 3;
                player.m_8999_(level, spawn.m_123341_() + 0.5 + column * 2,
                        spawn.m_123342_(), spawn.m_123343_() + 0.5 - row * 2, 0f, 0f);
                player.f_19789_ = 0f;
            }
            player.m_213846_(Component.m_237113_("§aYou reconnected before the mob-arena elimination deadline."));
            return;
        }
        if (participant(player.m_20148_()) && !aliveParticipant(player.m_20148_())) {
            MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.MOB);
            player.m_213846_(Component.m_237113_("§eYou rejoined as an eliminated mob-arena spectator."));
        }
    }

    /**
     * Leaving the arena counts as defeat for an alive participant; an already eliminated one is
     * put back into spectator hold.
     */
    public void playerLeftArena(ServerPlayer player) {
        if (!participant(player.m_20148_())) return;
        if (aliveParticipant(player.m_20148_())) playerDefeated(player);
        else MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.MOB);
    }

    /**
     * Only flagged mobs that belong to the current run are removed from tracking; once the set
     * empties, tick() advances to the next phase.
     */
    public void mobDied(Entity entity) {
        if (active == null || !isArenaMob(entity)) return;
        if (active.mobIds().contains(entity.m_20148_())) {
            active = active.withoutMob(entity.m_20148_());
            save();
        }
    }

    /**
     * An existing entry for the same entity in that wave is replaced rather than duplicated, and
     * the whole wave is checked against the current cap. Example: wave holds zombie x10 and
     * skeleton x5 with cap 20; setting zombie x16 gives 16 + 5 = 21 and is refused.
     */
    public DuelManager.Result setWave(int wave, String rawId, int amount, UUID staff) {
        if (active != null) return DuelManager.Result.error("Mob waves cannot change during an active run.");
        if (wave < 1 || wave > MAX_WAVE) return DuelManager.Result.error("Mob wave numbers must be between 1 and 20.");
        SpawnSpec spec = validateSpec(rawId, amount);
        if (spec == null) return DuelManager.Result.error("Invalid living mob entity ID or amount exceeds the configured cap.");
        MobConfig config = config();
        Map<Integer, List<SpawnSpec>> waves = mutableWaves(config);
        List<SpawnSpec> wavePack = new ArrayList<>(waves.getOrDefault(wave, List.of()));
        wavePack.removeIf(existing -> existing.entityId().equals(spec.entityId()));
        wavePack.add(spec);
        if (wavePack.stream().mapToInt(SpawnSpec::amount).sum() > config.mobCap()) {
            return DuelManager.Result.error("That wave would exceed the mob cap of " + config.mobCap() + ".");
        }
        waves.put(wave, wavePack);
        saveConfig(config.withWaves(waves), staff, "mobarena.wave", "wave=" + wave + " " + spec.entityId() + " x" + amount);
        return DuelManager.Result.ok("Configured mob arena wave " + wave + ".");
    }

    public DuelManager.Result removeWave(int wave, String entityId, UUID staff) {
        if (active != null) return DuelManager.Result.error("Mob waves cannot change during an active run.");
        if (wave < 1 || wave > MAX_WAVE) return DuelManager.Result.error("Mob wave numbers must be between 1 and 20.");
        MobConfig config = config();
        Map<Integer, List<SpawnSpec>> waves = mutableWaves(config);
        List<SpawnSpec> wavePack = new ArrayList<>(waves.getOrDefault(wave, List.of()));
        // validateSpec stores ids in lower case, so the argument is lower-cased before matching; a
        // wave left empty is removed so it is not part of a run's wave order.
        boolean removed = wavePack.removeIf(spec -> spec.entityId().equals(entityId.toLowerCase(Locale.ROOT)));
        if (!removed) return DuelManager.Result.error("That entity is not configured in the wave.");
        if (wavePack.isEmpty()) waves.remove(wave);
        else waves.put(wave, wavePack);
        saveConfig(config.withWaves(waves), staff, "mobarena.wave.remove", "wave=" + wave + " " + entityId);
        return DuelManager.Result.ok("Removed the mob from wave " + wave + ".");
    }

    public DuelManager.Result clearWave(int wave, UUID staff) {
        if (active != null) return DuelManager.Result.error("Mob waves cannot change during an active run.");
        if (wave < 1 || wave > MAX_WAVE) return DuelManager.Result.error("Mob wave numbers must be between 1 and 20.");
        MobConfig config = config();
        Map<Integer, List<SpawnSpec>> waves = mutableWaves(config);
        if (waves.remove(wave) == null) return DuelManager.Result.error("That wave is already empty.");
        saveConfig(config.withWaves(waves), staff, "mobarena.wave.clear", "wave=" + wave);
        return DuelManager.Result.ok("Cleared mob arena wave " + wave + ".");
    }

    /**
     * The stored wave map does not keep key order, so entries are sorted by wave number before
     * being listed.
     */
    public String waveStatus() {
        MobConfig config = config();
        if (config.waves().isEmpty()) return "No mob-arena waves are configured.";
        List<String> summary = new ArrayList<>();
        config.waves().entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(20).forEach(entry ->
                summary.add("wave " + entry.getKey() + "=[" + entry.getValue().stream()
                        .map(spec -> spec.entityId() + " x" + spec.amount())
                        .collect(Collectors.joining(", ")) + "]"));
        return "Configured " + config.waves().size() + " wave(s)"
                + (config.waves().size() > 20 ? " (showing first 20)" : "") + ": "
                + String.join("; ", summary);
    }

    /**
     * Positions must lie inside the published border; a duplicate is refused and the list is
     * capped at 64. The reply number is the new list size, which is the point's 1-based index.
     */
    public DuelManager.Result addSpawnPoint(BlockPos position, UUID staff) {
        if (active != null) return DuelManager.Result.error("Mob spawn points cannot change during an active run.");
        ServerLevel level = server.m_129880_(ArenaId.MOB.dimension());
        if (level == null || !arena.insideBorder(level, position)) {
            return DuelManager.Result.error("The spawn point must be inside the mob-arena border.");
        }
        MobConfig config = config();
        List<BlockPos> points = new ArrayList<>(config.spawnPoints());
        if (points.contains(position)) return DuelManager.Result.error("That mob spawn point already exists.");
        if (points.size() >= 64) return DuelManager.Result.error("The mob arena supports at most 64 spawn points.");
        points.add(position.m_7949_());
        saveConfig(config.withSpawnPoints(points), staff, "mobarena.spawn.add", position.m_123344_());
        return DuelManager.Result.ok("Added mob spawn point " + points.size() + " at " + position.m_123344_() + ".");
    }

    /**
     * Indexes are 1-based to match the numbering printed by spawnPointStatus.
     */
    public DuelManager.Result removeSpawnPoint(int oneBasedIndex, UUID staff) {
        if (active != null) return DuelManager.Result.error("Mob spawn points cannot change during an active run.");
        MobConfig config = config();
        List<BlockPos> points = new ArrayList<>(config.spawnPoints());
        if (oneBasedIndex < 1 || oneBasedIndex > points.size()) return DuelManager.Result.error("Unknown mob spawn point index.");
        BlockPos removed = points.remove(oneBasedIndex - 1);
        saveConfig(config.withSpawnPoints(points), staff, "mobarena.spawn.remove", removed.m_123344_());
        return DuelManager.Result.ok("Removed mob spawn point " + oneBasedIndex + ".");
    }

    public DuelManager.Result clearSpawnPoints(UUID staff) {
        if (active != null) return DuelManager.Result.error("Mob spawn points cannot change during an active run.");
        MobConfig config = config();
        saveConfig(config.withSpawnPoints(List.of()), staff, "mobarena.spawn.clear", "cleared");
        return DuelManager.Result.ok("Cleared custom mob spawn points; arena spawn 2 is now the fallback.");
    }

    public String spawnPointStatus() {
        List<BlockPos> points = config().spawnPoints();
        if (points.isEmpty()) return "No custom mob spawn points; arena spawn 2 is the fallback.";
        List<String> numbered = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) numbered.add((i + 1) + "=" + points.get(i).m_123344_());
        return "Mob spawn points: " + String.join(", ", numbered);
    }

    /**
     * Replaces the whole boss group with a single entry; validateSpec applies the same id and cap
     * checks as waves.
     */
    public DuelManager.Result setBoss(String entityId, int amount, UUID staff) {
        if (active != null) return DuelManager.Result.error("The boss group cannot change during an active run.");
        SpawnSpec spec = validateSpec(entityId, amount);
        if (spec == null) return DuelManager.Result.error("Invalid living boss entity ID or amount exceeds the configured cap.");
        MobConfig config = config();
        saveConfig(config.withBosses(List.of(spec)), staff, "mobarena.boss", spec.entityId() + " x" + amount);
        return DuelManager.Result.ok("Configured the mob arena boss group.");
    }

    public DuelManager.Result clearBoss(UUID staff) {
        if (active != null) return DuelManager.Result.error("The boss group cannot change during an active run.");
        MobConfig config = config();
        saveConfig(config.withBosses(List.of()), staff, "mobarena.boss.clear", "cleared");
        return DuelManager.Result.ok("Cleared the mob arena boss group.");
    }

    /**
     * No active-run check is made here, and the value is not validated; MobConfig.load clamps it
     * to at least 0 on the next read, and a run already in progress keeps the reward copied at its
     * start.
     */
    public void setBalanceReward(long amount, UUID staff) {
        MobConfig config = config();
        saveConfig(config.withBalanceReward(amount), staff, "mobarena.reward.balance", "amount=" + amount);
    }

    /**
     * The cap is stored as given, but config() reloads through MobConfig.load, which clamps it to
     * 1..500; for example 1000 reads back as 500. Existing waves are not rechecked here;
     * advancePhase refuses an oversized phase when it comes up.
     */
    public DuelManager.Result setMobCap(int cap, UUID staff) {
        if (active != null) return DuelManager.Result.error("The mob cap cannot change during an active run.");
        MobConfig config = config();
        saveConfig(config.withMobCap(cap), staff, "mobarena.cap", "cap=" + cap);
        return DuelManager.Result.ok("Set the mob arena spawn cap.");
    }

    /**
     * Stored as given and clamped to 30..3600 seconds on the next read, so 10 becomes 30.
     */
    public DuelManager.Result setWaveTimeout(int seconds, UUID staff) {
        if (active != null) return DuelManager.Result.error("The wave timeout cannot change during an active run.");
        MobConfig config = config();
        saveConfig(config.withWaveTimeout(seconds), staff, "mobarena.timeout", "seconds=" + seconds);
        return DuelManager.Result.ok("Set the mob arena per-wave timeout.");
    }

    /**
     * The callback reloads the config because other settings may have changed while the GUI was
     * open; any unsafe stack refuses the whole save.
     */
    public DuelManager.Result openRewardEditor(ServerPlayer staff) {
        if (active != null) return DuelManager.Result.error("Item rewards cannot be edited during an active mob run.");
        MobConfig config = config();
        RewardEditor.open(staff, Component.m_237113_("Mob Arena Item Rewards"), config.itemRewards(), items -> {
            if (items.stream().anyMatch(StorageItemPolicy::isUnsafe)) {
                staff.m_213846_(Component.m_237113_(
                        "§cPortable storage cannot be saved as a copied mob-arena reward."));
                return;
            }
            MobConfig latest = config();
            saveConfig(latest.withItemRewards(items), staff.m_20148_(), "mobarena.reward.items",
                    "stacks=" + items.size());
            staff.m_213846_(Component.m_237113_("§aSaved "
                    + items.size() + " mob arena reward stack(s)."));
        });
        return DuelManager.Result.ok("Opened the mob arena reward editor. Close it to save.");
    }

    /**
     * Hysteresis around spawning: a bad reading pauses spawning and resets the healthy streak, and
     * once paused, spawning resumes only after tpsRecoverySeconds of unbroken healthy checks. With
     * 10 seconds and the first healthy check at time t, this returns true only from t + 10000 ms
     * onward.
     */
    private boolean spawnTpsReady() {
        double meanTickMillis = server.m_129903_();
        double tps = TpsSpawnPolicy.estimatedTps(meanTickMillis);
        long now = System.currentTimeMillis();
        if (TpsSpawnPolicy.pauseNewSpawns(meanTickMillis,
                DuelConfig.MOB.minimumSpawnTps.get())) {
            tpsSpawnPaused = true;
            tpsHealthySince = 0L;
            // The pause broadcast and audit are repeated at most once every 15 seconds while TPS
            // stays low, and are attributed to the current captain.
            if (now >= nextTpsNoticeAt) {
                nextTpsNoticeAt = now + 15_000L;
                broadcastParticipants(String.format(Locale.ROOT,
                        "§6[Mob Arena] §eNext wave paused at %.1f TPS; existing match state remains safe.", tps));
                DuelSavedData.get(server).addAudit(active.captain(), "mobarena.tps.pause",
                        String.format(Locale.ROOT, "tps=%.1f", tps));
            }
            return false;
        }
        if (!tpsSpawnPaused) return true;
        if (tpsHealthySince == 0L) tpsHealthySince = now;
        long requiredMillis = DuelConfig.MOB.tpsRecoverySeconds.get() * 1_000L;
        if (now - tpsHealthySince < requiredMillis) return false;
        tpsSpawnPaused = false;
        tpsHealthySince = 0L;
        broadcastParticipants("§6[Mob Arena] §aServer TPS recovered; spawning the next phase.");
        DuelSavedData.get(server).addAudit(active.captain(), "mobarena.tps.resume", "healthy");
        return true;
    }

    /**
     * Entries with a time of 0 or less are ignored. Each expired player is eliminated and their
     * entry removed; if the captain expired, another alive participant is picked as captain, and
     * the run ends when nobody is left alive.
     */
    private void expireDisconnects(long now) {
        if (active == null || active.disconnectedAt().isEmpty()) return;
        long graceMillis = DuelConfig.MOB.reconnectGraceSeconds.get() * 1_000L;
        List<UUID> expired = active.disconnectedAt().entrySet().stream()
                .filter(entry -> entry.getValue() > 0L && now - entry.getValue() >= graceMillis)
                .map(Map.Entry::getKey)
                .toList();
        for (UUID player : expired) {
            // finish() inside an earlier iteration sets active to null, so the remaining expired
            // players are left alone.
            if (active == null) return;
            active = active.eliminate(player).withDisconnect(player, 0L);
            if (active.captain().equals(player) && !active.alive().isEmpty()) {
                // alive is stored through Set.copyOf, whose iteration order is unspecified, so
                // this picks some alive participant rather than a particular one.
                active = active.withCaptain(active.alive().iterator().next());
            }
            DuelSavedData.get(server).addAudit(player, "mobarena.disconnect.eliminate",
                    "reconnect grace expired");
            if (active.alive().isEmpty()) finish(false,
                    "Every mob arena participant was defeated or missed the reconnect deadline.");
            else save();
        }
    }

    /**
     * The countdown rounds up to whole seconds and shows only while mobs are tracked; for 1500 ms
     * left, (1500 + 999) / 1000 gives 2. The line goes to every online participant, eliminated
     * ones included.
     */
    private void updateHud(long now) {
        if (active == null || now < nextHudAt) return;
        nextHudAt = now + 1_000L;
        long secondsRemaining = active.mobIds().isEmpty()
                ? 0L : Math.max(0L, (active.waveEndsAt() - now + 999L) / 1_000L);
        String text = "§6Mob Arena §f" + active.phaseLabel() + " §e" + active.mobIds().size()
                + " mobs §f" + active.alive().size() + " alive"
                + (secondsRemaining > 0L ? " §e" + secondsRemaining + "s" : "")
                + (tpsSpawnPaused ? " §cTPS PAUSED" : "")
                + (!active.disconnectedAt().isEmpty() ? " §cRECONNECT GRACE" : "");
        Component component = Component.m_237113_(text);
        for (UUID uuid : active.participants()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) player.m_5661_(component, true);
        }
    }

    /**
     * Chooses the next phase: the next wave in waveOrder while any remain, then the boss group
     * once if configured, otherwise the run is won. withPhase clears the mob set before spawning,
     * and a spawn failure or a phase above the current cap ends the run as a failure.
     */
    private void advancePhase() {
        if (active == null) return;
        // Returning early leaves the mob set empty, which makes tick() call this method again.
        if (!spawnTpsReady()) return;
        MobConfig config = config();
        List<SpawnSpec> specs;
        String label;
        if (active.nextWaveIndex() < active.waveOrder().size()) {
            int wave = active.waveOrder().get(active.nextWaveIndex());
            specs = config.waves().getOrDefault(wave, List.of());
            label = "wave " + wave;
            active = active.withPhase(active.nextWaveIndex() + 1, false, label);
        } else if (!active.bossStarted() && !config.bosses().isEmpty()) {
            specs = config.bosses();
            label = "boss";
            active = active.withPhase(active.nextWaveIndex(), true, label);
        } else {
            finish(true, "All configured waves and bosses were defeated.");
            return;
        }
        // The cap is checked against the config as it is now, because it may have changed since
        // the wave was set.
        if (specs.stream().mapToInt(SpawnSpec::amount).sum() > config.mobCap()) {
            finish(false, "The configured " + label + " exceeds the current mob cap.");
            return;
        }
        Set<UUID> mobs = spawn(specs);
        if (mobs.isEmpty()) {
            finish(false, "A configured mob could not be spawned; the run was cancelled safely.");
            return;
        }
        // The deadline is set only after a successful spawn; for a 120 second timeout it is now +
        // 120000 ms.
        active = active.withMobsAndDeadline(mobs, System.currentTimeMillis()
                + config.waveTimeoutSeconds() * 1_000L);
        save();
        broadcastParticipants("§6[Mob Arena] §eStarting " + label + " with " + mobs.size() + " mob(s).");
    }

    /**
     * All or nothing: an unknown or non-living type, a non-Mob entity or a rejected add discards
     * the mobs already spawned for this call and returns an empty set, which advancePhase treats
     * as failure. slot keeps counting across specs so MobSpawnPlanner gives each mob its own
     * position among the anchors.
     */
    private Set<UUID> spawn(List<SpawnSpec> specs) {
        ServerLevel level = server.m_129880_(ArenaId.MOB.dimension());
        List<BlockPos> anchors = spawnPoints(config());
        if (level == null || anchors.isEmpty()) return Set.of();
        Set<UUID> spawned = new LinkedHashSet<>();
        int slot = 0;
        for (SpawnSpec spec : specs) {
            EntityType<?> type = resolveLivingType(spec.entityId());
            if (type == null) {
                discardTracked(spawned);
                return Set.of();
            }
            for (int i = 0; i < spec.amount(); i++) {
                Entity entity = type.m_20615_(level);
                if (!(entity instanceof Mob mob)) {
                    discardTracked(spawned);
                    return Set.of();
                }
                MobSpawnPlanner.PlannedSpawn plan = MobSpawnPlanner.position(anchors, slot);
                mob.m_7678_(plan.x(), plan.y(), plan.z(), 0f, 0f);
                // The flag is written before the mob is added to the level, so mobDied recognises
                // it from the first tick.
                mob.getPersistentData().m_128379_(MOB_MARKER, true);
                mob.m_21530_();
                if (!level.m_7967_(mob)) {
                    discardTracked(spawned);
                    return Set.of();
                }
                spawned.add(mob.m_20148_());
                slot++;
            }
        }
        return spawned;
    }

    /**
     * Custom points win; otherwise arena spawn two is the only anchor, and with neither the result
     * is empty.
     */
    private List<BlockPos> spawnPoints(MobConfig config) {
        if (!config.spawnPoints().isEmpty()) return config.spawnPoints();
        BlockPos fallback = DuelSavedData.get(server).arena(ArenaId.MOB).spawnTwo();
        return fallback == null ? List.of() : List.of(fallback);
    }

    /**
     * Clearing active first makes any re-entrant call, such as a death triggered by the discards
     * below, return early. Snapshots move into recovery and online players are held as spectators;
     * restoration waits until the reset begun here has finished.
     */
    private void finish(boolean success, String message) {
        if (active == null) return;
        Run ended = active;
        active = null;
        tpsSpawnPaused = false;
        tpsHealthySince = 0L;
        arena.setRecording(ArenaId.MOB, false);
        discardTracked(ended.mobIds());
        ended.snapshots().forEach((uuid, snapshot) -> {
            recovery.put(uuid, snapshot);
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.MOB);
        });
        if (success) {
            // Rewards go to every participant, eliminated and disconnected ones included, and item
            // rewards are recorded as claims per stack rather than given directly.
            for (UUID uuid : ended.participants()) {
                if (ended.balanceReward() > 0) {
                    duels.grantBalanceReward(uuid, ended.balanceReward(), "mob arena victory");
                }
                for (ItemStack item : ended.itemRewards()) {
                    DuelSavedData.get(server).addClaim(uuid, item);
                }
            }
            server.m_6846_().m_240416_(Component.m_237113_(
                    "§6[Mob Arena] §e" + name(ended.captain()) + "'s group won! " + message), false);
        } else {
            for (UUID uuid : ended.participants()) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) player.m_213846_(Component.m_237113_("§c[Mob Arena] " + message));
            }
        }
        DuelSavedData.get(server).addAudit(ended.captain(), success ? "mobarena.win" : "mobarena.cancel", message);
        // On success every participant is recorded as a winner; on failure the winner list is
        // empty.
        DuelSavedData.get(server).addMatchHistory("mob", ended.participants(),
                success ? ended.participants() : List.of(),
                message + " | reward=" + ended.balanceReward() + " balance + "
                        + ended.itemRewards().size() + " item stack(s) per winner");
        arena.beginReset(server, ArenaId.MOB);
        save();
        DuelSavedData.flush(server);
        // Queued balance rewards are processed after the flush so grants from this finish are
        // included.
        duels.processQueuedBalanceRewards();
    }

    /**
     * Runs only while no run exists and no mob reset is in progress; the entries are copied
     * because release() removes from recovery. Offline players wait until playerLoggedIn.
     */
    private void releaseRecoveryIfSafe() {
        if (arena.isResetting(ArenaId.MOB) || active != null || recovery.isEmpty()) return;
        for (var entry : List.copyOf(recovery.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) release(player, entry.getValue(), "Your original mob-arena inventory and location were restored.");
        }
    }

    /**
     * Restoration can span several ticks: SafePlayerReturn.advance is called on each pass until it
     * reports COMPLETE, and the notice is sent only on the first pass. On completion the recovery
     * entry is removed, pending claims are delivered and the state is saved and flushed.
     */
    private void release(ServerPlayer player, PlayerSnapshot snapshot, String message) {
        boolean beginning = !safeReturns.recovering(player.m_20148_());
        if (safeReturns.advance(server, player, snapshot, "mob-arena")
                != SafePlayerReturn.Result.COMPLETE) {
            if (beginning) player.m_213846_(Component.m_237113_(
                    "§eVerifying a safe return location before restoring your mob-arena inventory."));
            return;
        }
        recovery.remove(player.m_20148_());
        int delivered = duels.claim(player);
        // Claims that did not fit stay pending; the count tells the player how many remain under
        // the claim command.
        int remaining = DuelSavedData.get(server).pendingClaimCount(player.m_20148_());
        if (delivered > 0) player.m_213846_(Component.m_237113_(
                "§aDelivered " + delivered + " stored duel reward stack(s)."));
        if (remaining > 0) player.m_213846_(Component.m_237113_(
                "§eYour inventory is full; " + remaining + " reward stack(s) remain safe in /duel claim."));
        player.m_213846_(Component.m_237113_("§e" + message));
        save();
        DuelSavedData.flush(server);
    }

    /**
     * Does nothing before the server is known or when the arena level is unavailable; ids whose
     * entity cannot be found are skipped.
     */
    private void discardTracked(Collection<UUID> ids) {
        ServerLevel level = server == null ? null : server.m_129880_(ArenaId.MOB.dimension());
        if (level == null) return;
        for (UUID id : ids) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
    }

    // Places participants in rows of three behind the spawn and refills health and food.
    private void teleportParticipant(ServerPlayer player, ServerLevel level, BlockPos spawn, int index) {
        // The column runs -1, 0, 1 and the row grows every three players; index 4 gives column 0
        // and row 1, placing the player at spawn x + 0.5 and z + 0.5 - 2.
        int column = index % 3 - 1;
        int row = index / 3;
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5f);
        player.f_19789_ = 0f;
        player.m_8999_(level, spawn.m_123341_() + 0.5 + column * 2,
                spawn.m_123342_(), spawn.m_123343_() + 0.5 - row * 2, 0f, 0f);
    }

    /**
     * Participant includes eliminated players, so someone spectating a run cannot join or create
     * another lobby.
     */
    private boolean inAnyArenaActivity(UUID player) {
        return duels.isInvolvedInDuel(player)
                || lobby != null && lobby.members().contains(player)
                || participant(player);
    }

    /**
     * A captainless staff event gets an invite that makes the first clicker captain; otherwise the
     * message shows the group size and a join button, plus the reward for staff events.
     */
    private void announceLobby() {
        if (lobby == null) return;
        if (lobby.captain() == null) {
            var announcement = Component.m_237113_("§6[Mob Arena] §eStaff team event: waiting for a captain ");
            announcement.m_7220_(Component.m_237113_("§a[JOIN EVENT]").m_130938_(style -> style
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mobarena event join"))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237113_("The first player becomes captain")))));
            announcement.m_7220_(Component.m_237113_(" §6Reward: " + lobby.rewardDescription() + " per winner"));
            server.m_6846_().m_240416_(announcement, false);
            return;
        }
        String captainName = name(lobby.captain());
        var message = Component.m_237113_("§6[Mob Arena] §e" + captainName + "'s group " + lobby.members().size() + "/5 ");
        // Player lobbies are joined by the captain's name, matching join(), which identifies a
        // lobby by its captain.
        String command = lobby.staffEvent() ? "/mobarena event join" : "/mobarena join " + captainName;
        message.m_7220_(Component.m_237113_(lobby.staffEvent()
                ? "§a[JOIN EVENT]" : "§a[JOIN " + captainName + "]").m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Join this mob arena group")))));
        if (lobby.staffEvent()) {
            message.m_7220_(Component.m_237113_(" §6Reward: " + lobby.rewardDescription() + " per winner"));
        }
        server.m_6846_().m_240416_(message, false);
    }

    private void broadcastParticipants(String text) {
        if (active == null) return;
        for (UUID uuid : active.participants()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) player.m_213846_(Component.m_237113_(text));
        }
    }

    /**
     * A null captain reads as "waiting"; offline players are looked up by UUID, falling back to
     * the UUID text.
     */
    private String name(UUID uuid) {
        if (uuid == null) return "waiting";
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) return player.m_36316_().getName();
        return server.m_129927_().m_11002_(uuid)
                .map(profile -> profile.getName()).orElse(uuid.toString());
    }

    /**
     * Lower-cases the id and requires 1 <= amount <= current cap and an id that resolves to a Mob
     * type; any failure returns null.
     */
    private SpawnSpec validateSpec(String rawId, int amount) {
        String id = rawId.toLowerCase(Locale.ROOT);
        if (amount < 1 || amount > config().mobCap() || resolveLivingType(id) == null) return null;
        return new SpawnSpec(id, amount);
    }

    /**
     * Returns null for an unparseable id, an unregistered id or a type whose entity class is not a
     * Mob.
     */
    private static EntityType<?> resolveLivingType(String rawId) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        if (id == null) return null;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
        if (type == null || !Mob.class.isAssignableFrom(type.m_142225_())) return null;
        return type;
    }

    /**
     * Read fresh on every call rather than cached, so clamping in MobConfig.load applies to each
     * read and defaults fill in any keys absent from the tag.
     */
    private MobConfig config() {
        CompoundTag features = DuelSavedData.get(server).featureData();
        return MobConfig.load(features.m_128469_(CONFIG_KEY));
    }

    /**
     * Writes the whole config back under its key and audits the change with the given action and
     * detail.
     */
    private void saveConfig(MobConfig config, UUID staff, String action, String detail) {
        CompoundTag features = DuelSavedData.get(server).featureData();
        features.m_128365_(CONFIG_KEY, config.save());
        DuelSavedData.get(server).setFeatureData(features);
        DuelSavedData.get(server).addAudit(staff, action, detail);
    }

    /**
     * Returns a TreeMap with a fresh list per wave so edits made by callers do not reach the
     * immutable config.
     */
    private static Map<Integer, List<SpawnSpec>> mutableWaves(MobConfig config) {
        Map<Integer, List<SpawnSpec>> copy = new TreeMap<>();
        config.waves().forEach((wave, specs) -> copy.put(wave, new ArrayList<>(specs)));
        return copy;
    }

    /**
     * The runtime tag is rebuilt from scratch each time, so a missing Lobby or Active key on load
     * means there was none; nothing is written before serverStarted sets the server.
     */
    private void save() {
        if (server == null) return;
        CompoundTag features = DuelSavedData.get(server).featureData();
        CompoundTag tag = new CompoundTag();
        if (lobby != null) tag.m_128365_("Lobby", lobby.save());
        if (active != null) tag.m_128365_("Active", active.save());
        ListTag recoveryTag = new ListTag();
        recovery.forEach((uuid, snapshot) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("UUID", uuid);
            row.m_128365_("Snapshot", snapshot.save());
            recoveryTag.add(row);
        });
        tag.m_128365_("Recovery", recoveryTag);
        features.m_128365_(RUNTIME_KEY, tag);
        DuelSavedData.get(server).setFeatureData(features);
    }

    /**
     * A corrupt runtime tag drops the lobby and run and is recorded as unresolved. Recovery rows
     * are read first, and those read before the failure are kept.
     */
    private void load() {
        CompoundTag tag = DuelSavedData.get(server).featureData().m_128469_(RUNTIME_KEY);
        try {
            for (Tag raw : tag.m_128437_("Recovery", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) raw;
                // Recovery rows without a UUID are skipped.
                if (row.m_128403_("UUID")) recovery.put(row.m_128342_("UUID"), PlayerSnapshot.load(row.m_128469_("Snapshot")));
            }
            if (tag.m_128425_("Lobby", Tag.TAG_COMPOUND)) lobby = Lobby.load(tag.m_128469_("Lobby"));
            if (tag.m_128425_("Active", Tag.TAG_COMPOUND)) active = Run.load(tag.m_128469_("Active"));
        } catch (RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Could not load mob arena runtime", exception);
            DuelSavedData.get(server).recordUnresolved("Mob arena runtime could not be loaded: " + exception.getMessage());
            lobby = null;
            active = null;
        }
    }

    /**
     * captain is null only for a staff event awaiting its first joiner; rewardOverride is -1 for
     * player lobbies; members are made immutable via List.copyOf.
     */
    private record Lobby(UUID captain, List<UUID> members, long rewardOverride, boolean staffEvent,
                         List<ItemStack> itemRewards) {
        Lobby {
            members = List.copyOf(members);
            itemRewards = itemRewards.stream().map(ItemStack::m_41777_).toList();
        }
        static Lobby playerCreated(UUID captain) {
            return new Lobby(captain, List.of(captain), -1L, false, List.of());
        }
        static Lobby staffEvent(long reward) {
            return new Lobby(null, List.of(), reward, true, List.of());
        }
        static Lobby staffItemEvent(List<ItemStack> items) {
            return new Lobby(null, List.of(), 0L, true, items);
        }
        Lobby withMembers(List<UUID> replacement) {
            return new Lobby(captain, replacement, rewardOverride, staffEvent, itemRewards);
        }
        /**
         * Appends the player and makes them captain only when the lobby has none.
         */
        Lobby withEventJoin(UUID player) {
            List<UUID> members = new ArrayList<>(members());
            members.add(player);
            return new Lobby(captain == null ? player : captain, members, rewardOverride, staffEvent, itemRewards);
        }
        /**
         * The first remaining member becomes captain, or null when the lobby is now empty.
         */
        Lobby withoutAndPromote(UUID player) {
            List<UUID> members = new ArrayList<>(members());
            members.remove(player);
            return new Lobby(members.isEmpty() ? null : members.get(0), members,
                    rewardOverride, staffEvent, itemRewards);
        }
        /**
         * Item rewards take precedence in the description: three stacks read "3 item stack(s)",
         * otherwise an override of 250 reads "250 balance".
         */
        String rewardDescription() {
            return itemRewards.isEmpty()
                    ? rewardOverride + " balance"
                    : itemRewards.size() + " item stack(s)";
        }
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (captain != null) tag.m_128362_("Captain", captain);
            putIds(tag, "Members", members);
            tag.m_128356_("RewardOverride", rewardOverride);
            tag.m_128379_("StaffEvent", staffEvent);
            putItems(tag, "ItemRewards", itemRewards);
            return tag;
        }
        /**
         * A missing RewardOverride loads as -1, the value used for player lobbies.
         */
        static Lobby load(CompoundTag tag) {
            return new Lobby(tag.m_128403_("Captain") ? tag.m_128342_("Captain") : null, ids(tag, "Members"),
                    tag.m_128441_("RewardOverride") ? tag.m_128454_("RewardOverride") : -1L,
                    tag.m_128471_("StaffEvent"), items(tag, "ItemRewards"));
        }
    }

    /**
     * Immutable state of one run; every change builds a new Run through a with-method.
     * disconnectedAt holds positive timestamps for alive players in reconnect grace, and
     * waveEndsAt is Long.MAX_VALUE until the first spawn.
     */
    private record Run(UUID captain, List<UUID> participants, Set<UUID> alive,
                       Map<UUID, PlayerSnapshot> snapshots, List<Integer> waveOrder,
                       int nextWaveIndex, boolean bossStarted, String phaseLabel,
                       Set<UUID> mobIds, long waveEndsAt, long balanceReward,
                       List<ItemStack> itemRewards, Map<UUID, Long> disconnectedAt) {
        Run {
            participants = List.copyOf(participants);
            alive = Set.copyOf(alive);
            snapshots = Map.copyOf(snapshots);
            waveOrder = List.copyOf(waveOrder);
            mobIds = Set.copyOf(mobIds);
            // A null phase label is replaced with "starting", the label create() also uses.
            phaseLabel = phaseLabel == null ? "starting" : phaseLabel;
            itemRewards = itemRewards.stream().map(ItemStack::m_41777_).toList();
            disconnectedAt = Map.copyOf(disconnectedAt);
        }
        static Run create(UUID captain, List<UUID> participants, Map<UUID, PlayerSnapshot> snapshots,
                          List<Integer> waveOrder, long balanceReward, List<ItemStack> items) {
            // Every participant starts alive, with the wave index at 0, no boss started and no
            // mobs tracked.
            return new Run(captain, participants, new LinkedHashSet<>(participants), snapshots,
                    waveOrder, 0, false, "starting", Set.of(), Long.MAX_VALUE, balanceReward, items, Map.of());
        }
        Run eliminate(UUID player) {
            Set<UUID> remaining = new LinkedHashSet<>(alive);
            remaining.remove(player);
            return new Run(captain, participants, remaining, snapshots, waveOrder,
                    nextWaveIndex, bossStarted, phaseLabel, mobIds, waveEndsAt, balanceReward,
                    itemRewards, disconnectedAt);
        }
        Run withoutMob(UUID mob) {
            Set<UUID> remaining = new LinkedHashSet<>(mobIds);
            remaining.remove(mob);
            return withMobs(remaining);
        }
        Run withMobs(Set<UUID> replacement) {
            return new Run(captain, participants, alive, snapshots, waveOrder, nextWaveIndex,
                    bossStarted, phaseLabel, replacement, waveEndsAt, balanceReward, itemRewards,
                    disconnectedAt);
        }
        /**
         * Clears tracked mobs and keeps the old deadline; advancePhase sets a new deadline once
         * the spawn succeeds.
         */
        Run withPhase(int nextWaveIndex, boolean bossStarted, String phaseLabel) {
            return new Run(captain, participants, alive, snapshots, waveOrder, nextWaveIndex,
                    bossStarted, phaseLabel, Set.of(), waveEndsAt, balanceReward, itemRewards,
                    disconnectedAt);
        }
        Run withMobsAndDeadline(Set<UUID> replacement, long waveEndsAt) {
            return new Run(captain, participants, alive, snapshots, waveOrder, nextWaveIndex,
                    bossStarted, phaseLabel, replacement, waveEndsAt, balanceReward, itemRewards,
                    disconnectedAt);
        }
        /**
         * A time of 0 or less removes the entry, which covers both reconnecting and elimination.
         */
        Run withDisconnect(UUID player, long time) {
            Map<UUID, Long> values = new LinkedHashMap<>(disconnectedAt);
            if (time <= 0L) {
                values.remove(player);
            } else {
                values.put(player, time);
            }
            return new Run(captain, participants, alive, snapshots, waveOrder,
                    nextWaveIndex, bossStarted, phaseLabel, mobIds, waveEndsAt, balanceReward,
                    itemRewards, values);
        }
        Run withCaptain(UUID replacement) {
            return new Run(replacement, participants, alive, snapshots, waveOrder,
                    nextWaveIndex, bossStarted, phaseLabel, mobIds, waveEndsAt,
                    balanceReward, itemRewards, disconnectedAt);
        }
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Captain", captain);
            putIds(tag, "Participants", participants);
            putIds(tag, "Alive", alive);
            ListTag snaps = new ListTag();
            snapshots.forEach((uuid, snapshot) -> {
                CompoundTag row = new CompoundTag();
                row.m_128362_("UUID", uuid);
                row.m_128365_("Snapshot", snapshot.save());
                snaps.add(row);
            });
            tag.m_128365_("Snapshots", snaps);
            tag.m_128408_("WaveOrder", waveOrder);
            tag.m_128405_("NextWaveIndex", nextWaveIndex);
            tag.m_128379_("BossStarted", bossStarted);
            tag.m_128359_("PhaseLabel", phaseLabel);
            putIds(tag, "MobIds", mobIds);
            tag.m_128356_("WaveEndsAt", waveEndsAt);
            tag.m_128356_("BalanceReward", balanceReward);
            ListTag items = new ListTag();
            itemRewards.forEach(item -> items.add(item.m_41739_(new CompoundTag())));
            tag.m_128365_("ItemRewards", items);
            ListTag disconnects = new ListTag();
            disconnectedAt.forEach((uuid, time) -> {
                CompoundTag row = new CompoundTag();
                row.m_128362_("UUID", uuid);
                row.m_128356_("Time", time);
                disconnects.add(row);
            });
            tag.m_128365_("Disconnected", disconnects);
            return tag;
        }
        /**
         * Negative balance rewards load as 0, empty item stacks are dropped and disconnect rows
         * without a UUID are skipped.
         */
        static Run load(CompoundTag tag) {
            Map<UUID, PlayerSnapshot> snapshots = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("Snapshots", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) raw;
                snapshots.put(row.m_128342_("UUID"), PlayerSnapshot.load(row.m_128469_("Snapshot")));
            }
            List<ItemStack> items = new ArrayList<>();
            for (Tag raw : tag.m_128437_("ItemRewards", Tag.TAG_COMPOUND)) {
                ItemStack stack = ItemStack.m_41712_((CompoundTag) raw);
                if (!stack.m_41619_()) items.add(stack);
            }
            Map<UUID, Long> disconnected = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("Disconnected", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) raw;
                if (row.m_128403_("UUID")) disconnected.put(row.m_128342_("UUID"), row.m_128454_("Time"));
            }
            return new Run(tag.m_128342_("Captain"), ids(tag, "Participants"), new LinkedHashSet<>(ids(tag, "Alive")),
                    snapshots, Arrays.stream(tag.m_128465_("WaveOrder")).boxed().toList(),
                    tag.m_128451_("NextWaveIndex"), tag.m_128471_("BossStarted"), tag.m_128461_("PhaseLabel"),
                    new LinkedHashSet<>(ids(tag, "MobIds")), tag.m_128454_("WaveEndsAt"),
                    Math.max(0L, tag.m_128454_("BalanceReward")), items, disconnected);
        }
    }

    /**
     * entityId is kept in the lower-case form produced by validateSpec, which removeWave relies on
     * when matching.
     */
    private record SpawnSpec(String entityId, int amount) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Entity", entityId);
            tag.m_128405_("Amount", amount);
            return tag;
        }
        static SpawnSpec load(CompoundTag tag) {
            return new SpawnSpec(tag.m_128461_("Entity"), tag.m_128451_("Amount"));
        }
    }

    /**
     * Immutable staff configuration; waves map wave number to its spawn entries, and the
     * with-methods return modified copies that saveConfig persists.
     */
    private record MobConfig(Map<Integer, List<SpawnSpec>> waves, List<SpawnSpec> bosses,
                             long balanceReward, List<ItemStack> itemRewards, int mobCap,
                             int waveTimeoutSeconds, List<BlockPos> spawnPoints) {
        MobConfig {
            Map<Integer, List<SpawnSpec>> waveCopy = new TreeMap<>();
            waves.forEach((wave, specs) -> waveCopy.put(wave, List.copyOf(specs)));
            // Map.copyOf does not keep the TreeMap's order, so startLobby and waveStatus sort the
            // wave numbers themselves.
            waves = Map.copyOf(waveCopy);
            bosses = List.copyOf(bosses);
            itemRewards = itemRewards.stream().map(ItemStack::m_41777_).toList();
            spawnPoints = spawnPoints.stream().map(BlockPos::m_7949_).toList();
        }
        MobConfig withWaves(Map<Integer, List<SpawnSpec>> value) {
            return new MobConfig(value, bosses, balanceReward, itemRewards, mobCap, waveTimeoutSeconds, spawnPoints);
        }
        MobConfig withBosses(List<SpawnSpec> value) {
            return new MobConfig(waves, value, balanceReward, itemRewards, mobCap, waveTimeoutSeconds, spawnPoints);
        }
        MobConfig withBalanceReward(long value) {
            return new MobConfig(waves, bosses, value, itemRewards, mobCap, waveTimeoutSeconds, spawnPoints);
        }
        MobConfig withItemRewards(List<ItemStack> value) {
            return new MobConfig(waves, bosses, balanceReward, value, mobCap, waveTimeoutSeconds, spawnPoints);
        }
        MobConfig withMobCap(int value) {
            return new MobConfig(waves, bosses, balanceReward, itemRewards, value, waveTimeoutSeconds, spawnPoints);
        }
        MobConfig withWaveTimeout(int value) {
            return new MobConfig(waves, bosses, balanceReward, itemRewards, mobCap, value, spawnPoints);
        }
        MobConfig withSpawnPoints(List<BlockPos> value) {
            return new MobConfig(waves, bosses, balanceReward, itemRewards, mobCap, waveTimeoutSeconds, value);
        }
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            ListTag waveTags = new ListTag();
            waves.forEach((wave, specs) -> {
                CompoundTag row = new CompoundTag();
                row.m_128405_("Wave", wave);
                ListTag mobs = new ListTag();
                specs.forEach(spec -> mobs.add(spec.save()));
                row.m_128365_("Mobs", mobs);
                waveTags.add(row);
            });
            tag.m_128365_("Waves", waveTags);
            ListTag bossTags = new ListTag();
            bosses.forEach(spec -> bossTags.add(spec.save()));
            tag.m_128365_("Bosses", bossTags);
            tag.m_128356_("BalanceReward", balanceReward);
            ListTag items = new ListTag();
            itemRewards.forEach(value -> items.add(value.m_41739_(new CompoundTag())));
            tag.m_128365_("ItemRewards", items);
            tag.m_128405_("MobCap", mobCap);
            tag.m_128405_("WaveTimeoutSeconds", waveTimeoutSeconds);
            // Spawn points are packed one long per position into a long array.
            tag.m_128388_("SpawnPoints", spawnPoints.stream()
                    .mapToLong(BlockPos::m_121878_).toArray());
            return tag;
        }
        /**
         * Waves outside 1..MAX_WAVE and waves with no mobs are dropped. The cap is clamped to
         * 1..500 and the timeout to 30..3600, each using its configured default when absent; for
         * example a stored cap of 0 reads as 1.
         */
        static MobConfig load(CompoundTag tag) {
            Map<Integer, List<SpawnSpec>> waves = new TreeMap<>();
            for (Tag raw : tag.m_128437_("Waves", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) raw;
                int wave = row.m_128451_("Wave");
                if (wave < 1 || wave > MAX_WAVE) continue;
                List<SpawnSpec> specs = new ArrayList<>();
                for (Tag mob : row.m_128437_("Mobs", Tag.TAG_COMPOUND)) {
                    specs.add(SpawnSpec.load((CompoundTag) mob));
                }
                if (!specs.isEmpty()) waves.put(wave, specs);
            }
            List<SpawnSpec> bosses = new ArrayList<>();
            for (Tag raw : tag.m_128437_("Bosses", Tag.TAG_COMPOUND)) {
                bosses.add(SpawnSpec.load((CompoundTag) raw));
            }
            List<ItemStack> items = new ArrayList<>();
            for (Tag raw : tag.m_128437_("ItemRewards", Tag.TAG_COMPOUND)) {
                ItemStack item = ItemStack.m_41712_((CompoundTag) raw);
                if (!item.m_41619_()) items.add(item);
            }
            int cap = tag.m_128441_("MobCap") ? tag.m_128451_("MobCap") : DuelConfig.MOB.defaultMobCap.get();
            int timeout = tag.m_128441_("WaveTimeoutSeconds")
                    ? tag.m_128451_("WaveTimeoutSeconds") : DuelConfig.MOB.defaultWaveTimeoutSeconds.get();
            List<BlockPos> spawnPoints = Arrays.stream(tag.m_128467_("SpawnPoints"))
                    .mapToObj(BlockPos::m_122022_)
                    .toList();
            return new MobConfig(waves, bosses, Math.max(0L, tag.m_128454_("BalanceReward")),
                    items, Math.max(1, Math.min(500, cap)),
                    Math.max(30, Math.min(3600, timeout)), spawnPoints);
        }
    }

    /**
     * Each UUID is wrapped in its own compound row so ids() can skip rows that lack one.
     */
    private static void putIds(CompoundTag tag, String key, Collection<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("UUID", value);
            list.add(row);
        }
        tag.m_128365_(key, list);
    }

    private static void putItems(CompoundTag tag, String key, List<ItemStack> values) {
        ListTag list = new ListTag();
        values.forEach(value -> list.add(value.m_41739_(new CompoundTag())));
        tag.m_128365_(key, list);
    }

    /**
     * Empty stacks are dropped while reading, so a row that fails to parse into an item does not
     * appear in the list.
     */
    private static List<ItemStack> items(CompoundTag tag, String key) {
        List<ItemStack> values = new ArrayList<>();
        for (Tag raw : tag.m_128437_(key, Tag.TAG_COMPOUND)) {
            ItemStack item = ItemStack.m_41712_((CompoundTag) raw);
            if (!item.m_41619_()) values.add(item);
        }
        return values;
    }

    private static List<UUID> ids(CompoundTag tag, String key) {
        List<UUID> values = new ArrayList<>();
        for (Tag raw : tag.m_128437_(key, Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            if (row.m_128403_("UUID")) values.add(row.m_128342_("UUID"));
        }
        return values;
    }
}
