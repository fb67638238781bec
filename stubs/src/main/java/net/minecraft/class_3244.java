// Stand-in for Minecraft's ServerPlayNetworkHandler (Yarn net.minecraft.server.network.ServerPlayNetworkHandler):
// the server end of a player's connection; with the integrated client, position and inventory updates reach the
// client's player of the same UUID.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final MinecraftServer server;
    public class_3222 field_14140;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    public class_3222 method_32311() {
        return field_14140;
    }

    public MinecraftServer server() {
        return server;
    }

    /** ServerPlayNetworkHandler.requestTeleport: moves the player and the client's copy of it. */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        field_14140.method_5808(x, y, z, yaw, pitch);
        field_14140.method_5847(yaw);
        class_746 twin = clientPlayer();
        if (twin != null) {
            twin.method_5808(x, y, z, yaw, pitch);
            twin.method_5847(yaw);
        }
    }

    /** The integrated client's player for this connection (same UUID), or null without one. */
    public class_746 clientPlayer() {
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        return player != null && player.method_5667().equals(field_14140.method_5667()) ? player : null;
    }

    /**
     * What the server keeps sending the client about its player: the operator level, and (ScreenHandler
     * .sendContentUpdates) the inventory slots that differ and the selected slot.
     */
    public void syncToClient() {
        class_746 twin = clientPlayer();
        if (twin == null) {
            return;
        }
        twin.setPermissionLevel(field_14140.method_5691());
        class_1661 from = field_14140.method_31548();
        class_1661 to = twin.method_31548();
        to.field_7545 = from.field_7545;
        for (int slot = 0; slot < from.method_5439(); slot++) {
            class_1799 stack = from.method_5438(slot);
            if (!class_1799.method_7973(stack, to.method_5438(slot))) {
                to.method_5447(slot, stack.method_7972());
            }
        }
    }
}
