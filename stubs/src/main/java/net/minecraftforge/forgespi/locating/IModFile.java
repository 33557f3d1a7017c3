// Stand-in for Forge 1.20.1 (host): a mod's jar or folder, for looking up bundled resources.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathParts);
}
