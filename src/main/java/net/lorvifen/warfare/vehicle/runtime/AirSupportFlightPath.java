package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_243;

/** Small pure flight-corridor calculations. */
final class AirSupportFlightPath {
    private AirSupportFlightPath() {
    }

    /** Keep the turn outside the bombing corridor, measured along the fixed inbound heading. */
    static double egressDistance(
            class_243 center,
            class_243 direction,
            class_243 position,
            double corridorLength,
            double distance) {
        // Signed distance of the aircraft past the centre along the heading.
        double along = (DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(center))
                * DwEntityRuntimeAccess.x(direction)
                + (DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(center))
                * DwEntityRuntimeAccess.z(direction);
        // Never below the given distance. E.g. corridor 96 with the aircraft at the centre gives
        // at least 112.
        return Math.max(distance, corridorLength * 0.5 + 64.0 - along);
    }

    /** Point on the corridor line kept ahead of the aircraft, at the given height above the centre. */
    static class_243 pursuit(
            class_243 center,
            class_243 direction,
            class_243 position,
            double length,
            double altitudeDelta) {
        double along = (DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(center))
                * DwEntityRuntimeAccess.x(direction)
                + (DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(center))
                * DwEntityRuntimeAccess.z(direction);
        // Stays at least half the length plus 256 past the centre, and 160 ahead of the aircraft.
        // E.g. length 96 gives 304 while far out, and 560 once along reaches 400.
        double ahead = Math.max(length * 0.5 + 256.0, along + 160.0);
        return new class_243(
                DwEntityRuntimeAccess.x(center) + DwEntityRuntimeAccess.x(direction) * ahead,
                DwEntityRuntimeAccess.y(center) + altitudeDelta,
                DwEntityRuntimeAccess.z(center) + DwEntityRuntimeAccess.z(direction) * ahead);
    }
}
