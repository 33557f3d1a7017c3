// Stand-in for Minecraft 1.20.1 (host): NBT list tag (all elements of one type).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    /** The type of the elements, TAG_END (0) while the list is empty. */
    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    private void check(Tag t, boolean replacing) {
        Objects.requireNonNull(t, "Null tag not allowed in a list");
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Cannot add an end tag to a list");
        // Replacing a one-element list's only tag may change its type here; Minecraft keeps the
        // type and throws.
        if (list.size() > (replacing ? 1 : 0) && t.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + getElementType());
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { check(t, true); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t, false); list.add(i, t); modCount++; }
    @Override public Tag remove(int i) { modCount++; return list.remove(i); }
    @Override public void clear() { modCount++; list.clear(); }

    public byte getId() { return TAG_LIST; }

    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.m_6426_());
        return copy;
    }

    /** getCompound: the element if it is a compound, else a new empty one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getString: the element's getAsString, "" when out of range. */

    /** getInt: the element if numeric, else 0. */

    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
