/*
 * Fixed preference levels, each carrying a weight from 0 to 100. Parse falls back to NORMAL for
 * blank or unknown text.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public enum SuperbVehicleWeaponPreference {
    DISABLED(0),
    LOW(25),
    NORMAL(50),
    HIGH(75),
    HIGHEST(100);

    private final int weight;

    SuperbVehicleWeaponPreference(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }

    public boolean enabled() {
        return this != DISABLED;
    }

    public static SuperbVehicleWeaponPreference parse(String value) {
        if (value == null || value.isBlank()) return NORMAL;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NORMAL;
        }
    }

    /**
     * Maps an enabled flag and priority onto a level. After clamping to 0..100, the cut points 37,
     * 62 and 87 lie between the level weights, so 40 gives NORMAL and 88 gives HIGHEST. A false
     * flag returns DISABLED whatever the priority.
     */
    public static SuperbVehicleWeaponPreference fromLegacy(boolean enabled, int priority) {
        if (!enabled) return DISABLED;
        int clean = Math.max(0, Math.min(100, priority));
        if (clean <= 37) return LOW;
        if (clean <= 62) return NORMAL;
        if (clean <= 87) return HIGH;
        return HIGHEST;
    }
}
