/*
 * Copies a square, full-height column of blocks centred on x 0, z 0 from one dimension into
 * another, a bounded slice per server tick. start builds an immutable CopyOperation and saves it;
 * tick walks its linear index, copying states and block entity data, and saves the new index until
 * it reaches the total, then clears the saved entry and writes an audit record. Only one copy is
 * held, in active, which cancel and status also read. serverStarted reloads an interrupted copy so
 * ticking resumes it.
 */
package com.caltedex.duels.arena;

import com.caltedex.duels.CalteDexDuelsMod;
import com.caltedex.duels.storage.DuelSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ArenaCopyService {
    private static final String DATA_KEY = "ArenaCopy";
    /**
     * The running copy, or null when idle; it is replaced by a new record after every block rather
     * than mutated.
     */
    private CopyOperation active;

    public void serverStarted(MinecraftServer server) {
        CompoundTag saved = DuelSavedData.get(server).featureData().m_128469_(DATA_KEY);
        // An empty tag means nothing was left unfinished. If loading throws, the error is recorded
        // as unresolved and active stays null, so no copy resumes.
        if (!saved.m_128456_()) {
            try {
                active = CopyOperation.load(saved);
                CalteDexDuelsMod.LOGGER.warn("Resuming interrupted arena copy {} at {}/{}",
                        active.label(), active.index(), active.total());
            } catch (RuntimeException exception) {
                DuelSavedData.get(server).recordUnresolved(
                        "Arena copy state could not be loaded: " + exception.getMessage());
            }
        }
    }

    public boolean busy() {
        return active != null;
    }

    public boolean cancel(MinecraftServer server, UUID actor) {
        if (active == null) {
            return false;
        }
        String label = active.label();
        // Clearing both the field and the saved entry keeps a restart from resuming the cancelled
        // copy.
        active = null;
        clearPersisted(server);
        DuelSavedData.get(server).addAudit(actor, "arena.copy.cancel", label);
        return true;
    }

    public String status() {
        if (active == null) {
            return "No arena copy is running.";
        }
        // A total of zero reports 100% instead of dividing by zero; index 2500 of total 10000
        // gives 25%.
        int percent = active.total() == 0L ? 100 :
                (int) Math.min(100L, active.index() * 100L / active.total());
        return active.label() + ": " + percent + "% (" + active.index() + "/" + active.total() + ")";
    }

    public boolean start(MinecraftServer server, ResourceKey<Level> source, ResourceKey<Level> target,
            int diameter, String label, UUID actor) {
        if (active != null || source.equals(target)) {
            return false;
        }
        ServerLevel from = server.m_129880_(source);
        ServerLevel to = server.m_129880_(target);
        if (from == null || to == null) {
            return false;
        }
        // Only the height range both levels share is copied (the higher lower bound, the lower
        // upper bound), so every copied y exists on both sides.
        int minY = Math.max(from.m_141937_(), to.m_141937_());
        int maxY = Math.min(from.m_151558_(), to.m_151558_());
        active = CopyOperation.create(source, target, diameter, minY, maxY, label, actor);
        // Saving at once lets a copy that has not ticked yet still resume after a restart.
        persist(server);
        return true;
    }

    public void tick(MinecraftServer server) {
        if (active == null) {
            return;
        }
        ServerLevel source = server.m_129880_(active.source());
        ServerLevel target = server.m_129880_(active.target());
        // If either level is unavailable the tick does nothing and the index waits for a later
        // tick.
        if (source == null || target == null) {
            return;
        }
        // Each tick copies at most 8192 blocks or runs for about 4 ms, whichever comes first.
        long deadline = System.nanoTime() + 4_000_000L;
        int processed = 0;
        // The post-increment lets exactly 8192 iterations through; the deadline is only checked
        // after a block is handled, so each tick advances at least one block.
        while (active.index() < active.total() && processed++ < 8192) {
            BlockPos position = active.position();
            BlockState sourceState = source.m_8055_(position);
            BlockState targetState = target.m_8055_(position);

            // Matching states are still copied when either side has a block entity, since its
            // stored data can differ.
            if (!sourceState.equals(targetState)
                    || source.m_7702_(position) != null || target.m_7702_(position) != null) {
                // The source data is loaded into whatever block entity the new state creates at
                // the target, then marked changed.
                CompoundTag blockEntityTag = source.m_7702_(position) == null ? null :
                        source.m_7702_(position).m_187480_();
                // 18 = notify clients and skip neighbour shape updates
                target.m_7731_(position, sourceState, 18);
                if (blockEntityTag != null) {
                    BlockEntity blockEntity = target.m_7702_(position);
                    if (blockEntity != null) {
                        blockEntity.m_142466_(blockEntityTag);
                        blockEntity.m_6596_();
                    }
                } else if (target.m_7702_(position) != null) {
                    target.m_46747_(position);
                }
            }
            active = active.advance();
            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        if (active.index() >= active.total()) {
            CopyOperation completed = active;
            active = null;
            clearPersisted(server);
            DuelSavedData.get(server).addAudit(completed.actor(), "arena.copy", completed.label());
            CalteDexDuelsMod.LOGGER.info("Arena copy completed: {}", completed.label());
        } else {
            // Saving the index on every unfinished tick means a restart repeats at most one tick's
            // batch.
            persist(server);
        }
    }

    private void persist(MinecraftServer server) {
        CompoundTag features = DuelSavedData.get(server).featureData();
        features.m_128365_(DATA_KEY, active.save());
        DuelSavedData.get(server).setFeatureData(features);
    }

    private void clearPersisted(MinecraftServer server) {
        CompoundTag features = DuelSavedData.get(server).featureData();
        features.m_128473_(DATA_KEY);
        DuelSavedData.get(server).setFeatureData(features);
    }

    /**
     * TEAM's dimension path suburbs gives the key path suburbs_checkpoint in the mod namespace.
     */
    public static ResourceKey<Level> checkpointDimension(ArenaId arena) {
        return ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(CalteDexDuelsMod.MOD_ID,
                        arena.dimension().m_135782_().m_135815_() + "_checkpoint"));
    }

    private record CopyOperation(ResourceKey<Level> source, ResourceKey<Level> target, int diameter,
            int minY, int maxY, long index, long total, String label, UUID actor) {
        static CopyOperation create(ResourceKey<Level> source, ResourceKey<Level> target, int diameter,
                int minY, int maxY, String label, UUID actor) {
            // The volume is diameter squared times the height span, and multiplyExact throws on
            // long overflow; diameter 5 over heights 0 to 10 gives 250. A span of zero or less
            // finishes on the first tick.
            long total = Math.multiplyExact(Math.multiplyExact((long) diameter, diameter), maxY - minY);
            return new CopyOperation(source, target, diameter, minY, maxY, 0L, total, label, actor);
        }

        CopyOperation advance() {
            return new CopyOperation(source, target, diameter, minY, maxY, index + 1L, total, label, actor);
        }

        // Maps the linear index to a position in a square centred on the origin, layer by layer from minY.
        BlockPos position() {
            // Diameter 5, minY 0: min is -2 and plane is 25, so index 27 is y 1 with remainder 2,
            // giving z -2, x 0. An even diameter such as 4 runs from -2 to 1.
            int min = -(diameter / 2);
            long plane = (long) diameter * diameter;
            int y = minY + (int) (index / plane);
            long within = index % plane;
            int z = min + (int) (within / diameter);
            int x = min + (int) (within % diameter);
            return new BlockPos(x, y, z);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Source", source.m_135782_().toString());
            tag.m_128359_("Target", target.m_135782_().toString());
            tag.m_128405_("Diameter", diameter);
            tag.m_128405_("MinY", minY);
            tag.m_128405_("MaxY", maxY);
            tag.m_128356_("Index", index);
            tag.m_128356_("Total", total);
            tag.m_128359_("Label", label);
            // Actor is optional; load restores it only when the key is present, otherwise null.
            if (actor != null) {
                tag.m_128362_("Actor", actor);
            }
            return tag;
        }

        static CopyOperation load(CompoundTag tag) {
            ResourceKey<Level> source = key(tag.m_128461_("Source"));
            ResourceKey<Level> target = key(tag.m_128461_("Target"));
            return new CopyOperation(source, target,
                    tag.m_128451_("Diameter"), tag.m_128451_("MinY"), tag.m_128451_("MaxY"),
                    tag.m_128454_("Index"), tag.m_128454_("Total"), tag.m_128461_("Label"),
                    tag.m_128403_("Actor") ? tag.m_128342_("Actor") : null);
        }

        private static ResourceKey<Level> key(String value) {
            return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(value));
        }
    }
}
