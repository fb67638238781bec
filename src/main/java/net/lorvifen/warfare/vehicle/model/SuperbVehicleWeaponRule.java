/*
 * Per-weapon firing rule made of a 0..100 preference weight, an accuracy percentage, a crew
 * requirement, a pause-before-fire flag and a wait in ticks. The canonical constructor clamps
 * every field. The shorter constructors fill in defaults: 100 accuracy, ALWAYS crew, no pause and
 * zero wait. The clamp helpers are public, so SuperbVehicleWeaponOption reuses the same tick
 * bound. A weight of zero is what marks a rule disabled.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public record SuperbVehicleWeaponRule(
        String weaponKey,
        int preferenceWeight,
        double accuracy,
        SuperbVehicleWeaponCrewRequirement crewRequirement,
        boolean pauseMovementBeforeFire,
        int fireWaitTicks
) {
    public static final double DEFAULT_ACCURACY = 100.0D;
    public static final int MAX_FIRE_WAIT_TICKS = 1200;

    public SuperbVehicleWeaponRule {
        weaponKey = cleanKey(weaponKey);
        preferenceWeight = clampPreferenceWeight(preferenceWeight);
        accuracy = clampAccuracy(accuracy);
        crewRequirement = crewRequirement == null
                ? SuperbVehicleWeaponCrewRequirement.ALWAYS
                : crewRequirement;
        fireWaitTicks = clampFireWaitTicks(fireWaitTicks);
    }

    public SuperbVehicleWeaponRule(
            String weaponKey,
            int preferenceWeight,
            double accuracy,
            SuperbVehicleWeaponCrewRequirement crewRequirement
    ) {
        this(weaponKey, preferenceWeight, accuracy, crewRequirement, false, 0);
    }

    public SuperbVehicleWeaponRule(String weaponKey, int preferenceWeight, double accuracy) {
        this(weaponKey, preferenceWeight, accuracy, SuperbVehicleWeaponCrewRequirement.ALWAYS);
    }

    public SuperbVehicleWeaponRule(String weaponKey, int preferenceWeight) {
        this(weaponKey, preferenceWeight, DEFAULT_ACCURACY);
    }

    public static SuperbVehicleWeaponRule unconditional(String weaponKey, boolean enabled) {
        return new SuperbVehicleWeaponRule(weaponKey,
                enabled ? SuperbVehicleWeaponPreference.NORMAL.weight() : 0);
    }

    public static SuperbVehicleWeaponRule fromLegacy(String weaponKey, boolean enabled, int priority) {
        // The priority passes straight through as the weight, and the canonical constructor clamps
        // it to 0..100. So an enabled rule with priority 0 or below ends with weight 0 and reports
        // disabled.
        return new SuperbVehicleWeaponRule(weaponKey, enabled ? priority : 0);
    }

    public boolean enabled() {
        return preferenceWeight > 0;
    }

    public int priority() {
        return preferenceWeight;
    }

    public static int clampPreferenceWeight(int value) {
        return Math.max(0, Math.min(100, value));
    }

    public static double clampAccuracy(double value) {
        // NaN or infinite accuracy resets to the 100 default instead of being clamped.
        if (!Double.isFinite(value)) return DEFAULT_ACCURACY;
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    public static int clampFireWaitTicks(int value) {
        return Math.max(0, Math.min(MAX_FIRE_WAIT_TICKS, value));
    }

    private static String cleanKey(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= 128 ? clean : clean.substring(0, 128);
    }

    public enum TargetKind {
        PERSONNEL,
        GROUND_VEHICLE,
        AIR_VEHICLE;

        /**
         * Blank or unknown text gives PERSONNEL. Matching ignores case and surrounding spaces.
         */
        public static TargetKind parse(String value) {
            if (value == null || value.isBlank()) return PERSONNEL;
            try {
                return TargetKind.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return PERSONNEL;
            }
        }
    }
}
