/*
 * Flies an air-support plane along a straight bombing corridor, one call per tick. steer derives a
 * flight height from the run's clearance and the terrain ahead, and asks
 * AirSupportFlightPath.pursuit for a point on the corridor. It then feeds the navigator's control
 * frame into the plane's mouse and input mask. During ALIGN it counts consecutive ticks in which
 * speed, track, offset, height and attitude are all within limits; after 12 such ticks it moves
 * the shared VehicleBombingState to ATTACK.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3959;

/**
 * Steers an air-support aircraft along the bombing corridor while keeping clear of terrain,
 * and switches from alignment to attack once the approach has been stable for a while.
 */
final class AirSupportFlightController {
    /**
     * Also used by AirSupportChunkFootprint, so the terrain sampling range and the chunk lookahead
     * stay the same length.
     */
    static final int LOOKAHEAD = 384;
    /**
     * Caps the clearance added over terrain: a requested 150 over a terrain top of 70 gives 70 +
     * 96 = 166.
     */
    private static final int MAX_TERRAIN_CLEARANCE = 96;

    private AirSupportFlightController() {
    }

    /** Distance of the approach start, growing with the corridor length. */
    static double entryDistance(double length) {
        // For example, a 96-block corridor starts 1536 + 48 = 1584 blocks out.
        return 1536.0 + length * 0.5;
    }

    static void startEngine(VehicleEntity plane) {
        // Startup is marked finished immediately, which the ALIGN check needs through
        // getEngineStartOver.
        plane.setEngineStart(true);
        plane.setPower(1.0f);
        plane.setEngineStartOver(true);
    }

    static SuperbFixedWingNavigator.ControlFrame steer(
            VehicleEntity plane,
            SuperbVehicleAiState state,
            long tick) {
        VehicleBombingState run = state.bombing;
        double requestedAltitude = run.supportClearance(state.gimmicks.bombing());
        double requestedY = DwEntityRuntimeAccess.y(run.center) + requestedAltitude;
        // A non-finite stored height is seeded with the requested one, so the later max comparison
        // has a base.
        if (!Double.isFinite(run.coordinateFlightY)) {
            run.coordinateFlightY = requestedY;
        }

        // Terrain is sampled at most every 8 ticks, and a stored tick of 0 forces a sample on the
        // first call.
        if (tick >= run.coordinateTerrainTick || run.coordinateTerrainTick == 0L) {
            run.coordinateTerrainTick = tick + 8L;
            double safeY = Math.max(requestedY, terrainFloor(plane, run.direction, requestedAltitude));
            // After the release the flight height may drop to the current safe height; before it, it only climbs.
            boolean finishedRelease = run.phase == VehicleBombingState.Phase.EGRESS && run.drops > 0;
            run.coordinateFlightY = finishedRelease ? safeY : Math.max(run.coordinateFlightY, safeY);
        }

        // The height is passed as an offset above the corridor centre, so pursuit returns a point
        // at the coordinated flight height.
        class_243 pursuit = AirSupportFlightPath.pursuit(
                run.center,
                run.direction,
                plane.method_19538(),
                run.coordinateLength,
                run.coordinateFlightY - DwEntityRuntimeAccess.y(run.center));
        // During EGRESS, run.destination is not overwritten with the corridor point.
        if (run.phase != VehicleBombingState.Phase.EGRESS)
            run.destination = pursuit;
        SuperbFixedWingNavigator.ControlFrame frame = SuperbFixedWingNavigator.steer(plane, state, pursuit, null, tick);
        // Inputs are applied before the ALIGN check, and the same frame is returned to the caller.
        plane.mouseInput(frame.mouseX(), frame.mouseY());
        plane.processInput(frame.inputMask());

        if (run.phase == VehicleBombingState.Phase.ALIGN) {
            class_243 velocity = plane.method_18798();
            // Velocity is split into along-track and cross-track parts against the horizontal
            // direction; cross is the signed sideways distance of the plane from the line through
            // center.
            double alongSpeed = DwEntityRuntimeAccess.x(velocity) * DwEntityRuntimeAccess.x(run.direction)
                    + DwEntityRuntimeAccess.z(velocity) * DwEntityRuntimeAccess.z(run.direction);
            double crossSpeed = DwEntityRuntimeAccess.x(velocity) * DwEntityRuntimeAccess.z(run.direction)
                    - DwEntityRuntimeAccess.z(velocity) * DwEntityRuntimeAccess.x(run.direction);
            double cross = (plane.method_23317() - DwEntityRuntimeAccess.x(run.center))
                    * DwEntityRuntimeAccess.z(run.direction)
                    - (plane.method_23321() - DwEntityRuntimeAccess.z(run.center))
                    * DwEntityRuntimeAccess.x(run.direction);
            // For example, at an along-track speed of 2.0 the cross-track speed must stay under
            // 0.12. The plane must also be within 8 blocks of the line and 16 of the flight
            // height, with roll under 6° and pitch under 8°, and flightSafe must be set.
            boolean aligned = run.flightSafe
                    && plane.getEngineStartOver()
                    && alongSpeed > 0.8
                    && Math.abs(crossSpeed) < alongSpeed * 0.06
                    && Math.abs(cross) < 8.0
                    && Math.abs(DwEntityRuntimeAccess.y(velocity)) < 0.25
                    && Math.abs(plane.method_23318() - run.coordinateFlightY) < 16.0
                    && Math.abs(Math.IEEEremainder(plane.getRoll(), 360.0)) < 6.0
                    && Math.abs(plane.method_36455()) < 8.0f;
            // Any failing tick resets the count, so ATTACK needs 12 consecutive aligned ticks;
            // phaseSinceTick records the switch.
            run.coordinateStableTicks = aligned ? run.coordinateStableTicks + 1 : 0;
            if (run.coordinateStableTicks >= 12) {
                run.phase = VehicleBombingState.Phase.ATTACK;
                run.phaseSinceTick = tick;
            }
        }
        return frame;
    }

