// Stand-in for the maker's ServerStoppedEvent: server lifecycle event posted on WarfarePlatform.EVENT_BUS.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
