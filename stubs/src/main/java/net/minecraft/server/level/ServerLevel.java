// Stand-in for Minecraft 1.20.1 (host): a server-side level; its changed blocks, block entities and
// entities are saved under the world folder and loaded again at start.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Holds a level whose state lives in maps from Level; save writes changed block states as ids,
 * block entity tags and savable entities to one blocks.dat, then saves the data storage, and the
 * constructor reads them back in that order so block entities find their block state already
 * restored. Minecraft instead keeps chunks in region files.
 */
public class ServerLevel extends Level {
    private final File folder;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, List<BlockState> layers, File folder) {
        super(server, dimension, layers);
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(new File(folder, "data"));
        load();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public Iterable<Entity> m_8583_() {
        return entityList();
    }

    public Entity m_8791_(UUID id) {
        return entities.get(id);
    }

    public BlockPos m_220360_() {
        return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    public void m_47205_(Entity entity) {
        m_7967_(entity);
    }

    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        entities.put(player.m_20148_(), player);
    }

    /**
     * Only non-player entities tick; unlike Minecraft, there are no block, fluid, weather or time
     * updates.
     */
    public void tick() {
        for (Entity entity : entityList()) {
            if (!(entity instanceof Player)) {
                entity.tick();
            }
        }
    }

    public void save() {
        CompoundTag root = new CompoundTag();
        ListTag blocks = new ListTag();
        changedBlocks.forEach((pos, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", pos);
            entry.m_128405_("State", Block.m_49956_(state));
            blocks.add(entry);
        });
        root.m_128365_("Blocks", blocks);
        ListTag blockEntities = new ListTag();
        blockEntities().values().forEach(entity -> blockEntities.add(entity.m_187480_()));
        root.m_128365_("BlockEntities", blockEntities);
        ListTag saved = new ListTag();
        for (Entity entity : entityList()) {
            CompoundTag tag = new CompoundTag();
            if (entity.m_20223_(tag)) {
                saved.add(tag);
            }
        }
        root.m_128365_("Entities", saved);
        try {
            folder.mkdirs();
            NbtIo.m_128944_(root, new File(folder, "blocks.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.m_78151_();
    }

    private void load() {
        File file = new File(folder, "blocks.dat");
        if (!file.exists()) {
            return;
        }
        CompoundTag root;
        try {
            root = NbtIo.m_128937_(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ListTag blocks = root.m_128437_("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            changedBlocks.put(blocks.m_128728_(i).m_128454_("Pos"), Block.m_49803_(blocks.m_128728_(i).m_128451_("State")));
        }
        ListTag blockEntities = root.m_128437_("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag tag = blockEntities.m_128728_(i);
            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            BlockState state = m_8055_(pos);
            BlockEntity entity = state.m_60734_().newBlockEntity(pos, state);
            if (entity != null) {
                entity.m_142339_(this);
                entity.m_142466_(tag);
                blockEntities().put(pos, entity);
            }
        }
        ListTag saved = root.m_128437_("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            Entity entity = EntityType.m_20645_(saved.m_128728_(i), this, Function.identity());
            if (entity != null) {
                entity.setLevel(this);
                entities.put(entity.m_20148_(), entity);
            }
        }
    }
}
