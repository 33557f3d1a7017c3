// Stand-in for Minecraft 1.20.1 (host): loads saved data from the world's data folder and saves what is dirty.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(File folder) {
        this.folder = folder;
    }

    /**
     * Unlike Minecraft, a read failure throws instead of being logged and replaced by fresh data,
     * and no data fixing is applied to the loaded tag.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) {
            return (T) existing;
        }
        File file = new File(folder, name + ".dat");
        T data;
        try {
            data = file.exists() ? load.apply(NbtIo.m_128937_(file).m_128469_("data")) : create.get();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read data " + file, e);
        }
        cache.put(name, data);
        return data;
    }

    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                data.m_77757_(new File(folder, name + ".dat"));
            }
        });
    }
}
