/*
 * Classifies how a vehicle weapon is mounted, from its shoot-position data or from a stored name.
 * from() reads the shoot position's transform, and a vehicle-fixed weapon aimed in the passenger
 * direction becomes a seat weapon. Missing data, unknown values and any exception all fall back to
 * PRIMARY_TURRET. usesPrimaryChannel groups turret and body-fixed mounts together.
 */
package net.lorvifen.warfare.vehicle.model;

import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;

import java.util.Locale;

public enum SuperbVehicleWeaponMount {
    PRIMARY_TURRET,
    PASSENGER_STATION,
    SEAT_WEAPON,
    BODY_FIXED;

    public static SuperbVehicleWeaponMount from(GunData data) {
        // Missing data or shoot position means PRIMARY_TURRET.
        if (data == null) return PRIMARY_TURRET;
        try {
            ShootPos shootPos = data.get(GunProp.SHOOT_POS);
            if (shootPos == null) return PRIMARY_TURRET;
            SuperbVehicleWeaponMount transform = fromTransform(shootPos.getTransform());
            // Only BODY_FIXED is refined further: with a passenger direction it becomes
            // SEAT_WEAPON, otherwise the transform's result is returned.
            if (transform != BODY_FIXED || !usesPassengerDirection(shootPos)) return transform;
            return SEAT_WEAPON;
        } catch (Throwable ignored) {
            return PRIMARY_TURRET;
        }
    }

    /**
     * Case-insensitive: any transform containing weaponstation is a passenger station, only
     * exactly vehicle is body-fixed, and everything else, empty included, is a turret.
     */
    public static SuperbVehicleWeaponMount fromTransform(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        if (clean.contains("weaponstation")) return PASSENGER_STATION;
        if (clean.equals("vehicle")) return BODY_FIXED;
        return PRIMARY_TURRET;
    }

    public boolean usesPrimaryChannel() {
        return this == PRIMARY_TURRET || this == BODY_FIXED;
    }

    /**
     * True when any string direction equals passenger, ignoring case; vector directions and nulls
     * are skipped.
     */
    private static boolean usesPassengerDirection(ShootPos shootPos) {
        if (shootPos == null || shootPos.getDirections() == null) return false;
        for (StringOrVec3 direction : shootPos.getDirections()) {
            if (direction != null && direction.isString()
                    && "passenger".equalsIgnoreCase(direction.getString())) return true;
        }
        return false;
    }

    /**
     * Accepts constant names in any case with surrounding spaces; blank or unknown names give
     * PRIMARY_TURRET.
     */
    public static SuperbVehicleWeaponMount parse(String value) {
        if (value == null || value.isBlank()) return PRIMARY_TURRET;
        try {
            return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PRIMARY_TURRET;
        }
    }
}
