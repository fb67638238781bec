/*
 * Loads a support weapon with a rack of bombs and sizes bombing passes from the aircraft's
 * horizontal speed. corridor turns speed, drop count and tick interval into a ground length, and
 * count uses it to fit drops into a bombard's length.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.minecraft.class_243;

final class AirSupportLoadout {
    private AirSupportLoadout() {
    }

    static void load(GunData gun, int amount) {
        if (amount < 1 || amount > 16) {
            throw new IllegalArgumentException("Support rack count must be 1..16");
        }
        // Backpack-ammo guns keep the rack as virtual and backup ammo with an empty magazine.
        // Other guns put all of it in the magazine.
        gun.ammo.set(gun.useBackpackAmmo() ? 0 : amount);
        gun.virtualAmmo.set(gun.useBackpackAmmo() ? amount : 0);
        gun.backupAmmoCount.set(gun.useBackpackAmmo() ? amount : 0);
        gun.isEmpty.set(false);
        gun.bolt.needed.set(false);
    }

    /**
     * Horizontal speed times the count-1 gaps times the interval in ticks. At speed 2 per tick, 5
     * drops every 4 ticks span 2*4*4 = 32.
     */
    static double corridor(class_243 nativeVelocity, int count, int interval) {
        return Math.hypot(DwEntityRuntimeAccess.x(nativeVelocity), DwEntityRuntimeAccess.z(nativeVelocity))
                * (count - 1) * interval;
    }

    static int count(GimmickDocument.Bombard bombard, class_243 velocity, int capacity) {
        if (bombard.shape().equals("point")) {
            return 1;
        }
        if (bombard.bombCount() > 0) {
            return bombard.bombCount();
        }
        // A count of 2 gives the spacing of a single gap. A length of 50 at spacing 12 gives 1 +
        // floor(50/12) = 5 drops, lowered to capacity if that is smaller and never below 1.
        double spacing = corridor(velocity, 2, bombard.interval());
        if (!Double.isFinite(spacing) || spacing <= 0.0D) {
            throw new IllegalArgumentException("Native aircraft has no bombing airspeed");
        }
        // As many drops as fit along the bombard length at the current spacing, capped by capacity.
        return (int) Math.max(1.0D, Math.min(capacity, 1.0D + Math.floor(bombard.length() / spacing)));
    }
}
