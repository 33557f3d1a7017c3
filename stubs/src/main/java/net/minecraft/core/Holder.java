// Stand-in for Minecraft 1.20.1 (host): a registry value together with its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Holder<>() {
            public T m_203334_() {
                return value;
            }

            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.ofNullable(key);
            }
        };
    }
}
