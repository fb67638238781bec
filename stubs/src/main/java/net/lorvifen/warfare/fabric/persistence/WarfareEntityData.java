// Stand-in for the maker's WarfareEntityData: a mutable per-entity compound saved with the entity as "ForgeData".
package net.lorvifen.warfare.fabric.persistence;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

/**
 * The entity stand-in calls save() from its NBT write and load() from its NBT read, so the data travels with saved
 * entities and clones.
 */
public final class WarfareEntityData {
    public static final String KEY = "ForgeData";
    private static final Map<class_1297, class_2487> DATA = new WeakHashMap<>();

    private WarfareEntityData() {
    }

    /** The same mutable compound on every call; never null. */
    public static class_2487 get(class_1297 entity) {
        synchronized (DATA) {
            return DATA.computeIfAbsent(entity, ignored -> new class_2487());
        }
    }

    /** Writes the entity's data into its saved tag (nothing when empty). */
    public static void save(class_1297 entity, class_2487 entityTag) {
        class_2487 data;
        synchronized (DATA) {
            data = DATA.get(entity);
        }
        if (data != null && !data.method_10541().isEmpty()) entityTag.method_10566(KEY, data.method_10553());
    }

    /** Replaces the entity's data with the "ForgeData" compound of a saved tag, if there is one. */
    public static void load(class_1297 entity, class_2487 entityTag) {
        if (!entityTag.method_10573(KEY, 10)) return;
        class_2487 data = entityTag.method_10562(KEY).method_10553();
        synchronized (DATA) {
            DATA.put(entity, data);
        }
    }
}
