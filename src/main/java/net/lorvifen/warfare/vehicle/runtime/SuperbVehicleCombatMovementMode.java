/*
 * Combat movement choice, HOLD, ADVANCE or RETREAT; parse trims and upper-cases with Locale.ROOT,
 * so " Retreat" matches RETREAT, and its fallback is ADVANCE, not the first constant.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.Locale;

public enum SuperbVehicleCombatMovementMode {
    HOLD,
    ADVANCE,
    RETREAT;

    public static SuperbVehicleCombatMovementMode parse(String value) {
        // Blank or unknown names fall back to ADVANCE.
        if (value == null || value.isBlank()) return ADVANCE;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ADVANCE;
        }
    }
}
