/*
 * Tracks which arena is recording block changes and replays a persisted journal of original block
 * states, a bounded batch per server tick, to reset that arena. Per-arena settings live in
 * DuelSavedData as immutable ArenaSettings; every setter stores a new copy, and setBorder also
 * reapplies the level border. The fields resetQueue, recordingArena, resetArena and resetting are
 * shared across calls. The journal is filled by remember while an arena records, or by
 * captureBaseline. beginReset then copies the journal keys into the queue, and tick drains it
 * until it is empty. Finally, entities are restored or cleaned up and the completion callback
 * runs.
 */
package com.caltedex.duels.arena;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.config.DuelConfig;
import com.caltedex.duels.storage.DuelSavedData;
import com.caltedex.duels.util.ArenaBounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ArenaService {
    /**
     * The ONE_V_ONE arena's dimension, which is also the default arena used by the overloads that
     * take no ArenaId.
     */
    public static final ResourceKey<Level> DIMENSION = ArenaId.ONE_V_ONE.dimension();

    /**
     * Packed position keys copied from the journal when a reset begins, consumed front-first by
     * tickReset; it is kept in memory only, so serverStarted only restores resetArena.
     */
    private final Deque<Long> resetQueue = new ArrayDeque<>();
    /**
     * Null means nothing is recording; being a single field, at most one arena records at a time.
     */
    private ArenaId recordingArena;
    /**
     * Set by beginReset, captureBaseline and serverStarted, and cleared when a reset completes;
     * the no-arg beginReset uses it as its target.
     */
    private ArenaId resetArena;
    private boolean resetting;
    /**
     * True only while baseline entities are being re-added; reset in a finally block so a failing
     * load cannot leave it set.
     */
    private boolean restoringBaseline;

    public boolean isPreparing() {
        return false;
    }

    public boolean isResetting() {
        return resetting;
    }

    public boolean isResetting(ArenaId arena) {
        return resetting && resetArena == arena;
    }

    public boolean isRecording() {
        return recordingArena != null;
    }

    public boolean isRestoringBaseline() {
        return restoringBaseline;
    }

    public ArenaId recordingArena() {
        return recordingArena;
    }

    /**
     * Reads the persisted JournalArena name; a blank or unparseable value yields null instead of
     * throwing, which requireJournalOwner treats as an unowned journal.
     */
    public ArenaId pendingResetArena(MinecraftServer server) {
        String value = DuelSavedData.get(server).featureData().m_128461_("JournalArena");
        if (value.isBlank()) {
            return null;
        }
        try {
            return ArenaId.parse(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public void setRecording(boolean value) {
        setRecording(ArenaId.ONE_V_ONE, value);
    }

    /**
     * Passing false clears recording whatever arena was recording, even if it is not the one
     * given.
     */
    public void setRecording(ArenaId arena, boolean value) {
        recordingArena = value ? arena : null;
    }

    public boolean isArenaLevel(Level level) {
        return ArenaId.fromDimension(level.m_46472_()) != null;
    }

    public boolean isArenaLevel(Level level, ArenaId arena) {
        return level.m_46472_().equals(arena.dimension());
    }

    /**
     * Only x and z are tested against the saved diameter of this level's arena; y is ignored, and
     * a non-arena level is never inside.
     */
    public boolean insideBorder(ServerLevel level, BlockPos pos) {
        ArenaId arena = ArenaId.fromDimension(level.m_46472_());
        return arena != null && ArenaBounds.contains(
                pos.m_123341_(), pos.m_123343_(),
                DuelSavedData.get(level.m_7654_()).arena(arena).borderDiameter());
    }

    public boolean insideBorder(BlockPos pos) {
        // Uses a fixed 192, the default diameter from ArenaSettings.defaults, not any saved
        // setting.
        return ArenaBounds.contains(pos.m_123341_(), pos.m_123343_(), 192);
    }

    public void serverStarted(MinecraftServer server) {
        DuelSavedData data = DuelSavedData.get(server);
        // Arena dimensions that are not loaded are skipped and keep whatever border they had.
        for (ArenaId arena : ArenaId.values()) {
            ServerLevel level = server.m_129880_(arena.dimension());
            if (level != null) {
                configureLevel(level, data.arena(arena));
            }
        }
        // A journal or entity baseline left over from a previous run resumes under its persisted
        // arena; a blank or unparseable name falls back to TEAM, not ONE_V_ONE.
        if (!data.journal().isEmpty() || data.entityBaselineCaptured()) {
            String persisted = data.featureData().m_128461_("JournalArena");
            try {
                resetArena = persisted.isBlank() ? ArenaId.TEAM : ArenaId.parse(persisted);
            } catch (IllegalArgumentException ignored) {
                resetArena = ArenaId.TEAM;
            }
        }
    }

    public void syncBorder(ServerPlayer player) {
        // Sends the border of whatever level the player is in, arena or not.
        player.f_8906_.m_9829_(
                new ClientboundInitializeBorderPacket(player.m_284548_().m_6857_()));
    }

    public void enforceBorder(ServerPlayer player) {
        ArenaId arena = ArenaId.fromDimension(player.m_9236_().m_46472_());
        if (arena == null) {
            return;
        }
        int diameter = DuelSavedData.get(player.m_20194_()).arena(arena).borderDiameter();
        // Players inside the saved border square are left untouched.
        if (ArenaBounds.contains(player.m_20185_(), player.m_20189_(), diameter)) {
            return;
        }
        // Only x and z are clamped to the border; y, yaw and pitch are kept.
        player.m_8999_(
                player.m_284548_(),
                ArenaBounds.clamp(player.m_20185_(), diameter),
                player.m_20186_(),
                ArenaBounds.clamp(player.m_20189_(), diameter),
                player.m_146908_(),
                player.m_146909_());
        player.f_19789_ = 0.0F;
    }

    public boolean prepare(MinecraftServer server) {
        return false;
    }

    public void beginReset(MinecraftServer server) {
        // Falls back to ONE_V_ONE only when no arena was recorded by captureBaseline,
        // serverStarted or an earlier beginReset.
        beginReset(server, resetArena == null ? ArenaId.ONE_V_ONE : resetArena);
    }

    public void beginReset(MinecraftServer server, ArenaId arena) {
        // Ownership is checked before any field changes, so a refused reset leaves recording and
        // the queue as they were.
        requireJournalOwner(server, arena);
        // Stops recording so remember adds nothing to the journal while it is being replayed.
        recordingArena = null;
        resetArena = arena;
        resetQueue.clear();
        // The queue is a snapshot of keys at this moment; an earlier unfinished queue is discarded
        // and rebuilt from the journal.
        resetQueue.addAll(DuelSavedData.get(server).journal().keySet());
        resetting = true;
        CalteDexDuelsMod.LOGGER.info(
                "Resetting {} changed blocks in {} arena",
                resetQueue.size(), arena.commandName());
    }

    /**
     * Refuses to replay or extend a journal or baseline recorded for a different arena, because the
     * positions would be written into the wrong dimension; an empty journal with no baseline may be
     * taken over.
     */
    private void requireJournalOwner(MinecraftServer server, ArenaId arena) {
        ArenaId journalArena = pendingResetArena(server);
        // A null owner (blank or bad name) never blocks, so any arena can replay a journal whose
        // name was lost.
        if (journalArena != null
                && journalArena != arena
                && (!DuelSavedData.get(server).journal().isEmpty()
                        || DuelSavedData.get(server).entityBaselineCaptured())) {
            throw new IllegalStateException(
                    "Reset journal belongs to the " + journalArena.commandName() + " arena");
        }
    }

    public void forceReset(MinecraftServer server) {
        // A no-op during an active reset, so a second call cannot rebuild the queue halfway
        // through a replay.
        if (!resetting) {
            beginReset(server);
        }
    }

    public void forceReset(MinecraftServer server, ArenaId arena) {
        if (!resetting) {
            beginReset(server, arena);
        }
    }

    public boolean setSpawn(MinecraftServer server, int slot, BlockPos pos) {
        return setSpawn(server, ArenaId.ONE_V_ONE, slot, pos);
    }

    public boolean setSpawn(
            MinecraftServer server, ArenaId arena, int slot, BlockPos pos) {
        // Only slots 1 and 2 exist; any other slot returns false without saving anything.
        if (slot != 1 && slot != 2) {
            return false;
        }
        DuelSavedData data = DuelSavedData.get(server);
        // withSpawn also clears published, so changing a spawn takes the arena out of rotation
        // until it is published again.
        data.setArena(arena, data.arena(arena).withSpawn(slot, pos.m_7949_()));
        return true;
    }

    public void setSpectator(MinecraftServer server, ArenaId arena, BlockPos pos) {
        DuelSavedData data = DuelSavedData.get(server);
        data.setArena(arena, data.arena(arena).withSpectator(pos.m_7949_()));
    }

    public void setBorder(MinecraftServer server, ArenaId arena, int diameter) {
        DuelSavedData data = DuelSavedData.get(server);
        // The ArenaSettings constructor throws for a diameter outside 32 to 2048, before anything
        // is saved or applied.
        ArenaSettings settings = data.arena(arena).withBorder(diameter);
        data.setArena(arena, settings);
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level != null) {
            configureLevel(level, settings);
        }
    }

    public boolean disable(MinecraftServer server, ArenaId arena, String reason) {
        // Refused while this arena records or resets; returns false and leaves its settings
        // unchanged.
        if (recordingArena == arena || (resetArena == arena && resetting)) {
            return false;
        }
        DuelSavedData data = DuelSavedData.get(server);
        data.setArena(arena, data.arena(arena).disabled(reason));
        return true;
    }

    public List<String> validate(MinecraftServer server, ArenaId arena) {
        // Collects every problem rather than stopping at the first; an empty list means publish
        // will succeed.
        List<String> errors = new ArrayList<>();
        if (recordingArena == arena) {
            errors.add("an active match is recording arena changes");
        }
        if (resetting && resetArena == arena) {
            errors.add("the arena is resetting");
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        ArenaSettings settings = DuelSavedData.get(server).arena(arena);
        if (level == null) {
            errors.add("dimension is unavailable");
        }
        if (settings.spawnOne() == null) {
            errors.add("spawn 1 is not set");
        }
        if (settings.spawnTwo() == null) {
            errors.add("spawn 2 is not set");
        }
        if (settings.spectator() == null) {
            errors.add("spectator spawn is not set");
        }
        if (settings.spawnOne() != null
                && !ArenaBounds.contains(
                        settings.spawnOne().m_123341_(),
                        settings.spawnOne().m_123343_(),
                        settings.borderDiameter())) {
            errors.add("spawn 1 is outside the border");
        }
        if (settings.spawnTwo() != null
                && !ArenaBounds.contains(
                        settings.spawnTwo().m_123341_(),
                        settings.spawnTwo().m_123343_(),
                        settings.borderDiameter())) {
            errors.add("spawn 2 is outside the border");
        }
        if (settings.spectator() != null
                && !ArenaBounds.contains(
                        settings.spectator().m_123341_(),
                        settings.spectator().m_123343_(),
                        settings.borderDiameter())) {
            errors.add("spectator spawn is outside the border");
        }
        // Safety is checked only for the two player spawns, and only when the level is loaded; the
        // spectator spawn is only checked against the border.
        if (level != null && settings.spawnOne() != null && !safeAt(level, settings.spawnOne())) {
            errors.add("spawn 1 is unsafe");
        }
        if (level != null && settings.spawnTwo() != null && !safeAt(level, settings.spawnTwo())) {
            errors.add("spawn 2 is unsafe");
        }
        return errors;
    }

    public List<String> publish(MinecraftServer server, ArenaId arena) {
        List<String> errors = validate(server, arena);
        if (!errors.isEmpty()) {
            return errors;
        }
        DuelSavedData data = DuelSavedData.get(server);
        // markPublished clears disabled and the maintenance reason and increments revision.
        data.setArena(arena, data.arena(arena).markPublished());
        return List.of();
    }

    public BlockPos inspectionSpawn(ServerLevel level) {
        ArenaId arena = ArenaId.fromDimension(level.m_46472_());
        // A non-arena level falls back to the ONE_V_ONE settings.
        ArenaSettings settings = DuelSavedData.get(level.m_7654_())
                .arena(arena == null ? ArenaId.ONE_V_ONE : arena);
        if (settings.spawnOne() != null) {
            return settings.spawnOne();
        }
        // Without spawn 1, uses the heightmap value at column 0,0 plus 2, then clamps it to
        // between m_141937_() + 2 and m_151558_() - 2; for example, a heightmap value of 64 gives
        // 66.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) + 2;
        y = Math.max(level.m_141937_() + 2, Math.min(level.m_151558_() - 2, y));
        return new BlockPos(0, y, 0);
    }

    public void remember(ServerLevel level, BlockPos pos) {
        // Skipped unless this level is the arena currently recording and the position is inside
        // its saved border.
        if (!shouldRemember(level, pos)) {
            return;
        }
        DuelSavedData.get(level.m_7654_())
                .remember(pos, level.m_8055_(pos), level.m_7702_(pos));
    }

    /**
     * For callers that already hold the original state and block entity tag instead of reading
     * them from the level.
     */
    public void remember(ServerLevel level, BlockPos pos, BlockState original, CompoundTag blockEntityTag) {
        if (!shouldRemember(level, pos)) {
            return;
        }
        DuelSavedData.get(level.m_7654_()).remember(pos, original, blockEntityTag);
    }

    private boolean shouldRemember(ServerLevel level, BlockPos pos) {
        ArenaId arena = ArenaId.fromDimension(level.m_46472_());
        return arena != null
                && arena == recordingArena
                && insideBorder(level, pos);
    }

    public void tick(MinecraftServer server, Runnable resetCompleted) {
        if (!resetting || resetArena == null) {
            return;
        }
        // If the arena dimension is not loaded, nothing happens and the reset stays pending for
        // the next tick.
        ServerLevel level = server.m_129880_(resetArena.dimension());
        if (level != null) {
            tickReset(server, level, resetCompleted);
        }
    }

    public void cleanupTransientEntities(ServerLevel level) {
        // Walks a copied list so that discarding entities does not modify the sequence being
        // iterated.
        for (Entity entity : snapshotEntities(level)) {
            if (entity instanceof ItemEntity || entity instanceof Projectile
                    || entity.m_6095_().toString().contains("tnt")) {
                entity.m_146870_();
            }
        }
    }

    public void captureBaseline(MinecraftServer server) {
        captureBaseline(server, ArenaId.ONE_V_ONE);
    }

    public void captureBaseline(MinecraftServer server, ArenaId arena) {
        // Refused while any arena records or resets, not only this one.
        if (recordingArena != null || resetting) {
            throw new IllegalStateException("Another arena operation is active");
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            throw new IllegalStateException("Arena dimension is unavailable");
        }
        DuelSavedData data = DuelSavedData.get(server);
        requireJournalOwner(server, arena);
        int diameter = data.arena(arena).borderDiameter();
        // Chunk range covering the border square centred on the origin
        int minChunk = Math.floorDiv(-(diameter / 2), 16);
        // For diameter 192, half is 96, so minChunk = floorDiv(-96, 16) = -6 and maxChunk =
        // floorDiv(95, 16) = 5, giving chunks -6 to 5 and blocks -96 to 95.
        int maxChunk = Math.floorDiv((diameter / 2) - 1, 16);
        for (int x = minChunk; x <= maxChunk; x++) {
            for (int z = minChunk; z <= maxChunk; z++) {
                // Only positions that hold block entities are journaled here, together with their
                // current state.
                level.m_6325_(x, z).m_62954_().forEach((pos, blockEntity) ->
                        data.remember(pos, level.m_8055_(pos), blockEntity));
            }
        }
        List<CompoundTag> entities = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            // Players and entities outside the border are left out; an entity whose m_20223_ call
            // returns false is skipped.
            if (!(entity instanceof Player) && insideBorder(level, entity.m_20183_())) {
                CompoundTag tag = new CompoundTag();
                if (entity.m_20223_(tag)) {
                    entities.add(tag);
                }
            }
        }
        data.setEntityBaseline(entities);
        CompoundTag features = data.featureData();
        // Ties the journal to this arena, so pendingResetArena and requireJournalOwner block other
        // arenas from replaying it.
        features.m_128359_("JournalArena", arena.commandName());
        data.setFeatureData(features);
        // Makes the no-arg beginReset target this arena.
        resetArena = arena;
    }

    private void tickReset(MinecraftServer server, ServerLevel level, Runnable resetCompleted) {
        DuelSavedData data = DuelSavedData.get(server);
        int limit = DuelConfig.VALUES.resetBlocksPerTick.get();
        // Restoration is bounded both by block count and by a per-tick time budget
        long deadline = System.nanoTime()
                + DuelConfig.VALUES.resetMillisPerTick.get() * 1_000_000L;
        // The deadline is checked after each block is written, so at least one block is restored
        // per tick even when the budget is already spent.
        for (int i = 0; i < limit && !resetQueue.isEmpty(); i++) {
            long key = resetQueue.removeFirst();
            DuelSavedData.BlockSnapshot snapshot = data.journal().get(key);
            // A key no longer in the journal is skipped but still counts toward the limit.
            if (snapshot == null) {
                continue;
            }
            BlockPos pos = BlockPos.m_122022_(key);
            // The stored state id is turned back into a block state and written at the position
            // with flag 3.
            level.m_7731_(pos, Block.m_49803_(snapshot.stateId()), 3);
            CompoundTag blockEntityTag = snapshot.blockEntityTag();
            if (blockEntityTag != null) {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity != null) {
                    // The saved tag is loaded into the block entity now at the position, then
                    // m_6596_ is called on it.
                    blockEntity.m_142466_(blockEntityTag);
                    blockEntity.m_6596_();
                }
            }
            // Each entry leaves the journal once written, so after a restart mid-reset only
            // unrestored positions remain for serverStarted to resume.
            data.removeJournalEntry(key);
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        // Completion waits for the tick on which the queue becomes empty.
        if (!resetQueue.isEmpty()) {
            return;
        }
        restoreBaselineEntities(level, data);
        // The flags are cleared before the callback runs, so isResetting() is already false inside
        // it.
        resetting = false;
        ArenaId completed = resetArena;
        resetArena = null;
        resetCompleted.run();
        CalteDexDuelsMod.LOGGER.info(
                "CalteDex Duels {} arena reset complete", completed.commandName());
    }

    private void restoreBaselineEntities(ServerLevel level, DuelSavedData data) {
        // With no baseline captured, only transient entities are removed and nothing is respawned.
        if (!data.entityBaselineCaptured()) {
            cleanupTransientEntities(level);
            return;
        }
        // Every non-player entity inside the border is removed before the baseline is re-added, so
        // kept originals are not duplicated.
        for (Entity entity : snapshotEntities(level)) {
            if (!(entity instanceof Player) && insideBorder(level, entity.m_20183_())) {
                entity.m_146870_();
            }
        }
        restoringBaseline = true;
        try {
            for (CompoundTag tag : data.entityBaseline()) {
                Entity entity = EntityType.m_20645_(tag, level, Function.identity());
                // Tags that yield no entity are skipped.
                if (entity != null) {
                    level.m_47205_(entity);
                }
            }
        } finally {
            restoringBaseline = false;
        }
        // The baseline is used once; the next reset without a fresh capture falls back to
        // transient cleanup.
        data.clearEntityBaseline();
    }

    private static List<Entity> snapshotEntities(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        return entities;
    }

    private static void configureLevel(ServerLevel level, ArenaSettings settings) {
        // Places the border at 0, 0 with the saved diameter, matching the origin-centred square
        // used for the chunk range.
        level.m_6857_().m_61949_(0.0, 0.0);
        level.m_6857_().m_61917_(settings.borderDiameter());
    }

    private static boolean safeAt(ServerLevel level, BlockPos feet) {
        BlockState below = level.m_8055_(feet.m_7495_());
        // All five checks must pass: the block below against its UP face, the shapes at feet and
        // head height, and the fluid states at both positions.
        return below.m_60783_(level, feet.m_7495_(), Direction.UP)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }
}
