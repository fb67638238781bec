/*
 * Prepares a native aircraft for an air support run. initialize trims the plane into steady level
 * flight by stepping its controls, engine and gravity in a loop. place then lifts it to the run
 * altitude and moves it to the entry point from which its payload lands on the target after
 * remainingTicks more ticks. entry solves the payload's ballistic impact from the current muzzle
 * and velocity, so place re-solves it after every move and runs loadAhead after each placement at
 * an entry point. place ends by recording the reached height and pitch on the shared bombing
 * state.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_243;

final class AirSupportReadyFlight {
    static final int APPROACH_TICKS = 20;

    private AirSupportReadyFlight() {
    }

    static void place(VehicleEntity plane, SuperbVehicleAiState state, int remainingTicks, Runnable loadAhead) {
        // The altitude is the target center height plus the clearance from the bombing settings.
        // The plane is only ever raised here, never lowered.
        double requestedAltitude = state.bombing.supportClearance(state.gimmicks.bombing());
        double altitude = DwEntityRuntimeAccess.y(state.bombing.center) + requestedAltitude;
        plane.method_5814(plane.method_23317(), Math.max(plane.method_23318(), altitude), plane.method_23321());
        // Moving the plane changes the terrain beneath it, so each of up to three passes re-solves
        // the entry, checks the terrain floor along the run direction and lifts the plane when
        // that floor is higher. The loop stops as soon as the plane is high enough.
        for (int pass = 0; pass < 3; pass++) {
            class_243 point = entry(plane, state, remainingTicks);
            plane.method_24203(
                    DwEntityRuntimeAccess.x(point),
                    DwEntityRuntimeAccess.y(point),
                    DwEntityRuntimeAccess.z(point));
            loadAhead.run();
            double needed = Math.max(altitude,
                    AirSupportFlightController.terrainFloor(plane, state.bombing.direction, requestedAltitude));
            if (needed <= plane.method_23318()) {
                break;
            }
            plane.method_24203(
                    DwEntityRuntimeAccess.x(point),
                    needed,
                    DwEntityRuntimeAccess.z(point));
        }
        // A last solve from the settled height is needed because a higher muzzle changes where the
        // drop lands.
        class_243 point = entry(plane, state, remainingTicks);
        plane.method_24203(
                DwEntityRuntimeAccess.x(point),
                DwEntityRuntimeAccess.y(point),
                DwEntityRuntimeAccess.z(point));
        loadAhead.run();
        state.bombing.coordinateFlightY = plane.method_23318();
        state.fixedWingDesiredPitch = plane.method_36455();
    }

    static void initialize(VehicleEntity plane) {
        AirSupportFlightController.startEngine(plane);
        plane.setGearUp(true);
        double altitudeOffset = 0.0D;
        double desiredPitch = 0.0D;
        int stable = 0;
        // Runs up to 800 steps of the plane's own flight code without a world tick, with gravity
        // subtracted by hand. altitudeOffset sums the vertical motion, so the cruise policy steers
        // back toward the starting height.
        for (int i = 0; i < 800; i++) {
            class_243 velocity = plane.method_18798();
            double requested = SuperbFixedWingFlightPolicy.desiredPitch(
                    SuperbFixedWingFlightPolicy.FlightState.CRUISE,
                    -altitudeOffset,
                    DwEntityRuntimeAccess.y(velocity));
            // The pitch target moves by at most 1.0 per step toward the policy's request. This
            // keeps the control input from jumping.
            desiredPitch += Math.max(-1.0D, Math.min(1.0D, requested - desiredPitch));
            plane.mouseInput(0.0D, 5.0D * SuperbFixedWingFlightPolicy.controlAxis(
                    desiredPitch - plane.method_36455(), 0.01D, 10.0D));
            plane.processInput((short) 4);
            plane.setLastTickSpeed(Math.sqrt(DwEntityRuntimeAccess.lengthSquared(velocity)));
            VehicleEngineUtils.aircraftEngine(plane, (EngineInfo.Aircraft) (Object) plane.getEngineInfo());
            velocity = plane.method_18798();
            plane.method_18799(new class_243(
                    DwEntityRuntimeAccess.x(velocity),
                    DwEntityRuntimeAccess.y(velocity) - plane.computed().getGravity(),
                    DwEntityRuntimeAccess.z(velocity)));
            altitudeOffset += DwEntityRuntimeAccess.y(plane.method_18798());
            // Ready means a horizontal speed above 0.8, read from the velocity before gravity was
            // applied, and a vertical speed below 0.15 in magnitude. stable counts ready steps in
            // a row and resets on any miss.
            boolean ready = Math.hypot(
                    DwEntityRuntimeAccess.x(velocity),
                    DwEntityRuntimeAccess.z(velocity)) > 0.8D
                    && Math.abs(DwEntityRuntimeAccess.y(plane.method_18798())) < 0.15D;
            stable = ready ? stable + 1 : 0;
            // Success needs at least 400 steps and 20 steady steps in a row. For example, a plane
            // that is steady from step 390 returns at step 409. If no step meets both, the loop
            // throws with the final state.
            if (i >= 400 && stable >= 20) {
                return;
            }
        }
        throw new IllegalArgumentException("Native aircraft could not initialize "
                + "a stable airborne approach: velocity=" + plane.method_18798()
                + " pitch=" + plane.method_36455() + " offset=" + altitudeOffset
                + " stable=" + stable);
    }

    /**
     * Works backwards from the target. The entry point is the target center, shifted by along,
     * minus the plane-to-impact offset of a drop released now, minus the distance the plane covers
     * in remainingTicks at its current velocity. The height stays the plane's own.
     */
    static class_243 entry(VehicleEntity plane, SuperbVehicleAiState state, int remainingTicks) {
        VehicleBombingState run = state.bombing;
        GunData gun = plane.getGunData(run.weapon);
        class_243 muzzle = plane.getShootPos(run.weapon, 1.0F);
        class_243 direction = plane.getShootVec(run.weapon, 1.0F);
        // Scales the shoot direction to the weapon's projectile speed, so the impact solve gets a
        // real launch velocity.
        double scale = plane.getProjectileVelocity(gun)
                / Math.sqrt(DwEntityRuntimeAccess.lengthSquared(direction));
        // The impact is solved down to the target center's height with the gun's gravity and
        // projectile life. A null result aborts the setup.
        VehicleBombingFlightPolicy.Impact impact = VehicleBombingFlightPolicy.impact(
                DwEntityRuntimeAccess.x(muzzle),
                DwEntityRuntimeAccess.y(muzzle),
                DwEntityRuntimeAccess.z(muzzle),
                DwEntityRuntimeAccess.x(direction) * scale,
                DwEntityRuntimeAccess.y(direction) * scale,
                DwEntityRuntimeAccess.z(direction) * scale,
                DwEntityRuntimeAccess.y(run.center),
                ((Number) gun.get(GunProp.GRAVITY)).doubleValue(),
                ((Number) gun.get(GunProp.PROJECTILE_LIFE)).intValue());
        if (impact == null) {
            throw new IllegalArgumentException("Native payload has no reachable impact solution");
        }
        // A carpet run starts half its drop corridor before the target center.
        double along = state.gimmicks.bombing().mode().equals("CARPET")
                && state.gimmicks.bombing().maxBombsPerPass() > 1
                ? -Math.min(run.coordinateLength, AirSupportLoadout.corridor(
                plane.method_18798(),
                state.gimmicks.bombing().maxBombsPerPass(),
                        state.gimmicks.bombing().dropIntervalTicks())) * 0.5D
                : 0.0D;
        // along is negative, which moves the entry back along the run direction. A corridor of 40
        // on a coordinate length of 30 gives -15. Other modes, and one bomb per pass, use 0.
        class_243 velocity = plane.method_18798();
        return new class_243(
                plane.method_23317() + DwEntityRuntimeAccess.x(run.center)
                        + DwEntityRuntimeAccess.x(run.direction) * along
                        - impact.x() - DwEntityRuntimeAccess.x(velocity) * remainingTicks,
                plane.method_23318(),
                plane.method_23321() + DwEntityRuntimeAccess.z(run.center)
                        + DwEntityRuntimeAccess.z(run.direction) * along
                        - impact.z() - DwEntityRuntimeAccess.z(velocity) * remainingTicks);
    }
}
