/*
 * Decides whether low-health burst fire is on and, while it is, takes shot counts and pause ticks
 * from the low-health policy instead of the state's normal burst fields.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;

final class VehicleLowHealthBurst {
    private VehicleLowHealthBurst() {
    }

    static boolean active(
            boolean previous,
            boolean baseBurstEnabled,
            SuperbVehicleGimmickPolicy.LowHealthBurst policy,
            double healthPercent
    ) {
        if (!baseBurstEnabled || !policy.enabled() || !Double.isFinite(healthPercent) || healthPercent <= 0.0D) {
            return false;
        }
        // Hysteresis keeps it from flickering: it turns on at or below the threshold and stays on
        // until health reaches threshold plus 5, so a threshold of 20 starts at 20 and ends at 25.
        return previous
                ? healthPercent < policy.thresholdPercent() + 5.0D
                : healthPercent <= policy.thresholdPercent();
    }

    static int minShots(SuperbVehicleAiState state) {
        return state.reactions.lowHealthBurstActive
                ? state.gimmicks.lowHealthBurst().minShots() : state.burstFireMinShots;
    }

    static int maxShots(SuperbVehicleAiState state) {
        return state.reactions.lowHealthBurstActive
                ? state.gimmicks.lowHealthBurst().maxShots() : state.burstFireMaxShots;
    }

    static int pause(SuperbVehicleAiState state) {
        return state.reactions.lowHealthBurstActive
                ? state.gimmicks.lowHealthBurst().pauseTicks() : state.burstFirePauseTicks;
    }
}
