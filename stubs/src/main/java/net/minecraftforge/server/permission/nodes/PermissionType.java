// Stand-in for Forge 1.20.1 (host): the value type of a permission node.
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {
    private final Class<T> type;

    PermissionType(Class<T> type) {
        this.type = type;
    }

    public Class<T> typeToken() {
        return type;
    }
}
