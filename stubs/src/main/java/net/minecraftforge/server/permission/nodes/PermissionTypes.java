// Stand-in for Forge 1.20.1 (host): the built-in permission value types.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {
    /**
     * Forge also has INTEGER, STRING and COMPONENT.
     */
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class);

    private PermissionTypes() {
    }
}
