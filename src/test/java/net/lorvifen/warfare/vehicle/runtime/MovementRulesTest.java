package net.lorvifen.warfare.vehicle.runtime;

import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleDrivePolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleMinimumRangeRepositionPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehiclePatrolPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.VehicleRetreatStep.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleDrivePolicy.DriveCommand;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleMinimumRangeRepositionPolicy.Decision;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponEngagementPolicy.Assessment;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponEngagementPolicy.Relation;
import net.lorvifen.warfare.vehicle.runtime.VehicleTraversalProfile.Kind;
import net.minecraft.class_243;
import org.junit.jupiter.api.Test;

class MovementRulesTest {
    private static final double INF = Double.POSITIVE_INFINITY;

    /** Full drive policy with the previous command's mask and hold; speeds are forward speeds. */
    private static DriveCommand drive(float yaw, Kind kind, double policy, double remaining, double speed,
                                      double nativePower, double previousThrottle, int previousMask, long holdUntil) {
        return navigationCommand(yaw, kind, policy, 1.0, remaining, speed, speed, nativePower,
                previousThrottle, 0.0, (short) previousMask, holdUntil, 100L);
    }

    @Test
    void driveArrivesAlignsAndApproachesAtTheRightSpeed() {
        DriveCommand arrived = drive(0, Kind.TRACKED, 1, 3, 0.03, 0, 0.5, FORWARD, 0);
        assertEquals(SuperbVehicleDrivePhase.ARRIVED, arrived.phase());
        assertEquals(100L, arrived.commandHoldUntilTick());
        // Close but still moving is not an arrival.
        assertFalse(arrivalReached(3, 0.05));

        // Tracked vehicles turn in place past 72 degrees; wheeled ones keep driving up to 100.
        DriveCommand align = drive(80, Kind.TRACKED, 1, INF, 0, 0, 0, 0, 0);
        assertEquals(SuperbVehicleDrivePhase.ALIGN, align.phase());
        assertEquals(106L, align.commandHoldUntilTick());
        assertEquals(FORWARD | TURN_RIGHT, drive(80, Kind.WHEELED, 1, INF, 0, 0, 0, 0, 0).inputMask());
        assertEquals(TURN_LEFT, drive(-120, Kind.WHEELED, 1, INF, 0, 0, 0, 0, 0).inputMask());

        // Worked example: remaining 14, policy 1, yaw 0 gives 0.280 * sqrt(10/24).
        DriveCommand approach = drive(0, Kind.TRACKED, 1, 14, 0, 0, 0, 0, 0);
        assertEquals(0.28 * Math.sqrt(10.0 / 24.0), approach.targetSpeed(), 1e-9);
        assertEquals(SuperbVehicleDrivePhase.ACCELERATE, approach.phase());
        // Turning lowers the cruise: yaw 50 gives factor 0.675.
        assertEquals(0.28 * 0.675, drive(50, Kind.WHEELED, 1, INF, 0, 0, 0, 0, 0).targetSpeed(), 1e-9);
    }

    @Test
    void driveBrakesThroughNeutralAndHoldsCommands() {
        // Speed 0.2 needs 2 + 4 = 6 blocks; 5 remaining brakes. From FORWARD it goes neutral first.
        DriveCommand neutral = drive(0, Kind.TRACKED, 1, 5, 0.2, 0.1, 1, FORWARD, 0);
        assertEquals(SuperbVehicleDrivePhase.COAST, neutral.phase());
        assertEquals(0, neutral.inputMask());
        assertEquals(6.0, neutral.stoppingDistance(), 1e-9);
        assertEquals(102L, neutral.commandHoldUntilTick());
        // Then, with native power left, it reverses to brake.
        DriveCommand brake = drive(0, Kind.TRACKED, 1, 5, 0.2, 0.1, 1, 0, 0);
        assertEquals(SuperbVehicleDrivePhase.BRAKE, brake.phase());
        assertEquals(REVERSE, brake.inputMask());
        assertEquals(-1.0, brake.driveLatch());
        assertEquals(103L, brake.commandHoldUntilTick());
        // No power left: coast; a running hold keeps a previous reverse brake.
        assertEquals(0, drive(0, Kind.TRACKED, 1, 5, 0.2, 0.0, 1, 0, 0).inputMask());
        assertEquals(REVERSE, drive(0, Kind.TRACKED, 1, 5, 0.2, 0.0, 1, REVERSE, 101).inputMask());
        // A hold still running from the neutral step keeps REVERSE off even with power left.
        assertEquals(0, drive(0, Kind.TRACKED, 1, 5, 0.2, 0.1, 1, 0, 101).inputMask());

        // Above the cruise band the drive lets go, unless a hold keeps the previous forward command.
        DriveCommand release = drive(0, Kind.TRACKED, 1, INF, 0.5, 0, 1, FORWARD, 0);
        assertEquals(0, release.inputMask());
        assertEquals(106L, release.commandHoldUntilTick());
        assertEquals(FORWARD, drive(0, Kind.TRACKED, 1, INF, 0.5, 0, 1, FORWARD, 104).inputMask());
        // Inside the band the previous decision stays.
        assertEquals(FORWARD, drive(0, Kind.TRACKED, 1, INF, 0.28, 0, 1, FORWARD, 0).inputMask());

        // Sprint only for a fast policy, full throttle, lagging speed, good alignment and a far goal.
        assertEquals(FORWARD | SPRINT, drive(0, Kind.TRACKED, 1.5, INF, 0, 0, 1, FORWARD, 0).inputMask());
        assertEquals(FORWARD, drive(0, Kind.TRACKED, 1.5, 20, 0, 0, 1, FORWARD, 0).inputMask());
        assertEquals(FORWARD | TURN_RIGHT, drive(30, Kind.TRACKED, 1.5, INF, 0, 0, 1, FORWARD, 0).inputMask());
    }

