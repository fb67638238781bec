/*
 * Ammo policy scope, GLOBAL or PER_WEAPON; parse trims and upper-cases with Locale.ROOT, so
 * "per_weapon" matches PER_WEAPON in any default locale.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public enum SuperbVehicleAmmoPolicyScope {
    GLOBAL,
    PER_WEAPON;

    public static SuperbVehicleAmmoPolicyScope parse(String value) {
        // Blank or unknown names fall back to GLOBAL.
        if (value == null || value.isBlank()) return GLOBAL;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return GLOBAL;
        }
    }
}
