/*
 * Keeps wheeled vehicles in area-patrol or wander mode near their home height: they are sent home
 * once more than two units above it, and climbs are capped at that rise or the starting height,
 * whichever is higher. Other kinds and modes are unbounded.
 */
package net.lorvifen.warfare.vehicle.runtime;

final class VehicleRoamElevationPolicy {
    private static final double MAX_HOME_RISE = 2.0;

    private VehicleRoamElevationPolicy() {
    }

    static boolean shouldReturnHome(
            VehicleTraversalProfile.Kind kind,
            SuperbVehicleAiMode mode,
            double currentY,
            double homeY
    ) {
        return constrained(kind, mode) && Double.isFinite(currentY) && Double.isFinite(homeY)
                && currentY > homeY + MAX_HOME_RISE + 1.0e-6;
    }

    static int elevationCeiling(
            VehicleTraversalProfile.Kind kind,
            SuperbVehicleAiMode mode,
            int startingY,
            double homeY
    ) {
        if (!constrained(kind, mode) || !Double.isFinite(homeY)) return Integer.MAX_VALUE;
        // Epsilon floors a home Y of 62.9999999 to 65, the same as 63.0.
        int homeCeiling = (int) Math.floor(homeY + MAX_HOME_RISE + 1.0e-6);
        return Math.max(startingY, homeCeiling);
    }

    private static boolean constrained(VehicleTraversalProfile.Kind kind, SuperbVehicleAiMode mode) {
        return kind == VehicleTraversalProfile.Kind.WHEELED
                && (mode == SuperbVehicleAiMode.AREA_PATROL || mode == SuperbVehicleAiMode.WANDER);
    }
}
