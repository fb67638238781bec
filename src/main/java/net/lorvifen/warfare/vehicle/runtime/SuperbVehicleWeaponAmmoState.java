/*
 * Holds one weapon's pending reload as an end tick and a reserved round count; begin sets both and
 * clear zeroes them.
 */
package net.lorvifen.warfare.vehicle.runtime;

final class SuperbVehicleWeaponAmmoState {

    long reloadEndTick;
    int reservedRounds;

    boolean reloading() {
        // Both parts must be positive, so begin with zero rounds leaves this false even though an
        // end tick is stored.
        return reloadEndTick > 0L && reservedRounds > 0;
    }

    void begin(long endTick, int rounds) {
        this.reloadEndTick = Math.max(1L, endTick);
        this.reservedRounds = Math.max(0, rounds);
    }

    void clear() {
        reloadEndTick = 0L;
        reservedRounds = 0;
    }
}
