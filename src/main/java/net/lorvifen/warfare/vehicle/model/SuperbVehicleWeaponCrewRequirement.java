/*
 * Crew requirement of a vehicle weapon, ALWAYS or REQUIRE_NPC; parse trims and upper-cases with
 * Locale.ROOT, so "require_npc" matches REQUIRE_NPC.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public enum SuperbVehicleWeaponCrewRequirement {
    ALWAYS,
    REQUIRE_NPC;

    public static SuperbVehicleWeaponCrewRequirement parse(String value) {
        // Blank or unknown names fall back to ALWAYS.
        if (value == null || value.isBlank()) return ALWAYS;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ALWAYS;
        }
    }
}
