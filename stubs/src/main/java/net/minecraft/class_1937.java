// Stand-in for Minecraft's World (Yarn net.minecraft.world.World): a flat world (solid below y = 64, air above,
// always loaded) holding entities and changed blocks; raycasts, height and block queries answer from that.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.server.MinecraftServer;

/**
 * Stores only the blocks that differ from a terrain computed from y, keyed by position, with
 * chunks writing back through storeBlockState. Entities live in an insertion-ordered map keyed by
 * id, and synchronized blocks guard both maps. tickEntities advances the clock and ticks each
 * vehicle together with its riders.
 */
public abstract class class_1937 {
    public static final class_5321<class_2378<class_1937>> WORLD_REGISTRY =
            class_5321.method_29180(class_2960.method_60656("dimension"));
    public static final class_5321<class_1937> field_25179 =
            class_5321.method_29179(WORLD_REGISTRY, class_2960.method_60656("overworld"));
    /** First y above the flat ground. */
    public static final int GROUND_TOP = 64;

    public final boolean field_9236;
    private final class_5321<class_1937> registryKey;
    private final class_2784 worldBorder = new class_2784();
    /**
     * Seeded with 0, so every world draws the same sequence, unlike the game, whose world random
     * is created unseeded.
     */
    private final class_5819 random = class_5819.method_43049(0L);
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2818> chunks = new HashMap<>();
    protected long time;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public boolean method_8608() {
        return field_9236;
    }

    /**
     * Always null here, whereas a server world in the game returns its server.
     */
    public MinecraftServer method_8503() {
        return null;
    }

    public long method_8510() {
        return time;
    }

    /**
     * Time of day shares the tick counter, so it cannot be set apart from it as it can in the
     * game.
     */
    public long method_8532() {
        return time;
    }

    public class_5819 method_8409() {
        return random;
    }

    public class_2784 method_8621() {
        return worldBorder;
    }

    // ---- height limits ----

    public int method_31607() {
        return -64;
    }

    public int method_31605() {
        return 384;
    }

    public int method_31600() {
        return method_31607() + method_31605();
    }

    public boolean method_31606(class_2338 pos) {
        return pos.method_10264() < method_31607() || pos.method_10264() >= method_31600();
    }

    // ---- blocks ----

    /** The block the flat terrain has at this height when nothing was changed. */
    protected class_2680 terrain(int y) {
        if (y < method_31607() || y >= GROUND_TOP) {
            return class_2246.field_10124.method_9564();
        }
        if (y == method_31607()) {
            return class_2246.field_9987.method_9564();
        }
        return y == GROUND_TOP - 1 ? class_2246.field_10219.method_9564() : class_2246.field_10340.method_9564();
    }

    /** The blocks that differ from the flat terrain (for the console's "blocks" line). */
    public Map<class_2338, class_2680> changedBlocks() {
        synchronized (blocks) {
            return new HashMap<>(blocks);
        }
    }

    public class_2680 method_8320(class_2338 pos) {
        synchronized (blocks) {
            class_2680 changed = blocks.get(pos);
            return changed != null ? changed : terrain(pos.method_10264());
        }
    }

    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    public boolean method_22347(class_2338 pos) {
        return method_8320(pos).method_26215();
    }

    /** Called by the chunk to record a block change. */
    void storeBlockState(class_2338 pos, class_2680 state) {
        synchronized (blocks) {
            if (state == terrain(pos.method_10264())) {
                blocks.remove(pos);
            } else {
                blocks.put(pos.method_10062(), state);
            }
        }
    }

