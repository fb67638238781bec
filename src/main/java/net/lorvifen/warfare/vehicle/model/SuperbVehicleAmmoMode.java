/*
 * Ammo supply mode, INFINITE or LIMITED; parse trims and upper-cases with Locale.ROOT, so "
 * limited " reads as LIMITED in any default locale.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public enum SuperbVehicleAmmoMode {
    INFINITE,
    LIMITED;

    public static SuperbVehicleAmmoMode parse(String value) {
        // Blank or unknown names fall back to INFINITE.
        if (value == null || value.isBlank()) return INFINITE;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return INFINITE;
        }
    }
}
