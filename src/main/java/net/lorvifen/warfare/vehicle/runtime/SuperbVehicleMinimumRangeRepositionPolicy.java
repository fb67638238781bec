/*
 * Decides how a vehicle reacts when every usable weapon is too close to its target, and supplies
 * retreat helpers: a cycling list of candidate headings and a widened home-leash radius. The
 * Decision from decide feeds shouldRestoreHomeLeash, so a forced retreat is not pulled back toward
 * home.
 */
package net.lorvifen.warfare.vehicle.runtime;

final class SuperbVehicleMinimumRangeRepositionPolicy {
    /**
     * Headings are tried straight ahead first, then alternating sides at growing offsets.
     */
    private static final double[] RETREAT_CANDIDATE_ANGLES_DEGREES = {
            0.0, 35.0, -35.0, 70.0, -70.0, 100.0, -100.0
    };

    private SuperbVehicleMinimumRangeRepositionPolicy() {}

    enum Decision { NORMAL, FORCE_MINIMUM_RANGE_RETREAT, SUPPRESS_MINIMUM_RANGE_RETREAT }

    static Decision decide(
            boolean vehicleMovementMode,
            SuperbVehicleWeaponEngagementPolicy.Assessment assessment
    ) {
        if (assessment == null || !assessment.allUsableWeaponsTooClose()) {
            return Decision.NORMAL;
        }
        return vehicleMovementMode
                ? Decision.FORCE_MINIMUM_RANGE_RETREAT
                : Decision.SUPPRESS_MINIMUM_RANGE_RETREAT;
    }

    static double retreatCandidateAngleRadians(int candidateIndex) {
        // floorMod keeps any index in range, so -1 maps to 6 (-100 degrees) and 7 wraps to 0.
        int normalized = Math.floorMod(candidateIndex, RETREAT_CANDIDATE_ANGLES_DEGREES.length);
        return Math.toRadians(RETREAT_CANDIDATE_ANGLES_DEGREES[normalized]);
    }

    static int nextRetreatCandidate(int candidateIndex) {
        return Math.floorMod(candidateIndex + 1, RETREAT_CANDIDATE_ANGLES_DEGREES.length);
    }

    static double emergencyHomeLeashRadius(
            double configuredRadius,
            double requiredSeparationDistance
    ) {
        double radius = Double.isFinite(configuredRadius)
                ? Math.max(8.0, Math.min(256.0, configuredRadius))
                : 32.0;
        double separation = Double.isFinite(requiredSeparationDistance)
                ? Math.max(0.0, requiredSeparationDistance)
                : 0.0;
        // Allowance is separation plus 4, clamped to [8, 24]. For example, configured 40 and
        // separation 10 give 40 + 14 = 54, while a non-finite radius falls back to 32 plus at
        // least 8.
        double emergencyAllowance = Math.max(8.0, Math.min(24.0, separation + 4.0));
        return radius + emergencyAllowance;
    }

    static boolean shouldRestoreHomeLeash(
            boolean enforceHomeLeash,
            boolean vehicleMovementMode,
            boolean vehicleOutsideHomeLeash,
            Decision decision
    ) {
        // Only a forced retreat may keep the vehicle outside its leash.
        return enforceHomeLeash
                && vehicleMovementMode
                && vehicleOutsideHomeLeash
                && decision != Decision.FORCE_MINIMUM_RANGE_RETREAT;
    }
}
