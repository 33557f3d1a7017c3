// Stand-in for Minecraft 1.20.1 (host): NBT string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = Objects.requireNonNull(data, "Null string not allowed"); }

    public static StringTag valueOf(String data) { return new StringTag(data); }

    /** valueOf */
    public static StringTag m_129297_(String data) { return new StringTag(data); }

    public byte getId() { return TAG_STRING; }
    public StringTag m_6426_() { return this; }
    public String m_7916_() { return data; }
    public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    public String toString() { return quote(data); }
    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    public int hashCode() { return data.hashCode(); }

    /**
     * Always uses double quotes; Minecraft picks single quotes when the first quote in the text is
     * a double quote.
     */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
