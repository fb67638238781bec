/*
 * Prepares an aircraft's engine data for an air-support run and reports whether the aircraft
 * qualifies for one.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;

/**
 * Initializes the engine data of an aircraft and checks that it can fly an air-support run.
 */
final class AirSupportAircraftSetup {
    private AirSupportAircraftSetup() {
    }

    static boolean initialize(VehicleEntity plane) {
        // VehicleBombingRuntime.supported is consulted only after movement setup succeeds, because
        // && short-circuits.
        return initializeMovement(plane) && VehicleBombingRuntime.supported(plane);
    }

    static boolean initializeMovement(VehicleEntity plane) {
        // travel() is called once when an aircraft-type engine has no engine info yet, before the
        // movement kind is resolved from that info.
        if (plane.getEngineInfo() == null && plane.computed().getEngineType() == EngineType.AIRCRAFT) {
            plane.travel();
        }
        // All three must hold: FIXED_WING movement, the verified fixed-wing engine check, and a
        // non-null gun data map.
        return SuperbVehicleMovementKind.resolve(plane.getEngineInfo(), plane.getVehicleType())
                == SuperbVehicleMovementKind.FIXED_WING
                && VehicleMixinStatus.fixedWingEngineAbiVerified()
                && plane.getGunDataMap() != null;
    }
}
