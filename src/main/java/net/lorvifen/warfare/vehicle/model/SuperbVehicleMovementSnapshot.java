/*
 * Holds the movement settings a vehicle carries: combat mode, a home point and dimension, the
 * vehicle's position and yaw, and a route of waypoints. The compact constructor normalizes every
 * field, so later readers can rely on finite coordinates, a yaw in (-180, 180], a dimension string
 * of at most 128 characters and an immutable route of at most 64 non-null points. The shorter
 * constructor and empty() both pass through that same normalization.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCombatMovementMode;

public record SuperbVehicleMovementSnapshot(
        String combatMode,
        String homeDimension,
        boolean homeDefined,
        double homeX,
        double homeY,
        double homeZ,
        double vehicleX,
        double vehicleY,
        double vehicleZ,
        double vehicleYaw,
        boolean applyVehicleYaw,
        boolean useCurrentVehicleAsHome,
        List<SuperbVehicleWaypoint> routePoints
) {
    /**
     * Upper bound on stored route points; entries past it are dropped, not rejected.
     */
    private static final int MAX_ROUTE_POINTS = 64;

    public SuperbVehicleMovementSnapshot {
        // The mode string is parsed and then stored as the resulting constant's name, so what the
        // record keeps is always a constant name.
        combatMode = SuperbVehicleCombatMovementMode.parse(combatMode).name();
        homeDimension = clean(homeDimension, 128);
        homeX = finite(homeX);
        homeY = finite(homeY);
        homeZ = finite(homeZ);
        vehicleX = finite(vehicleX);
        vehicleY = finite(vehicleY);
        vehicleZ = finite(vehicleZ);
        // Stored yaw ends up in (-180, 180]; for example 370 becomes 10.
        vehicleYaw = normalizeYaw(vehicleYaw);
        routePoints = cleanPoints(routePoints);
    }

    /**
     * Keeps the older argument list working: yaw is set to 0.0 and applyVehicleYaw to false, so
     * callers using it never ask for the yaw to be applied.
     */
    public SuperbVehicleMovementSnapshot(String combatMode, String homeDimension,
                                         boolean homeDefined, double homeX, double homeY,
                                         double homeZ, double vehicleX, double vehicleY,
                                         double vehicleZ, boolean useCurrentVehicleAsHome,
                                         List<SuperbVehicleWaypoint> routePoints) {
        this(combatMode, homeDimension, homeDefined, homeX, homeY, homeZ,
                vehicleX, vehicleY, vehicleZ, 0.0, false,
                useCurrentVehicleAsHome, routePoints);
    }

    /**
     * A snapshot with no home, origin coordinates and an empty route, in ADVANCE mode.
     */
    public static SuperbVehicleMovementSnapshot empty() {
        return new SuperbVehicleMovementSnapshot("ADVANCE", "", false, 0, 0, 0,
                0, 0, 0, 0.0, false, false, List.of());
    }

    /**
     * Null entries are skipped before counting, so the limit counts real points; List.copyOf makes
     * the returned route unmodifiable.
     */
    private static List<SuperbVehicleWaypoint> cleanPoints(List<SuperbVehicleWaypoint> values) {
        if (values == null || values.isEmpty()) return List.of();
        List<SuperbVehicleWaypoint> result = new java.util.ArrayList<>();
        for (SuperbVehicleWaypoint value : values) {
            if (value != null) result.add(value);
            if (result.size() >= MAX_ROUTE_POINTS) break;
        }
        return List.copyOf(result);
    }

    /**
     * Trims and truncates; null becomes an empty string.
     */
    private static String clean(String value, int maximum) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Non-finite input gives 0. Otherwise the remainder is shifted into (-180, 180]: -190 becomes
     * 170, 540 leaves 180, and -180 becomes 180.
     */
    public static double normalizeYaw(double value) {
        if (!Double.isFinite(value)) return 0.0;
        double wrapped = value % 360.0;
        if (wrapped > 180.0) wrapped -= 360.0;
        else if (wrapped <= -180.0) wrapped += 360.0;
        // -0.0 compares equal to 0.0, so this returns positive zero in both cases and a remainder
        // such as -360 % 360 is not kept as negative zero.
        return wrapped == -0.0 ? 0.0 : wrapped;
    }
}
