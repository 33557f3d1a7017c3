// Stand-in for Minecraft 1.20.1 (host): an entity's body pose.
package net.minecraft.world.entity;

/**
 * Minecraft has more poses, such as DYING.
 */
public enum Pose {
    STANDING, CROUCHING, SWIMMING, SLEEPING
}
