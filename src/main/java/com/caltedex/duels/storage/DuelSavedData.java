/*
 * Keeps the duel mod's world-level persistent state in one SavedData object: arena readiness and
 * spawns, per-arena settings, a first-seen block journal, pending item and balance payouts,
 * in-flight economy and inventory intents, an entity baseline, kits, and capped audit and match
 * logs. `get` fetches or creates the single instance through the server's storage, using `load`
 * for existing data. Each mutator changes a field and then calls `m_77762_`, and `m_7176_` writes
 * every field back under the same keys `load` reads. Most getters hand out copies, through
 * `List.copyOf`, `Map.copyOf` or `m_6426_`, rather than the stored objects. Intents follow a
 * begin/complete pairing, and any left over after a restart can be turned into
 * unresolved-transaction text by `flagPersistedEconomyIntents`.
 */
package com.caltedex.duels.storage;

import com.caltedex.duels.arena.ArenaId;
import com.caltedex.duels.arena.ArenaSettings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class DuelSavedData extends SavedData {
	private static final String NAME = "caltedex_duels";
	private boolean arenaReady;
	private BlockPos spawnOne;
	private BlockPos spawnTwo;
	private CompoundTag runtime = new CompoundTag();
	/**
	 * Keyed by `m_121878_` of the position. Insertion order is what `m_7176_` iterates, so the
	 * saved Journal list is in first-seen order.
	 */
	private final LinkedHashMap<Long, BlockSnapshot> journal = new LinkedHashMap<>();
	/**
	 * Per-player queue of pending item payouts; the head is delivered first. A player with no
	 * pending stacks has no key at all, because `removeFirstClaim` and `load` both drop empty
	 * lists.
	 */
	private final Map<UUID, List<ItemStack>> claims = new LinkedHashMap<>();
	private final Map<UUID, Long> balanceClaims = new LinkedHashMap<>();
	private final Map<UUID, EconomyIntent> economyIntents = new LinkedHashMap<>();
	private final Map<UUID, ItemIntent> itemIntents = new LinkedHashMap<>();
	private final List<CompoundTag> entityBaseline = new ArrayList<>();
	/**
	 * Separate from the list so an empty capture can be told apart from no capture at all.
	 */
	private boolean entityBaselineCaptured;
	private final List<String> unresolvedTransactions = new ArrayList<>();
	private final EnumMap<ArenaId, ArenaSettings> arenas = new EnumMap<>(ArenaId.class);
	private CompoundTag featureData = new CompoundTag();
	private final Map<String, CompoundTag> kits = new TreeMap<>();
	private final Deque<AuditEntry> audit = new ArrayDeque<>();
	private final Deque<MatchHistoryEntry> matchHistory = new ArrayDeque<>();

	/**
	 * Asks the storage reached through `m_129783_().m_8895_()` for the entry named `NAME`. It
	 * passes `load` for existing data and the no-arg constructor for a new one, so callers share
	 * one instance per server.
	 */
	public static DuelSavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(DuelSavedData::load, DuelSavedData::new, NAME);
	}

	/**
	 * Calls `m_77757_` with the file `data/caltedex_duels.dat` under the directory the server
	 * gives for `LevelResource.f_78182_`. This is the same name `get` registers.
	 */
	public static void flush(MinecraftServer server) {
		DuelSavedData data = get(server);
		data.m_77757_(server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(NAME + ".dat").toFile());
	}

	public boolean arenaReady() {
		return arenaReady;
	}

	public BlockPos spawnOne() {
		return spawnOne;
	}

	public BlockPos spawnTwo() {
		return spawnTwo;
	}

	/**
	 * Returns the live map, not a copy. Removing through it skips `m_77762_`, which
	 * `removeJournalEntry` does call.
	 */
	public Map<Long, BlockSnapshot> journal() {
		return journal;
	}

	public CompoundTag runtime() {
		return runtime.m_6426_();
	}

	public List<String> unresolvedTransactions() {
		return List.copyOf(unresolvedTransactions);
	}

	public Map<UUID, Long> balanceClaims() {
		return Map.copyOf(balanceClaims);
	}

	public int pendingClaimCount(UUID playerId) {
		return claims.getOrDefault(playerId, List.of()).size();
	}

	public Collection<EconomyIntent> economyIntents() {
		return List.copyOf(economyIntents.values());
	}

	public Collection<ItemIntent> itemIntents() {
		return List.copyOf(itemIntents.values());
	}

	public List<CompoundTag> entityBaseline() {
		return entityBaseline.stream().map(CompoundTag::m_6426_).toList();
	}

	public boolean entityBaselineCaptured() {
		return entityBaselineCaptured;
	}

	/**
	 * Missing arenas get `ArenaSettings.defaults`, which is built on every call and is not stored
	 * here. `m_7176_` still writes it for each `ArenaId`.
	 */
	public ArenaSettings arena(ArenaId arena) {
		return arenas.getOrDefault(arena, ArenaSettings.defaults(arena));
	}

	public CompoundTag featureData() {
		return featureData.m_6426_();
	}

	public Map<String, CompoundTag> kits() {
		Map<String, CompoundTag> copy = new TreeMap<>();
		kits.forEach((name, tag) -> copy.put(name, tag.m_6426_()));
		return Collections.unmodifiableMap(copy);
	}

	public List<AuditEntry> audit() {
		return List.copyOf(audit);
	}

	public List<MatchHistoryEntry> matchHistory() {
		return List.copyOf(matchHistory);
	}

	public void setArena(ArenaId arena, ArenaSettings settings) {
		arenas.put(arena, settings);
		m_77762_();
	}

	public void setFeatureData(CompoundTag tag) {
		featureData = tag == null ? new CompoundTag() : tag.m_6426_();
		m_77762_();
	}

	/**
	 * Names are lowercased with `Locale.ROOT` in `putKit`, `removeKit`, `kit` and `load`, so
	 * "Tank" and "tank" are the same kit. The `TreeMap` keeps them sorted.
	 */
	public void putKit(String name, CompoundTag tag) {
		kits.put(name.toLowerCase(Locale.ROOT), tag.m_6426_());
		m_77762_();
	}

	/**
	 * `m_77762_` is called only when a kit was actually removed.
	 */
	public boolean removeKit(String name) {
		boolean removed = kits.remove(name.toLowerCase(Locale.ROOT)) != null;
		if (removed) m_77762_();
		return removed;
	}

	public CompoundTag kit(String name) {
		CompoundTag tag = kits.get(name.toLowerCase(Locale.ROOT));
		return tag == null ? null : tag.m_6426_();
	}

	/**
	 * Appends with the current wall-clock time, then drops from the front until 500 entries
	 * remain. The 501st call therefore discards the oldest entry.
	 */
	public void addAudit(UUID actor, String action, String detail) {
		audit.addLast(new AuditEntry(System.currentTimeMillis(), actor, action, detail));
		while (audit.size() > 500) audit.removeFirst();
		m_77762_();
	}

	/**
	 * Null participant or winner collections become empty lists. The log is capped at 1000
	 * entries, oldest removed first.
	 */
	public void addMatchHistory(String mode, Collection<UUID> participants, Collection<UUID> winners, String result) {
		matchHistory.addLast(new MatchHistoryEntry(System.currentTimeMillis(), mode,
				participants == null ? List.of() : List.copyOf(participants),
				winners == null ? List.of() : List.copyOf(winners), result));
		while (matchHistory.size() > 1000) matchHistory.removeFirst();
		m_77762_();
	}

	/**
	 * Null positions are stored as null, and `m_7176_` then omits the SpawnOne or SpawnTwo key.
	 */
	public void setArenaReady(boolean ready, BlockPos first, BlockPos second) {
		arenaReady = ready;
		spawnOne = first == null ? null : first.m_7949_();
		spawnTwo = second == null ? null : second.m_7949_();
		m_77762_();
	}

	public void setRuntime(CompoundTag tag) {
		runtime = tag == null ? new CompoundTag() : tag.m_6426_();
		m_77762_();
	}

	public void remember(BlockPos pos, BlockState state, BlockEntity blockEntity) {
		remember(pos, state, blockEntity == null ? null : blockEntity.m_187480_());
	}

	/**
	 * Only the first snapshot per position is kept. A second call for the same position returns
	 * early without calling `m_77762_`, so a later restore sees the state from before the first
	 * recorded change.
	 */
	public void remember(BlockPos pos, BlockState state, CompoundTag blockEntityTag) {
		// The long key lets `load` and `m_7176_` store the position as a single long "Pos" value.
		long key = pos.m_121878_();
		if (journal.containsKey(key)) return;
		journal.put(key, new BlockSnapshot(Block.m_49956_(state), blockEntityTag));
		m_77762_();
	}

	public void removeJournalEntry(long key) {
		if (journal.remove(key) != null) m_77762_();
	}

	/**
	 * Clears before copying, so the call replaces the baseline rather than appending. The flag
	 * becomes true even for an empty collection.
	 */
	public void setEntityBaseline(Collection<CompoundTag> entities) {
		entityBaseline.clear();
		for (CompoundTag entity : entities) entityBaseline.add(entity.m_6426_());
		entityBaselineCaptured = true;
		m_77762_();
	}

	public void clearEntityBaseline() {
		// Returns early when already cleared, so a redundant call does not trigger `m_77762_`.
		if (entityBaseline.isEmpty() && !entityBaselineCaptured) return;
		entityBaseline.clear();
		entityBaselineCaptured = false;
		m_77762_();
	}

	/**
	 * Stacks for which `m_41619_` is true are ignored. `load` uses the same test to drop stacks,
	 * so every stored queue holds at least one stack.
	 */
	public void addClaim(UUID playerId, ItemStack stack) {
		if (stack.m_41619_()) return;
		claims.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(stack.m_41777_());
		m_77762_();
	}

	/**
	 * Peeks without removing. It returns `ItemStack.f_41583_` when nothing is pending and
	 * otherwise returns a `m_41777_` of the head, so callers can't alter the queued stack.
	 */
	public ItemStack firstClaim(UUID playerId) {
		List<ItemStack> pending = claims.get(playerId);
		return pending == null || pending.isEmpty() ? ItemStack.f_41583_ : pending.get(0).m_41777_();
	}

	/**
	 * Meant to follow `firstClaim` once delivery succeeded. It throws if the queue is empty, or if
	 * its head no longer matches `expected` by `m_150942_` and by `m_41613_` count. The queue is
	 * left untouched in both cases.
	 */
	public void removeFirstClaim(UUID playerId, ItemStack expected) {
		List<ItemStack> pending = claims.get(playerId);
		if (pending == null || pending.isEmpty()) throw new IllegalStateException("Duel claim disappeared during delivery");
		ItemStack actual = pending.get(0);
		if (!ItemStack.m_150942_(actual, expected) || actual.m_41613_() != expected.m_41613_())
			throw new IllegalStateException("Duel claim changed during delivery");
		pending.remove(0);
		if (pending.isEmpty()) claims.remove(playerId);
		m_77762_();
	}

	/**
	 * Amounts below 1 are ignored. Repeated claims add up, and `Math.addExact` throws
	 * `ArithmeticException` instead of wrapping when the sum passes `Long.MAX_VALUE`.
	 */
	public void addBalanceClaim(UUID playerId, long amount) {
		if (amount < 1) return;
		balanceClaims.merge(playerId, amount, Math::addExact);
		m_77762_();
	}

	/**
	 * Subtracts from the stored total, treating an absent player as 0. With 50 stored, removing 30
	 * leaves 20 and removing 20 more deletes the key. Removing 60 from 50 gives -10 and throws
	 * before any change.
	 */
	public void removeBalanceClaim(UUID playerId, long amount) {
		long remaining = balanceClaims.getOrDefault(playerId, 0L) - amount;
		if (remaining < 0) throw new IllegalStateException("Balance claim underflow");
		if (remaining == 0) balanceClaims.remove(playerId); else balanceClaims.put(playerId, remaining);
		m_77762_();
	}

	/**
	 * Records the expected balance move under a fresh random id; the caller passes that id to
	 * `completeEconomyIntent` once the move is done. An intent still present at load time marks an
	 * interrupted transaction.
	 */
	public EconomyIntent beginEconomyIntent(UUID playerId, long before, long after, String context) {
		EconomyIntent intent = new EconomyIntent(UUID.randomUUID(), playerId, before, after, context);
		economyIntents.put(intent.id(), intent);
		m_77762_();
		return intent;
	}

	public void completeEconomyIntent(UUID id) {
		if (economyIntents.remove(id) != null) m_77762_();
	}

	/**
	 * The `ItemIntent` constructor rebuilds each `SlotChange`, so later edits to the caller's list
	 * do not reach the stored intent.
	 */
	public ItemIntent beginItemIntent(UUID playerId, List<SlotChange> changes, String context) {
		ItemIntent intent = new ItemIntent(UUID.randomUUID(), playerId, changes, false, context);
		itemIntents.put(intent.id(), intent);
		m_77762_();
		return intent;
	}

	/**
	 * Records are immutable, so the entry is replaced by a copy with `applied` set to true.
	 * Unknown ids are ignored without calling `m_77762_`.
	 */
	public void markItemIntentApplied(UUID id) {
		ItemIntent intent = itemIntents.get(id);
		if (intent == null) return;
		itemIntents.put(id, intent.appliedCopy());
		m_77762_();
	}

	public void completeItemIntent(UUID id) {
		if (itemIntents.remove(id) != null) m_77762_();
	}

	/**
	 * Turns each stored economy intent into a readable line. A line identical to one already
	 * present is skipped, so repeated calls don't duplicate it. The intents themselves remain in
	 * the map.
	 */
	public void flagPersistedEconomyIntents() {
		for (EconomyIntent intent : economyIntents.values()) {
			String description = "Interrupted " + intent.context() + " for " + intent.playerId()
					+ ": expected transition " + intent.before() + " -> " + intent.after()
					+ " (transaction " + intent.id() + ")";
			// The description embeds the intent id, so two intents never collapse into one line.
			if (!unresolvedTransactions.contains(description)) unresolvedTransactions.add(description);
		}
		if (!economyIntents.isEmpty()) m_77762_();
	}

	/**
	 * Unlike `flagPersistedEconomyIntents`, this adds the text even if the same line already
	 * exists.
	 */
	public void recordUnresolved(String description) {
		unresolvedTransactions.add(description);
		m_77762_();
	}

	/**
	 * Returns how many records were dropped across all three stores. For example, 2 lines, 1
	 * economy intent and 0 item intents return 3.
	 */
	public int clearUnresolved() {
		int count = unresolvedTransactions.size() + economyIntents.size() + itemIntents.size();
		unresolvedTransactions.clear();
		economyIntents.clear();
		itemIntents.clear();
		if (count > 0) m_77762_();
		return count;
	}

	public static DuelSavedData load(CompoundTag root) {
		DuelSavedData data = new DuelSavedData();
		// Spawns and readiness are read first so the arena fallback below can reuse them.
		data.arenaReady = root.m_128471_("ArenaReady");
		if (root.m_128441_("SpawnOne")) data.spawnOne = BlockPos.m_122022_(root.m_128454_("SpawnOne"));
		if (root.m_128441_("SpawnTwo")) data.spawnTwo = BlockPos.m_122022_(root.m_128454_("SpawnTwo"));
		data.runtime = root.m_128469_("Runtime").m_6426_();
		ListTag journal = root.m_128437_("Journal", Tag.TAG_COMPOUND);
		for (Tag raw : journal) {
			// `m_128437_` is asked for compound elements, so each element is cast straight to
			// `CompoundTag`.
			CompoundTag entry = (CompoundTag) raw;
			CompoundTag blockEntity = entry.m_128441_("BlockEntity") ? entry.m_128469_("BlockEntity").m_6426_() : null;
			data.journal.put(entry.m_128454_("Pos"), new BlockSnapshot(entry.m_128451_("State"), blockEntity));
		}
		ListTag claims = root.m_128437_("Claims", Tag.TAG_COMPOUND);
		for (Tag raw : claims) {
			CompoundTag entry = (CompoundTag) raw;
			// Entries without a UUID are skipped, as are players left with no usable stacks.
			if (!entry.m_128403_("UUID")) continue;
			List<ItemStack> stacks = new ArrayList<>();
			for (Tag item : entry.m_128437_("Items", Tag.TAG_COMPOUND)) {
				ItemStack stack = ItemStack.m_41712_((CompoundTag) item);
				if (!stack.m_41619_()) stacks.add(stack);
			}
			if (!stacks.isEmpty()) data.claims.put(entry.m_128342_("UUID"), stacks);
		}
		for (Tag raw : root.m_128437_("Unresolved", Tag.TAG_STRING)) data.unresolvedTransactions.add(raw.m_7916_());
		for (Tag raw : root.m_128437_("BalanceClaims", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) raw;
			// Entries missing a UUID or with an Amount of 0 or less are dropped, matching the
			// `addBalanceClaim` rule of at least 1.
			if (entry.m_128403_("UUID") && entry.m_128454_("Amount") > 0) data.balanceClaims.put(entry.m_128342_("UUID"), entry.m_128454_("Amount"));
		}
		for (Tag raw : root.m_128437_("EconomyIntents", Tag.TAG_COMPOUND)) {
			EconomyIntent intent = EconomyIntent.load((CompoundTag) raw);
			data.economyIntents.put(intent.id(), intent);
		}
		for (Tag raw : root.m_128437_("ItemIntents", Tag.TAG_COMPOUND)) {
			ItemIntent intent = ItemIntent.load((CompoundTag) raw);
			data.itemIntents.put(intent.id(), intent);
		}
		for (Tag raw : root.m_128437_("EntityBaseline", Tag.TAG_COMPOUND)) data.entityBaseline.add(((CompoundTag) raw).m_6426_());
		data.entityBaselineCaptured = root.m_128471_("EntityBaselineCaptured");
		CompoundTag arenasTag = root.m_128469_("Arenas");
		// Only arenas whose `commandName` key holds a compound are loaded. Others fall back to
		// defaults through `arena`.
		for (ArenaId arena : ArenaId.values()) {
			if (arenasTag.m_128425_(arena.commandName(), Tag.TAG_COMPOUND))
				data.arenas.put(arena, ArenaSettings.load(arena, arenasTag.m_128469_(arena.commandName())));
		}
		// When no arena compound was found at all, a TEAM arena is built from the top-level spawns
		// and readiness, with the fixed remaining values shown. Data saved before per-arena
		// settings therefore keeps its spawns.
		if (data.arenas.isEmpty()) {
			ArenaSettings legacyTeam = new ArenaSettings(192, data.spawnOne, data.spawnTwo, data.spawnOne, false, data.arenaReady, "", 0L);
			data.arenas.put(ArenaId.TEAM, legacyTeam);
		}
		data.featureData = root.m_128469_("FeatureData").m_6426_();
		for (Tag raw : root.m_128437_("Kits", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) raw;
			// Kits without a Name or whose Data is not a compound are skipped.
			if (entry.m_128441_("Name") && entry.m_128425_("Data", Tag.TAG_COMPOUND))
				data.kits.put(entry.m_128461_("Name").toLowerCase(Locale.ROOT), entry.m_128469_("Data").m_6426_());
		}
		// Entries are appended in saved order, so the oldest stays at the front for the size caps
		// in `addAudit` and `addMatchHistory`.
		for (Tag raw : root.m_128437_("Audit", Tag.TAG_COMPOUND))
			data.audit.addLast(AuditEntry.load((CompoundTag) raw));
		for (Tag raw : root.m_128437_("MatchHistory", Tag.TAG_COMPOUND))
			data.matchHistory.addLast(MatchHistoryEntry.load((CompoundTag) raw));
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		root.m_128379_("ArenaReady", arenaReady);
		if (spawnOne != null) root.m_128356_("SpawnOne", spawnOne.m_121878_());
		if (spawnTwo != null) root.m_128356_("SpawnTwo", spawnTwo.m_121878_());
		root.m_128365_("Runtime", runtime.m_6426_());
		ListTag journalTag = new ListTag();
		journal.forEach((pos, snapshot) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128356_("Pos", pos);
			entry.m_128405_("State", snapshot.stateId());
			if (snapshot.blockEntityTag() != null) entry.m_128365_("BlockEntity", snapshot.blockEntityTag().m_6426_());
			journalTag.add(entry);
		});
		root.m_128365_("Journal", journalTag);
		ListTag claimTag = new ListTag();
		claims.forEach((uuid, stacks) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("UUID", uuid);
			ListTag items = new ListTag();
			for (ItemStack stack : stacks) items.add(stack.m_41739_(new CompoundTag()));
			entry.m_128365_("Items", items);
			claimTag.add(entry);
		});
		root.m_128365_("Claims", claimTag);
		ListTag balanceClaimTag = new ListTag();
		balanceClaims.forEach((uuid, amount) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("UUID", uuid);
			entry.m_128356_("Amount", amount);
			balanceClaimTag.add(entry);
		});
		root.m_128365_("BalanceClaims", balanceClaimTag);
		ListTag intentTag = new ListTag();
		for (EconomyIntent intent : economyIntents.values()) intentTag.add(intent.save());
		root.m_128365_("EconomyIntents", intentTag);
		ListTag itemIntentTag = new ListTag();
		for (ItemIntent intent : itemIntents.values()) itemIntentTag.add(intent.save());
		root.m_128365_("ItemIntents", itemIntentTag);
		ListTag entityTag = new ListTag();
		for (CompoundTag entity : entityBaseline) entityTag.add(entity.m_6426_());
		root.m_128365_("EntityBaseline", entityTag);
		root.m_128379_("EntityBaselineCaptured", entityBaselineCaptured);
		ListTag unresolved = new ListTag();
		for (String transaction : unresolvedTransactions) unresolved.add(StringTag.m_129297_(transaction));
		root.m_128365_("Unresolved", unresolved);
		CompoundTag arenasTag = new CompoundTag();
		// Every `ArenaId` is written, defaults included, so after one save `load` no longer takes
		// the TEAM fallback path.
		for (ArenaId arena : ArenaId.values()) arenasTag.m_128365_(arena.commandName(), arena(arena).save());
		root.m_128365_("Arenas", arenasTag);
		root.m_128365_("FeatureData", featureData.m_6426_());
		ListTag kitsTag = new ListTag();
		kits.forEach((name, data) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128359_("Name", name);
			entry.m_128365_("Data", data.m_6426_());
			kitsTag.add(entry);
		});
		root.m_128365_("Kits", kitsTag);
		ListTag auditTag = new ListTag();
		for (AuditEntry entry : audit) auditTag.add(entry.save());
		root.m_128365_("Audit", auditTag);
		ListTag historyTag = new ListTag();
		for (MatchHistoryEntry entry : matchHistory) historyTag.add(entry.save());
		root.m_128365_("MatchHistory", historyTag);
		return root;
	}

	/**
	 * Stores the block state as the int id from `Block.m_49956_` and an optional block-entity tag.
	 * The tag is passed through `m_6426_` both on the way in and on the way out.
	 */
	public record BlockSnapshot(int stateId, CompoundTag blockEntityTag) {
		public BlockSnapshot {
			blockEntityTag = blockEntityTag == null ? null : blockEntityTag.m_6426_();
		}

		@Override
		public CompoundTag blockEntityTag() {
			return blockEntityTag == null ? null : blockEntityTag.m_6426_();
		}
	}

	/**
	 * `before` and `after` are the balances expected around one transaction.
	 * `flagPersistedEconomyIntents` puts both into its text so the move can be checked by hand.
	 */
	public record EconomyIntent(UUID id, UUID playerId, long before, long after, String context) {
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("Id", id);
			tag.m_128362_("Player", playerId);
			tag.m_128356_("Before", before);
			tag.m_128356_("After", after);
			tag.m_128359_("Context", context);
			return tag;
		}

		static EconomyIntent load(CompoundTag tag) {
			return new EconomyIntent(tag.m_128342_("Id"), tag.m_128342_("Player"), tag.m_128454_("Before"), tag.m_128454_("After"), tag.m_128461_("Context"));
		}
	}

	/**
	 * A negative slot throws. Null stacks become `ItemStack.f_41583_`, and stacks pass through
	 * `m_41777_` in the constructor and in both accessors.
	 */
	public record SlotChange(int slot, ItemStack before, ItemStack after) {
		public SlotChange {
			if (slot < 0) throw new IllegalArgumentException("Inventory slot cannot be negative");
			before = before == null ? ItemStack.f_41583_ : before.m_41777_();
			after = after == null ? ItemStack.f_41583_ : after.m_41777_();
		}

		@Override
		public ItemStack before() {
			return before.m_41777_();
		}

		@Override
		public ItemStack after() {
			return after.m_41777_();
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128405_("Slot", slot);
			tag.m_128365_("Before", before.m_41739_(new CompoundTag()));
			tag.m_128365_("After", after.m_41739_(new CompoundTag()));
			return tag;
		}

		static SlotChange load(CompoundTag tag) {
			return new SlotChange(tag.m_128451_("Slot"), ItemStack.m_41712_(tag.m_128469_("Before")), ItemStack.m_41712_(tag.m_128469_("After")));
		}
	}

	/**
	 * A null change list becomes empty. The `toList` result cannot be modified, and `changes()`
	 * returns a further `List.copyOf`.
	 */
	public record ItemIntent(UUID id, UUID playerId, List<SlotChange> changes, boolean applied, String context) {
		public ItemIntent {
			changes = changes == null ? List.of() : changes.stream()
					.map(change -> new SlotChange(change.slot(), change.before(), change.after()))
					.toList();
		}

		@Override
		public List<SlotChange> changes() {
			return List.copyOf(changes);
		}

		ItemIntent appliedCopy() {
			return new ItemIntent(id, playerId, changes, true, context);
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("Id", id);
			tag.m_128362_("Player", playerId);
			tag.m_128379_("Applied", applied);
			tag.m_128359_("Context", context);
			ListTag list = new ListTag();
			for (SlotChange change : changes) list.add(change.save());
			tag.m_128365_("Changes", list);
			return tag;
		}

		/**
		 * Rebuilds the change list from the "Changes" compounds; a missing key gives an empty
		 * list.
		 */
		static ItemIntent load(CompoundTag tag) {
			List<SlotChange> changes = new ArrayList<>();
			for (Tag raw : tag.m_128437_("Changes", Tag.TAG_COMPOUND)) changes.add(SlotChange.load((CompoundTag) raw));
			return new ItemIntent(tag.m_128342_("Id"), tag.m_128342_("Player"), changes, tag.m_128471_("Applied"), tag.m_128461_("Context"));
		}
	}

	/**
	 * Null action or detail becomes an empty string, so `save` always has text to write. A null
	 * actor is allowed.
	 */
	public record AuditEntry(long time, UUID actor, String action, String detail) {
		public AuditEntry {
			action = action == null ? "" : action;
			detail = detail == null ? "" : detail;
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128356_("Time", time);
			if (actor != null) tag.m_128362_("Actor", actor);
			tag.m_128359_("Action", action);
			tag.m_128359_("Detail", detail);
			return tag;
		}

		static AuditEntry load(CompoundTag tag) {
			// A missing Actor key yields a null actor, which round-trips with `save` skipping it.
			return new AuditEntry(tag.m_128454_("Time"), tag.m_128403_("Actor") ? tag.m_128342_("Actor") : null,
					tag.m_128461_("Action"), tag.m_128461_("Detail"));
		}
	}

	/**
	 * Nulls become "unknown", empty lists or an empty string. Both UUID lists are copied with
	 * `List.copyOf`.
	 */
	public record MatchHistoryEntry(long time, String mode, List<UUID> participants, List<UUID> winners, String result) {
		public MatchHistoryEntry {
			mode = mode == null ? "unknown" : mode;
			participants = participants == null ? List.of() : List.copyOf(participants);
			winners = winners == null ? List.of() : List.copyOf(winners);
			result = result == null ? "" : result;
		}

		/**
		 * Checks participants only; `winners` is not consulted.
		 */
		public boolean includes(UUID player) {
			return participants.contains(player);
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128356_("Time", time);
			tag.m_128359_("Mode", mode);
			tag.m_128359_("Result", result);
			tag.m_128365_("Participants", uuidList(participants));
			tag.m_128365_("Winners", uuidList(winners));
			return tag;
		}

		static MatchHistoryEntry load(CompoundTag tag) {
			return new MatchHistoryEntry(tag.m_128454_("Time"), tag.m_128461_("Mode"),
					readUuidList(tag.m_128437_("Participants", Tag.TAG_COMPOUND)),
					readUuidList(tag.m_128437_("Winners", Tag.TAG_COMPOUND)), tag.m_128461_("Result"));
		}

		/**
		 * Each UUID is wrapped in its own compound under "UUID", which `readUuidList` expects.
		 */
		private static ListTag uuidList(Collection<UUID> values) {
			ListTag list = new ListTag();
			for (UUID value : values) {
				CompoundTag entry = new CompoundTag();
				entry.m_128362_("UUID", value);
				list.add(entry);
			}
			return list;
		}

		/**
		 * Compounds without a "UUID" entry are skipped rather than failing the whole load.
		 */
		private static List<UUID> readUuidList(ListTag list) {
			List<UUID> values = new ArrayList<>();
			for (Tag raw : list) {
				CompoundTag entry = (CompoundTag) raw;
				if (entry.m_128403_("UUID")) values.add(entry.m_128342_("UUID"));
			}
			return values;
		}
	}
}
