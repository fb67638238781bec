/*
 * Groups one channel's targeting state: the selected and last-fired weapon names, an aim-stability
 * counter tied to a target and weapon, and burst bookkeeping. resetAim and resetBurst clear those
 * groups separately, and resetAim also drops lastSafeToFire. reset clears everything except the
 * two debug-log ticks, which keep their schedule. Names are reset to empty strings, never null.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.UUID;

final class SuperbVehicleWeaponChannelState {

    String selectedWeaponName = "";
    String lastFiredWeaponName = "";
    int aimStableTicks;
    UUID aimStableTargetUuid;
    String aimStableWeaponName = "";
    long nextLineOfSightTick;
    boolean lastSafeToFire;
    boolean syncActive;
    int burstShotsRemaining;
    long burstPauseUntilTick;
    UUID burstTargetUuid;
    String burstWeaponName = "";
    long nextDebugLogTick;
    long nextShotDebugLogTick;

    void resetAim() {
        aimStableTicks = 0;
        aimStableTargetUuid = null;
        aimStableWeaponName = "";
        lastSafeToFire = false;
    }

    void resetBurst() {
        burstShotsRemaining = 0;
        burstPauseUntilTick = 0L;
        burstTargetUuid = null;
        burstWeaponName = "";
    }

    void reset() {
        selectedWeaponName = "";
        lastFiredWeaponName = "";
        resetAim();
        resetBurst();
        nextLineOfSightTick = 0L;
        syncActive = false;
    }
}
