/*
 * Forces an Fh77bw artillery piece closed and turret-locked for every tick in which request runs,
 * and remembers the lock value it had before the first request. finishFrame has to run after that
 * tick's requests. Once the world tick moves past the last request, it puts the remembered lock
 * back and drops the lease.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.Fh77bwEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-tick leases that keep artillery closed with its turret locked, restoring the original lock
 * once a tick passes without a new request.
 */
final class SuperbArtilleryTravelControl {
    private static final Map<VehicleEntity, Lease> LEASES = new WeakHashMap<>();

    private record Lease(boolean originalLock, long tick) {
    }

    static void request(VehicleEntity vehicle) {
        if (vehicle instanceof Fh77bwEntity artillery) {
            Lease old = LEASES.get(vehicle);
            // Keeps the lock recorded by the first request of a run, so later requests do not
            // overwrite it with the forced true value.
            LEASES.put(vehicle, new Lease(old == null ? artillery.getLockTurret() : old.originalLock(),
                    vehicle.method_37908().method_8510()));
            artillery.setClose(true); artillery.setOpened(false); artillery.setOut(false);
            artillery.setLockTurret(true);
        }
    }

    static void finishFrame(VehicleEntity vehicle) {
        Lease lease = LEASES.get(vehicle);
        // A lease stamped with the current tick is still live. The cast holds because leases are
        // only created for Fh77bwEntity.
        if (lease != null && lease.tick() != vehicle.method_37908().method_8510()) {
            ((Fh77bwEntity) vehicle).setLockTurret(lease.originalLock()); LEASES.remove(vehicle);
        }
    }

}
