// Stand-in for Minecraft 1.20.1 (host): NBT long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Always new here; Minecraft caches tags from -128 to 1024.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    public byte getId() { return TAG_LONG; }
    public LongTag m_6426_() { return this; }
    public Number getAsNumber() { return data; }
    public void write(DataOutput out) throws IOException { out.writeLong(data); }
    public String toString() { return data + "L"; }
}
