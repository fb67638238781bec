/*
 * Pure checks that turn max health, AI and combat movement modes and the gimmick policy into
 * numbers or yes/no answers; they hold no state and need no call order.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;

public final class VehicleGimmickConditions {
    private VehicleGimmickConditions() {}

    /**
     * Returns 0 for a non-finite or non-positive max health or a non-finite percent; for example,
     * 400 max at 25 percent gives 100.
     */
    public static double healthValue(double maxHealth, double percent) {
        return Double.isFinite(maxHealth) && maxHealth > 0.0D && Double.isFinite(percent)
                ? maxHealth * percent / 100.0D : 0.0D;
    }

    public static boolean movementAllowed(
            SuperbVehicleAiMode mode,
            SuperbVehicleCombatMovementMode combat,
            SuperbVehicleGimmickPolicy.TacticalMovement policy
    ) {
        // OFF always blocks movement, while STATIONARY and HOLD block it unless the policy allows
        // them.
        return mode != SuperbVehicleAiMode.OFF
                && (mode != SuperbVehicleAiMode.STATIONARY || policy.allowStationary())
                && (combat != SuperbVehicleCombatMovementMode.HOLD || policy.allowHold());
    }

    static boolean smokeTrigger(
            SuperbVehicleGimmickPolicy policy,
            double damage,
            double remaining,
            boolean lowLatched,
            boolean movementStarted
    ) {
        return switch (SuperbVehicleGimmickPolicy.Trigger.parse(policy.smokeTrigger())) {
            case RETREAT -> movementStarted;
            case DAMAGE -> damage >= policy.smokeThresholdPercent();
            // Fires while remaining health is above zero and at or under the threshold, but never
            // while lowLatched is set.
            case LOW_HEALTH -> remaining > 0.0D && remaining <= policy.smokeThresholdPercent() && !lowLatched;
        };
    }
}
