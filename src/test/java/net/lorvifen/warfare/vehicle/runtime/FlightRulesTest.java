package net.lorvifen.warfare.vehicle.runtime;

import static net.lorvifen.warfare.vehicle.runtime.SuperbHelicopterFlightPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.VehicleBombingFlightPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.AirSupportFlightPath.*;
import static net.lorvifen.warfare.vehicle.runtime.AirSupportLoadout.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.gun.GunData;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy.Bombing;
import net.lorvifen.warfare.vehicle.runtime.SuperbFixedWingFlightPolicy.FlightState;
import net.minecraft.class_243;
import org.junit.jupiter.api.Test;

class FlightRulesTest {
    private static final double EPS = 1e-9;

    private static FlightState plane(double clearance, double predicted, boolean known, double altitudeError,
                                     double distance, boolean destination) {
        return SuperbFixedWingFlightPolicy.selectState(true, false, clearance, predicted, known, altitudeError,
                distance, destination);
    }

    @Test
    void fixedWingStateAltitudeAndAttitude() {
        assertEquals(FlightState.STARTUP, SuperbFixedWingFlightPolicy.selectState(false, true, 0, 0, true, 0, 0, true));
        assertEquals(FlightState.GROUND_ROLL, SuperbFixedWingFlightPolicy.selectState(true, true, 0, 0, true, 0, 0, true));
        // Low clearance is TAKEOFF even over unknown terrain.
        assertEquals(FlightState.TAKEOFF, plane(11.9, 0, false, 0, 500, true));
        assertEquals(FlightState.EMERGENCY_CLIMB, plane(30, 30, false, 0, 500, true));
        assertEquals(FlightState.CLIMB, plane(30, 30, true, 4.1, 500, true));
        // Between -6 and -4 the altitude band holds.
        assertEquals(FlightState.CRUISE, plane(30, 30, true, -5, 500, true));
        assertEquals(FlightState.DESCENT, plane(30, 30, true, -6.1, 500, true));
        assertEquals(FlightState.LOITER, plane(30, 30, true, 0, 18, true));

        // Worked example: surface 60, requested NaN, maximum 80 gives 80, not 84.
        assertEquals(80, SuperbFixedWingFlightPolicy.cruiseAltitude(60, 50, Double.NaN, 80), EPS);
        // Worked example: CLIMB with error 20 gives -8.6.
        assertEquals(-8.6, SuperbFixedWingFlightPolicy.desiredPitch(FlightState.CLIMB, 20, 0), EPS);
        // Worked example: yaw error 90 in CRUISE is limited to 35.
        assertEquals(35, SuperbFixedWingFlightPolicy.desiredRoll(90, FlightState.CRUISE), EPS);
        // In the air the roll error steers.
        assertEquals(-1, SuperbFixedWingFlightPolicy.lateralControlAxis(false, 9, -36), EPS);
        assertEquals(6, SuperbFixedWingFlightPolicy.bodyPitchInput(4), EPS);
        assertEquals(SuperbFixedWingFlightPolicy.THROTTLE_UP | SuperbFixedWingFlightPolicy.AFTERBURNER
                | SuperbFixedWingFlightPolicy.GEAR_TOGGLE, SuperbFixedWingFlightPolicy.inputMask(FlightState.TAKEOFF, true));
    }

    @Test
    void fixedWingWeaponWindowsHoldsAndGeofence() {
        // Body weapons: up to 12 degrees above and 13 below, from 48 blocks, in level states only.
        assertTrue(SuperbFixedWingFlightPolicy.canAimBodyWeapon(FlightState.CRUISE, 100, 20, 30, 20, true, false));
        assertFalse(SuperbFixedWingFlightPolicy.canAimBodyWeapon(FlightState.CRUISE, 100, 25, 30, 20, true, false));
        assertFalse(SuperbFixedWingFlightPolicy.canAimBodyWeapon(FlightState.CLIMB, 100, 0, 30, 20, true, false));
        // The support gun also works while climbing, down to 60 degrees below.
        assertTrue(SuperbFixedWingFlightPolicy.canAimSupportGun(FlightState.CLIMB, 100, -100, 15, 15, true, false));
        assertFalse(SuperbFixedWingFlightPolicy.canAimSupportGun(FlightState.CLIMB, 100, -200, 15, 15, true, false));
        assertEquals(9, SuperbFixedWingFlightPolicy.bodyWeaponPitch(-20, 100), EPS);

        // Unknown terrain starts the hold; a started hold lasts while climbing; the ceiling ends it.
        assertTrue(SuperbFixedWingFlightPolicy.holdUnloadedClimb(false, false, 50, 0, 100));
        assertTrue(SuperbFixedWingFlightPolicy.holdUnloadedClimb(true, true, 50, 0.5, 100));
        assertFalse(SuperbFixedWingFlightPolicy.holdUnloadedClimb(true, true, 50, 0, 100));
        assertFalse(SuperbFixedWingFlightPolicy.holdUnloadedClimb(true, false, 100, 1, 100));

        // Worked examples: loiter 40 -> 28; geofence radius 50 enters at 67.5, releases at 32.5.
        assertEquals(28, SuperbFixedWingFlightPolicy.loiterRadius(40), EPS);
        assertTrue(SuperbFixedWingFlightPolicy.shouldEnterGeofenceReturn(67.5, 50));
        assertFalse(SuperbFixedWingFlightPolicy.shouldEnterGeofenceReturn(67.4, 50));
        assertTrue(SuperbFixedWingFlightPolicy.shouldReleaseGeofenceReturn(32.5, 50));
        assertFalse(SuperbFixedWingFlightPolicy.shouldReleaseGeofenceReturn(32.6, 50));
    }

