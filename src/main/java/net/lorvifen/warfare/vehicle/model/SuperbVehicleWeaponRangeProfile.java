/*
 * Inclusive distance band for a weapon, with both ends clamped to 0..8192.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleWeaponRangeProfile(double minimumRange, double maximumRange) {
    public static final double MAX_SUPPORTED_RANGE = 8192.0D;

    public SuperbVehicleWeaponRangeProfile {
        minimumRange = finite(minimumRange, 0.0D, MAX_SUPPORTED_RANGE, 0.0D);
        // The maximum is floored at the minimum. A non-finite maximum falls back to at least 256,
        // so NaN with minimum 300 gives 300, and NaN with minimum 0 gives 256.
        maximumRange = finite(maximumRange, minimumRange, MAX_SUPPORTED_RANGE,
                Math.max(256.0D, minimumRange));
    }

    public boolean contains(double distance) {
        // Non-finite distances become infinity, which lies above any maximum, so they never match.
        // Negative distances count as zero.
        double clean = Double.isFinite(distance) ? Math.max(0.0D, distance) : Double.POSITIVE_INFINITY;
        return clean >= minimumRange && clean <= maximumRange;
    }

    private static double finite(double value, double minimum, double maximum, double fallback) {
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(minimum, Math.min(maximum, clean));
    }
}
