// Stand-in for Forge 1.20.1 (host): a pack whose files lie under a path.
package net.minecraftforge.resource;

import java.nio.file.Path;

import net.minecraft.server.packs.PackResources;

public class PathPackResources implements PackResources {
    private final String packId;
    private final Path source;

    /**
     * isBuiltin is ignored, unlike Forge, which keeps it.
     */
    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.packId = packId;
        this.source = source;
    }

    @Override
    public String m_8017_() {
        return packId;
    }

    @Override
    public Path root() {
        return source;
    }
}
