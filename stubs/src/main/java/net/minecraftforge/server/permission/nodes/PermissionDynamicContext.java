// Stand-in for Forge 1.20.1 (host): extra context handed to a permission query.
package net.minecraftforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
}
