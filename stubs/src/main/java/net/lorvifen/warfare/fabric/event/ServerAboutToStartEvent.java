// Stand-in for the maker's ServerAboutToStartEvent: server lifecycle event posted on WarfarePlatform.EVENT_BUS.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends Event {
    private final MinecraftServer server;

    public ServerAboutToStartEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
