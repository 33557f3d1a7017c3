// Stand-in for Minecraft 1.20.1 (host): an entity's width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks the game's fixed flag and scaling methods.
 */
public record EntityDimensions(float width, float height) {
    public AABB m_20393_(Vec3 position) {
        double half = width / 2.0;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + height, position.f_82481_ + half);
    }
}
