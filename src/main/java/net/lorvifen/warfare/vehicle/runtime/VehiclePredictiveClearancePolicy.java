/*
 * Pure heading and clearance checks: a nonzero heading must repeat unchanged, and a score must
 * reach the required steps, except that exact multiples of the reduction step fail.
 */
package net.lorvifen.warfare.vehicle.runtime;

final class VehiclePredictiveClearancePolicy {
    private VehiclePredictiveClearancePolicy() {
    }

    static boolean keepsPathHeading(int currentX, int currentZ, int nextX, int nextZ) {
        return (currentX != 0 || currentZ != 0) && currentX == nextX && currentZ == nextZ;
    }

    static boolean acceptsForwardArc(
            int clearanceScore,
            int requiredClearSteps,
            int collisionReductionBonus
    ) {
        int required = Math.max(1, requiredClearSteps);
        int reduction = Math.max(required + 1, collisionReductionBonus);
        // With required 2 and bonus 3, score 6 fails and 7 passes.
        if (clearanceScore >= reduction) return clearanceScore % reduction > 0;
        return clearanceScore >= required;
    }
}
