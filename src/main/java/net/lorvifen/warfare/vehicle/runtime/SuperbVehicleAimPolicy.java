/*
 * Counts consecutive aligned aim ticks, resetting on any misalignment, and reports the aim as
 * settled once the count reaches three.
 */
package net.lorvifen.warfare.vehicle.runtime;

public final class SuperbVehicleAimPolicy {
    public static final int REQUIRED_STABLE_TICKS = 3;

    private SuperbVehicleAimPolicy() {
    }

    public static int nextStableTicks(int previousTicks, boolean aligned) {
        if (!aligned) {
            return 0;
        }
        // Negative counts start from zero, and the cap at three keeps the counter bounded: 2 then
        // aligned gives 3, which settles.
        int safePrevious = Math.max(0, previousTicks);
        return Math.min(REQUIRED_STABLE_TICKS, safePrevious + 1);
    }

    public static boolean settled(int stableTicks) {
        return stableTicks >= REQUIRED_STABLE_TICKS;
    }
}
