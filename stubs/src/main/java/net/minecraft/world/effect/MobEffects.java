// Stand-in for Minecraft 1.20.1 (host): the vanilla effects that the stand-in knows.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers only three of the game's many vanilla effects.
 */
public final class MobEffects {
    public static final MobEffect f_19596_ = BuiltInRegistries.f_256974_.register("speed", new MobEffect());
    public static final MobEffect f_19605_ = BuiltInRegistries.f_256974_.register("regeneration", new MobEffect());
    public static final MobEffect f_19606_ = BuiltInRegistries.f_256974_.register("resistance", new MobEffect());

    private MobEffects() {
    }

    public static void bootstrap() {
    }
}
