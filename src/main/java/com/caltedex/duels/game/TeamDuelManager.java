/*
 * Runs captain-led team duels in the team arena through three stages: a lobby that players join
 * under one of two captains, a timed kit-selection period, and combat in which each player has a
 * set number of lives. Commands and player events change the lobby and match, which are records
 * replaced rather than edited, and most changes are then written into the shared saved feature
 * data. tick drives the clock-based steps: it expires reconnect grace, refreshes the action-bar
 * text, holds players on their slots until selection ends, starts combat and times the match out.
 * When a match ends, each participant's pre-match snapshot moves into the recovery map and is
 * handed back through SafePlayerReturn once the arena reset has finished.
 */
package com.caltedex.duels.game;

import com.mojang.authlib.GameProfile;
import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaService;
import com.caltedex.duels.arena.ArenaSettings;
import com.caltedex.duels.config.DuelConfig;
import com.caltedex.duels.model.PlayerSnapshot;
import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.StorageItemPolicy;
import com.caltedex.duels.util.TeamMatchPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public final class TeamDuelManager {
    private final ArenaService arena;
    private final DuelManager duels;
    /**
     * Assigned by serverStarted and again on every tick; save returns early while it is still
     * null.
     */
    private MinecraftServer server;

    /**
     * Pre-match state. A challenge lobby starts unaccepted with both captains set; a staff event
     * lobby starts accepted with no captains. It is cleared when kit selection begins or the lobby
     * is cancelled.
     */
    private Lobby lobby;
    /**
     * The match from the start of kit selection until finish; beginSelection clears lobby at the
     * moment it sets this.
     */
    private Match active;
    /**
     * Saved and loaded with the runtime tag; while it is positive, join, joinStaffEvent, leave and
     * start refuse, and cancel and beginSelection reset it to zero.
     */
    private long countdownEndsAt;
    /**
     * Lets another system report that it is busy; challenges, staff-event opening and kit
     * selection refuse to start while it returns true.
     */
    private BooleanSupplier externalBusy = () -> false;
    private static final String KIT_LIMITS_KEY = "TeamKitLimits";

    /**
     * Players whose pre-match snapshot must still be restored, keyed by player id. Entries are
     * added when a match finishes or when a saved match is dropped at startup, and release removes
     * an entry only after SafePlayerReturn reports COMPLETE. The map is saved with the runtime
     * tag.
     */
    private final Map<UUID, PlayerSnapshot> recovery = new LinkedHashMap<>();
    private final SafePlayerReturn safeReturns = new SafePlayerReturn();
    /**
     * Earliest wall-clock millisecond at which updateHud may send again.
     */
    private long nextHudAt;

    public TeamDuelManager(ArenaService arena, DuelManager duels) {
        this.arena = arena;
        this.duels = duels;
    }

    public boolean active() { return active != null; }
    public boolean hasActivity() { return lobby != null || active != null; }
    public void setExternalBusy(BooleanSupplier supplier) {
        externalBusy = supplier == null ? () -> false : supplier;
    }
    /**
     * Counts every player captured when selection began, eliminated ones included;
     * aliveParticipant narrows this to players still in an alive set.
     */
    public boolean participant(UUID id) { return active != null && active.snapshots().containsKey(id); }
    public boolean aliveParticipant(UUID id) { return active != null && (active.aliveFirst().contains(id) || active.aliveSecond().contains(id)); }
    public boolean combatActive() { return active != null && active.combatStarted(); }
    public boolean isRecovering(UUID playerId) { return recovery.containsKey(playerId); }
    /**
     * Returns false for a player with no pending recovery; otherwise asks SafePlayerReturn to
     * isolate the player again and returns true.
     */
    public boolean protectRecovery(ServerPlayer player) {
        if (!isRecovering(player.m_20148_())) return false;
        safeReturns.isolateForRetry(player);
        return true;
    }

    /**
     * Lists the alive participants who are online; the list is empty when no match runs or before
     * serverStarted has set the server.
     */
    public List<ServerPlayer> spectatorTargets() {
        if (active == null || server == null) return List.of();
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : active.alivePlayers()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) players.add(player);
        }
        return players;
    }
    /**
     * Uses the full team lists, so eliminated teammates still count as being on the same team.
     */
    public boolean sameTeam(UUID first, UUID second) {
        return active != null && ((active.first().contains(first) && active.first().contains(second))
                || (active.second().contains(first) && active.second().contains(second)));
    }

    /**
     * A match cannot resume after a restart. The loaded match's snapshots are queued into recovery
     * without replacing entries already there, the match is dropped and an arena reset begins. Any
     * lobby is also dropped, and the cleared state is saved so that the next load sees the same
     * thing.
     */
    public void serverStarted(MinecraftServer server) {
        this.server = server;
        load();
        if (active != null) {
            active.snapshots().forEach(recovery::putIfAbsent);
            active = null;
            arena.beginReset(server, ArenaId.TEAM);
        }
        lobby = null;
        countdownEndsAt = 0L;
        save();
    }

    /**
     * Disconnect expiry runs first, so a team that forfeits on this tick is finished before the
     * selection and timeout checks read active. During selection combatStarted is false, so only
     * the selection deadline applies; the match timeout is checked only after combat has begun.
     * Recovery release runs last and does nothing while a match or an arena reset is active.
     */
    public void tick(MinecraftServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        expireDisconnects(now);
        if (active != null) updateHud(now);
        if (active != null && !active.combatStarted()) {
            freezeKitSelection();
            if (now >= active.selectionEndsAt()) beginCombat();
        } else if (active != null && now >= active.endsAt()) {
            finish(null, "Team duel timed out.");
        }
        releaseRecoveryIfSafe();
    }

    /**
     * Only one team lobby or match exists at a time, and none may open while any 1v1 duel activity
     * or the external busy check is active. The new lobby is unaccepted, with each captain alone
     * on a team. The opponent gets a clickable prompt that runs the accept command with the
     * challenger's name.
     */
    public DuelManager.Result challenge(ServerPlayer captain, ServerPlayer opponent) {
        if (lobby != null || active != null) return DuelManager.Result.error("A team duel lobby or match already exists.");
        if (duels.hasAnyDuelActivity() || externalBusy.getAsBoolean()) return DuelManager.Result.error("Another duel, mob lobby, or arena copy is active.");
        if (captain.m_20148_().equals(opponent.m_20148_())) return DuelManager.Result.error("Choose another captain.");
        if (!DuelSavedData.get(server).arena(ArenaId.TEAM).ready()) return DuelManager.Result.error("The team arena is disabled or not published.");
        lobby = Lobby.pending(captain.m_20148_(), opponent.m_20148_());
        save();
        opponent.m_213846_(action("\u00a76" + captain.m_36316_().getName() + " challenged you to captain a team duel. [ACCEPT]",
                "/duel team accept " + captain.m_36316_().getName(), "Open the captain-named team lobby"));
        return DuelManager.Result.ok("Team challenge sent.");
    }

    /**
     * Only the exact pair from the pending challenge can accept, and the roles must match: the
     * caller must be the second captain and the named player the first. Accepting opens the lobby
     * and broadcasts the join buttons.
     */
    public DuelManager.Result accept(ServerPlayer opponent, ServerPlayer captain) {
        if (lobby == null || lobby.accepted() || !lobby.firstCaptain().equals(captain.m_20148_())
                || !lobby.secondCaptain().equals(opponent.m_20148_())) return DuelManager.Result.error("That team challenge is unavailable.");
        lobby = lobby.accept();
        save();
        announceLobby();
        return DuelManager.Result.ok("Team lobby opened. Each captain's team can hold "
                + DuelConfig.TEAM.maximumPlayersPerTeam.get() + " players.");
    }

    /**
     * Adds a player under a named captain, capped at the configured maximum per team. The size
     * check counts the captain, who sits at index 0 of the team list, so with a maximum of 4 a
     * captain can take 3 joiners. A player already on either team is refused, which keeps each
     * player on at most one team.
     */
    public DuelManager.Result join(ServerPlayer player, ServerPlayer captain) {
        if (lobby == null || !lobby.accepted()) return DuelManager.Result.error("There is no open team lobby.");
        if (countdownEndsAt > 0L) return DuelManager.Result.error("Joining closed when kit selection began.");
        if (!lobby.isCaptain(captain.m_20148_())) return DuelManager.Result.error("That player is not a captain in the lobby.");
        if (lobby.members().contains(player.m_20148_())) return DuelManager.Result.error("You already joined a team.");
        if (duels.isInvolvedInDuel(player.m_20148_())) {
            return DuelManager.Result.error("You are already involved in a 1v1 duel.");
        }
        List<UUID> selected = lobby.team(captain.m_20148_());
        if (selected.size() >= DuelConfig.TEAM.maximumPlayersPerTeam.get()) {
            return DuelManager.Result.error("That captain's team is full.");
        }
        lobby = lobby.withJoined(player.m_20148_(), captain.m_20148_());
        save();
        announceLobby();
        return DuelManager.Result.ok("Joined " + captain.m_36316_().getName() + "'s team.");
    }

    /**
     * Fills the empty captain slots of a staff event in order: the first caller takes the first
     * slot and the next caller takes the second. The reply is chosen after the update, so when
     * only the first slot is filled secondCaptain is still null and the caller is told they are
     * the first captain. Once both slots are taken, players must use join with a captain instead.
     */
    public DuelManager.Result joinStaffEvent(ServerPlayer player) {
        if (lobby == null || !lobby.staffEvent()) return DuelManager.Result.error("There is no open staff team event.");
        if (countdownEndsAt > 0L) return DuelManager.Result.error("Joining closed when kit selection began.");
        if (lobby.members().contains(player.m_20148_())) return DuelManager.Result.error("You already joined the event.");
        if (duels.isInvolvedInDuel(player.m_20148_())) {
            return DuelManager.Result.error("You are already involved in a 1v1 duel.");
        }
        if (lobby.firstCaptain() != null && lobby.secondCaptain() != null) {
            return DuelManager.Result.error("Both captains are assigned; choose a captain's team from chat.");
        }
        lobby = lobby.withEventCaptain(player.m_20148_());
        save();
        announceLobby();
        return DuelManager.Result.ok(lobby.secondCaptain() == null ? "You are the first team captain."
                : "You are the second team captain.");
    }

    /**
     * A leaving captain hands the role to team.get(1), the earliest remaining joiner, because each
     * team list keeps its captain at index 0 and appends joiners after it. A lone captain frees
     * the slot in a staff event so another player can take it, but cancels a challenge lobby. Each
     * lobby change made here also clears both uneven-team confirmations.
     */
    public DuelManager.Result leave(ServerPlayer player) {
        if (lobby == null || !lobby.members().contains(player.m_20148_())) return DuelManager.Result.error("You are not in the team lobby.");
        if (countdownEndsAt > 0L) return DuelManager.Result.error("The countdown has already started.");
        if (lobby.isCaptain(player.m_20148_())) {
            List<UUID> team = lobby.team(player.m_20148_());
            if (team.size() == 1 && lobby.staffEvent()) {
                lobby = lobby.vacateCaptain(player.m_20148_());
                save();
                announceLobby();
                return DuelManager.Result.ok("Left the staff event; another player may take the captain slot.");
            }
            if (team.size() == 1) { cancel("A captain left, so the team lobby was cancelled."); return DuelManager.Result.ok("Team lobby cancelled."); }
            lobby = lobby.transferCaptain(player.m_20148_(), team.get(1)).without(player.m_20148_());
        } else {
            lobby = lobby.without(player.m_20148_());
        }
        save();
        announceLobby();
        return DuelManager.Result.ok("Left the team lobby.");
    }

    /**
     * Even teams go straight to kit selection. For uneven teams, each call records and saves the
     * calling captain's confirmation, and selection starts only when both captains have confirmed.
     * For example, at 3 versus 2 the first captain's call sets firstUneven and prompts the other
     * captain, and the second captain's call completes the pair. Any later roster change resets
     * both flags, so the confirmations always refer to the current team sizes.
     */
    public DuelManager.Result start(ServerPlayer captain) {
        if (lobby == null || !lobby.accepted() || !lobby.isCaptain(captain.m_20148_())) return DuelManager.Result.error("You are not a captain in an open lobby.");
        if (countdownEndsAt > 0L) return DuelManager.Result.error("The countdown is already running.");
        if (lobby.first().size() != lobby.second().size()) {
            lobby = lobby.confirmUneven(captain.m_20148_());
            save();
            if (!lobby.bothUnevenConfirmed()) {
                // Picks the captain other than the caller to receive the confirm prompt; if that
                // player is offline, only the caller's reply is sent.
                ServerPlayer other = server.m_6846_().m_11259_(lobby.firstCaptain()
                        .equals(captain.m_20148_()) ? lobby.secondCaptain() : lobby.firstCaptain());
                if (other != null) other.m_213846_(action("\u00a7eThe other captain accepted uneven teams. [START MATCH]",
                        "/duel team start", "Confirm the uneven teams and begin kit selection"));
                return DuelManager.Result.ok("Uneven teams confirmed by you; the other captain must click Start Match or run /duel team start.");
            }
        }
        return startKitSelection();
    }

    /**
     * Opens a staff event lobby that is already accepted and has no captains. A balance reward of
     * 0 or more is kept as rewardOverride, which beginSelection uses in place of the saved
     * TeamReward.
     */
    public DuelManager.Result openStaffEvent(long reward, UUID actor) {
        if (lobby != null || active != null) return DuelManager.Result.error("A team duel lobby or match already exists.");
        if (duels.hasAnyDuelActivity() || externalBusy.getAsBoolean()) {
            return DuelManager.Result.error("Another duel, mob lobby, or arena copy is active.");
        }
        if (!DuelSavedData.get(server).arena(ArenaId.TEAM).ready()) {
            return DuelManager.Result.error("The team arena is disabled or not published.");
        }
        if (reward < 0) return DuelManager.Result.error("The one-match reward cannot be negative.");
        lobby = Lobby.staffEvent(reward);
        DuelSavedData.get(server).addAudit(actor, "team.event.open", "reward=" + reward);
        save();
        announceLobby();
        return DuelManager.Result.ok("Opened a staff team event. The first two players to join become captains.");
    }

    /**
     * Runs the same availability checks as openStaffEvent and then opens the reward GUI. The lobby
     * is created only in the close callback, which reports its result to the staff member in chat.
     */
    public DuelManager.Result openStaffEventRewardEditor(ServerPlayer staff) {
        if (lobby != null || active != null) return DuelManager.Result.error("A team duel lobby or match already exists.");
        if (duels.hasAnyDuelActivity() || externalBusy.getAsBoolean()) {
            return DuelManager.Result.error("Another duel, mob lobby, or arena copy is active.");
        }
        if (!DuelSavedData.get(server).arena(ArenaId.TEAM).ready()) {
            return DuelManager.Result.error("The team arena is disabled or not published.");
        }
        RewardEditor.open(staff, Component.m_237113_("Team Event Item Rewards"), List.of(), items -> {
            DuelManager.Result result = openStaffItemEvent(items, staff.m_20148_());
            staff.m_213846_(Component.m_237113_((result.success() ? "\u00a7a" : "\u00a7c") + result.message()));
        });
        return DuelManager.Result.ok("Opened the one-match team reward GUI. Close it to create the event.");
    }

    /**
     * Called after the GUI closes, so the lobby, duel and arena checks run again because state may
     * have changed while the editor was open. An empty reward list, or any stack flagged by
     * StorageItemPolicy.isUnsafe, rejects the event. The item lobby sets rewardOverride to 0, so
     * winners get items and no balance, because finish grants balance only when the reward is
     * above 0.
     */
    private DuelManager.Result openStaffItemEvent(List<ItemStack> rewards, UUID actor) {
        if (rewards.isEmpty()) return DuelManager.Result.error("No item rewards were saved, so the team event was not opened.");
        if (rewards.stream().anyMatch(StorageItemPolicy::isUnsafe)) {
            return DuelManager.Result.error("Portable storage cannot be used as a copied team-event reward.");
        }
        if (lobby != null || active != null) return DuelManager.Result.error("A team duel lobby or match already exists.");
        if (duels.hasAnyDuelActivity() || externalBusy.getAsBoolean()) {
            return DuelManager.Result.error("Another duel, mob lobby, or arena copy became active.");
        }
        if (!DuelSavedData.get(server).arena(ArenaId.TEAM).ready()) {
            return DuelManager.Result.error("The team arena is disabled or not published.");
        }
        lobby = Lobby.staffItemEvent(rewards);
        DuelSavedData.get(server).addAudit(actor, "team.event.open", "item_stacks=" + rewards.size());
        save();
        announceLobby();
        return DuelManager.Result.ok("Opened a staff team event with " + rewards.size()
                + " item reward stack(s) per winner.");
    }

    /**
     * Staff may start only an accepted staff event with both captains assigned; uneven teams need
     * no captain confirmation on this path. The reward text is read before startKitSelection,
     * which clears the lobby on success, and the audit entry is written only if selection actually
     * began.
     */
    public DuelManager.Result startStaffEvent(UUID actor) {
        if (lobby == null || !lobby.accepted() || !lobby.staffEvent()) {
            return DuelManager.Result.error("There is no open staff team event.");
        }
        if (lobby.firstCaptain() == null || lobby.secondCaptain() == null) {
            return DuelManager.Result.error("Two players must join and become captains first.");
        }
        String reward = lobby.rewardDescription();
        DuelManager.Result result = startKitSelection();
        if (result.success()) DuelSavedData.get(server).addAudit(actor, "team.event.start", reward);
        return result;
    }

    /**
     * Checks everything that can block a match before any state changes: no arena recording, reset
     * or other duel; at least one safe kit; enough kit-limit capacity for the larger team; every
     * member online; nobody outside the lobby in the team dimension; and the arena level present
     * and ready. Only after all of these pass does beginSelection capture snapshots and move
     * players.
     */
    private DuelManager.Result startKitSelection() {
        if (arena.isRecording() || arena.isResetting() || duels.hasActiveDuel() || externalBusy.getAsBoolean()) {
            return DuelManager.Result.error("Another arena match, copy, or reset is active.");
        }
        List<String> kits = duels.safeKitNames();
        if (kits.isEmpty()) return DuelManager.Result.error("Staff must save at least one safe preset kit before starting a team duel.");
        Map<String, Integer> limits = kitLimits();
        // Capacity is checked against the larger team only, because limits apply per team and a
        // set of kits that can supply the larger side can also supply fewer players.
        int largestTeam = Math.max(lobby.first().size(), lobby.second().size());
        if (!TeamMatchPolicy.hasCapacity(largestTeam, kits, limits)) {
            return DuelManager.Result.error("The configured kit limits cannot supply every player on the larger team.");
        }
        for (UUID uuid : lobby.members()) {
            if (server.m_6846_().m_11259_(uuid) == null) return DuelManager.Result.error("Every team member must be online.");
        }
        if (server.m_6846_().m_11314_().stream().anyMatch(player ->
                player.m_9236_().m_46472_().equals(ArenaId.TEAM.dimension())
                        && !lobby.members().contains(player.m_20148_()))) {
            return DuelManager.Result.error("A builder, administrator, or spectator is still inside the team arena.");
        }
        if (server.m_129880_(ArenaId.TEAM.dimension()) == null
                || !DuelSavedData.get(server).arena(ArenaId.TEAM).ready()) {
            return DuelManager.Result.error("The team arena became unavailable before kit selection.");
        }
        beginSelection(kits);
        return DuelManager.Result.ok("Team kit selection started; joining is now closed.");
    }

    /**
     * The kit name is lowercased before the safety and limit checks, matching the lowercased keys
     * from kitLimits. TeamMatchPolicy.canSelect decides using only the player's own team and its
     * current selections, so limits apply per team. The choice is saved and flushed at once, and
     * another call can replace it until combat starts.
     */
    public DuelManager.Result selectKit(ServerPlayer player, String kitName) {
        if (active == null || active.combatStarted() || !participant(player.m_20148_())) {
            return DuelManager.Result.error("You are not in an active team kit-selection period.");
        }
        String normalized = kitName.toLowerCase(Locale.ROOT);
        if (!duels.isKitSafe(normalized)) return DuelManager.Result.error("That kit is unavailable or contains unsafe storage.");
        List<UUID> team = active.first().contains(player.m_20148_()) ? active.first() : active.second();
        Map<String, Integer> limits = kitLimits();
        if (!TeamMatchPolicy.canSelect(player.m_20148_(), team, active.selectedKits(), normalized, limits)) {
            return DuelManager.Result.error("That kit has reached its per-team limit of "
                    + limits.get(normalized) + ".");
        }
        active = active.withSelectedKit(player.m_20148_(), normalized);
        save();
        DuelSavedData.flush(server);
        return DuelManager.Result.ok("Selected team kit " + normalized
                + ". You may change it until combat begins.");
    }

    /**
     * Only a captain may cancel, and only while a lobby exists; a running match ends through
     * adminCancel or finish instead.
     */
    public DuelManager.Result cancel(ServerPlayer player) {
        if (lobby == null || !lobby.isCaptain(player.m_20148_())) return DuelManager.Result.error("Only a captain can cancel this lobby.");
        cancel("A captain cancelled the team duel.");
        return DuelManager.Result.ok("Team duel cancelled.");
    }

    /**
     * Adding 999 before dividing rounds the seconds up, so a partial second still shows: 1500 ms
     * left gives (1500 + 999) / 1000 = 2, while a deadline passed 2000 ms ago gives -1, which
     * Math.max turns into 0.
     */
    public String status() {
        if (active != null && !active.combatStarted()) {
            return "Team kit selection: " + active.selectedKits().size() + "/"
                    + active.snapshots().size() + " selected, "
                    + Math.max(0, (active.selectionEndsAt() - System.currentTimeMillis() + 999) / 1000) + "s remaining.";
        }
        if (active != null) return "Active team duel: " + name(active.firstCaptain()) + " (" + active.aliveFirst().size()
                + " alive) vs " + name(active.secondCaptain()) + " (" + active.aliveSecond().size() + " alive).";
        if (lobby != null) {
            int maximum = DuelConfig.TEAM.maximumPlayersPerTeam.get();
            return "Team lobby: " + name(lobby.firstCaptain()) + " " + lobby.first().size() + "/" + maximum
                    + " vs " + name(lobby.secondCaptain()) + " " + lobby.second().size() + "/" + maximum + ".";
        }
        return "No team duel lobby or match is active.";
    }

    /**
     * Counts only during combat and only for alive participants. Team membership is read before
     * loseLife because losing the final life removes the player from the alive set, and a later
     * check would no longer find them. With lives left, the player is put back on their team slot
     * with their loadout. At zero they are held as a spectator, and if that empties their team's
     * alive set, the other team's captain wins.
     */
    public boolean playerDefeated(ServerPlayer player) {
        if (!combatActive() || !aliveParticipant(player.m_20148_())) return false;
        boolean onFirstTeam = active.aliveFirst().contains(player.m_20148_());
        active = active.loseLife(player.m_20148_());
        save();
        DuelSavedData.flush(server);
        // getOrDefault covers a player missing from lives; a result of 0 sends them down the
        // elimination branch.
        int remaining = active.lives().getOrDefault(player.m_20148_(), 0);
        if (remaining > 0) {
            respawnParticipant(player);
            player.m_213846_(Component.m_237113_("\u00a7eYou lost a life. " + remaining
                    + (remaining == 1 ? " life remains." : " lives remain.")));
        } else {
            MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.TEAM);
            player.m_213846_(Component.m_237113_("\u00a7eYou lost your final life and will spectate until reset completes."));
            if (onFirstTeam && active.aliveFirst().isEmpty()) {
                finish(active.secondCaptain(), "The opposing team lost all lives.");
            } else if (!onFirstTeam && active.aliveSecond().isEmpty()) {
                finish(active.firstCaptain(), "The opposing team lost all lives.");
            }
        }
        return true;
    }

    /**
     * A disconnecting lobby captain is handled like a leave without the countdown check: the role
     * passes to the next team member, a staff-event slot is freed, or a challenge lobby is
     * cancelled. An alive match participant is not removed. Instead a disconnect time is stored,
     * and expireDisconnects forfeits the player once the grace period has passed.
     */
    public void playerLoggedOut(ServerPlayer player) {
        if (lobby != null && lobby.members().contains(player.m_20148_()) && lobby.isCaptain(player.m_20148_())) {
            List<UUID> team = lobby.team(player.m_20148_());
            if (team.size() > 1) {
                lobby = lobby.transferCaptain(player.m_20148_(), team.get(1)).without(player.m_20148_());
            } else if (lobby.staffEvent()) {
                lobby = lobby.vacateCaptain(player.m_20148_());
            } else cancel("A captain disconnected, so the team lobby was cancelled.");
            save();
        }
        if (aliveParticipant(player.m_20148_())) {
            active = active.withDisconnect(player.m_20148_(), System.currentTimeMillis());
            DuelSavedData.get(server).addAudit(player.m_20148_(), "team.disconnect",
                    "grace=" + DuelConfig.TEAM.reconnectGraceSeconds.get());
            save();
            server.m_6846_().m_240416_(Component.m_237113_("\u00a76[Duels] \u00a7e"
                    + player.m_36316_().getName() + " disconnected and has "
                    + DuelConfig.TEAM.reconnectGraceSeconds.get() + " seconds to return."), false);
        }
    }

    /**
     * Pending recovery comes before everything else: the player is held as a spectator while the
     * team arena resets, and otherwise the snapshot return starts. A participant who returns
     * within grace has the disconnect time cleared, since a time of 0 removes it. In combat they
     * get GameType.SURVIVAL and any loadout held back at combat start, and are placed in the arena
     * if they are outside it. During selection they get GameType.ADVENTURE and the kit prompt
     * again.
     */
    public void playerLoggedIn(ServerPlayer player) {
        RewardEditor.recover(player);
        PlayerSnapshot snapshot = recovery.get(player.m_20148_());
        if (snapshot != null) {
            if (arena.isResetting(ArenaId.TEAM)) {
                MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.TEAM);
                player.m_213846_(Component.m_237113_("\u00a7eThe team arena is still resetting. Your original inventory is secured and will return when reset completes."));
            } else release(player, snapshot, "Your pre-team-duel state was restored after recovery.");
            return;
        }
        if (active != null && active.disconnectedAt().containsKey(player.m_20148_())
                && aliveParticipant(player.m_20148_())) {
            active = active.withDisconnect(player.m_20148_(), 0L);
            save();
            if (active.combatStarted()) {
                player.m_143403_(GameType.SURVIVAL);
                if (active.pendingLoadouts().contains(player.m_20148_())) {
                    applyTeamLoadout(player, active.loadouts().get(player.m_20148_()));
                    active = active.completePendingLoadout(player.m_20148_());
                    save();
                }
                returnReconnectedParticipant(player);
            } else {
                player.m_143403_(GameType.ADVENTURE);
                StorageItemPolicy.clearTemporaryLoadout(player);
                sendKitPrompt(player, duels.safeKitNames());
            }
            player.m_213846_(Component.m_237113_("\u00a7aYou reconnected before the team-duel forfeit deadline."));
        } else if (participant(player.m_20148_()) && !aliveParticipant(player.m_20148_())) {
            MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.TEAM);
            player.m_213846_(Component.m_237113_("\u00a7eYou rejoined as an eliminated team spectator."));
        }
    }

    /**
     * Leaving the arena during selection ends the whole match with no winner. During combat it
     * costs an alive participant a life through playerDefeated, and an eliminated participant is
     * held as a spectator again.
     */
    public void playerLeftArena(ServerPlayer player) {
        if (!participant(player.m_20148_())) return;
        if (!active.combatStarted() && aliveParticipant(player.m_20148_())) {
            finish(null, "Kit selection was cancelled because a participant left the arena.");
        } else if (aliveParticipant(player.m_20148_())) {
            playerDefeated(player);
        } else {
            MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.TEAM);
        }
    }

    /**
     * A running match takes priority; a lobby is cancelled only when no match is active.
     */
    public void adminCancel() {
        if (active != null) finish(null, "Staff cancelled the team duel.");
        else if (lobby != null) cancel("Staff cancelled the team duel lobby.");
    }

    /**
     * Stores the default balance reward used by challenge lobbies, whose rewardOverride is -1.
     */
    public void setReward(long amount, UUID actor) {
        CompoundTag features = DuelSavedData.get(server).featureData();
        features.m_128356_("TeamReward", amount);
        DuelSavedData.get(server).setFeatureData(features);
        DuelSavedData.get(server).addAudit(actor, "team.reward", "balance=" + amount);
    }

    /**
     * Kit names are lowercased and must name a safe kit. Any integer is stored, but kitLimits
     * ignores values of 0 or below, so such a value acts as no limit. These methods refuse while a
     * match exists, so selection and combat see one set of limits.
     */
    public DuelManager.Result setKitLimit(String kitName, int amount, UUID actor) {
        if (active != null) return DuelManager.Result.error("Kit limits cannot change during team kit selection or combat.");
        String kit = kitName.toLowerCase(Locale.ROOT);
        if (!duels.isKitSafe(kit)) return DuelManager.Result.error("That safe preset kit does not exist.");
        CompoundTag features = DuelSavedData.get(server).featureData();
        CompoundTag limits = features.m_128469_(KIT_LIMITS_KEY);
        limits.m_128405_(kit, amount);
        features.m_128365_(KIT_LIMITS_KEY, limits);
        DuelSavedData.get(server).setFeatureData(features);
        DuelSavedData.get(server).addAudit(actor, "team.kitlimit.set", kit + "=" + amount);
        DuelSavedData.flush(server);
        return DuelManager.Result.ok("Limited kit " + kit + " to " + amount + " player(s) per team.");
    }

    /**
     * Only an existing integer entry can be cleared; a missing key, or one holding another tag
     * type, is reported as having no limit.
     */
    public DuelManager.Result clearKitLimit(String kitName, UUID actor) {
        if (active != null) return DuelManager.Result.error("Kit limits cannot change during team kit selection or combat.");
        String kit = kitName.toLowerCase(Locale.ROOT);
        CompoundTag features = DuelSavedData.get(server).featureData();
        CompoundTag limits = features.m_128469_(KIT_LIMITS_KEY);
        if (!limits.m_128425_(kit, Tag.TAG_INT)) {
            return DuelManager.Result.error("That kit has no enabled team limit.");
        }
        limits.m_128473_(kit);
        features.m_128365_(KIT_LIMITS_KEY, limits);
        DuelSavedData.get(server).setFeatureData(features);
        DuelSavedData.get(server).addAudit(actor, "team.kitlimit.clear", kit);
        DuelSavedData.flush(server);
        return DuelManager.Result.ok("Disabled the per-team limit for kit " + kit + ".");
    }

    /**
     * Entries are sorted by kit name so the output is stable; an empty map means every kit is
     * unlimited.
     */
    public String kitLimitStatus() {
        Map<String, Integer> limits = kitLimits();
        if (limits.isEmpty()) return "Team kit limits are disabled for every kit.";
        List<String> entries = limits.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue() + " per team")
                .toList();
        return "Team kit limits: " + String.join(", ", entries) + ". Unlisted kits are unlimited.";
    }

    /**
     * Builds the effective limits from saved data: keys are lowercased and only positive amounts
     * are kept. For example, a stored {alpha=2, beta=0} yields {alpha=2}, so beta is unlimited.
     * The returned map is unmodifiable.
     */
    private Map<String, Integer> kitLimits() {
        CompoundTag stored = DuelSavedData.get(server).featureData().m_128469_(KIT_LIMITS_KEY);
        Map<String, Integer> limits = new LinkedHashMap<>();
        for (String key : stored.m_128431_()) {
            int amount = stored.m_128451_(key);
            if (amount > 0) limits.put(key.toLowerCase(Locale.ROOT), amount);
        }
        return Map.copyOf(limits);
    }

    /**
     * Checks the level and arena settings again and cancels the lobby if either is gone. Snapshots
     * of every member are taken before the arena baseline and before anyone moves. The balance
     * reward is the lobby override when it is 0 or more, otherwise the saved TeamReward. State is
     * saved and flushed before players are moved, so a stop after the move still loads the match
     * and its snapshots. The deadline is now plus kitSelectionSeconds × 1000; with 30 seconds,
     * that is now + 30000 ms.
     */
    private void beginSelection(List<String> safeKits) {
        ArenaSettings settings = DuelSavedData.get(server).arena(ArenaId.TEAM);
        ServerLevel level = server.m_129880_(ArenaId.TEAM.dimension());
        if (level == null || !settings.ready()) { cancel("Team arena became unavailable."); return; }
        Map<UUID, PlayerSnapshot> snapshots = new LinkedHashMap<>();
        for (UUID uuid : lobby.members()) snapshots.put(uuid, PlayerSnapshot.capture(server.m_6846_().m_11259_(uuid)));
        arena.captureBaseline(server, ArenaId.TEAM);
        long reward = lobby.rewardOverride() >= 0 ? lobby.rewardOverride()
                : DuelSavedData.get(server).featureData().m_128454_("TeamReward");
        active = Match.selecting(lobby, snapshots, System.currentTimeMillis()
                        + DuelConfig.TEAM.kitSelectionSeconds.get() * 1000L,
                DuelConfig.TEAM.livesPerPlayer.get(), reward, lobby.itemRewards());
        lobby = null;
        countdownEndsAt = 0L;
        arena.setRecording(ArenaId.TEAM, true);
        save();
        DuelSavedData.flush(server);
        // The first team uses direction -1 and the second uses +1, so the rows of the two teams
        // extend in opposite directions from their spawn points.
        teleportTeam(level, active.first(), settings.spawnOne(), -1);
        teleportTeam(level, active.second(), settings.spawnTwo(), 1);
        for (UUID id : active.snapshots().keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            StorageItemPolicy.clearTemporaryLoadout(player);
            player.m_143403_(GameType.ADVENTURE); player.f_36095_.m_38946_();
            sendKitPrompt(player, safeKits);
        }
    }

    /**
     * Fills in a kit for anyone without a valid choice, builds each alive participant's loadout
     * and switches the match to combat. Each team is completed separately against the shared
     * limits. The second team's last argument is selectionEndsAt XORed with a fixed non-zero
     * constant, so the two calls never receive the same value. An IllegalStateException from the
     * policy, or a kit that no longer yields a snapshot, ends the match with no winner before any
     * combat state is written.
     */
    private void beginCombat() {
        if (active == null || active.combatStarted()) return;
        List<String> safeKits = duels.safeKitNames();
        if (safeKits.isEmpty()) { finish(null, "No safe preset kits remained when selection ended."); return; }
        List<UUID> participants = new ArrayList<>(active.aliveFirst());
        participants.addAll(active.aliveSecond());
        Map<UUID, String> selected = new LinkedHashMap<>();
        try {
            Map<String, Integer> limits = kitLimits();
            selected.putAll(TeamMatchPolicy.completeKitSelection(
                    new ArrayList<>(active.aliveFirst()), active.selectedKits(), safeKits, limits,
                    active.selectionEndsAt()));
            selected.putAll(TeamMatchPolicy.completeKitSelection(
                    new ArrayList<>(active.aliveSecond()), active.selectedKits(), safeKits, limits,
                    active.selectionEndsAt() ^ 0x5DEECE66DL));
        } catch (IllegalStateException exception) {
            finish(null, "Team kit limits no longer have enough capacity for every participant.");
            return;
        }
        Map<UUID, CompoundTag> loadouts = new LinkedHashMap<>();
        for (UUID id : participants) {
            String kit = selected.get(id);
            // The random-kit notice goes to players with no selection or whose chosen kit is no
            // longer safe; the kit it names is whatever the policy assigned.
            if (!active.selectedKits().containsKey(id) || !duels.isKitSafe(active.selectedKits().get(id))) {
                sendTo(id, "\u00a7eNo safe kit was selected, so you received random kit " + kit + ".");
            }
            CompoundTag snapshot = duels.kitSnapshot(kit);
            if (snapshot == null) { finish(null, "A selected team kit became unavailable."); return; }
            loadouts.put(id, snapshot);
        }
        // Offline participants cannot be equipped now, so their ids are stored as pending and
        // playerLoggedIn applies their loadout when they return within grace.
        Set<UUID> pendingLoadouts = participants.stream()
                .filter(id -> server.m_6846_().m_11259_(id) == null)
                .collect(Collectors.toSet());
        // beginCombat sets selectionEndsAt to 0 and endsAt to now plus matchSeconds × 1000; with
        // 300 seconds, the timeout in tick fires 300000 ms later.
        active = active.beginCombat(selected, loadouts, pendingLoadouts,
                System.currentTimeMillis()
                + DuelConfig.TEAM.matchSeconds.get() * 1000L);
        save();
        DuelSavedData.flush(server);
        // respawnParticipant applies each online player's loadout and places them on their team
        // slot.
        for (UUID id : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) continue;
            player.m_143403_(GameType.SURVIVAL);
            respawnParticipant(player);
        }
        server.m_6846_().m_240416_(Component.m_237113_("\u00a76[Duels] \u00a7eTeam combat started. Each player has "
                + DuelConfig.TEAM.livesPerPlayer.get() + " lives."), false);
    }

    /**
     * Runs on every tick during selection to keep each online participant on their team slot; it
     * does nothing if the arena level is missing.
     */
    private void freezeKitSelection() {
        ServerLevel level = server.m_129880_(ArenaId.TEAM.dimension());
        if (level == null) return;
        ArenaSettings settings = DuelSavedData.get(server).arena(ArenaId.TEAM);
        freezeTeam(level, active.first(), settings.spawnOne(), -1);
        freezeTeam(level, active.second(), settings.spawnTwo(), 1);
    }

    /**
     * A player is moved back only if they are in another level or the distance check against the
     * slot centre exceeds 0.01, so players already on their slot are not moved again on each tick.
     * Offline players are skipped.
     */
    private void freezeTeam(ServerLevel level, List<UUID> team, BlockPos center, int direction) {
        for (int index = 0; index < team.size(); index++) {
            ServerPlayer player = server.m_6846_().m_11259_(team.get(index));
            if (player == null) continue;
            BlockPos anchor = teamPosition(center, direction, index);
            player.m_20334_(0.0, 0.0, 0.0);
            double x = anchor.m_123341_() + 0.5;
            double y = anchor.m_123342_();
            double z = anchor.m_123343_() + 0.5;
            if (player.m_9236_() != level || player.m_20275_(x, y, z) > 0.01) {
                player.m_8999_(level, x, y, z, 0.0F, 0.0F);
            }
        }
    }

    /**
     * Uses the player's index in their full team list, so the slot stays the same after teammates
     * are eliminated. An id found in neither list is treated as second-team at index 0. The
     * loadout is applied before the player is placed.
     */
    private void respawnParticipant(ServerPlayer player) {
        if (active == null) return;
        List<UUID> team = active.first().contains(player.m_20148_()) ? active.first() : active.second();
        int index = team.indexOf(player.m_20148_());
        ArenaSettings settings = DuelSavedData.get(server).arena(ArenaId.TEAM);
        BlockPos center = active.first().contains(player.m_20148_()) ? settings.spawnOne() : settings.spawnTwo();
        int direction = active.first().contains(player.m_20148_()) ? -1 : 1;
        applyTeamLoadout(player, active.loadouts().get(player.m_20148_()));
        BlockPos position = teamPosition(center, direction, Math.max(0, index));
        ServerLevel level = server.m_129880_(ArenaId.TEAM.dimension());
        player.m_8999_(level, position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, 0.0F, 0.0F);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.f_19802_ = 60;
        player.f_19789_ = 0.0F;
    }

    /**
     * Leaves a reconnected player where they are if they are already in the team level and inside
     * the arena border; otherwise places them on their team slot. A missing arena level ends the
     * match with no winner.
     */
    private void returnReconnectedParticipant(ServerPlayer player) {
        if (active == null) return;
        ServerLevel level = server.m_129880_(ArenaId.TEAM.dimension());
        if (level == null) {
            finish(null, "The team arena became unavailable during reconnect recovery.");
            return;
        }
        if (player.m_9236_() == level && arena.insideBorder(level, player.m_20183_())) return;
        List<UUID> team = active.first().contains(player.m_20148_()) ? active.first() : active.second();
        int index = Math.max(0, team.indexOf(player.m_20148_()));
        ArenaSettings settings = DuelSavedData.get(server).arena(ArenaId.TEAM);
        BlockPos center = active.first().contains(player.m_20148_()) ? settings.spawnOne() : settings.spawnTwo();
        int direction = active.first().contains(player.m_20148_()) ? -1 : 1;
        BlockPos position = teamPosition(center, direction, index);
        player.m_8999_(level, position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, 0.0F, 0.0F);
        player.f_19789_ = 0.0F;
    }

    /**
     * Lays a team out in rows of three, two blocks apart: side = index % 3 - 1 gives -1, 0 or 1,
     * and row = index / 3. For example, index 4 gives row 1 and side 0, an offset of (0, 0, 2 ×
     * direction), and index 0 gives (-2, 0, 0). The direction decides which way along z the rows
     * grow.
     */
    private static BlockPos teamPosition(BlockPos center, int direction, int index) {
        int row = index / 3;
        int side = index % 3 - 1;
        return center.m_7918_(side * 2, 0, row * direction * 2);
    }

    /**
     * Does nothing when either argument is null, which covers players without a stored loadout.
     * Otherwise the temporary loadout is cleared before the kit's Inventory list is loaded.
     */
    private static void applyTeamLoadout(ServerPlayer player, CompoundTag kit) {
        if (player == null || kit == null) return;
        StorageItemPolicy.clearTemporaryLoadout(player);
        player.m_21219_();
        player.m_150109_().m_36035_(kit.m_128437_("Inventory", Tag.TAG_COMPOUND));
        player.f_36095_.m_38946_();
    }

    /**
     * Buttons are grouped eight to a chat message: at index 8, 16 and so on, the line built so far
     * is sent and a new one begins with no leading space. With 10 kits, the player gets a line of
     * 8 and a line of 2. A limited kit shows how many teammates already chose it against its
     * limit, such as [alpha 1/2], and unlimited kits show no count. The last line is sent only if
     * it holds something.
     */
    private void sendKitPrompt(ServerPlayer player, List<String> kits) {
        player.m_213846_(Component.m_237113_("\u00a76[Duels] \u00a7eChoose a kit within "
                + DuelConfig.TEAM.kitSelectionSeconds.get() + " seconds. You cannot move until combat starts:"));
        MutableComponent choices = Component.m_237119_();
        for (int index = 0; index < kits.size(); index++) {
            if (index > 0 && index % 8 == 0) {
                player.m_213846_(choices);
                choices = Component.m_237119_();
            } else if (index > 0) {
                choices.m_7220_(Component.m_237113_(" "));
            }
            String kit = kits.get(index);
            int limit = kitLimits().getOrDefault(kit, 0);
            String suffix = limit > 0 ? " " + teamKitUseCount(player.m_20148_(), kit) + "/" + limit : "";
            String hover = "Use preset kit " + kit + (limit > 0 ? " (limit " + limit + " per team)" : " (unlimited)");
            choices.m_7220_(action("\u00a7a[" + kit + suffix + "]", "/duel team kit " + kit, hover));
            choices.m_7220_(action("\u00a77[PREVIEW]", "/duel kit preview " + kit,
                    "Preview without selecting this kit"));
        }
        if (!choices.m_7360_().isEmpty() || !choices.getString().isEmpty()) {
            player.m_213846_(choices);
        }
    }

    /**
     * Counts the given player's teammates whose current selection equals the kit; returns zero
     * outside a match.
     */
    private long teamKitUseCount(UUID player, String kit) {
        if (active == null) return 0L;
        List<UUID> team = active.first().contains(player) ? active.first() : active.second();
        return team.stream().filter(id -> kit.equals(active.selectedKits().get(id))).count();
    }

    private void sendTo(UUID id, String message) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) player.m_213846_(Component.m_237113_(message));
    }

    /**
     * Places each member on the same three-wide grid as teamPosition, at the centre of each block,
     * so freezeTeam finds them already on their anchors. startKitSelection has already required
     * every member to be online.
     */
    private void teleportTeam(ServerLevel level, List<UUID> team, BlockPos center, int direction) {
        for (int i = 0; i < team.size(); i++) {
            ServerPlayer player = server.m_6846_().m_11259_(team.get(i));
            int row = i / 3;
            int side = i % 3 - 1;
            player.m_8999_(level, center.m_123341_() + 0.5 + side * 2, center.m_123342_(),
                    center.m_123343_() + 0.5 + row * direction * 2, 0.0F, 0.0F);
            player.m_21153_(player.m_21233_());
            player.f_19789_ = 0.0F;
        }
    }

    /**
     * Clears active first, so nothing later in this call sees the match as running. Each
     * participant, eliminated or not, is queued for recovery and held as a spectator if online. A
     * null winner means no rewards and no win announcement. Otherwise every member of the winning
     * team's full list, eliminated ones included, gets the balance reward when it is above 0 and
     * one claim per item stack. History, recording state, arena reset and audit are then updated,
     * and queued balance rewards are processed last.
     */
    private void finish(UUID winningCaptain, String reason) {
        if (active == null) return;
        Match finished = active; active = null;
        finished.snapshots().forEach((id, snapshot) -> {
            recovery.put(id, snapshot);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) MatchPlayerSecurity.holdAsSpectator(player, server, ArenaId.TEAM);
        });
        if (winningCaptain != null) {
            // The winning team is found by captain id, so a captain replaced by expireDisconnects
            // still selects the right team list.
            List<UUID> winners = finished.firstCaptain().equals(winningCaptain) ? finished.first() : finished.second();
            for (UUID uuid : winners) {
                if (finished.reward() > 0) duels.grantBalanceReward(uuid, finished.reward(), "team duel victory");
                for (ItemStack reward : finished.itemRewards()) {
                    DuelSavedData.get(server).addClaim(uuid, reward);
                }
            }
            server.m_6846_().m_240416_(Component.m_237113_("\u00a76[Duels] \u00a7e"
                    + name(winningCaptain) + "'s team won! " + reason), false);
        }
        // Computed again here so that a match with no winner records an empty winner list in its
        // history.
        List<UUID> winners = winningCaptain == null ? List.of()
                : finished.firstCaptain().equals(winningCaptain) ? finished.first() : finished.second();
        DuelSavedData.get(server).addMatchHistory("team", finished.snapshots().keySet(), winners,
                reason + " | reward=" + finished.reward() + " balance + " + finished.itemRewards().size()
                        + " item stack(s) per winner");
        arena.setRecording(ArenaId.TEAM, false);
        arena.beginReset(server, ArenaId.TEAM);
        DuelSavedData.get(server).addAudit(winningCaptain, "team.finish", reason);
        save();
        DuelSavedData.flush(server);
        duels.processQueuedBalanceRewards();
    }

    /**
     * Waits until the team arena reset has finished and no match is running. It loops over a copy
     * because release removes finished entries from recovery, and offline players keep their entry
     * until they log in.
     */
    private void releaseRecoveryIfSafe() {
        if (arena.isResetting(ArenaId.TEAM) || active != null || recovery.isEmpty()) return;
        for (Map.Entry<UUID, PlayerSnapshot> entry : List.copyOf(recovery.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) release(player, entry.getValue(), "Your original team-duel inventory and location were restored.");
        }
    }

    /**
     * Advances SafePlayerReturn by one step. Until it reports COMPLETE, the entry stays in
     * recovery and is tried again on later ticks. The waiting notice is sent only on the first
     * attempt, which is decided before advance runs. On completion the entry is removed, stored
     * reward claims are delivered, and any claims still undelivered are reported.
     */
    private void release(ServerPlayer player, PlayerSnapshot snapshot, String message) {
        boolean starting = !safeReturns.recovering(player.m_20148_());
        if (safeReturns.advance(server, player, snapshot, "team-duel")
                != SafePlayerReturn.Result.COMPLETE) {
            if (starting) {
                player.m_213846_(Component.m_237113_(
                        "\u00a7eVerifying a safe return location before restoring your team-duel inventory."));
            }
            return;
        }
        recovery.remove(player.m_20148_());
        int delivered = duels.claim(player);
        int pending = DuelSavedData.get(server).pendingClaimCount(player.m_20148_());
        if (delivered > 0) {
            player.m_213846_(Component.m_237113_(
                    "\u00a7aDelivered " + delivered + " stored duel reward stack(s)."));
        }
        if (pending > 0) {
            player.m_213846_(Component.m_237113_("\u00a7eYour inventory is full; "
                    + pending + " reward stack(s) remain safe in /duel claim."));
        }
        player.m_213846_(Component.m_237113_("\u00a7e" + message));
        save();
        DuelSavedData.flush(server);
    }

    /**
     * Drops the lobby without touching any match and broadcasts the reason to every player.
     */
    private void cancel(String reason) {
        lobby = null; countdownEndsAt = 0L; save();
        server.m_6846_().m_240416_(Component.m_237113_("\u00a7e" + reason), false);
    }

    /**
     * With both captains set, broadcasts the team counts, a join button for each captain, a start
     * button and, for staff events, the reward. A free captain slot occurs only in staff events;
     * in that case the message shows how many slots are filled and a single join-as-captain
     * button. An unaccepted lobby is not announced.
     */
    private void announceLobby() {
        if (lobby == null || !lobby.accepted()) return;
        if (lobby.firstCaptain() != null && lobby.secondCaptain() != null) {
            String first = name(lobby.firstCaptain());
            String second = name(lobby.secondCaptain());
            int maximum = DuelConfig.TEAM.maximumPlayersPerTeam.get();
            MutableComponent message = Component.m_237113_("\u00a76[Duels] \u00a7eTeam lobby: "
                    + first + " " + lobby.first().size() + "/" + maximum + " vs "
                    + second + " " + lobby.second().size() + "/" + maximum + " ");
            message.m_7220_(action("\u00a7a[JOIN " + first + "]", "/duel team join " + first, "Join this captain"));
            message.m_7220_(Component.m_237113_(" "));
            message.m_7220_(action("\u00a7a[JOIN " + second + "]", "/duel team join " + second, "Join this captain"));
            message.m_7220_(Component.m_237113_(" "));
            message.m_7220_(action("\u00a7e[START MATCH]", "/duel team start",
                    "Captains: start or confirm this match"));
            if (lobby.staffEvent()) {
                message.m_7220_(Component.m_237113_(" \u00a76Reward: " + lobby.rewardDescription() + " per winner"));
            }
            server.m_6846_().m_240416_(message, false);
        } else {
            int assigned = (lobby.firstCaptain() == null ? 0 : 1)
                    + (lobby.secondCaptain() == null ? 0 : 1);
            MutableComponent waiting = Component.m_237113_(
                    "\u00a76[Duels] \u00a7eStaff team event: " + assigned + "/2 captains assigned ");
            waiting.m_7220_(action("\u00a7a[JOIN AS CAPTAIN]", "/duel team event join",
                    "The first two players become opposing captains"));
            waiting.m_7220_(Component.m_237113_(" \u00a76Reward: " + lobby.rewardDescription() + " per winner"));
            server.m_6846_().m_240416_(waiting, false);
        }
    }

    /**
     * Returns "waiting" for an empty captain slot, the GameProfile name when the server lookup
     * finds one, and the UUID text otherwise.
     */
    private String name(UUID uuid) {
        if (uuid == null) return "waiting";
        return server.m_129927_().m_11002_(uuid)
                .map(GameProfile::getName).orElse(uuid.toString());
    }

    /**
     * Builds chat text that runs the command when clicked and shows the hover text.
     */
    private static MutableComponent action(String text, String command, String hover) {
        return Component.m_237113_(text).m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }

    /**
     * Only entries with a positive time count, since a cleared entry means the player is
     * connected. A player expires when now minus the disconnect time is at least the grace, so
     * with 60 seconds of grace a player who left at time T is forfeited on the first tick at or
     * after T + 60000. A disconnected captain first hands the role to another alive teammate if
     * there is one. If an elimination empties a team, finish sets active to null, which the loop
     * checks before the next id.
     */
    private void expireDisconnects(long now) {
        if (active == null || active.disconnectedAt().isEmpty()) return;
        long grace = DuelConfig.TEAM.reconnectGraceSeconds.get() * 1000L;
        List<UUID> expired = active.disconnectedAt().entrySet().stream()
                .filter(entry -> entry.getValue() > 0L && now - entry.getValue() >= grace)
                .map(Map.Entry::getKey).toList();
        for (UUID id : expired) {
            if (active == null) return;
            if (active.firstCaptain().equals(id) && active.aliveFirst().size() > 1) {
                UUID replacement = active.aliveFirst().stream().filter(candidate -> !candidate.equals(id)).findFirst().orElseThrow();
                active = active.transferCaptain(id, replacement);
            } else if (active.secondCaptain().equals(id) && active.aliveSecond().size() > 1) {
                UUID replacement = active.aliveSecond().stream().filter(candidate -> !candidate.equals(id)).findFirst().orElseThrow();
                active = active.transferCaptain(id, replacement);
            }
            active = active.eliminate(id).withDisconnect(id, 0L);
            DuelSavedData.get(server).addAudit(id, "team.disconnect.forfeit", "reconnect grace expired");
            if (active.aliveFirst().isEmpty()) finish(active.secondCaptain(), "A team was eliminated after a reconnect deadline expired.");
            else if (active.aliveSecond().isEmpty()) finish(active.firstCaptain(), "A team was eliminated after a reconnect deadline expired.");
            else save();
        }
    }

    /**
     * Sends at most once per second, because nextHudAt moves to now + 1000 on each send. Remaining
     * seconds are rounded up in the same way as status, and a warning is added while anyone is
     * within reconnect grace. The text goes to every online participant, eliminated ones included.
     */
    private void updateHud(long now) {
        if (active == null || nextHudAt > now) return;
        nextHudAt = now + 1000L;
        String text;
        if (!active.combatStarted()) {
            long remaining = Math.max(0L, (active.selectionEndsAt() - now + 999L) / 1000L);
            text = "\u00a76Kit selection \u00a7e" + remaining + "s \u00a7f" + active.selectedKits().size()
                    + "/" + active.snapshots().size();
        } else {
            long remaining = Math.max(0L, (active.endsAt() - now + 999L) / 1000L);
            text = "\u00a76" + name(active.firstCaptain()) + " \u00a7f" + active.aliveFirst().size()
                    + " alive \u00a77vs \u00a76" + name(active.secondCaptain()) + " \u00a7f" + active.aliveSecond().size()
                    + " alive \u00a7e" + remaining + "s";
        }
        if (!active.disconnectedAt().isEmpty()) text += " \u00a7cRECONNECT GRACE";
        Component hud = Component.m_237113_(text);
        for (UUID id : active.snapshots().keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) player.m_5661_(hud, true);
        }
    }

    /**
     * Rewrites the whole TeamRuntime tag into the feature data. Lobby and Active are written only
     * when set, so their absence on load means neither existed. This does not flush; callers that
     * need that call DuelSavedData.flush afterwards.
     */
    private void save() {
        if (server == null) return;
        CompoundTag features = DuelSavedData.get(server).featureData();
        CompoundTag tag = new CompoundTag();
        if (lobby != null) tag.m_128365_("Lobby", lobby.save());
        if (active != null) tag.m_128365_("Active", active.save());
        tag.m_128356_("CountdownEndsAt", countdownEndsAt);
        ListTag recoveryTag = new ListTag();
        recovery.forEach((uuid, snapshot) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("UUID", uuid); e.m_128365_("Snapshot", snapshot.save()); recoveryTag.add(e);
        });
        tag.m_128365_("Recovery", recoveryTag);
        features.m_128365_("TeamRuntime", tag);
        DuelSavedData.get(server).setFeatureData(features);
    }

    private void load() {
        CompoundTag tag = DuelSavedData.get(server).featureData().m_128469_("TeamRuntime");
        // A damaged runtime tag is logged rather than thrown; fields loaded before the failure are
        // kept. Recovery rows are read apart, so a damaged lobby or match does not lose them.
        try {
            if (tag.m_128441_("Lobby")) lobby = Lobby.load(tag.m_128469_("Lobby"));
            if (tag.m_128441_("Active")) active = Match.load(tag.m_128469_("Active"));
            countdownEndsAt = tag.m_128454_("CountdownEndsAt");
        } catch (RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Could not load team duel runtime", exception);
        }
        try {
            for (Tag raw : tag.m_128437_("Recovery", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) raw;
                if (e.m_128403_("UUID")) recovery.put(e.m_128342_("UUID"), PlayerSnapshot.load(e.m_128469_("Snapshot")));
            }
        } catch (RuntimeException exception) {
            CalteDexDuelsMod.LOGGER.error("Could not load team duel runtime", exception);
        }
    }

    /**
     * Lobby state as a value: each change returns a new instance. Team lists keep the captain
     * first and joiners in join order. The uneven-team flags record which captains accepted
     * unequal sizes, and each roster change rebuilds the lobby with both flags false. A
     * rewardOverride of -1 tells beginSelection to use the saved default reward.
     */
    private record Lobby(UUID firstCaptain, UUID secondCaptain, List<UUID> first, List<UUID> second,
                         boolean accepted, boolean firstUneven, boolean secondUneven, long rewardOverride,
                         boolean staffEvent, List<ItemStack> itemRewards) {
        /**
         * Team lists pass through List.copyOf, so the lobby cannot be changed through the caller's
         * lists, and null ids are rejected.
         */
        Lobby { first = List.copyOf(first); second = List.copyOf(second);
            itemRewards = itemRewards.stream().map(ItemStack::m_41777_).toList(); }
        /**
         * A challenge lobby: each captain alone on a team, not yet accepted, and a rewardOverride
         * of -1 so the saved TeamReward applies.
         */
        static Lobby pending(UUID firstCaptain, UUID secondCaptain) {
            return new Lobby(firstCaptain, secondCaptain, List.of(firstCaptain), List.of(secondCaptain), false, false,
                    false, -1L, false, List.of());
        }
        /**
         * Staff events start accepted with no captains, so players can join as captains at once.
         */
        static Lobby staffEvent(long reward) {
            return new Lobby(null, null, List.of(), List.of(), true, false, false, reward, true, List.of());
        }
        static Lobby staffItemEvent(List<ItemStack> rewards) {
            return new Lobby(null, null, List.of(), List.of(), true, false, false, 0L, true, rewards);
        }
        Lobby accept() { return new Lobby(firstCaptain, secondCaptain, first, second, true,
                false, false, rewardOverride, staffEvent, itemRewards); }
        boolean isCaptain(UUID id) { return Objects.equals(firstCaptain, id) || Objects.equals(secondCaptain, id); }
        /**
         * Any id other than the first captain yields the second team, so callers pass an id
         * already known to be a captain.
         */
        List<UUID> team(UUID captain) { return Objects.equals(firstCaptain, captain) ? first : second; }
        /**
         * Returns a new list with the first team followed by the second; changing it does not
         * change the lobby.
         */
        List<UUID> members() { List<UUID> all = new ArrayList<>(first); all.addAll(second); return all; }
        Lobby withJoined(UUID player, UUID captain) {
            List<UUID> one = new ArrayList<>(first), two = new ArrayList<>(second);
            (Objects.equals(firstCaptain, captain) ? one : two).add(player);
            return new Lobby(firstCaptain, secondCaptain, one, two, accepted, false,
                    false, rewardOverride, staffEvent, itemRewards);
        }
        /**
         * Returns the same lobby when both slots are taken; joinStaffEvent checks for that before
         * calling.
         */
        Lobby withEventCaptain(UUID player) {
            if (firstCaptain == null) return new Lobby(player, secondCaptain, List.of(player),
                    second, accepted, false, false, rewardOverride, staffEvent, itemRewards);
            if (secondCaptain == null) return new Lobby(firstCaptain, player, first, List.of(player),
                    accepted, false, false, rewardOverride, staffEvent, itemRewards);
            return this;
        }
        Lobby without(UUID player) {
            List<UUID> one = new ArrayList<>(first), two = new ArrayList<>(second);
            one.remove(player); two.remove(player);
            return new Lobby(firstCaptain, secondCaptain, one, two, accepted, false,
                    false, rewardOverride, staffEvent, itemRewards);
        }
        Lobby transferCaptain(UUID old, UUID replacement) {
            return new Lobby(Objects.equals(firstCaptain, old) ? replacement : firstCaptain,
                    Objects.equals(secondCaptain, old) ? replacement : secondCaptain, first, second,
                    accepted, false, false, rewardOverride, staffEvent, itemRewards);
        }
        /**
         * Clears the captain together with the whole team list; callers use this only when the
         * captain was alone on the team.
         */
        Lobby vacateCaptain(UUID captain) {
            if (Objects.equals(firstCaptain, captain)) return new Lobby(null, secondCaptain, List.of(),
                    second, accepted, false, false, rewardOverride, staffEvent, itemRewards);
            if (Objects.equals(secondCaptain, captain)) return new Lobby(firstCaptain, null, first,
                    List.of(), accepted, false, false, rewardOverride, staffEvent, itemRewards);
            return this;
        }
        /**
         * Sets the flag for whichever slot the caller holds and keeps any flag that is already
         * set.
         */
        Lobby confirmUneven(UUID captain) {
            return new Lobby(firstCaptain, secondCaptain, first, second, accepted,
                    Objects.equals(firstCaptain, captain) || firstUneven,
                    Objects.equals(secondCaptain, captain) || secondUneven, rewardOverride,
                    staffEvent, itemRewards);
        }
        boolean bothUnevenConfirmed() { return firstUneven && secondUneven; }
        /**
         * Item rewards take precedence in the text: a non-empty item list shows its stack count,
         * and otherwise the override balance is shown.
         */
        String rewardDescription() {
            return itemRewards.isEmpty() ? rewardOverride + " balance"
                    : itemRewards.size() + " item stack(s)";
        }
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (firstCaptain != null) tag.m_128362_("FirstCaptain", firstCaptain);
            if (secondCaptain != null) tag.m_128362_("SecondCaptain", secondCaptain);
            putIds(tag, "First", first); putIds(tag, "Second", second);
            tag.m_128379_("Accepted", accepted); tag.m_128379_("FirstUneven", firstUneven);
            tag.m_128379_("SecondUneven", secondUneven); tag.m_128356_("RewardOverride", rewardOverride);
            tag.m_128379_("StaffEvent", staffEvent);
            putItems(tag, "ItemRewards", itemRewards);
            return tag;
        }
        /**
         * A missing RewardOverride loads as -1 and missing captains load as null, matching what
         * save writes for those cases.
         */
        static Lobby load(CompoundTag tag) {
            return new Lobby(tag.m_128403_("FirstCaptain") ? tag.m_128342_("FirstCaptain") : null,
                    tag.m_128403_("SecondCaptain") ? tag.m_128342_("SecondCaptain") : null,
                    ids(tag, "First"), ids(tag, "Second"),
                    tag.m_128471_("Accepted"), tag.m_128471_("FirstUneven"), tag.m_128471_("SecondUneven"),
                    tag.m_128441_("RewardOverride") ? tag.m_128454_("RewardOverride") : -1L,
                    tag.m_128471_("StaffEvent"), items(tag, "ItemRewards"));
        }
    }

    /**
     * Match state from kit selection to finish, replaced on each change like Lobby. first and
     * second are the fixed rosters, while aliveFirst and aliveSecond shrink as players are
     * eliminated. selectionEndsAt applies only before combat and endsAt only after. disconnectedAt
     * holds the time each alive player left, and pendingLoadouts holds players still owed their
     * kit.
     */
    private record Match(UUID firstCaptain, UUID secondCaptain, List<UUID> first, List<UUID> second,
                         Set<UUID> aliveFirst, Set<UUID> aliveSecond, Map<UUID, PlayerSnapshot> snapshots,
                         Map<UUID, Integer> lives, Map<UUID, String> selectedKits,
                         Map<UUID, CompoundTag> loadouts, long selectionEndsAt,
                         long endsAt, boolean combatStarted, long reward, List<ItemStack> itemRewards,
                         Map<UUID, Long> disconnectedAt, Set<UUID> pendingLoadouts) {
        /**
         * Each collection passes through a copyOf call, so the record's collections are
         * unmodifiable and reject null elements, keys and values. Set.copyOf and Map.copyOf do not
         * keep insertion order, so no code should rely on the order of the alive sets or the maps.
         */
        Match {
            first = List.copyOf(first); second = List.copyOf(second);
            aliveFirst = Set.copyOf(aliveFirst); aliveSecond = Set.copyOf(aliveSecond);
            snapshots = Map.copyOf(snapshots); lives = Map.copyOf(lives);
            selectedKits = Map.copyOf(selectedKits);
            Map<UUID, CompoundTag> copied = new LinkedHashMap<>();
            loadouts.forEach((id, kit) -> copied.put(id, kit.m_6426_()));
            loadouts = Map.copyOf(copied);
            itemRewards = itemRewards.stream().map(ItemStack::m_41777_).toList();
            disconnectedAt = Map.copyOf(disconnectedAt); pendingLoadouts = Set.copyOf(pendingLoadouts);
        }

        /**
         * Starts every member with the configured lives, both alive sets equal to the rosters, no
         * kits chosen, and endsAt at Long.MAX_VALUE, since the match timeout is checked only after
         * combat starts.
         */
        static Match selecting(Lobby lobby, Map<UUID, PlayerSnapshot> snapshots, long selectionEndsAt,
                               int startingLives, long reward, List<ItemStack> items) {
            Map<UUID, Integer> lives = new LinkedHashMap<>();
            lobby.members().forEach(id -> lives.put(id, startingLives));
            return new Match(lobby.firstCaptain(), lobby.secondCaptain(), lobby.first(), lobby.second(),
                    new LinkedHashSet<>(lobby.first()), new LinkedHashSet<>(lobby.second()), snapshots, lives,
                    Map.of(), Map.of(), selectionEndsAt, Long.MAX_VALUE, false, reward, items,
                    Map.of(), Set.of());
        }

        Match withSelectedKit(UUID id, String kit) {
            Map<UUID, String> selected = new LinkedHashMap<>(selectedKits); selected.put(id, kit);
            return copy(aliveFirst, aliveSecond, lives, selected, loadouts, selectionEndsAt,
                    endsAt, combatStarted);
        }
        /**
         * Switches to combat: selectionEndsAt becomes 0, endsAt becomes the given deadline, and
         * the completed selection map replaces the old one.
         */
        Match beginCombat(Map<UUID, String> selected, Map<UUID, CompoundTag> kits,
                          Set<UUID> pending, long end) {
            return new Match(firstCaptain, secondCaptain, first, second, aliveFirst, aliveSecond,
                    snapshots, lives, selected, kits, 0L, end, true, reward, itemRewards, disconnectedAt,
                    pending);
        }
        /**
         * The new count comes from TeamMatchPolicy.remainingLives, which is passed 1 for a player
         * missing from the map. The player is removed from the alive sets only when the result is
         * 0.
         */
        Match loseLife(UUID id) {
            Map<UUID, Integer> updatedLives = new LinkedHashMap<>(lives);
            int remaining = TeamMatchPolicy.remainingLives(updatedLives.getOrDefault(id, 1));
            updatedLives.put(id, remaining);
            Set<UUID> one = new LinkedHashSet<>(aliveFirst), two = new LinkedHashSet<>(aliveSecond);
            if (remaining == 0) {
                one.remove(id);
                two.remove(id);
            }
            return copy(one, two, updatedLives, selectedKits, loadouts, selectionEndsAt,
                    endsAt, combatStarted);
        }

        /**
         * Unlike loseLife, this sets lives to 0 and removes the player from both alive sets in one
         * step; expireDisconnects uses it when reconnect grace runs out.
         */
        Match eliminate(UUID id) {
            Map<UUID, Integer> updatedLives = new LinkedHashMap<>(lives);
            updatedLives.put(id, 0);
            Set<UUID> one = new LinkedHashSet<>(aliveFirst), two = new LinkedHashSet<>(aliveSecond);
            one.remove(id); two.remove(id);
            return copy(one, two, updatedLives, selectedKits, loadouts, selectionEndsAt,
                    endsAt, combatStarted);
        }

        /**
         * Swaps whichever captain equals the old id; the rosters do not change.
         */
        Match transferCaptain(UUID old, UUID replacement) {
            return new Match(firstCaptain.equals(old) ? replacement : firstCaptain,
                    secondCaptain.equals(old) ? replacement : secondCaptain, first, second,
                    aliveFirst, aliveSecond, snapshots, lives, selectedKits, loadouts,
                    selectionEndsAt, endsAt, combatStarted, reward, itemRewards, disconnectedAt,
                    pendingLoadouts);
        }
        Set<UUID> alivePlayers() { Set<UUID> all = new LinkedHashSet<>(aliveFirst); all.addAll(aliveSecond); return all; }
        /**
         * A time of 0 or less removes the entry, which is how a reconnect or a forfeit clears it;
         * a positive time starts the grace clock.
         */
        Match withDisconnect(UUID id, long time) {
            Map<UUID, Long> updated = new LinkedHashMap<>(disconnectedAt);
            if (time <= 0L) updated.remove(id);
            else updated.put(id, time);
            return new Match(firstCaptain, secondCaptain, first, second, aliveFirst, aliveSecond,
                    snapshots, lives, selectedKits, loadouts, selectionEndsAt, endsAt,
                    combatStarted, reward, itemRewards, updated, pendingLoadouts);
        }
        Match completePendingLoadout(UUID id) {
            Set<UUID> pending = new LinkedHashSet<>(pendingLoadouts); pending.remove(id);
            return new Match(firstCaptain, secondCaptain, first, second, aliveFirst, aliveSecond,
                    snapshots, lives, selectedKits, loadouts, selectionEndsAt, endsAt,
                    combatStarted, reward, itemRewards, disconnectedAt, pending);
        }
        /**
         * Builds a variant that keeps the captains, rosters, snapshots, reward, disconnect times
         * and pending loadouts.
         */
        private Match copy(Set<UUID> one, Set<UUID> two, Map<UUID, Integer> newLives,
                           Map<UUID, String> selected, Map<UUID, CompoundTag> kits,
                           long selectionEnd, long end, boolean combat) {
            return new Match(firstCaptain, secondCaptain, first, second, one, two, snapshots,
                    newLives, selected, kits, selectionEnd, end, combat, reward, itemRewards,
                    disconnectedAt, pendingLoadouts);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("FirstCaptain", firstCaptain); tag.m_128362_("SecondCaptain", secondCaptain);
            putIds(tag, "First", first); putIds(tag, "Second", second);
            putIds(tag, "AliveFirst", aliveFirst);
            putIds(tag, "AliveSecond", aliveSecond);
            ListTag snapshotTag = new ListTag();
            snapshots.forEach((id, snapshot) -> {
                CompoundTag e = new CompoundTag();
                e.m_128362_("UUID", id); e.m_128365_("Snapshot", snapshot.save()); snapshotTag.add(e);
            });
            tag.m_128365_("Snapshots", snapshotTag);
            ListTag lifeTag = new ListTag();
            lives.forEach((id, count) -> {
                CompoundTag e = new CompoundTag();
                e.m_128362_("UUID", id); e.m_128405_("Count", count); lifeTag.add(e);
            });
            tag.m_128365_("Lives", lifeTag);
            ListTag selectedTag = new ListTag();
            selectedKits.forEach((id, kit) -> {
                CompoundTag e = new CompoundTag();
                e.m_128362_("UUID", id); e.m_128359_("Kit", kit); selectedTag.add(e);
            });
            tag.m_128365_("SelectedKits", selectedTag);
            ListTag loadoutTag = new ListTag();
            loadouts.forEach((id, kit) -> {
                CompoundTag e = new CompoundTag();
                e.m_128362_("UUID", id); e.m_128365_("Kit", kit.m_6426_()); loadoutTag.add(e);
            });
            tag.m_128365_("Loadouts", loadoutTag);
            tag.m_128356_("SelectionEndsAt", selectionEndsAt); tag.m_128356_("EndsAt", endsAt);
            tag.m_128379_("CombatStarted", combatStarted); tag.m_128356_("Reward", reward);
            putItems(tag, "ItemRewards", itemRewards);
            ListTag disconnectTag = new ListTag();
            disconnectedAt.forEach((id, time) -> {
                CompoundTag e = new CompoundTag();
                e.m_128362_("UUID", id); e.m_128356_("Time", time); disconnectTag.add(e);
            });
            tag.m_128365_("Disconnected", disconnectTag);
            putIds(tag, "PendingLoadouts", pendingLoadouts);
            return tag;
        }

        /**
         * Missing lists load as empty. When no Lives list is present, each snapshot player gets 1
         * life if alive and 0 otherwise. A missing CombatStarted key loads as true, so such a
         * match is treated as already in combat. Negative rewards load as 0, and disconnect
         * entries without a UUID are skipped.
         */
        static Match load(CompoundTag tag) {
            Map<UUID, PlayerSnapshot> snapshots = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("Snapshots", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) raw;
                snapshots.put(e.m_128342_("UUID"), PlayerSnapshot.load(e.m_128469_("Snapshot")));
            }
            Set<UUID> aliveFirst = new LinkedHashSet<>(ids(tag, "AliveFirst"));
            Set<UUID> aliveSecond = new LinkedHashSet<>(ids(tag, "AliveSecond"));
            Map<UUID, Integer> lives = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("Lives", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) raw;
                lives.put(e.m_128342_("UUID"), e.m_128451_("Count"));
            }
            if (lives.isEmpty()) snapshots.keySet().forEach(id -> lives.put(id,
                    aliveFirst.contains(id) || aliveSecond.contains(id) ? 1 : 0));
            Map<UUID, String> selected = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("SelectedKits", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) raw;
                selected.put(e.m_128342_("UUID"), e.m_128461_("Kit"));
            }
            Map<UUID, CompoundTag> loadouts = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("Loadouts", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) raw;
                loadouts.put(e.m_128342_("UUID"), e.m_128469_("Kit"));
            }
            Map<UUID, Long> disconnected = new LinkedHashMap<>();
            for (Tag raw : tag.m_128437_("Disconnected", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) raw;
                if (e.m_128403_("UUID")) disconnected.put(e.m_128342_("UUID"), e.m_128454_("Time"));
            }
            boolean combat = !tag.m_128441_("CombatStarted") || tag.m_128471_("CombatStarted");
            return new Match(tag.m_128342_("FirstCaptain"), tag.m_128342_("SecondCaptain"),
                    ids(tag, "First"), ids(tag, "Second"), aliveFirst,
                    aliveSecond, snapshots, lives, selected, loadouts,
                    tag.m_128454_("SelectionEndsAt"), tag.m_128454_("EndsAt"), combat,
                    Math.max(0L, tag.m_128454_("Reward")), items(tag, "ItemRewards"),
                    disconnected, new LinkedHashSet<>(ids(tag, "PendingLoadouts")));
        }
    }

    /**
     * Stores ids as a list of single-entry compounds, the form that ids reads back.
     */
    private static void putIds(CompoundTag tag, String key, Collection<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) { CompoundTag e = new CompoundTag();
            e.m_128362_("UUID", id); list.add(e); }
        tag.m_128365_(key, list);
    }
    /**
     * Skips entries without a UUID, so a damaged entry drops one id instead of failing the whole
     * load.
     */
    private static List<UUID> ids(CompoundTag tag, String key) {
        List<UUID> ids = new ArrayList<>();
        for (Tag raw : tag.m_128437_(key, Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) raw;
            if (e.m_128403_("UUID")) ids.add(e.m_128342_("UUID"));
        }
        return ids;
    }
    private static void putItems(CompoundTag tag, String key, List<ItemStack> items) {
        ListTag list = new ListTag();
        items.forEach(stack -> list.add(stack.m_41739_(new CompoundTag())));
        tag.m_128365_(key, list);
    }
    /**
     * Stacks that load as empty are dropped, so they never appear in the reward list.
     */
    private static List<ItemStack> items(CompoundTag tag, String key) {
        List<ItemStack> items = new ArrayList<>();
        for (Tag raw : tag.m_128437_(key, Tag.TAG_COMPOUND)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) raw);
            if (!stack.m_41619_()) items.add(stack);
        }
        return items;
    }
}
