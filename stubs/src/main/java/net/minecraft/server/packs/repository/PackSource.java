// Stand-in for Minecraft 1.20.1 (host): where a pack came from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource f_10527_ = new PackSource() {
    };
    PackSource f_10528_ = new PackSource() {
    };
}