    static double terrainFloor(VehicleEntity plane, class_243 direction, double requestedAltitude) {
        if (!(plane.method_37908() instanceof class_3218 level)) {
            // Outside a class_3218 world the current height is returned, which adds no terrain
            // constraint.
            return plane.method_23318();
        }
        double top = Double.NEGATIVE_INFINITY;
        double px = plane.method_23317();
        double py = plane.method_23318();
        double pz = plane.method_23321();
        for (int distance = 0; distance <= AirSupportFlightController.LOOKAHEAD; distance += 8) {
            for (int side = -1; side <= 1; ++side) {
                // The sideways offset uses the direction rotated by 90°, that is (z, -x).
                int bx = (int) Math.floor(px
                        + DwEntityRuntimeAccess.x(direction) * distance
                        + DwEntityRuntimeAccess.z(direction) * side * 6.0);
                int bz = (int) Math.floor(pz
                        + DwEntityRuntimeAccess.z(direction) * distance
                        - DwEntityRuntimeAccess.x(direction) * side * 6.0);
                if (level.method_8477(new class_2338(bx, (int) py, bz))) {
                    top = Math.max(top, level.method_8624(class_2902.class_2903.field_13203, bx, bz));
                }
            }
        }
        // A ray along the heading at constant height adds the heightmap top at whatever it hits,
        // covering obstacles between the 8-block samples.
        class_243 from = new class_243(px, py, pz);
        class_243 to = new class_243(
                px + DwEntityRuntimeAccess.x(direction) * AirSupportFlightController.LOOKAHEAD,
                py,
                pz + DwEntityRuntimeAccess.z(direction) * AirSupportFlightController.LOOKAHEAD);
        class_239 hit = level.method_17742(new class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                plane));
        if (DwEntityRuntimeAccess.hitType(hit) != class_239.class_240.field_1333) {
            class_243 point = DwEntityRuntimeAccess.hitLocation(hit);
            top = Math.max(top, level.method_8624(
                    class_2902.class_2903.field_13203,
                    (int) Math.floor(DwEntityRuntimeAccess.x(point)),
                    (int) Math.floor(DwEntityRuntimeAccess.z(point))));
        }
        // If nothing was sampled or hit, top stays negative infinity and the current height is
        // returned.
        return terrainAdjustedY(top, py, requestedAltitude);
    }

    /** Terrain top plus the requested clearance, capped at a fixed maximum; the current height if no terrain was found. */
    static double terrainAdjustedY(double terrainTop, double currentY, double requestedAltitude) {
        return Double.isFinite(terrainTop)
                ? terrainTop + Math.min(requestedAltitude, MAX_TERRAIN_CLEARANCE)
                : currentY;
    }
}
