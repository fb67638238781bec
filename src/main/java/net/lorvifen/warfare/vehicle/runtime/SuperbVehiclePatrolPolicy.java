package net.lorvifen.warfare.vehicle.runtime;

public final class SuperbVehiclePatrolPolicy {
    /**
     * This reason code is for a route patrol with fewer than MIN_ROUTE_POINTS.
     */
    public static final String ROUTE_INCOMPLETE_REASON = "PATROL_REQUIRES_TWO_POINTS";
    static final int MIN_ROUTE_POINTS = 2;

    private SuperbVehiclePatrolPolicy() {}

    /**
     * Disabled requests yield OFF. Enabled requests keep a migrated persistent
     * mode and otherwise fall back to area patrol.
     */
    public static SuperbVehicleAiMode configuredMode(
            boolean automaticAutonomyRequested,
            SuperbVehicleAiMode requestedMode
    ) {
        if (!automaticAutonomyRequested) return SuperbVehicleAiMode.OFF;
        SuperbVehicleAiMode requested = requestedMode == null
                ? SuperbVehicleAiMode.OFF
                : requestedMode;
        if (requested == SuperbVehicleAiMode.OFF) {
            return SuperbVehicleAiMode.AREA_PATROL;
        }
        // A requested mode is kept only if it is persistent after legacy-name migration. Anything
        // else falls back to area patrol.
        SuperbVehicleAiMode migrated = SuperbVehicleAiMode.migrateLegacy(requested.name());
        return migrated.persistent() ? migrated : SuperbVehicleAiMode.AREA_PATROL;
    }

    /** Adding a patrol point switches an enabled vehicle to route patrol. */
    public static SuperbVehicleAiMode modeAfterPatrolPointAdded(boolean automaticAutonomyRequested) {
        return automaticAutonomyRequested
                ? SuperbVehicleAiMode.ROUTE_PATROL
                : SuperbVehicleAiMode.OFF;
    }

    /** A route is either empty or has at least the minimum number of points. */
    public static boolean routeReady(int pointCount) {
        // A single point is not a route. Zero points means no route at all, which counts as ready.
        // Negative counts are not ready.
        return pointCount == 0 || pointCount >= MIN_ROUTE_POINTS;
    }

    /** True while a route patrol has too few points to be followed. */
    public static boolean awaitingRoute(SuperbVehicleAiMode mode, int pointCount) {
        return mode == SuperbVehicleAiMode.ROUTE_PATROL && !routeReady(pointCount);
    }
}
