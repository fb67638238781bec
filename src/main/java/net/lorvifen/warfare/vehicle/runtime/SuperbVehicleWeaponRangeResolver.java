/*
 * Derives a minimum and maximum engagement range from a gun's data by checking three cases in
 * order. Instant-hit "ray" projectiles use the gun's RANGE. Seeking weapons use their guided
 * range. Everything else gets a ballistic estimate from its velocity and whether it explodes.
 * Every profile takes its minimum from the controller's safe distance, and each lookup step
 * swallows failures and falls through to the next. The class also reports the native fire-wait
 * ticks and whether the gun spawns a projectile entity.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.SeekType;
import com.atsuishio.superbwarfare.data.gun.SeekWeaponInfo;

import java.util.Locale;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRangeProfile;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;

public final class SuperbVehicleWeaponRangeResolver {

    private SuperbVehicleWeaponRangeResolver() {
    }

    public static SuperbVehicleWeaponRangeProfile resolve(GunData data) {
        // Computed before the null check, so minimumSafeDistance is called with null data too.
        double safeMinimum = SuperbVehicleWeaponController.minimumSafeDistance(data);
        if (data == null) {
            return ballisticRange(safeMinimum, 0.0D, false);
        }

        try {
            ProjectileInfo projectile = data.get(GunProp.PROJECTILE);
            String projectileId = projectile == null ? "" : clean(projectile.getItemId());
            // The id is trimmed and lowercased first, so " RAY " also matches; a missing or
            // non-positive RANGE becomes 128 before clamping.
            if ("ray".equals(projectileId)) {
                return new SuperbVehicleWeaponRangeProfile(
                        safeMinimum,
                        clampRange(positive(data.get(GunProp.RANGE), 128.0D)));
            }
        } catch (Throwable ignored) {
        }

        try {
            SeekType seekType = data.get(GunProp.SEEK_TYPE);
            SeekWeaponInfo info = data.get(GunProp.SEEK_WEAPON_INFO);
            // Any seek type other than NONE also needs info; the info's max guided range wins,
            // then the gun's MAX_GUIDED_RANGE, then 256.
            if (seekType != null && seekType != SeekType.NONE && info != null) {
                double maximum = positive(
                        info.getMaxGuidedRange(),
                        positive(data.get(GunProp.MAX_GUIDED_RANGE), 256.0D));
                return new SuperbVehicleWeaponRangeProfile(
                        safeMinimum,
                        clampRange(maximum));
            }
        } catch (Throwable ignored) {
        }

        double velocity = 0.0D;
        double explosionRadius = 0.0D;
        try {
            velocity = positive(data.get(GunProp.VELOCITY), 0.0D);
            explosionRadius = positive(data.get(GunProp.EXPLOSION_RADIUS), 0.0D);
        } catch (Throwable ignored) {
        }
        // Only a strictly positive explosion radius marks the shot explosive; a failed lookup
        // leaves velocity 0 and non-explosive.
        return ballisticRange(safeMinimum, velocity, explosionRadius > 0.0D);
    }

    public static int nativeFireWaitTicks(GunData data) {
        if (data == null) {
            return 0;
        }
        try {
            // SHOOT_DELAY is truncated to an int and passed through the rule's clamp; a missing
            // delay is clamped as 0, and null data or a failing lookup returns 0 directly.
            Number delay = data.get(GunProp.SHOOT_DELAY);
            return SuperbVehicleWeaponRule.clampFireWaitTicks(
                    delay == null ? 0 : delay.intValue());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Classifies whether a gun spawns a projectile entity. A blank projectile id
     * and the instant-hit "ray" id both count as no entity.
     *
     * @param data the resolved gun data, never logged or mutated.
     * @return {@code true} only when the projectile id names a real projectile entity.
     */
    public static boolean usesEntityProjectile(GunData data) {
        if (data == null) {
            return false;
        }
        try {
            ProjectileInfo projectile = data.get(GunProp.PROJECTILE);
            String projectileId = projectile == null
                    ? "" : clean(projectile.getItemId());
            return !projectileId.isBlank() && !"ray".equals(projectileId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static SuperbVehicleWeaponRangeProfile ballisticRange(
            double safeMinimum, double velocity, boolean explosive) {
        double maximum;
        // Explosive: velocity 12 gives 120, kept within 96 to 256, and no velocity gives 192.
        // Direct fire: velocity 12 gives 48, velocity 50 gives 200, capped to 160, and no velocity
        // gives 128.
        if (explosive) {
            maximum = Math.max(96.0D, Math.min(256.0D,
                    velocity > 0.0D ? velocity * 10.0D : 192.0D));
        } else {
            maximum = Math.max(48.0D, Math.min(160.0D,
                    velocity > 0.0D ? velocity * 4.0D : 128.0D));
        }
        return new SuperbVehicleWeaponRangeProfile(safeMinimum, maximum);
    }

    private static double positive(Number value, double fallback) {
        return value == null ? fallback : positive(value.doubleValue(), fallback);
    }

    /**
     * Null, NaN, infinite, zero and negative values all count as missing and yield the fallback.
     */
    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static double clampRange(double value) {
        // Non-finite input becomes 256, then the result is held between 1 and 8192.
        final double clean = Double.isFinite(value) ? value : 256.0D;
        return Math.max(1.0D, Math.min(8_192.0D, clean));
    }

    private static String clean(String value) {
        // Lowercases with the root locale so ids compare the same under any default locale; null
        // becomes empty.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
