/*
 * Sorts a vehicle into a movement category from its engine object and its declared vehicle type.
 * The two-argument resolve first classifies by engine class through resolveType, then turns
 * drones, and surface engines on aerial types, into UNSUPPORTED_AIR. resolveType checks the Tom6
 * and airship engines before Aircraft and Helicopter, so that order decides the result when one
 * engine class matches more than one check. Airship engines are recognized by walking superclass
 * names.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;

enum SuperbVehicleMovementKind {
    SURFACE,
    HELICOPTER,
    FIXED_WING,
    UNSUPPORTED_AIR;

    static SuperbVehicleMovementKind resolve(EngineInfo engine, VehicleType type) {
        SuperbVehicleMovementKind kind = resolve(engine);
        // Example: a null engine gives SURFACE from resolveType, and with type AIRPLANE it becomes
        // UNSUPPORTED_AIR; a DRONE is UNSUPPORTED_AIR whatever its engine.
        return type == VehicleType.DRONE || (kind == SURFACE && isAerialType(type)) ? UNSUPPORTED_AIR : kind;
    }

    static SuperbVehicleMovementKind resolve(EngineInfo engine) {
        return resolveType(engine == null ? null : engine.getClass());
    }

    static SuperbVehicleMovementKind resolveType(Class<?> engineType) {
        // A null engine class fails every check and ends as SURFACE.
        if (engineType != null && (
            EngineInfo.Tom6.class.isAssignableFrom(engineType) ||
                isAirShipEngine(engineType)
        )) {
            return UNSUPPORTED_AIR;
        }
        if (engineType != null && EngineInfo.Aircraft.class.isAssignableFrom(engineType)) {
            return FIXED_WING;
        }
        if (engineType != null && EngineInfo.Helicopter.class.isAssignableFrom(engineType)) {
            return HELICOPTER;
        }
        return SURFACE;
    }

    static boolean isAerialType(VehicleType type) {
        return type == VehicleType.AIRPLANE
            || type == VehicleType.HELICOPTER
            || type == VehicleType.DRONE
            || type != null && "AIRSHIP".equals(type.name());
    }

    private static boolean isAirShipEngine(Class<?> engineType) {
        // Starts at the given class and compares each superclass name, up to and past Object,
        // until the chain ends in null.
        for (Class<?> type = engineType; type != null; type = type.getSuperclass()) {
            if ("com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo$AirShip".equals(WarfareReflection.name(type))) {
                return true;
            }
        }
        return false;
    }
}
