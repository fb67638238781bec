// Stand-in for Minecraft's PlayerManager (Yarn net.minecraft.server.PlayerManager): the connected players.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.lorvifen.warfare.fabric.event.PlayerEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer method_14561() {
        return server;
    }

    /** Connects a player: adds it to the list and spawns it in its world. */
    public void addPlayer(class_3222 player) {
        players.add(player);
        player.method_51469().method_8649(player);
    }

    /** Disconnects a player: posts PlayerLoggedOutEvent, then removes it from the list and from its world. */
    public void removePlayer(class_3222 player) {
        if (!players.contains(player)) {
            return;
        }
        WarfarePlatform.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.method_5650(class_1297.class_5529.field_27001);
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_7334().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int method_14574() {
        return players.size();
    }

    /** PlayerManager.broadcast: prints and sends the message to every player. */
    public void method_43514(class_2561 message, boolean overlay) {
        server.method_43496(message);
        for (class_3222 player : players) {
            player.method_7353(message, overlay);
        }
    }
}
