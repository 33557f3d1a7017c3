// Stand-in for Minecraft 1.20.1 (host): the registry implementation, filled at bootstrap.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Accepts writes at any time and overwrites a duplicate id, while the game's registry refuses
     * writes once frozen.
     */
    public <V extends T> V register(String id, V value) {
        ResourceLocation location = new ResourceLocation(id);
        byId.put(location, value);
        byValue.put(value, location);
        return value;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    @Override
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return byId.keySet();
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public ResourceLocation m_122315_() {
        return defaultId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<Holder<T>> holder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty()
                : Optional.of(Holder.of(ResourceKey.m_135785_((ResourceKey<Registry<T>>) key, id), value));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
