/*
 * Builds, per server level, a catalog of which registered vehicle types can serve each support
 * call: reinforcements, ground or air fire support, and air payloads. snapshot filters and sorts
 * the native vehicle ids and reuses that level's cached result while it is fresh; otherwise it
 * calls inspect. inspect spawns a throwaway instance of each type, runs the support runtimes'
 * initializers on it, and records either its usable weapons and payloads or a rejection reason.
 * The cache is a static map shared by snapshot and reset, both synchronized on the class.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.lorvifen.warfare.vehicle.gimmick.AirSupportCatalog;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public final class SupportVehicleCatalog {
    /**
     * Upper bound on the number of filtered ids; snapshot throws rather than inspect more types
     * than this.
     */
    private static final int MAX_VEHICLES = 4096;
    /**
     * Cache lifetime in level ticks, one minute at the standard 20 ticks per second.
     */
    private static final long REFRESH_TICKS = 1200L;
    /**
     * Weak keys let the entry for an unloaded level be collected; every access goes through the
     * class lock held by the synchronized methods.
     */
    private static final Map<class_3218, Cached> CACHE = new WeakHashMap<>();

    private record Cached(long tick, List<String> nativeIds, Snapshot snapshot) {
    }

    public record Compatibility(String engine, boolean reinforcement,
                                boolean airborne, List<String> fireWeapons,
                                List<String> payloads, String reason) {
    }

    public record Snapshot(List<String> vehicles,
                           Map<String, List<String>> fireWeapons,
                           Map<String, List<String>> payloads,
                           Map<String, Compatibility> compatibility,
                           Map<String, Map<String, String>> reinforcementWeapons) {
    }

    private SupportVehicleCatalog() {
    }

    /**
     * Sorting the ids keeps the comparison with the cached list independent of the source map's
     * iteration order.
     */
    public static synchronized Snapshot snapshot(class_3218 level) {
        List<String> ids = CustomData.VEHICLE_DATA.keySet().stream()
                .filter(AirSupportCatalog::validId).sorted().toList();
        if (ids.size() > MAX_VEHICLES) {
            throw new IllegalStateException("Vehicle catalog exceeds " + MAX_VEHICLES + " types");
        }
        long now = level.method_8510();
        Cached cached = CACHE.get(level);
        // Reuse needs the same id list and an age in [0, 1200) ticks, and a clock that moved
        // backwards forces a rebuild. Example: a snapshot cached at tick 5000 is reused up to tick
        // 6199 and rebuilt at tick 6200.
        if (cached != null && cached.nativeIds.equals(ids)
                && now >= cached.tick && now - cached.tick < REFRESH_TICKS) {
            return cached.snapshot;
        }
        Snapshot result = inspect(level, ids);
        CACHE.put(level, new Cached(now, ids, result));
        return result;
    }

    /**
     * Each id ends with exactly one Compatibility entry, either a rejection with a reason or a
     * full record. The other maps only receive ids that qualify.
     */
    private static Snapshot inspect(class_3218 level, List<String> ids) {
        List<String> vehicles = new ArrayList<>();
        Map<String, List<String>> fire = new TreeMap<>();
        Map<String, List<String>> bombs = new TreeMap<>();
        Map<String, Compatibility> compatibility = new TreeMap<>();
        Map<String, Map<String, String>> reinforcementWeapons = new TreeMap<>();
        for (String id : ids) {
            class_1297 entity = null;
            // Stays UNAVAILABLE in rejections raised before the engine type is known.
            String engine = "UNAVAILABLE";
            try {
                class_2960 key = class_2960.method_60654(id);
                class_1299<?> type = class_7923.field_41177.method_10223(key);
                // The reverse lookup must return the same key, so an id that resolves to a
                // different type is treated as unregistered.
                if (type == null || !key.equals(class_7923.field_41177.method_10221(type))) {
                    compatibility.put(id, rejected(engine, "ENTITY_NOT_REGISTERED"));
                    continue;
                }
                DefaultVehicleData defaults = CustomData.VEHICLE_DATA.get(id);
                if (defaults == null || defaults.getEngineType() == null) {
                    compatibility.put(id, rejected(engine, "NATIVE_VEHICLE_DATA_UNAVAILABLE"));
                    continue;
                }
                engine = defaults.getEngineType().name();
                // Only these five engine names pass; any other is rejected before an instance is
                // made.
                if (!Set.of("WHEEL", "TRACK", "SHIP", "HELICOPTER", "AIRCRAFT").contains(engine)) {
                    compatibility.put(id, rejected(engine, "MOVEMENT_NOT_SUPPORTED"));
                    continue;
                }
                // A temporary instance is created only to probe the vehicle's runtime capabilities.
                entity = type.method_5883(level);
                // Rejections after this point still reach the finally block, which disposes of the
                // instance.
                if (!(entity instanceof VehicleEntity vehicle)) {
                    compatibility.put(id, rejected(engine, "NOT_SW_VEHICLE"));
                    continue;
                }
                // When engine info is missing, travel is called before engine info is read again
                // for movement resolution.
                if (vehicle.getEngineInfo() == null) vehicle.travel();
                SuperbVehicleMovementKind movement = SuperbVehicleMovementKind.resolve(
                        vehicle.getEngineInfo(), vehicle.getVehicleType());
                if (movement == SuperbVehicleMovementKind.UNSUPPORTED_AIR) {
                    compatibility.put(id, rejected(engine, "MOVEMENT_NOT_SUPPORTED"));
                    continue;
                }
                boolean reinforcement = VehicleSupportRuntime.initialize(vehicle);
                boolean airborne = FireSupportRuntime.initialize(vehicle, true);
                // The airborne initializer runs first, and the ground one runs only when it fails.
                // The airborne result decides both the weapon filter and the air/ or ground/ key
                // prefix.
                boolean gunMovement = airborne || FireSupportRuntime.initialize(vehicle, false);
                List<String> weapons = new ArrayList<>();
                if (gunMovement && vehicle.getGunDataMap() != null) {
                    for (var entry : vehicle.getGunDataMap().entrySet()) {
                        if (FireSupportRuntime.supportedWeapon(
                                entry.getKey(), entry.getValue(), airborne)) {
                            weapons.add(entry.getKey());
                        }
                    }
                }
                weapons = weapons.stream().sorted().toList();
                // Payloads are listed only when the aircraft movement setup succeeds.
                List<String> payloads = AirSupportAircraftSetup.initializeMovement(vehicle)
                        ? AirSupportRuntime.supportedPayloads(vehicle) : List.of();
                if (reinforcement) {
                    vehicles.add(id);
                    reinforcementWeapons.put(id, reinforcementWeapons(vehicle));
                }
                if (!weapons.isEmpty()) {
                    fire.put((airborne ? "air/" : "ground/") + id, weapons);
                }
                if (!payloads.isEmpty()) bombs.put(id, payloads);
                // A vehicle accepted by no support call keeps empty lists and the
                // NO_COMPATIBLE_SUPPORT_CALL reason; any accepted call leaves the reason empty.
                compatibility.put(id, new Compatibility(
                        engine, reinforcement, airborne, weapons, payloads,
                        !reinforcement && weapons.isEmpty() && payloads.isEmpty()
                                ? "NO_COMPATIBLE_SUPPORT_CALL" : ""));
            } catch (RuntimeException | LinkageError incompatible) {
                // Runtime failures and linkage errors become a rejection whose reason is the
                // exception's simple name and message, cut to 256 characters, so one failing type
                // does not abort the whole catalog.
                String detail = incompatible.getClass().getSimpleName() + ": "
                        + incompatible.getMessage();
                compatibility.put(id, rejected(engine, detail.substring(0, Math.min(256, detail.length()))));
            } finally {
                if (entity != null) {
                    try {
                        // Errors while disposing are swallowed so the cache invalidation below and
                        // the remaining ids still run.
                        entity.method_31472();
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                    if (entity instanceof VehicleEntity vehicle) {
                        // Drops the shared vehicle-data cache entry for this throwaway instance.
                        VehicleData.dataCache.invalidate(vehicle);
                    }
                }
            }
        }
        // The returned collections are unmodifiable copies; Map.copyOf does not keep the sorted
        // iteration order of the TreeMaps.
        return new Snapshot(List.copyOf(vehicles), Map.copyOf(fire),
                Map.copyOf(bombs), Map.copyOf(compatibility),
                Map.copyOf(reinforcementWeapons));
    }

    /**
     * Maps each non-melee gun whose key passes validWeaponKey to its NAME property. A missing
     * name, or one longer than 256 characters, is stored as an empty string, and a null gun map
     * gives an empty immutable map.
     */
    private static Map<String, String> reinforcementWeapons(VehicleEntity vehicle) {
        Map<String, String> weapons = new TreeMap<>();
        Map<String, GunData> nativeGuns = vehicle.getGunDataMap();
        if (nativeGuns == null) return Map.of();
        nativeGuns.forEach((key, data) -> {
            if (!GimmickDocument.VehicleSupport.validWeaponKey(key) || data == null || data.meleeOnly()) return;
            String name = data.get(GunProp.NAME);
            weapons.put(key, name != null && name.length() <= 256 ? name : "");
        });
        return weapons;
    }

    private static Compatibility rejected(String engine, String reason) {
        return new Compatibility(engine, false, false, List.of(), List.of(), reason);
    }

    /**
     * Drops every cached snapshot, so the next snapshot call for any level re-inspects all types.
     */
    public static synchronized void reset() {
        CACHE.clear();
    }
}