    @Test
    void helicopterAltitudeAndSpeedPlanning() {
        assertEquals(84, cruiseAltitude(60, 70, 0, 0, false, 200), EPS);
        assertEquals(98, cruiseAltitude(60, 70, 0, 90, true, 200), EPS);
        // Terrain above the ceiling: the ceiling wins.
        assertEquals(90, cruiseAltitude(100, 0, 0, 0, false, 90), EPS);
        // Worked example: a 20-block leg with altitude error 6 gives 5.4.
        assertEquals(5.4, travelPitch(20, 6, false, 1), EPS);
        assertEquals(-10, brakingPitch(0.5), EPS);
        assertEquals(2.0 / 3.0, headingTravelFactor(-330), EPS);

        assertEquals(0.55, horizontalSpeedLimit(1), EPS);
        // Worked example: 0.55 in combat becomes 0.396; geofence return wins over combat.
        assertEquals(0.396, navigationCruiseSpeed(0.55, true, true, false), EPS);
        assertEquals(Math.sqrt(0.28), plannedHorizontalSpeed(0.85, 16, 0, true, false), EPS);
        assertEquals(0.55 * 0.25, plannedHorizontalSpeed(0.55, 100, 90, false, false), EPS);
        // Acceleration is rate limited more tightly than deceleration, without overshoot.
        assertEquals(0.006, rampCommandedSpeed(0, 0.55), EPS);
        // Worked examples: 0.425 vs 0.3 gives 10.75, 0 vs 0.5 gives -11.
        assertEquals(10.75, speedControlPitch(0.425, 0.3, 0), EPS);
        assertEquals(-11, speedControlPitch(0, 0.5, 0), EPS);
    }

    @Test
    void helicopterBrakingGeofenceTakeoffAndHover() {
        assertFalse(shouldBrakeForDestination(2, 0.05, 0, 1));
        assertTrue(shouldBrakeForDestination(500, 0.6, 0.6, 1));
        assertTrue(shouldBrakeForDestination(3, 0.3, 0.3, 1));
        assertFalse(shouldBrakeForDestination(20, 0.3, 0.3, 1));
        // Worked examples: NaN radius -> 24; radius 32, distance 25, outward 0.3 stays inside.
        assertEquals(24, safePatrolRadius(Double.NaN), EPS);
        assertTrue(shouldEnterGeofenceReturn(30, 0, 32));
        assertFalse(shouldEnterGeofenceReturn(25, 0.3, 32));
        assertTrue(shouldEnterGeofenceReturn(25, 0.5, 32));
        assertTrue(shouldReleaseGeofenceReturn(20.4, 0, 32));
        assertFalse(shouldReleaseGeofenceReturn(20.5, 0, 32));
        assertFalse(needsEmergencyClimb(6, 4));
        // Takeoff starts below 8 and ends at 10; turns start past 35 and end at 8.
        assertTrue(updateTakeoffState(9, true));
        assertFalse(updateTakeoffState(9, false));
        assertTrue(shouldTurn(20, true));
        assertFalse(shouldTurn(20, false));
        assertTrue(shouldAlignBeforeTravel(40, 0.2, false));
        assertFalse(shouldUseHover(5, 0.2, true, false, false, false));
        assertTrue(shouldUseHover(5, 0.18, true, false, false, false));
        assertTrue(supportsPatrolTransit(16));
        assertFalse(supportsPatrolTransit(15.9));
    }

