// Stand-in for Minecraft 1.20.1 (host): NBT float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Always new here; Minecraft reuses one shared tag for zero.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    public byte getId() { return TAG_FLOAT; }
    public FloatTag m_6426_() { return this; }
    public Number getAsNumber() { return data; }
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    public String toString() { return data + "f"; }
}
