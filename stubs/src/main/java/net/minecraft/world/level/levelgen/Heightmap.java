// Stand-in for Minecraft 1.20.1 (host): the kinds of height map.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Minecraft has more types.
     */
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
