// Stand-in for Minecraft 1.20.1 (host): mutable chat component (literal text, style, siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(String text) { this.text = Objects.requireNonNull(text); }

    public String contents() { return text; }
    public List<Component> m_7360_() { return siblings; }
    public Style m_7383_() { return style; }

    /**
     * Copies every sibling recursively; Minecraft's copy puts the same sibling objects into a new
     * list.
     */
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text);
        copy.style = style;
        for (Component c : siblings) copy.siblings.add(c.m_6881_());
        return copy;
    }

    /** append */
    public MutableComponent m_7220_(Component c) { siblings.add(Objects.requireNonNull(c)); return this; }

    /** append literal */

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }

    /** setStyle */
    public MutableComponent m_6270_(Style s) { style = Objects.requireNonNull(s); return this; }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(text, style, siblings); }

    @Override public String toString() {
        return "literal{" + text + "}[style=" + style + ", siblings=" + siblings + "]";
    }
}