    @Test
    void recoveryTurnsAndClearanceChoices() {
        assertEquals(TURN_RIGHT, recoveryTurn(10, 4));
        // Inside the dead zone the entity id decides: even left, odd right (also negative).
        assertEquals(TURN_LEFT, recoveryTurn(2, 4));
        assertEquals(TURN_RIGHT, recoveryTurn(2, -3));

        assertEquals(0, selectRecoveryTurn(TURN_LEFT, 3, 2, 5, 0));
        // Odd attempts prefer the other side.
        assertEquals(TURN_RIGHT, selectRecoveryTurn(TURN_LEFT, 4, 3, 4, 1));
        // A preferred side much narrower than the other loses to the wider one.
        assertEquals(TURN_RIGHT, selectRecoveryTurn(TURN_LEFT, 1, 4, 0, 0));
        assertEquals(TURN_RIGHT, selectForwardTurn(TURN_LEFT, 0, 2));

        assertTrue(shouldEndReverseRecovery(10, 100, 9.0, false));
        assertFalse(shouldEndReverseRecovery(10, 100, 8.9, false));

        assertTrue(insufficientNavigationProgress((short) 0, 0.5, 0.1, 1.0F));
        assertFalse(insufficientNavigationProgress((short) FORWARD, 0, 0.1, -3.0F));
        assertTrue(insufficientForwardProgress((short) FORWARD, 0.1));

        // Pathless recovery: ground vehicles, pathless reasons, on a slope or with few nodes searched.
        assertTrue(shouldRecoverWithoutPath(Kind.WHEELED, "PATH_NOT_FOUND", 6, 100, 0));
        assertTrue(shouldRecoverWithoutPath(Kind.TRACKED, "PATH_EXHAUSTED", 1, 3, 0));
        assertFalse(shouldRecoverWithoutPath(Kind.TRACKED, "PATH_EXHAUSTED", Float.NaN, 4, 0));
    }

    @Test
    void pathPlanningRetriesCostsAndAcceptance() {
        assertEquals(40, pathFailureBackoffTicks(1, 0));
        assertEquals(240 + 5, pathFailureBackoffTicks(Integer.MAX_VALUE, 16));
        assertEquals(40 + 10, pathFailureBackoffTicks(0, -1));
        assertEquals(60 + 4, wanderPathRetryTicks(50, 4));

        assertEquals(16, terrainTransitionPenalty(Kind.WHEELED, 1), 1e-9);
        assertEquals(7, terrainTransitionPenalty(Kind.WHEELED, -1), 1e-9);

        // Wheeled heading changes: at most 45 degrees, and only after a straight run fitting the turn radius.
        assertEquals(4, requiredStraightStepsForHeadingChange(5, 1));
        assertTrue(acceptsPathHeadingChange(1, 0, 1, 1, Kind.WHEELED));
        assertFalse(acceptsPathHeadingChange(1, 0, 0, 1, Kind.WHEELED));
        assertFalse(acceptsPathHeadingChange(1, 0, 1, 1, Kind.WHEELED, 3, 5, false));
        assertTrue(acceptsPathHeadingChange(1, 0, 1, 1, Kind.WHEELED, 4, 5, false));

        assertTrue(acceptsProgressingPath(true, false, 3, 0, 0));
        assertFalse(acceptsProgressingPath(false, false, 3, 100, 1));
        // A partial path must end at least 0.75 blocks closer to the goal.
        assertTrue(acceptsProgressingPath(false, true, 3, 100, 9.25 * 9.25));
        assertFalse(acceptsProgressingPath(false, true, 3, 100, 9.3 * 9.3));
        // A retreat path must gain a block of distance from the threat unless it reached its goal.
        assertTrue(acceptsEmergencyRetreatPath(false, 1, 25, 36));
        assertFalse(acceptsEmergencyRetreatPath(false, 1, 25, 35.9));

        // Yaw 0 faces +Z, yaw 90 faces -X; only waypoints within 4 blocks count as passed.
        assertTrue(waypointPassed(0, 0, -1, 1));
        assertTrue(waypointPassed(90, 1, 0, 1));

        // Failure logs: first and changed reasons at once, repeats only at the summary tick.
        assertFalse(shouldEmitNavigationFailureLog(true, true, "A", "A", false, 10, 20));
        assertTrue(shouldEmitNavigationFailureLog(true, true, "A", null, false, 10, 20));
        assertEquals(Long.MAX_VALUE, nextNavigationFailureSummaryTick(Long.MAX_VALUE - 5));
    }

