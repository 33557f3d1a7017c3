// Stand-in for Minecraft 1.20.1 (host): a pack known to the server, with its metadata read from pack.mcmeta.
package net.minecraft.server.packs.repository;

import java.nio.file.Files;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Creation only checks that pack.mcmeta exists, unlike Minecraft, which parses it, and ignores
 * type, position and source; each resources request reopens the pack.
 */
public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
    }

    /** Reads the pack's metadata; answers null when the pack has none. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        PackResources opened = resources.open(id);
        if (opened.root() == null || !Files.isRegularFile(opened.root().resolve("pack.mcmeta"))) {
            LogUtils.getLogger().warn("Missing metadata in pack {}", id);
            return null;
        }
        return new Pack(id, title, required, resources);
    }

    public String m_10446_() {
        return id;
    }

    public Component m_10429_() {
        return title;
    }

    public PackResources m_10445_() {
        return resources.open(id);
    }

    public enum Position {
        TOP, BOTTOM
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }
}
