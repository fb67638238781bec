/*
 * Keeps one AI state per vehicle in a process-wide weak, synchronized cache, loading it lazily
 * from the vehicle's persistent entity data under NBT_KEY and writing it back on save. isEnabled
 * answers without adding a cache entry, using the cached state when present and otherwise reading
 * the stored data directly. reset empties the cache, so later reads reload from the persistent
 * data.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_2487;

public final class SuperbVehicleAiStorage {
    public static final String NBT_KEY = "lorvifen_warfare:superb_vehicle_ai";
    private static final int COMPOUND_TAG = 10;
    /**
     * Weak keys let an entry go once the vehicle is no longer otherwise reachable. Each map call
     * is synchronized, including computeIfAbsent, so load runs under the lock.
     */
    private static final Map<VehicleEntity, SuperbVehicleAiState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SuperbVehicleAiStorage() {}

    public static SuperbVehicleAiState get(VehicleEntity vehicle) {
        // The first call per vehicle loads from persistent data, and later calls return the same
        // cached object.
        return STATES.computeIfAbsent(vehicle, SuperbVehicleAiStorage::load);
    }

    public static void save(VehicleEntity vehicle, SuperbVehicleAiState state) {
        // Null arguments and states that report themselves as not writable are ignored.
        if (vehicle == null || state == null || !state.writable()) {
            return;
        }
        WarfareEntityData.get(vehicle).method_10566(NBT_KEY, state.save());
    }

    public static boolean isEnabled(VehicleEntity vehicle) {
        // The server-wide switch overrides any stored or cached flag.
        if (!VehicleServerSettings.enabled()) return false;
        if (vehicle == null) return false;
        SuperbVehicleAiState cached = STATES.get(vehicle);
        // A cached state takes priority over stored data, which may differ until save is called.
        if (cached != null) return cached.enabled;
        class_2487 persistent = WarfareEntityData.get(vehicle);
        class_2487 stored = persistent.method_10562(NBT_KEY);
        // Stored data counts only if the compound exists, its StateVersion is absent or stored
        // with type 3, that version is supported, and Enabled is set.
        return persistent.method_10573(NBT_KEY, COMPOUND_TAG)
                && (!stored.method_10545("StateVersion") || stored.method_10573("StateVersion", 3))
                && SuperbVehicleAiState.supportsStateVersion(stored.method_10550("StateVersion"))
                && stored.method_10577("Enabled");
    }

    public static void reset() {
        // Cached states that were not saved are dropped, and the next get reloads from persistent
        // data.
        STATES.clear();
    }

    private static SuperbVehicleAiState load(VehicleEntity vehicle) {
        class_2487 persistent = WarfareEntityData.get(vehicle);
        // Without a stored compound, a fresh default state is created.
        if (!persistent.method_10573(NBT_KEY, COMPOUND_TAG)) return new SuperbVehicleAiState();
        return SuperbVehicleAiState.load(persistent.method_10562(NBT_KEY));
    }
}