    @Test
    void helicopterCollectiveFollowsAltitudeOnTheTrimPhase() {
        assertEquals(FORWARD_COLLECTIVE, collectiveInput(false, -50, 1, false, false, false, 1));
        assertEquals(FORWARD_COLLECTIVE, collectiveInput(true, -50, 1, true, false, true, 1));
        assertEquals(0, collectiveInput(true, -50, 1, false, false, true, 1));
        assertEquals(FORWARD_COLLECTIVE, collectiveInput(true, 0, 0.1, true, true, false, 1));
        // Trim acts every 4th tick only (negative ticks on the same phase).
        assertEquals(FORWARD_COLLECTIVE, collectiveInput(true, 4, 0, true, false, -4));
        assertEquals(0, collectiveInput(true, 4, 0, true, false, 5));
        assertEquals(0, collectiveInput(true, 4, 0.08, true, false, 4));
        // Descent ignores overhead clearance.
        assertEquals(GENTLE_DESCENT, collectiveInput(true, -4, 0, false, false, 8));
        // Worked examples: 4 -> 0.1, 2.5 -> 0.0625, cap 0.14; -4 -> -0.08, cap -0.1.
        assertEquals(0.0625, verticalSpeedTarget(2.5, false), EPS);
        assertEquals(0.14, verticalSpeedTarget(10, false), EPS);
        assertEquals(-0.08, verticalSpeedTarget(-4, false), EPS);
        assertEquals(0.3, verticalSpeedTarget(-10, true), EPS);
    }

    @Test
    void bombImpactPredictionAndReleaseWindows() {
        // Worked example: y 10 falling 4 per tick over ground 8 lands halfway through the first tick.
        assertEquals(new Impact(1, 0, 0.5), impact(0, 10, 0, 2, -4, 0, 8, 0.1, 10));
        // Gravity accelerates the fall: 20, 19, 17, 14, then 10 at the end of the fifth tick.
        assertEquals(new Impact(5, -10, 5), impact(0, 20, 0, 1, 0, -2, 10, 1, 50));
        assertNull(impact(0, 20, 0, 1, 0, 0, 10, 0, 50));

        Bombing level = Bombing.defaults();
        assertTrue(releaseWindow(level, 6, 8, 0));
        assertFalse(releaseWindow(level, 6, 8, 1));
        Bombing carpet = new Bombing(true, "CARPET", 80, 10, 160, 400, 35, 40, 40, 5, 12);
        assertTrue(releaseWindow(carpet, 20, 5, 4));
        assertFalse(releaseWindow(carpet, 20, 5, 5));
        // Worked example: L 40, 5 bombs, drop 2 is due at 0 with tolerance 3; drop 0 at -20.
        assertTrue(coordinateReleaseWindow(carpet, 2.9, 0, 2));
        assertFalse(coordinateReleaseWindow(carpet, 3.1, 0, 2));
        assertTrue(coordinateReleaseWindow(level, 6, 8, 0));

        assertTrue(diveAllowed(level, 48.1, 41, 0, 10));
        assertFalse(diveAllowed(level, 48, 41, 0, 10));
    }

    @Test
    void airSupportCorridorAndRackLoading() {
        class_243 center = new class_243(0, 64, 0);
        class_243 east = new class_243(1, 0, 0);
        // Worked example: corridor 96 with the aircraft at the centre gives at least 112.
        assertEquals(112, egressDistance(center, east, center, 96, 50), EPS);
        // Worked examples: length 96 gives 304 far out and 560 once along reaches 400.
        class_243 south = new class_243(0, 0, 1);
        class_243 far = pursuit(center, south, new class_243(0, 90, -500), 96, 10);
        assertEquals(304, far.field_1350, EPS);
        assertEquals(560, pursuit(center, south, new class_243(3, 90, 400), 96, 10).field_1350, EPS);

        GunData rack = new GunData(10, 10);
        rack.bolt.needed.set(true);
        load(rack, 4);
        assertEquals(4, rack.ammo.get());
        assertFalse(rack.bolt.needed.get());
        // Worked example: speed 2, 5 drops, interval 4 covers 32.
        assertEquals(32, corridor(east.method_1021(2), 5, 4), EPS);
        class_243 velocity = new class_243(2, 0, 0);
        assertEquals(1, count(bombard("point", 0), velocity, 8));
        // Spacing 2 * 4 = 8 along 40 fits 6 drops; the rack's capacity caps it.
        assertEquals(4, count(bombard("line", 0), velocity, 4));
        assertThrows(IllegalArgumentException.class, () -> count(bombard("line", 0), new class_243(0, -1, 0), 8));
    }

    private static GimmickDocument.Bombard bombard(String shape, int count) {
        return new GimmickDocument.Bombard("superbwarfare:a_10a", "mk_82", shape, new GimmickDocument.Point(0, 64, 0),
                0, 40, 8, "level", 80, 4, 1.0, null, null, count);
    }
}
