/*
 * Returns 1 when support already meets the requirement, -1 when even all remaining cannot, else 0.
 */
package net.lorvifen.warfare.vehicle.runtime;

final class VehicleSupportDecision {
    private VehicleSupportDecision() {
    }

    static int decide(int supported, int remaining, int required) {
        if (supported >= required) return 1;
        return supported + remaining < required ? -1 : 0;
    }
}
