package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleControlPolicy;
import net.lorvifen.warfare.vehicle.runtime.SuperbFixedWingFlightPolicy;

final class SuperbVehicleTurretSyncPolicy {
    private SuperbVehicleTurretSyncPolicy() {
    }

    /**
     * The target moved by whole turns to lie within 180 degrees of the reference, so interpolation
     * from the reference never spins the long way round.
     */
    static float nearestYaw(float reference, float target) {
        return reference + (float) SuperbFixedWingFlightPolicy.wrapDegrees(target - reference);
    }

    /**
     * The server pose applies with no controller or with NPC crew in control, never under a player.
     */
    static boolean applyServerSnapshot(boolean controllerPresent, boolean autonomousCrewController) {
        return SuperbVehicleControlPolicy.allowsAutonomous(controllerPresent, autonomousCrewController);
    }
}
