// Stand-in for Minecraft 1.20.1 (host): the files of one pack.
package net.minecraft.server.packs;

import java.nio.file.Path;

public interface PackResources {
    String m_8017_();

    /** The pack's root folder (a directory or the root of a zip file system). */
    Path root();
}
