// Stand-in for Minecraft's ServerPlayNetworkHandler (Yarn net.minecraft.server.network.ServerPlayNetworkHandler):
// the server end of a player's connection.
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
}
