/*
 * How many eligible weapons are picked at once, parsed from text with ALL_ELIGIBLE as the
 * fallback.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public enum SuperbVehicleWeaponUseMode {
    SINGLE,
    COUNT,
    ALL_ELIGIBLE;

    public static SuperbVehicleWeaponUseMode parse(String value) {
        if (value == null || value.isBlank()) return ALL_ELIGIBLE;
        String clean = value.trim().toUpperCase(Locale.ROOT);
        // Alternative spellings accepted for ALL_ELIGIBLE
        if ("ALL".equals(clean) || "ALL_AVAILABLE".equals(clean)) return ALL_ELIGIBLE;
        try {
            return valueOf(clean);
        } catch (IllegalArgumentException ignored) {
            return ALL_ELIGIBLE;
        }
    }

    public int selectionLimit(int configuredCount, int eligibleCount) {
        int available = Math.max(0, eligibleCount);
        return switch (this) {
            case SINGLE -> Math.min(1, available);
            // COUNT clamps the configured count to 1..64, then caps it at the eligible count. So
            // count 0 with 5 eligible gives 1, and count 10 with 3 eligible gives 3. A negative
            // eligible count gives 0 in every mode.
            case COUNT -> Math.min(Math.max(1, Math.min(64, configuredCount)), available);
            case ALL_ELIGIBLE -> available;
        };
    }
}
