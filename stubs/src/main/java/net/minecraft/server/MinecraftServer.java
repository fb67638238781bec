// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer): holds the worlds, players,
// commands and a task queue; a launcher calls start(), then method_3748 to tick it, then stop().
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.lorvifen.warfare.fabric.event.RegisterCommandsEvent;
import net.lorvifen.warfare.fabric.event.ServerAboutToStartEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppedEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppingEvent;
import net.lorvifen.warfare.fabric.event.ServerTickEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1255;
import net.minecraft.class_1937;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer extends class_1255 implements class_2165 {
    private final Path runDirectory;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager;
    private final class_2170 commandManager = new class_2170();
    private int ticks;
    private boolean running = true;
    private boolean started;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
        this.playerManager = new class_3324(this);
        Path data = runDirectory.resolve("world").resolve("data");
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, data));
    }

    public Path getRunDirectory() {
        return runDirectory;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** MinecraftServer.getCommandSource: the console, permission level 4, at the overworld origin. */
    public class_2168 method_3739() {
        class_3218 world = method_30002();
        return new class_2168(this, new class_243(0.5, class_1937.GROUND_TOP, 0.5), class_241.field_1340, world, 4,
                "Server", class_2561.method_43470("Server"), this, null);
    }

    public int method_3780() {
        return ticks;
    }

    public boolean method_3806() {
        return running;
    }

    /**
     * Starts the server once its worlds exist (the launcher calls this after creating the server and world, before
     * adding the player): posts ServerAboutToStartEvent (which first runs the mods' deferred setups), then hands the
     * command dispatcher, already holding the game's own commands, to RegisterCommandsEvent listeners; then the
     * worlds load their saved entities.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        WarfarePlatform.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        WarfarePlatform.EVENT_BUS.post(new RegisterCommandsEvent(commandManager.method_9235()));
        for (class_3218 world : worlds.values()) {
            try {
                world.loadEntities();
            } catch (java.io.IOException failed) {
                System.out.println("[Server] could not load entities: " + failed);
            }
        }
    }

    /** MinecraftServer.tick: queued tasks, then every world, then ServerTickEvent.Post. */
    public void method_3748(BooleanSupplier shouldKeepTicking) {
        ticks++;
        runTasks();
        for (class_3218 world : worlds.values()) {
            world.method_18765(shouldKeepTicking);
        }
        WarfarePlatform.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every dirty saved data of every world, and the worlds' entities. */
    public void saveData() {
        for (class_3218 world : worlds.values()) {
            world.method_17983().method_125();
            try {
                world.saveEntities();
            } catch (java.io.IOException failed) {
                System.out.println("[Server] could not save entities: " + failed);
            }
        }
    }

    /**
     * Stops once: posts ServerStoppingEvent, disconnects every player (PlayerLoggedOutEvent), runs queued tasks,
     * saves, then posts ServerStoppedEvent.
     */
    public void stop() {
        if (!running) {
            return;
        }
        WarfarePlatform.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (class_3222 player : playerManager.method_14571()) {
            playerManager.removePlayer(player);
        }
        runTasks();
        saveData();
        running = false;
        WarfarePlatform.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    @Override
    public void method_43496(class_2561 message) {
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean method_9200() {
        return true;
    }

    @Override
    public boolean method_9201() {
        return true;
    }

    @Override
    public boolean method_9202() {
        return true;
    }
}
