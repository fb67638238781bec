/*
 * Keeps the latest server-sent turret and gun angles for each vehicle entity id, and pushes them
 * onto the client entity every client tick through reflection. accept records incoming snapshots
 * and drops any older than the one already stored. tick resolves each id to an entity in the
 * current level, finds or builds a TurretAccess for that entity's class, and applies the snapshot.
 * Snapshots are discarded when two seconds pass without a newer one, on a level change, and when
 * the class lacks the needed methods or an apply fails.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCrewPolicy;
import net.minecraft.class_1297;
import net.minecraft.class_310;

final class SuperbVehicleTurretClient {
    /**
     * Two seconds in nanoseconds, measured against receivedNanos; a snapshot that accept has not
     * refreshed within this window is dropped.
     */
    private static final long PENDING_TIMEOUT_NANOS = 2_000_000_000L;
    /**
     * Keyed by the vehicle's entity id, with one snapshot per id that accept replaces whole.
     */
    private static final Map<Integer, TurretSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TurretAccess> ACCESSORS = new ConcurrentHashMap<>();
    /**
     * Classes whose method lookup or an apply call failed; accessFor returns null for them without
     * retrying, and the result of add limits the warning to once per class.
     */
    private static final Set<Class<?>> FAILED_ACCESSORS = ConcurrentHashMap.newKeySet();
    /**
     * Compared by identity with the client's field_1687 to notice a level switch.
     */
    private static Object currentLevel;

    private SuperbVehicleTurretClient() {
    }

    static void accept(int entityId, int targetEntityId, float turretYaw, float turretPitch, float gunYaw,
            float gunPitch, boolean active, long serverTick) {
        // Negative ids and any NaN or infinite angle are ignored, so a stored snapshot never
        // carries a non-finite angle into the setters.
        if (entityId < 0 || !Float.isFinite(turretYaw) || !Float.isFinite(turretPitch)
                || !Float.isFinite(gunYaw) || !Float.isFinite(gunPitch)) {
            return;
        }
        TurretSnapshot incoming = new TurretSnapshot(targetEntityId, turretYaw, turretPitch, gunYaw, gunPitch, active,
                serverTick, System.nanoTime());
        // compute makes the compare-and-replace atomic per id. Example: with tick 100 stored, an
        // incoming 99 is dropped, while an incoming 100 or 101 replaces it.
        SNAPSHOTS.compute(entityId, (ignored, current) -> {
            if (current != null && incoming.serverTick < current.serverTick) {
                return current;
            }
            // The resolved entity and accessor are carried over so tick does not redo the lookup;
            // appliedServerTick is not, so the newer snapshot is applied at least once.
            if (current != null) {
                incoming.entity = current.entity;
                incoming.access = current.access;
            }
            return incoming;
        });
    }

    static void tick(class_310 minecraft) {
        // With no client or no level, everything is forgotten, since the ids belong to a level.
        if (minecraft == null || minecraft.field_1687 == null) {
            currentLevel = null;
            SNAPSHOTS.clear();
            return;
        }
        // A new level invalidates all ids; this tick only records the switch and applies nothing.
        if (currentLevel != minecraft.field_1687) {
            currentLevel = minecraft.field_1687;
            SNAPSHOTS.clear();
            return;
        }
        if (SNAPSHOTS.isEmpty()) return;
        long now = System.nanoTime();
        for (Map.Entry<Integer, TurretSnapshot> entry : SNAPSHOTS.entrySet()) {
            TurretSnapshot snapshot = entry.getValue();
            // Example: a snapshot received at t is removed once now passes t + 2 s. remove(key,
            // value) spares a snapshot that accept swapped in meanwhile.
            if (now - snapshot.receivedNanos > PENDING_TIMEOUT_NANOS) {
                SNAPSHOTS.remove(entry.getKey(), snapshot);
                continue;
            }
            class_1297 entity = snapshot.entity == null ? null : snapshot.entity.get();
            // Re-resolves by id when the weak reference is cleared, method_5805 is false or the
            // entity belongs to another level; the cached accessor is dropped because the new
            // entity may have another class.
            if (entity == null || !entity.method_5805() || entity.method_37908() != minecraft.field_1687) {
                entity = minecraft.field_1687.method_8469(entry.getKey());
                snapshot.entity = entity == null ? null : new WeakReference<>(entity);
                snapshot.access = null;
            }
            // The entity is not in the level yet, so the snapshot is kept until the timeout in
            // case it appears.
            if (entity == null) {
                if (now - snapshot.receivedNanos > PENDING_TIMEOUT_NANOS) SNAPSHOTS.remove(entry.getKey(), snapshot);
                continue;
            }
            // An inactive snapshot whose tick was already applied needs nothing more; active ones
            // are reapplied on every tick while they are stored.
            if (snapshot.appliedServerTick == snapshot.serverTick && !snapshot.active) continue;
            TurretAccess access = snapshot.access;
            if (access == null) snapshot.access = access = accessFor(entity.getClass());
            // The class lacks one of the methods, so this snapshot can never apply.
            if (access == null) {
                SNAPSHOTS.remove(entry.getKey(), snapshot);
                continue;
            }
            // An inactive snapshot is applied once and then dropped, while an active one stays
            // until it times out or is replaced. A failed apply removes it, and accessFor returns
            // null for this class afterwards.
            if (access.apply(entity, snapshot)) {
                snapshot.appliedServerTick = snapshot.serverTick;
                if (!snapshot.active) SNAPSHOTS.remove(entry.getKey(), snapshot);
            } else {
                SNAPSHOTS.remove(entry.getKey(), snapshot);
            }
        }
    }

    /**
     * Returns the cached accessor, or null for a class already known to fail. Otherwise it
     * resolves all fifteen methods up front, so a missing method fails the class before anything
     * is invoked.
     */
    private static TurretAccess accessFor(Class<?> type) {
        TurretAccess cached = ACCESSORS.get(type);
        if (cached != null) return cached;
        if (FAILED_ACCESSORS.contains(type)) return null;
        try {
            TurretAccess created = new TurretAccess(WarfareReflection.getMethod(type, "getTurretYRot"),
                    WarfareReflection.getMethod(type, "getTurretXRot"),
                    WarfareReflection.getMethod(type, "setTurretYRotO", float.class),
                    WarfareReflection.getMethod(type, "setTurretXRotO", float.class),
                    WarfareReflection.getMethod(type, "setTurretYRot", float.class),
                    WarfareReflection.getMethod(type, "setTurretXRot", float.class),
                    WarfareReflection.getMethod(type, "getGunYRot"),
                    WarfareReflection.getMethod(type, "getGunXRot"),
                    WarfareReflection.getMethod(type, "setGunYRotO", float.class),
                    WarfareReflection.getMethod(type, "setGunXRotO", float.class),
                    WarfareReflection.getMethod(type, "setGunYRot", float.class),
                    WarfareReflection.getMethod(type, "setGunXRot", float.class),
                    WarfareReflection.getMethod(type, "getNthEntity", int.class),
                    WarfareReflection.getMethod(type, "getTurretControllerIndex"),
                    WarfareReflection.getMethod(type, "getPassengerWeaponStationControllerIndex"));
            ACCESSORS.put(type, created);
            return created;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // add returns true only the first time, so the warning is logged once per class.
            if (FAILED_ACCESSORS.add(type)) {
                TaczNpcFireMod.warn("SuperbWarfare client turret sync unavailable for "
                        + WarfareReflection.name(type) + ": " + exception.getClass().getSimpleName());
            }
            return null;
        }
    }

    /**
     * Resolved reflective handles for one vehicle class, shared by every snapshot whose entity has
     * that class.
     */
    private static final class TurretAccess {
        private final Method getYaw;
        private final Method getPitch;
        private final Method setOldYaw;
        private final Method setOldPitch;
        private final Method setYaw;
        private final Method setPitch;
        private final Method getGunYaw;
        private final Method getGunPitch;
        private final Method setOldGunYaw;
        private final Method setOldGunPitch;
        private final Method setGunYaw;
        private final Method setGunPitch;
        private final Method getNthEntity;
        private final Method getTurretControllerIndex;
        private final Method getPassengerWeaponControllerIndex;

        private TurretAccess(Method getYaw, Method getPitch, Method setOldYaw, Method setOldPitch, Method setYaw,
                Method setPitch, Method getGunYaw, Method getGunPitch, Method setOldGunYaw, Method setOldGunPitch,
                Method setGunYaw, Method setGunPitch, Method getNthEntity, Method getTurretControllerIndex,
                Method getPassengerWeaponControllerIndex) {
            this.getYaw = getYaw;
            this.getPitch = getPitch;
            this.setOldYaw = setOldYaw;
            this.setOldPitch = setOldPitch;
            this.setYaw = setYaw;
            this.setPitch = setPitch;
            this.getGunYaw = getGunYaw;
            this.getGunPitch = getGunPitch;
            this.setOldGunYaw = setOldGunYaw;
            this.setOldGunPitch = setOldGunPitch;
            this.setGunYaw = setGunYaw;
            this.setGunPitch = setGunPitch;
            this.getNthEntity = getNthEntity;
            this.getTurretControllerIndex = getTurretControllerIndex;
            this.getPassengerWeaponControllerIndex = getPassengerWeaponControllerIndex;
        }

        /**
         * Handles the turret and the passenger weapon station separately, each only when its
         * controller check passes. For each one, the current angles are first written through the
         * RotO setters. Yaw is then set through nearestYaw with the current yaw as reference, and
         * pitch is written as received. Returns true even when neither part applied.
         */
        private boolean apply(class_1297 entity, TurretSnapshot snapshot) {
            try {
                if (applySnapshotForController(entity, getTurretControllerIndex)) {
                    float oldYaw = ((Number) getYaw.invoke(entity)).floatValue();
                    float oldPitch = ((Number) getPitch.invoke(entity)).floatValue();
                    setOldYaw.invoke(entity, oldYaw);
                    setOldPitch.invoke(entity, oldPitch);
                    setYaw.invoke(entity, SuperbVehicleTurretSyncPolicy.nearestYaw(
                            oldYaw, snapshot.turretYaw));
                    setPitch.invoke(entity, snapshot.turretPitch);
                }
                if (applySnapshotForController(entity, getPassengerWeaponControllerIndex)) {
                    float oldGunYaw = ((Number) getGunYaw.invoke(entity)).floatValue();
                    float oldGunPitch = ((Number) getGunPitch.invoke(entity)).floatValue();
                    setOldGunYaw.invoke(entity, oldGunYaw);
                    setOldGunPitch.invoke(entity, oldGunPitch);
                    setGunYaw.invoke(entity, SuperbVehicleTurretSyncPolicy.nearestYaw(
                            oldGunYaw, snapshot.gunYaw));
                    setGunPitch.invoke(entity, snapshot.gunPitch);
                }
                return true;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // Any reflective or runtime failure marks the class as failed and evicts this
                // accessor, only if it is still the cached one. The next accessFor then returns
                // null and tick drops the snapshot.
                if (FAILED_ACCESSORS.add(entity.getClass())) {
                    TaczNpcFireMod.warn("SuperbWarfare client turret state apply failed for "
                            + entity.getClass().getName() + ": " + exception.getClass().getSimpleName());
                }
                ACCESSORS.remove(entity.getClass(), this);
                return false;
            }
        }

        /**
         * Reads the controller index, where a negative index means no controller, and fetches the
         * controller through getNthEntity. SuperbVehicleTurretSyncPolicy.applyServerSnapshot then
         * decides from whether a controller exists and whether SuperbVehicleCrewPolicy counts it
         * as an autonomous crew controller.
         */
        private boolean applySnapshotForController(class_1297 entity, Method controllerIndexMethod)
                throws ReflectiveOperationException {
            int index = ((Number) controllerIndexMethod.invoke(entity)).intValue();
            class_1297 controller = index < 0 ? null : (class_1297) getNthEntity.invoke(entity, index);
            return SuperbVehicleTurretSyncPolicy.applyServerSnapshot(controller != null,
                    SuperbVehicleCrewPolicy.isAutonomousCrewController(entity, controller));
        }
    }

    /**
     * One server update for one vehicle. The angle and tick fields are immutable, while entity,
     * access and appliedServerTick are client-side caches filled by accept and tick.
     */
    private static final class TurretSnapshot {
        /**
         * Held weakly so a stored snapshot does not keep a removed entity reachable.
         */
        private WeakReference<class_1297> entity;
        private TurretAccess access;

        private final int targetEntityId;
        private final float turretYaw;
        private final float turretPitch;
        private final float gunYaw;
        private final float gunPitch;
        private final boolean active;
        private final long serverTick;
        private final long receivedNanos;
        /**
         * Starts at Long.MIN_VALUE so the first comparison with serverTick fails and the snapshot
         * is applied at least once.
         */
        private long appliedServerTick = Long.MIN_VALUE;

        private TurretSnapshot(int targetEntityId, float turretYaw, float turretPitch, float gunYaw, float gunPitch,
                boolean active, long serverTick, long receivedNanos) {
            this.targetEntityId = targetEntityId;
            this.turretYaw = turretYaw;
            this.turretPitch = turretPitch;
            this.gunYaw = gunYaw;
            this.gunPitch = gunPitch;
            this.active = active;
            this.serverTick = serverTick;
            this.receivedNanos = receivedNanos;
        }
    }
}
