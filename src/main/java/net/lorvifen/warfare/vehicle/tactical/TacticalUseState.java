/*
 * Holds one tactical device use as a single record: request id, phase, tactic, hold progress,
 * distance, movement and target flags, target position and yaw. The compact constructor checks
 * every field together.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.UUID;

public record TacticalUseState(UUID request, int phase, String tactic, int elapsed, int required, double distance,
        boolean allowMovement, boolean hasTarget, double x, double y, double z, float yaw) {
    public static final int HOLDING = 1, ACCEPTED = 2, CANCELED = 3, MOVED = 4, FAILED = 5;
    /**
     * All ranges include their ends: required 1..200, elapsed 0..required and distance 8..512. An
     * ACCEPTED state must have hasTarget set, while other phases may have it either way.
     */
    public TacticalUseState {
        // An empty tactic is only allowed for a failed use
        if (request == null || phase < HOLDING || phase > FAILED || tactic == null || (!(tactic.isEmpty() && phase == FAILED) && !tactic.matches("[a-z0-9][a-z0-9_-]{0,63}"))
                || required < 1 || required > 200 || elapsed < 0 || elapsed > required || !Double.isFinite(distance) || distance < 8 || distance > 512
                || !(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) || !Float.isFinite(yaw) || (phase == ACCEPTED && !hasTarget)) throw new IllegalArgumentException("Invalid tactical use presentation");
    }
}
