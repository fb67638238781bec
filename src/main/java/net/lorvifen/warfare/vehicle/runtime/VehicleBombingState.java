/*
 * Holds one vehicle's mutable bombing-run state: its phase, target, weapon, geometry and the
 * coordinate-mission details. clear returns every field to its idle value except readyTick,
 * phaseSinceTick, lastDropTick and flightTick, which keep their values.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.UUID;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.minecraft.class_243;

final class VehicleBombingState {
    enum Phase { IDLE, ALIGN, ATTACK, EGRESS }

    Phase phase = Phase.IDLE;
    UUID target;
    SuperbVehicleGimmickPolicy.Bombing authoredPolicy;
    String weapon = "";
    class_243 center, direction, destination, safeImpact;
    long readyTick, phaseSinceTick, lastDropTick, flightTick;
    int drops;
    boolean flightSafe;
    boolean coordinateMission;
    boolean coordinateTimed;
    boolean coordinateCounted;
    String trajectoryDetail = "";
    /**
     * NaN marks a value that is not set yet; clear restores NaN, and supportClearance relies on
     * it.
     */
    double coordinateLength = Double.NaN;
    double impactError = Double.NaN;
    double coordinateFlightY = Double.NaN;
    double coordinateClearance = Double.NaN;
    long coordinateTerrainTick;
    int coordinateStableTicks;

    double supportClearance(SuperbVehicleGimmickPolicy.Bombing policy) {
        // A computed clearance wins; while it is NaN, the policy's attack altitude is used, so a
        // clearance of 40 overrides an altitude of 60.
        return Double.isFinite(coordinateClearance)
                ? coordinateClearance : policy.attackAltitude();
    }

    void clear() {
        phase = Phase.IDLE;
        target = null;
        weapon = "";
        authoredPolicy = null;
        safeImpact = null;
        destination = null;
        direction = null;
        center = null;
        drops = 0;
        flightSafe = false;
        impactError = Double.NaN;
        coordinateMission = false;
        coordinateLength = Double.NaN;
        coordinateTimed = false;
        coordinateCounted = false;
        trajectoryDetail = "";
        coordinateFlightY = Double.NaN;
        coordinateClearance = Double.NaN;
        coordinateTerrainTick = 0L;
        coordinateStableTicks = 0;
    }
}
