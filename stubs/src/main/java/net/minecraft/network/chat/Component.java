// Stand-in for Minecraft 1.20.1 (host): chat text component.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    /** empty */
    static MutableComponent m_237119_() { return new MutableComponent(""); }

    /** This node's own text, without siblings. */
    String contents();

    /** getSiblings */
    List<Component> m_7360_();

    /** getStyle */
    Style m_7383_();

    /** copy (deep) */
    MutableComponent m_6881_();

    /** Own text followed by the siblings' text, recursively. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }
}
