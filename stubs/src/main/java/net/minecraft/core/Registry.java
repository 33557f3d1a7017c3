// Stand-in for Minecraft 1.20.1 (host): id <-> value lookups of one registry.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation m_7981_(T value);

    Optional<T> m_6612_(ResourceLocation id);

    T m_7745_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    ResourceKey<? extends Registry<T>> m_123023_();

    Optional<Holder<T>> holder(T value);
}
