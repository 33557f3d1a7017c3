// Stand-in for Minecraft 1.20.1 (host): chat hover event.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getValue: the value if this event has the given action, else null */
    @SuppressWarnings("unchecked")

    /** getAction */

    @Override public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override public int hashCode() { return Objects.hash(action, value); }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    /**
     * Only SHOW_TEXT exists here; Minecraft also defines SHOW_ITEM and SHOW_ENTITY.
     */
    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
