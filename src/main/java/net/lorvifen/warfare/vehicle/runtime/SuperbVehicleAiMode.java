/*
 * Names the vehicle AI behaviours, including legacy ones, parses stored text into a mode, and
 * reports whether a mode moves the vehicle or is one of the current persistent modes that legacy
 * values migrate onto.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.Locale;

public enum SuperbVehicleAiMode {
    OFF,
    STATIONARY,
    AREA_PATROL,
    RETURN_ONLY,
    ROUTE_PATROL,
    // Legacy modes; migrateLegacy maps them onto the modes above.
    WANDER,
    GUARD,
    MOVE_TO,
    PATROL,
    ENGAGE,
    RETURN_HOME;

    /**
     * Matching trims and ignores case, so " area_patrol " parses; null, blank or unknown text all
     * fall back to OFF rather than throwing.
     */
    public static SuperbVehicleAiMode parse(String value) {
        if (value == null || value.isBlank()) {
            return OFF;
        }
        try {
            return SuperbVehicleAiMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return OFF;
        }
    }

    /**
     * Legacy modes count here too, so a vehicle still holding one is treated as mobile until
     * migrated.
     */
    public boolean moves() {
        return this == AREA_PATROL || this == RETURN_ONLY || this == ROUTE_PATROL
                || this == WANDER || this == MOVE_TO
                || this == PATROL || this == ENGAGE || this == RETURN_HOME;
    }

    /**
     * Only the five current modes qualify; every legacy mode returns false.
     */
    public boolean persistent() {
        return this == OFF || this == STATIONARY || this == AREA_PATROL
                || this == RETURN_ONLY || this == ROUTE_PATROL;
    }

    /**
     * Each legacy mode maps to its nearest current mode, for example "patrol" becomes
     * ROUTE_PATROL, while current modes and unknown text (which becomes OFF) pass through parse
     * unchanged.
     */
    public static SuperbVehicleAiMode migrateLegacy(String value) {
        return switch (parse(value)) {
            case WANDER -> AREA_PATROL;
            case GUARD -> STATIONARY;
            case MOVE_TO, RETURN_HOME -> RETURN_ONLY;
            case PATROL -> ROUTE_PATROL;
            case ENGAGE -> RETURN_ONLY;
            default -> parse(value);
        };
    }
}
