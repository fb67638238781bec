/*
 * Immutable description of one selectable vehicle weapon, whose canonical constructor normalizes
 * every field so later code can read it without null or range checks. The shorter constructors
 * pass defaults into that constructor, and MountRole.parse turns free text into a role, with
 * PRIMARY as the fallback.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Locale;

public record SuperbVehicleWeaponOption(
        String key,
        String label,
        String translationKey,
        MountRole role,
        SuperbVehicleWeaponMount mount,
        int seatIndex,
        double minimumRange,
        double maximumRange,
        int nativeFireWaitTicks,
        boolean entityProjectile
) {
    public SuperbVehicleWeaponOption {
        key = clean(key, 128);
        label = clean(label, 256);
        translationKey = clean(translationKey, 256);
        role = role == null ? MountRole.PRIMARY : role;
        mount = mount == null ? SuperbVehicleWeaponMount.PRIMARY_TURRET : mount;
        // Seat index is held in -1..63, and the two-argument constructor passes -1. So 100 becomes
        // 63 and -5 becomes -1.
        seatIndex = Math.max(-1, Math.min(63, seatIndex));
        minimumRange = Double.isFinite(minimumRange) ? Math.max(0.0D, Math.min(8192.0D, minimumRange)) : 0.0D;
        maximumRange = Double.isFinite(maximumRange) ? Math.max(0.0D, Math.min(8192.0D, maximumRange)) : 0.0D;
        // A maximum of zero, including non-finite input already mapped to zero, forces the minimum
        // to zero. Otherwise the minimum is capped at the maximum, so min 300 with max 200 becomes
        // min 200.
        if (maximumRange <= 0.0D) minimumRange = 0.0D;
        else minimumRange = Math.min(minimumRange, maximumRange);
        // Uses the same 0..1200 bound as SuperbVehicleWeaponRule, so option and rule wait times
        // clamp alike.
        nativeFireWaitTicks = SuperbVehicleWeaponRule.clampFireWaitTicks(nativeFireWaitTicks);
    }

    public SuperbVehicleWeaponOption(
            String key,
            String label,
            String translationKey,
            MountRole role,
            SuperbVehicleWeaponMount mount,
            int seatIndex,
            double minimumRange,
            double maximumRange
    ) {
        this(key, label, translationKey, role, mount, seatIndex, minimumRange, maximumRange, 0, false);
    }

    public SuperbVehicleWeaponOption(String key, String label) {
        this(key, label, "", MountRole.PRIMARY, SuperbVehicleWeaponMount.PRIMARY_TURRET, -1, 0.0D, 0.0D, 0, false);
    }

    /**
     * Null becomes empty, and trimmed text longer than the limit is cut to it.
     */
    private static String clean(String value, int maximumLength) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maximumLength ? clean : clean.substring(0, maximumLength);
    }

    public enum MountRole {
        PRIMARY,
        SECONDARY,
        PASSENGER;

        public static MountRole parse(String value) {
            if (value == null || value.isBlank()) return PRIMARY;
            try {
                return MountRole.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return PRIMARY;
            }
        }
    }
}
