/*
 * Stateless checks for whether a vehicle notices something: a horizontal field-of-view test, a
 * delay before a sighting counts, and a hearing range chosen by stimulus code. Callers supply the
 * ticks, codes and ranges.
 */
package net.lorvifen.warfare.vehicle.runtime;

public final class SuperbVehiclePerceptionPolicy {
    private SuperbVehiclePerceptionPolicy() {}

    public static boolean visibleByAngle(float vehicleYawDegrees, double deltaX, double deltaZ,
            double distanceSquared, double fieldOfViewDegrees, boolean closeDetectionEnabled, double closeDetectionDistance) {
        if (closeDetectionEnabled && distanceSquared <= closeDetectionDistance * closeDetectionDistance) return true;
        if (fieldOfViewDegrees >= 359.999) return true;
        double horizontalLengthSquared = deltaX * deltaX + deltaZ * deltaZ;
        // A target directly above or below has no horizontal direction and counts as visible.
        if (horizontalLengthSquared <= 1.0E-9D) return true;
        double yawRadians = Math.toRadians(vehicleYawDegrees);
        // Yaw 0 faces +Z and yaw 90 faces -X.
        double forwardX = -Math.sin(yawRadians), forwardZ = Math.cos(yawRadians);
        double inverseLength = 1.0D / Math.sqrt(horizontalLengthSquared);
        double dot = forwardX * deltaX * inverseLength + forwardZ * deltaZ * inverseLength;
        // The view is clamped to [10, 360] and halved on each side; 90 degrees gives cos 45° ≈
        // 0.707.
        double threshold = Math.cos(Math.toRadians(Math.max(10.0D, Math.min(360.0D, fieldOfViewDegrees)) * 0.5D));
        return dot >= threshold;
    }

    public static boolean confirmed(long firstSeenTick, long currentTick, int detectionDelayTicks,
            boolean immediate) {
        // If currentTick precedes firstSeenTick, elapsed is 0, so only a delay of zero or less
        // confirms.
        return immediate
                || Math.max(0L, currentTick - firstSeenTick) >= Math.max(0, detectionDelayTicks);
    }

    public static double hearingRange(int stimulusType, int gunshotType, int reloadType,
            int blockBreakType, double gunshotRange, double reloadRange, double blockBreakRange,
            double blockPlaceRange) {
        if (stimulusType == gunshotType) return Math.max(0.0D, gunshotRange);
        if (stimulusType == reloadType) return Math.max(0.0D, reloadRange);
        if (stimulusType == blockBreakType) return Math.max(0.0D, blockBreakRange);
        // Codes are compared in order, so any unmatched code uses the block-place range.
        return Math.max(0.0D, blockPlaceRange);
    }
}
