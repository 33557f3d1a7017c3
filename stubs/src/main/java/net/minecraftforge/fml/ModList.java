// Stand-in for Forge 1.20.1 (host): which mods are loaded, filled in by the host at each start.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModList {
    private static volatile ModList instance = new ModList(Set.of(), Map.of());

    private final Set<String> loaded;
    private final Map<String, Path> roots;

    private ModList(Set<String> loaded, Map<String, Path> roots) {
        this.loaded = loaded;
        this.roots = roots;
    }

    public static ModList get() {
        return instance;
    }

    /** Host-side: replaces the list. A mod id with a file root counts as loaded too. */
    public static void setup(Collection<String> loadedModIds, Map<String, Path> modFileRoots) {
        Set<String> ids = new HashSet<>(loadedModIds);
        ids.addAll(modFileRoots.keySet());
        instance = new ModList(Set.copyOf(ids), Map.copyOf(modFileRoots));
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        Path root = roots.get(modId);
        return root == null ? null : new FileInfo(new ModFile(root));
    }

    private record ModFile(Path root) implements IModFile {
        @Override
        public Path findResource(String... pathParts) {
            Path p = root;
            for (String part : pathParts) p = p.resolve(part); // root may belong to a zip file system
            return p;
        }
    }

    private record FileInfo(IModFile file) implements IModFileInfo {
        @Override
        public IModFile getFile() {
            return file;
        }
    }
}
