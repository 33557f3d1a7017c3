// Stand-in for Minecraft 1.20.1 (host): a namespaced id such as minecraft:stone.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!valid(namespace, "[a-z0-9_.-]*") || !valid(path, "[a-z0-9_./-]*")) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace or path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String text) {
        // A leading colon leaves an empty namespace here; Minecraft's parser uses minecraft in
        // that case.
        this(text.indexOf(':') >= 0 ? text.substring(0, text.indexOf(':')) : "minecraft",
                text.indexOf(':') >= 0 ? text.substring(text.indexOf(':') + 1) : text);
    }

    private static boolean valid(String value, String pattern) {
        return value != null && value.matches(pattern);
    }

    public static ResourceLocation m_135820_(String text) {
        try {
            // Empty text gives minecraft:minecraft here; Minecraft gives namespace minecraft with
            // an empty path.
            return new ResourceLocation(text.isEmpty() || text.startsWith(":") ? "minecraft" + text : text);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }
}
