// Stand-in for the maker's ServerStoppingEvent: server lifecycle event posted on WarfarePlatform.EVENT_BUS.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
