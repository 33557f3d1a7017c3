// Stand-in for Minecraft 1.20.1 (host): NBT double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Always new here; Minecraft reuses one shared tag for zero.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    public byte getId() { return TAG_DOUBLE; }
    public DoubleTag m_6426_() { return this; }
    public Number getAsNumber() { return data; }
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    public String toString() { return data + "d"; }
}
