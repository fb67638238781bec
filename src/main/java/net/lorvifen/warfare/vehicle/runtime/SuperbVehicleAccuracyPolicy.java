/*
 * Converts a weapon accuracy score into extra shot spread in degrees, first bounding the score
 * with the weapon rule's own clamp so both classes share one range.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;

public final class SuperbVehicleAccuracyPolicy {
    public static final double DEFAULT_ACCURACY = 100.0D;
    public static final double MAX_EXTRA_SPREAD_DEGREES = 12.0D;

    private SuperbVehicleAccuracyPolicy() {
    }

    public static double clampAccuracy(double accuracy) {
        return SuperbVehicleWeaponRule.clampAccuracy(accuracy);
    }

    public static double additionalSpreadDegrees(double accuracy) {
        double clamped = clampAccuracy(accuracy);
        // Spread grows linearly as accuracy drops below the default: if the clamp leaves 75
        // unchanged, (100 - 75) / 100 * 12 gives 3 extra degrees, and 100 gives none.
        return ((DEFAULT_ACCURACY - clamped) / DEFAULT_ACCURACY)
                * MAX_EXTRA_SPREAD_DEGREES;
    }
}
