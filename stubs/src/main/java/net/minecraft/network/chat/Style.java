// Stand-in for Minecraft 1.20.1 (host): immutable chat style (click and hover events only).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null);

    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent e) { return new Style(e, hoverEvent); }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) { return new Style(clickEvent, e); }

    /** getClickEvent */
    public ClickEvent m_131182_() { return clickEvent; }

    /** getHoverEvent */

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override public int hashCode() { return Objects.hash(clickEvent, hoverEvent); }

    @Override public String toString() { return "Style{clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}"; }
}