    @Test
    void patrolModeFollowsAutonomyAndRouteSize() {
        assertEquals(SuperbVehicleAiMode.OFF, configuredMode(false, SuperbVehicleAiMode.STATIONARY));
        assertEquals(SuperbVehicleAiMode.AREA_PATROL, configuredMode(true, SuperbVehicleAiMode.OFF));
        assertEquals(SuperbVehicleAiMode.STATIONARY, configuredMode(true, SuperbVehicleAiMode.STATIONARY));
        // Legacy modes are migrated.
        assertEquals(SuperbVehicleAiMode.ROUTE_PATROL, configuredMode(true, SuperbVehicleAiMode.PATROL));
        assertEquals(SuperbVehicleAiMode.RETURN_ONLY, configuredMode(true, SuperbVehicleAiMode.ENGAGE));
        assertEquals(SuperbVehicleAiMode.ROUTE_PATROL, modeAfterPatrolPointAdded(true));

        assertTrue(routeReady(0));
        assertFalse(routeReady(1));
        assertTrue(routeReady(2));
        assertTrue(awaitingRoute(SuperbVehicleAiMode.ROUTE_PATROL, 1));
    }

    private static void assertVec(double x, double y, double z, class_243 actual) {
        assertEquals(x, actual.field_1352, 1e-9);
        assertEquals(y, actual.field_1351, 1e-9);
        assertEquals(z, actual.field_1350, 1e-9);
    }

    @Test
    void retreatStepsMoveAwayFromTheThreatWithinTheHomeLeash() {
        class_243 origin = new class_243(10, 5, 0);
        class_243 threat = new class_243(0, 0, 0);
        class_243 farHome = new class_243(10, 0, 0);
        // Worked example: origin (10,0), threat (0,0), distance 4, right -> (10,4).
        assertVec(10, 5, 4, lateral(origin, threat, 4, farHome, 100, true));
        // The leash can undo the sidestep.
        assertNull(lateral(origin, threat, 4, origin, 0, true));

        assertVec(14, 5, 0, destination(origin, threat, 4, farHome, 100));
        // Step length is clamped to 1..16.
        assertVec(26, 5, 0, destination(origin, threat, 100, farHome, 100));
        // A leash that still allows some escape clamps the step; one that allows none refuses it.
        assertVec(12, 5, 0, destination(origin, threat, 4, threat, 12));
        assertNull(destination(origin, threat, 4, origin, 0));
        assertNull(destination(origin, threat, Double.NaN, farHome, 100));
    }

    @Test
    void minimumRangeRetreatOnlyWhenEveryWeaponIsTooClose() {
        Assessment allTooClose = new Assessment(Relation.TOO_CLOSE, 10, true);
        assertEquals(Decision.FORCE_MINIMUM_RANGE_RETREAT, decide(true, allTooClose));
        assertEquals(Decision.SUPPRESS_MINIMUM_RANGE_RETREAT, decide(false, allTooClose));
        assertEquals(Decision.NORMAL, decide(true, new Assessment(Relation.TOO_CLOSE, 10, false)));
        assertEquals(Decision.NORMAL, decide(true, null));

        assertEquals(Math.toRadians(-35), retreatCandidateAngleRadians(2), 1e-12);
        assertEquals(Math.toRadians(-100), retreatCandidateAngleRadians(-1), 1e-12);
        assertEquals(0, nextRetreatCandidate(6));

        // Worked example: 100 and 10 give 114.
        assertEquals(114, emergencyHomeLeashRadius(100, 10), 1e-9);
        assertEquals(40, emergencyHomeLeashRadius(Double.NaN, Double.NaN), 1e-9);

        assertTrue(shouldRestoreHomeLeash(true, true, true, Decision.NORMAL));
        assertFalse(shouldRestoreHomeLeash(true, true, true,
                Decision.FORCE_MINIMUM_RANGE_RETREAT));
    }
}
