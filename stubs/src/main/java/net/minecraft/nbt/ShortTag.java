// Stand-in for Minecraft 1.20.1 (host): NBT short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Always new here; Minecraft caches tags from -128 to 1024.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    public byte getId() { return TAG_SHORT; }
    public ShortTag m_6426_() { return this; }
    public Number getAsNumber() { return data; }
    public void write(DataOutput out) throws IOException { out.writeShort(data); }
    public String toString() { return data + "s"; }
}
