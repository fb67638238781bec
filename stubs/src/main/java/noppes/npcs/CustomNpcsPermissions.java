// Stand-in for CustomNPCs' permission nodes: without a permission mod, a node is held by operators.
package noppes.npcs;

import net.minecraft.class_3222;

public final class CustomNpcsPermissions {
    public static final Permission SOULSTONE_ALL = new Permission("customnpcs.soulstone.all");

    private CustomNpcsPermissions() {
    }

    public static boolean hasPermission(class_3222 player, Permission permission) {
        return player != null && permission != null && player.method_5687(4);
    }

    public record Permission(String name) {
    }
}
