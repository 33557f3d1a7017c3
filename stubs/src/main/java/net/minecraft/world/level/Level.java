// Stand-in for Minecraft 1.20.1 (host): a dimension's blocks, block entities and entities.
// Terrain is generated from flat layers (bottom up from the minimum build height); changed blocks are kept by position.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final List<BlockState> layers;
    private final WorldBorder border = new WorldBorder();
    protected final Map<Long, BlockState> changedBlocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(MinecraftServer server, ResourceKey<Level> dimension, List<BlockState> layers) {
        this.server = server;
        this.dimension = dimension;
        this.layers = layers;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    /**
     * This is fixed at -64 for every dimension here, where the game reads it from the dimension
     * type, which gives 0 for the Nether and the End.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState changed = changedBlocks.get(pos.m_121878_());
        if (changed != null) {
            return changed;
        }
        int layer = pos.m_123342_() - m_141937_();
        return layer >= 0 && layer < layers.size() ? layers.get(layer) : Blocks.f_50016_.m_49966_();
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** Sets a block; a block entity is dropped when its block goes and made when a container block comes. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates, block updates or client syncing happen,
        // unlike in the game.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_() || m_8055_(pos) == state) {
            return false;
        }
        BlockPos key = pos.m_7949_();
        changedBlocks.put(key.m_121878_(), state);
        blockEntities.remove(key);
        BlockEntity created = state.m_60734_().newBlockEntity(key, state);
        if (created != null) {
            created.m_142339_(this);
            blockEntities.put(key, created);
        }
        markChanged();
        return true;
    }

    public void m_46747_(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public void markChanged() {
    }

    public WorldBorder m_6857_() {
        return border;
    }

    /**
     * The heightmap type is ignored, and the first non-air block from the top counts. The game's
     * types differ on blocks such as leaves and fluids.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * This is always true here; the game answers from which chunks are loaded.
     */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** True when no solid block overlaps the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        // Only blocks are checked here; the game's check also counts colliding entities and the
        // world border.
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_() && new AABB(x, y, z, x + 1, y + 1, z + 1).m_82381_(box)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Adds an entity unless Forge's join event is cancelled. */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    public List<Entity> entityList() {
        return new ArrayList<>(entities.values());
    }
}
