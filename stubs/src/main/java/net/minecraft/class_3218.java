// Stand-in for Minecraft's ServerWorld (Yarn net.minecraft.server.world.ServerWorld): the server's flat world;
// spawns and ticks entities, tracks them for its players, keeps chunk tickets and saved data.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkManager;
    private final class_26 persistentStateManager;
    private final class_6757<class_2248> blockTickScheduler = new class_6757<>();
    private final Map<class_1297, class_3231> trackers = new IdentityHashMap<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key, Path dataDirectory) {
        super(key, false);
        this.server = server;
        this.chunkManager = new class_3215(this);
        this.persistentStateManager = new class_26(dataDirectory, class_7225.class_7874.EMPTY);
        this.entitiesFile = dataDirectory.resolveSibling("entities.dat");
    }

    private final Path entitiesFile;

    /** Writes every saveable entity that rides nothing (its passengers inside it) to the world's entities.dat. */
    public void saveEntities() throws java.io.IOException {
        class_2499 list = new class_2499();
        for (class_1297 entity : entityList()) {
            class_2487 nbt = new class_2487();
            if (entity.method_5662(nbt)) {
                list.add(nbt);
            }
        }
        class_2487 root = new class_2487();
        root.method_10566("Entities", list);
        class_2507.method_30614(root, entitiesFile);
    }

    /** Adds the saved entities back, as loaded from disk (so their join events say so); passengers after vehicles. */
    public void loadEntities() throws java.io.IOException {
        if (!java.nio.file.Files.isRegularFile(entitiesFile)) {
            return;
        }
        class_2499 list = class_2507.method_30613(entitiesFile).method_10554("Entities", class_2520.field_33260);
        for (int i = 0; i < list.size(); i++) {
            class_1297 entity = class_1299.method_17842(list.method_10602(i), this, loaded -> loaded);
            if (entity != null) {
                addLoaded(entity);
            }
        }
    }

    private void addLoaded(class_1297 entity) {
        List<class_1297> passengers = List.copyOf(entity.method_5685());
        addToWorld(entity, true);
        for (class_1297 passenger : passengers) {
            addLoaded(passenger);
        }
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    public class_6757<class_2248> method_14196() {
        return blockTickScheduler;
    }

    public class_1297 method_14190(UUID uuid) {
        return entityByUuid(uuid);
    }

    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entityList()) {
            if (entity instanceof class_3222 player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<class_3222> method_18766(Predicate<? super class_3222> predicate) {
        List<class_3222> players = new ArrayList<>();
        for (class_3222 player : method_18456()) {
            if (predicate.test(player)) {
                players.add(player);
            }
        }
        return players;
    }

    public Iterable<class_1297> method_27909() {
        return entityList();
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        return method_14175(entity);
    }

    private boolean method_14175(class_1297 entity) {
        return addToWorld(entity);
    }

    /** ServerWorld.spawnNewEntityAndPassengers: the entity, then its passengers, recursively. */
    public boolean method_30736(class_1297 entity) {
        // Minecraft refuses the whole tree at once when any UUID in it is already present; here
        // only this entity's own add decides the result, and a passenger that fails to add is
        // skipped.
        if (!method_8649(entity)) {
            return false;
        }
        for (class_1297 passenger : entity.method_5685()) {
            method_30736(passenger);
        }
        return true;
    }

    @Override
    protected void onEntityAdded(class_1297 entity) {
        class_3231 tracker = new class_3231(this, entity);
        synchronized (trackers) {
            trackers.put(entity, tracker);
        }
        if (entity instanceof class_3222 joined) {
            for (class_3231 other : trackers()) {
                if (other.entity() != joined) {
                    other.method_18760(joined);
                }
            }
        } else {
            for (class_3222 player : method_18456()) {
                tracker.method_18760(player);
            }
        }
    }

    @Override
    protected void onEntityLeft(class_1297 entity) {
        synchronized (trackers) {
            trackers.remove(entity);
        }
        if (entity instanceof class_3222 player) {
            for (class_3231 tracker : trackers()) {
                tracker.method_14302(player);
            }
        }
    }

    /** The tracker entries of the entities in this world. */
    public List<class_3231> trackers() {
        synchronized (trackers) {
            return new ArrayList<>(trackers.values());
        }
    }

    /**
     * Empty, so no game event reaches any listener, unlike Minecraft, which dispatches it.
     */
    public void method_32888(class_6880<class_5712> event, class_243 pos, class_5712.class_7397 emitter) {
    }

    /**
     * Sends nothing and always returns 0, whereas Minecraft sends the particles to nearby players
     * and returns how many it reached.
     */
    public int method_14199(class_2394 particle, double x, double y, double z, int count, double deltaX,
                            double deltaY, double deltaZ, double speed) {
        return 0;
    }

    /** ServerWorld.tick. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        // Only entities tick here; Minecraft's world tick also runs time, weather, chunks and
        // scheduled block ticks.
        tickEntities();
    }
}
