// Stand-in for Forge 1.20.1 (host): a capability that is saved with its entity under ForgeCaps.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