    public class_2818 method_8497(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ),
                    key -> new class_2818(this, new class_1923(chunkX, chunkZ)));
        }
    }

    public class_2818 method_8500(class_2338 pos) {
        return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /**
     * flags are ignored, so no neighbour updates or client syncing follow a change, unlike the
     * game.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_31606(pos)) {
            return false;
        }
        return method_8500(pos).method_12010(pos, state, false) != null;
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /**
     * move is ignored and the block becomes air even where a fluid stands, whereas the game leaves
     * the fluid's own block in place.
     */
    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8501(pos, class_2246.field_10124.method_9564());
    }

    public boolean method_8477(class_2338 pos) {
        return !method_31606(pos) && worldBorder.method_11952(pos);
    }

    /**
     * Every position counts as loaded, so callers' unloaded-chunk branches never run here.
     */
    public boolean method_22340(class_2338 pos) {
        return true;
    }

    /**
     * Every chunk counts as loaded as well.
     */
    public boolean method_8393(int chunkX, int chunkZ) {
        return true;
    }

    /** World.getTopY(heightmap, x, z): one above the highest solid block of the column. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        // The heightmap type is ignored; each call scans the column from the top with isSolid,
        // rather than reading a stored heightmap as the game does.
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            if (method_8320(new class_2338(x, y, z)).isSolid()) {
                return y + 1;
            }
        }
        return method_31607();
    }

    /** BlockView.getDismountHeight: the top of the block's collision, or from the block below. */
    public double method_30347(class_2338 pos) {
        // Only whole solid blocks count, so this answers 1.0, 0.0 or negative infinity, never a
        // partial height such as a slab's.
        if (method_8320(pos).isSolid()) {
            return 1.0;
        }
        return method_8320(pos.method_10074()).isSolid() ? 0.0 : Double.NEGATIVE_INFINITY;
    }

    /** True when no solid block overlaps the box and it is inside the border. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        // The entity argument is ignored and only full solid cubes collide; other entities' boxes
        // are not checked as they are in the game.
        int minX = (int) Math.floor(box.field_1323);
        int minY = (int) Math.floor(box.field_1322);
        int minZ = (int) Math.floor(box.field_1321);
        int maxX = (int) Math.ceil(box.field_1320) - 1;
        int maxY = (int) Math.ceil(box.field_1325) - 1;
        int maxZ = (int) Math.ceil(box.field_1324) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (method_8320(new class_2338(x, y, z)).isSolid()) {
                        return false;
                    }
                }
            }
        }
        return worldBorder.method_11966(box);
    }

    /** How far a box can move along an axis (0 = x, 1 = y, 2 = z) before touching a solid block. */
    public double clipMovement(class_238 box, int axis, double delta) {
        if (delta == 0.0) {
            return 0.0;
        }
        class_238 swept = box.method_1012(axis == 0 ? delta : 0, axis == 1 ? delta : 0, axis == 2 ? delta : 0);
        int minX = (int) Math.floor(swept.field_1323 - 1.0E-7);
        int minY = (int) Math.floor(swept.field_1322 - 1.0E-7);
        int minZ = (int) Math.floor(swept.field_1321 - 1.0E-7);
        int maxX = (int) Math.floor(swept.field_1320 + 1.0E-7);
        int maxY = (int) Math.floor(swept.field_1325 + 1.0E-7);
        int maxZ = (int) Math.floor(swept.field_1324 + 1.0E-7);
        double result = delta;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (!method_8320(new class_2338(x, y, z)).isSolid()) {
                        continue;
                    }
                    double[] lo = {x, y, z};
                    double[] boxMin = {box.field_1323, box.field_1322, box.field_1321};
                    double[] boxMax = {box.field_1320, box.field_1325, box.field_1324};
                    boolean overlaps = true;
                    for (int other = 0; other < 3; other++) {
                        if (other != axis && (boxMax[other] <= lo[other] + 1.0E-7 || boxMin[other] >= lo[other] + 1 - 1.0E-7)) {
                            overlaps = false;
                        }
                    }
                    if (!overlaps) {
                        continue;
                    }
                    if (result > 0 && boxMax[axis] <= lo[axis] + 1.0E-7) {
                        result = Math.min(result, lo[axis] - boxMax[axis]);
                    } else if (result < 0 && boxMin[axis] >= lo[axis] + 1 - 1.0E-7) {
                        result = Math.max(result, lo[axis] + 1 - boxMin[axis]);
                    }
                }
            }
        }
        return result;
    }

    /** World.raycast: walks the blocks along the segment; the first solid one is hit. */
    public class_3965 method_17742(class_3959 context) {
        // The context's shape and fluid settings are ignored, and every solid block is treated as
        // a full cube.
        class_243 start = context.method_17750();
        class_243 end = context.method_17747();
        class_243 delta = end.method_1020(start);
        int x = (int) Math.floor(start.field_1352);
        int y = (int) Math.floor(start.field_1351);
        int z = (int) Math.floor(start.field_1350);
        class_2338 first = new class_2338(x, y, z);
        if (method_8320(first).isSolid()) {
            return new class_3965(start, class_2350.method_10142(-delta.field_1352, -delta.field_1351, -delta.field_1350),
                    first, true);
        }
        int stepX = Double.compare(delta.field_1352, 0);
        int stepY = Double.compare(delta.field_1351, 0);
        int stepZ = Double.compare(delta.field_1350, 0);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.field_1352);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.field_1351);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.field_1350);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE
                : tDeltaX * (stepX > 0 ? x + 1 - start.field_1352 : start.field_1352 - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE
                : tDeltaY * (stepY > 0 ? y + 1 - start.field_1351 : start.field_1351 - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE
                : tDeltaZ * (stepZ > 0 ? z + 1 - start.field_1350 : start.field_1350 - z);
        while (true) {
            double t;
            class_2350 side;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                side = stepX > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                side = stepY > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                side = stepZ > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
            if (t > 1.0) {
                break;
            }
            class_2338 pos = new class_2338(x, y, z);
            if (method_8320(pos).isSolid()) {
                return new class_3965(start.method_1019(delta.method_1021(t)), side, pos, false);
            }
        }
        return class_3965.method_17778(end,
                class_2350.method_10142(start.field_1352 - end.field_1352, start.field_1351 - end.field_1351,
                        start.field_1350 - end.field_1350), class_2338.method_49638(end));
    }

    // ---- entities ----

    /** Adds an entity; false when it is removed, its UUID is already present or a join listener cancels it. */
    protected boolean addToWorld(class_1297 entity) {
        return addToWorld(entity, false);
    }

    /**
     * Adds an entity after posting EntityJoinLevelEvent on the game bus (loadedFromDisk: the entity comes from saved
     * data, not a fresh spawn). A cancelled join leaves the entity out of the world.
     */
    public boolean addToWorld(class_1297 entity, boolean loadedFromDisk) {
        if (entity.method_31481() || containsUuid(entity.method_5667())) {
            return false;
        }
        if (WarfarePlatform.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()
                || entity.method_31481()) {
            return false;
        }
        synchronized (entities) {
            if (containsUuid(entity.method_5667())) {
                return false;
            }
            entities.put(entity.method_5628(), entity);
        }
        if (entity.method_37908() != this) {
            entity.setWorld(this);
        }
        onEntityAdded(entity);
        return true;
    }

    private boolean containsUuid(UUID uuid) {
        synchronized (entities) {
            for (class_1297 other : entities.values()) {
                if (other.method_5667().equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hook after an entity joined this world. */
    protected void onEntityAdded(class_1297 entity) {
    }

    /** Called by the entity when it is removed. */
    void onEntityRemoved(class_1297 entity) {
        boolean removed;
        synchronized (entities) {
            removed = entities.remove(entity.method_5628(), entity);
        }
        if (removed) {
            onEntityLeft(entity);
        }
    }

    /** Hook after an entity left this world. */
    protected void onEntityLeft(class_1297 entity) {
    }

    public boolean method_8649(class_1297 entity) {
        return addToWorld(entity);
    }

    public class_1297 method_8469(int id) {
        synchronized (entities) {
            return entities.get(id);
        }
    }

    /** Every entity in the world, in the order they were added. */
    public List<class_1297> entityList() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    protected class_1297 entityByUuid(UUID uuid) {
        synchronized (entities) {
            for (class_1297 entity : entities.values()) {
                if (entity.method_5667().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (class_1297 entity : entityList()) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    result.add(typed);
                }
            }
        }
        return result;
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, entity -> !entity.method_7325());
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> result = new ArrayList<>();
        for (class_1297 entity : entityList()) {
            if (entity != except && entity.method_5829().method_994(box) && predicate.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8333(except, box, entity -> !entity.method_7325());
    }

    // ---- effects (nothing to draw or play here; played sounds are only noted, for the console's "sounds") ----

    private final List<String> playedSounds = new java.util.ArrayList<>();

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume,
                            float pitch) {
        method_43128(except, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound,
                category, volume, pitch);
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) {
        // Nothing is heard: the stub only notes up to 256 lines until takePlayedSounds empties the
        // list, and later sounds are dropped.
        synchronized (playedSounds) {
            if (playedSounds.size() < 256) {
                playedSounds.add(String.format(java.util.Locale.ROOT, "%s at %.1f %.1f %.1f", sound.method_14833(), x,
                        y, z));
            }
        }
    }

    /** The sounds played since the last call, oldest first. */
    public List<String> takePlayedSounds() {
        synchronized (playedSounds) {
            List<String> played = List.copyOf(playedSounds);
            playedSounds.clear();
            return played;
        }
    }

    /** Advances the world clock and ticks every entity that is not riding (riders tick with their vehicle). */
    public void tickEntities() {
        time++;
        for (class_1297 entity : entityList()) {
            if (entity.method_31481() || entity.method_5765()) {
                continue;
            }
            tickEntity(entity);
        }
    }

    protected void tickEntity(class_1297 entity) {
        entity.method_22862();
        entity.field_6012++;
        entity.method_5773();
        for (class_1297 passenger : entity.method_5685()) {
            tickPassenger(entity, passenger);
        }
    }

    protected void tickPassenger(class_1297 vehicle, class_1297 passenger) {
        if (passenger.method_31481() || passenger.method_5854() != vehicle) {
            passenger.method_5848();
            return;
        }
        passenger.method_22862();
        passenger.field_6012++;
        passenger.method_5842();
        for (class_1297 next : passenger.method_5685()) {
            tickPassenger(passenger, next);
        }
    }

    @Override
    public String toString() {
        return registryKey.method_29177().toString();
    }
}
