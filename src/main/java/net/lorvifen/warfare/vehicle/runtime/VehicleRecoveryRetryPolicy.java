/*
 * Computes the next recovery replan tick, with a delay of 10, 20, 40… per failure capped at 200,
 * and never earlier than the previous replan.
 */
package net.lorvifen.warfare.vehicle.runtime;

final class VehicleRecoveryRetryPolicy {
    private VehicleRecoveryRetryPolicy() {
    }

    static long retryAt(long previousReplan, long now, int failures) {
        int shift = Math.min(5, Math.max(1, failures) - 1);
        return Math.max(previousReplan, now + Math.min(200L, 10L << shift));
    }
}
