/*
 * Turns one AI tick of a rotorcraft vehicle into simulated pilot controls: an input mask for the
 * collective and hover toggle, mouse deltas for yaw and pitch, plus a diagnostic frame. The
 * steering pass picks a horizontal anchor (destination, home or current spot), keeps it inside an
 * optional home leash, samples loaded terrain ahead to choose a cruise altitude, and probes
 * collision corridors to bypass obstacles. It then chooses a flight state and a planned speed,
 * turns them into pitch and yaw targets, and maps those targets to mouse movement. Several latches
 * (geofence return, takeoff, turning, commanded speed, ramped pitch) live in SuperbVehicleAiState,
 * so steer must be called once per tick with the same state object for each vehicle.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * Stateless utility holder; the private constructor blocks instances, and all per-vehicle memory
 * lives in the SuperbVehicleAiState passed in.
 */
public final class SuperbHelicopterNavigator {

    /**
     * Yaw offsets in degrees tried in this order by selectClearYaw: the direct heading first, then
     * 35 degrees either side, then 70, with the left offset tried before the right at each width.
     */
    private static final double[] CORRIDOR_YAW_OFFSETS = new double[]{0.0D, -35.0D, 35.0D, -70.0D, 70.0D};
    /**
     * Lower bound on the probed corridor length, so a goal 4.5 blocks away is still probed over 5
     * blocks; lookaheadDistance caps it from above.
     */
    private static final double MIN_CORRIDOR_DISTANCE = 5.0D;
    /**
     * Upper bounds on probe points per corridor and per terrain direction, which cap the number of
     * collision and height queries made in one tick.
     */
    private static final int MAX_CORRIDOR_SAMPLES = 16;
    private static final int MAX_TERRAIN_SAMPLES = 12;
    /**
     * Sideways spacing of the two extra terrain samples taken at each point along a scan line, so
     * terrain is checked in a strip about 5 blocks wide rather than along a single line.
     */
    private static final double TERRAIN_LATERAL_OFFSET = 2.5D;
    /**
     * Vertical shift applied to the vehicle's bounding box when testing whether there is room to
     * climb.
     */
    private static final double CEILING_PROBE_HEIGHT = 2.5D;
    /**
     * Threshold below which a horizontal distance or speed counts as zero, which keeps the code
     * from dividing by a near-zero length when normalizing directions.
     */
    private static final double DIRECTION_EPSILON = 1.0E-6D;

    private SuperbHelicopterNavigator() {
    }

    /**
     * Accepts only vehicles whose engine info is an EngineInfo.Helicopter and is not also an
     * EngineInfo.Aircraft; a null vehicle is rejected, which lets callers pass null safely.
     */
    public static boolean supportsHelicopterMovement(VehicleEntity vehicle) {
        if (vehicle == null) return false;
        EngineInfo engine = vehicle.getEngineInfo();
        return engine instanceof EngineInfo.Helicopter
                && !(engine instanceof EngineInfo.Aircraft);
    }

    /**
     * Runs the full per-tick pipeline: anchor and leash, terrain scan and altitude, heading and
     * obstacle bypass, reverse travel, speed planning and braking, flight state, optional nose-gun
     * aiming, and finally mouse and collective input. It writes several latch fields on state, so
     * two calls in one tick would advance the ramps and latches twice. Any unusable vehicle yields
     * ControlFrame.stopped with the given destination.
     */
    public static ControlFrame steer(VehicleEntity vehicle,
                                     SuperbVehicleAiState state,
                                     class_243 movementDestination,
                                     class_1297 target,
                                     long gameTick) {
        // The pattern binding of level to class_3218 happens inside this condition, which is why
        // level is in scope for the rest of the method only when this early exit is not taken.
        if (vehicle == null
                || state == null
                || !(vehicle.method_37908() instanceof class_3218 level)
                || vehicle.isWreck()
                || !supportsHelicopterMovement(vehicle)) {
            if (state != null) {
                state.setNavigationFailureReason("HELICOPTER_MOVEMENT_UNAVAILABLE");
            }
            return ControlFrame.stopped(movementDestination);
        }
        // State is known to be non-null here because the earlier branch returned for a null state;
        // an energy-storing vehicle with zero or less energy stops with its own reason.
        if (vehicle.hasEnergyStorage() && vehicle.getEnergy() <= 0) {
            state.setNavigationFailureReason("NO_ENGINE_ENERGY");
            return ControlFrame.stopped(movementDestination);
        }

        class_243 position = vehicle.method_19538();
        class_243 velocity = vehicle.method_18798();
        double velocityX = DwEntityRuntimeAccess.x(velocity);
        double velocityZ = DwEntityRuntimeAccess.z(velocity);
        // Only the horizontal speed magnitude is used for speed planning; vertical speed is kept
        // separately for the collective and for arrival checks.
        double horizontalSpeed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        double verticalSpeed = DwEntityRuntimeAccess.y(velocity);
        EngineInfo.Helicopter helicopterEngine = (EngineInfo.Helicopter) vehicle.getEngineInfo();
        // With no target, targetPoint stays null, and that null later turns off hover aiming, body
        // attack and the target altitude term.
        class_243 targetPoint = target == null ? null : SuperbVehicleTargeting.aimPoint(target);

        // Without a movement destination or a stationary home, the anchor is the vehicle's own
        // position, which makes the horizontal distance zero and so gives no horizontal goal.
        class_243 destinationAnchor = horizontalAnchor(position, state, movementDestination);
        // The leash only applies in AREA_PATROL and WANDER with a known home; the destination is
        // pulled inside the radius that safePatrolRadius derives from guardRadius.
        boolean homeLeashEnabled = areaPatrolLeashEnabled(state.effectiveMode()) && state.homePosition != null;
        if (homeLeashEnabled) {
            destinationAnchor = SuperbVehicleAutonomy.clampToHorizontalRadius(
                    destinationAnchor,
                    state.homePosition,
                    SuperbHelicopterFlightPolicy.safePatrolRadius(state.guardRadius));
        }
        // Home distance and outward speed are computed even without the leash because they are
        // reported in the returned frame; with a null home both are zero.
        HomeMetrics home = homeMetrics(position, velocityX, velocityZ, state.homePosition);
        if (!homeLeashEnabled) {
            state.helicopterGeofenceReturnActive = false;
        } else {
            // The release test runs before the entry test and both see the same distance and
            // speed, so a latch released here can be set again in the same tick if the entry
            // condition also holds.
            if (state.helicopterGeofenceReturnActive && SuperbHelicopterFlightPolicy.shouldReleaseGeofenceReturn(
                    home.distance(), home.outwardSpeed(), state.guardRadius)) {
                state.helicopterGeofenceReturnActive = false;
            }
            if (!state.helicopterGeofenceReturnActive && SuperbHelicopterFlightPolicy.shouldEnterGeofenceReturn(
                    home.distance(), home.outwardSpeed(), state.guardRadius)) {
                state.helicopterGeofenceReturnActive = true;
            }
        }
        boolean geofenceReturn = state.helicopterGeofenceReturnActive;
        // During a geofence return the leashed destination is ignored and the helicopter steers
        // straight at home.
        class_243 horizontalAnchor = geofenceReturn ? state.homePosition : destinationAnchor;
        double anchorDx = DwEntityRuntimeAccess.x(horizontalAnchor) - DwEntityRuntimeAccess.x(position);
        double anchorDz = DwEntityRuntimeAccess.z(horizontalAnchor) - DwEntityRuntimeAccess.z(position);
        double anchorDistance = Math.sqrt(anchorDx * anchorDx + anchorDz * anchorDz);
        double lookaheadDistance = SuperbHelicopterFlightPolicy.terrainLookaheadDistance(horizontalSpeed);
        int currentSurfaceY = surfaceY(level, position);
        // The scan covers both the current velocity direction and the direction to the anchor, so
        // terrain along the current drift is checked even while the nose points elsewhere.
        TerrainScan terrain = scanTerrain(level, position, velocityX, velocityZ, horizontalAnchor,
                horizontalSpeed, anchorDistance, lookaheadDistance, currentSurfaceY);
        // The anchor's surface is read at the vehicle's own height; a null result means that
        // column is not loaded.
        Integer destinationSurface = loadedSurfaceY(level, horizontalAnchor, DwEntityRuntimeAccess.y(position));
        // Terrain counts as known only when every lateral sample in both scans and the destination
        // column were loaded.
        boolean terrainKnown = terrain.complete() && destinationSurface != null;
        // Because the scan starts from currentSurfaceY, this maximum is never below the ground
        // under the vehicle; an unloaded destination falls back to that same ground height.
        int lookaheadSurfaceY = Math.max(
                terrain.maximumSurfaceY(),
                destinationSurface == null ? currentSurfaceY : destinationSurface);

        // Without a home, the altitude policy gets the current ground height as the home height.
        double homeY = state.homePosition == null ? currentSurfaceY : DwEntityRuntimeAccess.y(state.homePosition);
        double targetY = targetPoint == null ? Double.NaN : DwEntityRuntimeAccess.y(targetPoint);
        // Six blocks below the build limit is the ceiling handed to the altitude policy.
        double maximumY = DwEntityRuntimeAccess.maxBuildHeight(level) - 6.0D;
        double desiredY = SuperbHelicopterFlightPolicy.cruiseAltitude(
                currentSurfaceY,
                lookaheadSurfaceY,
                homeY,
                targetY,
                targetPoint != null,
                maximumY);
        // The flight destination combines the anchor's horizontal coordinates with the computed
        // cruise altitude, so the vehicle's own height never feeds back into the target height.
        class_243 flightDestination = new class_243(
                DwEntityRuntimeAccess.x(horizontalAnchor),
                desiredY,
                DwEntityRuntimeAccess.z(horizontalAnchor));
        double dx = DwEntityRuntimeAccess.x(flightDestination) - DwEntityRuntimeAccess.x(position);
        double dz = DwEntityRuntimeAccess.z(flightDestination) - DwEntityRuntimeAccess.z(position);
        double horizontalDistanceSquared = dx * dx + dz * dz;
        double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
        double altitudeError = desiredY - DwEntityRuntimeAccess.y(position);
        // Closing speed is the horizontal velocity projected onto the direction to the
        // destination. For example, velocity (0, 0.5) with the goal straight along +Z gives 0.5,
        // moving directly away gives -0.5, and a goal within the epsilon gives 0.
        double closingSpeed = horizontalDistance <= DIRECTION_EPSILON ? 0.0D
                : (velocityX * dx + velocityZ * dz) / horizontalDistance;
        boolean hasMovementDestination = movementDestination != null;
        // A stationary vehicle only gets a horizontal goal once it has drifted more than 4 blocks
        // from its anchor, which stops it from chasing small offsets.
        boolean hasHorizontalGoal = geofenceReturn
                || hasMovementDestination
                || state.effectiveMode() == SuperbVehicleAiMode.STATIONARY && horizontalDistance > 4.0D;
        // The ceiling test runs once per tick, and its result decides both obstacle handling and
        // the collective command.
        boolean overheadClear = overheadClear(level, vehicle);
        // Clearance is measured from the bottom of the bounding box, both to the ground under the
        // vehicle and to the highest ground found ahead.
        double currentClearance = DwEntityRuntimeAccess.minY(vehicle.method_5829()) - currentSurfaceY;
        double predictedClearance = DwEntityRuntimeAccess.minY(vehicle.method_5829()) - lookaheadSurfaceY;

        // The takeoff latch is stored back on state each tick, and emergency climb is only
        // considered once takeoff has ended.
        state.helicopterTakeoffActive = SuperbHelicopterFlightPolicy.updateTakeoffState(
                currentClearance,
                state.helicopterTakeoffActive);
        boolean takeoff = state.helicopterTakeoffActive;
        boolean emergencyClimb = !takeoff && SuperbHelicopterFlightPolicy.needsEmergencyClimb(
                currentClearance,
                predictedClearance);

        double currentYaw = vehicle.method_36454();
        double desiredYaw = currentYaw;
        Double directYaw = null;
        if (hasHorizontalGoal && horizontalDistance > 4.0D) {
            // Heading uses atan2(-dx, dz), so a goal along +Z gives 0 degrees and a goal along -X
            // gives 90 degrees; corridorClear inverts this with -sin and cos.
            directYaw = Math.toDegrees(Math.atan2(-dx, dz));
            desiredYaw = directYaw;
        }
        // Unloaded terrain blocks movement unless the vehicle is taking off, and in that case no
        // corridor probing is done.
        boolean blocked = !takeoff && !terrainKnown;
        String obstacleReason = blocked ? "HELICOPTER_TERRAIN_UNLOADED" : "";
        if (hasHorizontalGoal && horizontalDistance > 4.0D && !takeoff && terrainKnown) {
            // Corridor length is the goal distance, raised to at least 5 and capped by the terrain
            // lookahead; for example a 40-block goal with a 25-block lookahead probes 25 blocks.
            double corridorDistance = Math.min(lookaheadDistance, Math.max(MIN_CORRIDOR_DISTANCE, horizontalDistance));
            Double clearYaw = selectClearYaw(level, vehicle, directYaw, altitudeError, corridorDistance);
            if (clearYaw == null) {
                blocked = true;
                desiredYaw = directYaw;
                // When every candidate heading hits something, the nose keeps the direct heading
                // and the ceiling test picks between climbing over and holding height.
                obstacleReason = overheadClear ? "HELICOPTER_OBSTACLE_CLIMB" : "HELICOPTER_OBSTACLE_ENCLOSED";
                // With room above, the altitude error is raised to at least 6 so the collective
                // climbs; when enclosed it is zeroed, so the vehicle neither climbs nor descends.
                altitudeError = overheadClear ? Math.max(altitudeError, 6.0D) : 0.0D;
            } else {
                desiredYaw = clearYaw;
                // Any chosen heading more than 1 degree off the direct one is reported as a
                // bypass, so only the offset candidates set this reason.
                if (Math.abs(SuperbHelicopterFlightPolicy.wrapDegrees(clearYaw - directYaw)) > 1.0D) {
                    obstacleReason = "HELICOPTER_OBSTACLE_BYPASS";
                }
            }
        } else if (!hasHorizontalGoal && targetPoint != null) {
            double targetDx = DwEntityRuntimeAccess.x(targetPoint) - DwEntityRuntimeAccess.x(position);
            double targetDz = DwEntityRuntimeAccess.z(targetPoint) - DwEntityRuntimeAccess.z(position);
            // With no goal but a target, the body yaws toward the target unless it sits within the
            // epsilon directly above or below.
            if (targetDx * targetDx + targetDz * targetDz > DIRECTION_EPSILON) {
                desiredYaw = Math.toDegrees(Math.atan2(-targetDx, targetDz));
            }
        }
        // With no target and a clear path, back up toward a nearby goal that lies well behind the nose
        // instead of turning around to face it.
        boolean reverseTravel = hasHorizontalGoal
                && targetPoint == null
                && !takeoff
                && !emergencyClimb
                && !blocked
                && horizontalDistance <= 80.0D
                && directYaw != null
                && Math.abs(SuperbHelicopterFlightPolicy.wrapDegrees(directYaw - currentYaw)) >= 110.0D;
        // Flipping by 180 degrees makes the tail face the goal. For example, with the nose at 0
        // and the goal at 150, the 150-degree error passes the 110 threshold and the desired yaw
        // becomes 330, equal to -30.
        if (reverseTravel) {
            desiredYaw = SuperbHelicopterFlightPolicy.wrapDegrees(desiredYaw + 180.0D);
        }
        // Speed planning and turning use this error, taken before any braking or body-attack
        // change to the heading.
        double navigationYawError = SuperbHelicopterFlightPolicy.wrapDegrees(desiredYaw - currentYaw);

        // The turning latch lets the vehicle stop and rotate in place before travel; it is reset
        // whenever there is no goal more than 4 blocks away.
        if (hasHorizontalGoal && horizontalDistance > 4.0D) {
            state.helicopterTurningActive = SuperbHelicopterFlightPolicy.shouldAlignBeforeTravel(
                    navigationYawError,
                    horizontalSpeed,
                    state.helicopterTurningActive);
        } else {
            state.helicopterTurningActive = false;
        }
        boolean turning = state.helicopterTurningActive;

        // Patrol-like modes are passed to the cruise speed policy as one flag.
        boolean patrolMovement = state.effectiveMode() == SuperbVehicleAiMode.AREA_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.WANDER
                || state.effectiveMode() == SuperbVehicleAiMode.ROUTE_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.PATROL;
        // Java binds && tighter than ||, so AREA_PATROL and WANDER always fly through their
        // waypoints, while ROUTE_PATROL and PATROL only do so when no patrol wait is pending; a
        // geofence return always ends in a stop.
        boolean flyThroughMovement = !geofenceReturn && hasMovementDestination && (
                state.effectiveMode() == SuperbVehicleAiMode.AREA_PATROL
                        || state.effectiveMode() == SuperbVehicleAiMode.WANDER
                        || (state.effectiveMode() == SuperbVehicleAiMode.ROUTE_PATROL
                        || state.effectiveMode() == SuperbVehicleAiMode.PATROL)
                        && state.patrolWaitTicks <= 0);
        // Any movement that is not fly-through must come to rest at its destination, and that
        // tells the speed planner to slow down on approach.
        boolean finalStopRequired = !flyThroughMovement;
        double cruiseSpeed = SuperbHelicopterFlightPolicy.horizontalSpeedLimit(
                state.movementSpeedPolicy,
                helicopterEngine.getSpeed());
        double navigationCruiseSpeed = SuperbHelicopterFlightPolicy.navigationCruiseSpeed(
                cruiseSpeed,
                targetPoint != null,
                patrolMovement,
                geofenceReturn);
        // The last argument asks for a hold whenever there is no goal, or the vehicle is taking
        // off, climbing, blocked or turning in place.
        double targetHorizontalSpeed = SuperbHelicopterFlightPolicy.plannedHorizontalSpeed(
                navigationCruiseSpeed,
                horizontalDistance,
                navigationYawError,
                finalStopRequired,
                !hasHorizontalGoal || takeoff || emergencyClimb || blocked || turning);
        // The commanded speed is ramped toward the planned speed across ticks rather than set
        // directly, and that ramped value drives the pitch.
        state.helicopterCommandedSpeed = SuperbHelicopterFlightPolicy.rampCommandedSpeed(
                state.helicopterCommandedSpeed,
                targetHorizontalSpeed);
        // A stop-required leg counts as final approach once its planned speed falls below three
        // quarters of cruise; for example, with a cruise of 1.0, any planned speed under 0.75
        // qualifies.
        boolean finalApproach = finalStopRequired
                && targetHorizontalSpeed < navigationCruiseSpeed * 0.75D;
        double flarePitch = SuperbHelicopterFlightPolicy.speedControlPitch(
                state.helicopterCommandedSpeed,
                horizontalSpeed,
                altitudeError);
        // Braking is detected from the pitch the speed controller would ask for at the current
        // ground speed: a strongly nose-up flare below -0.5 degrees during final approach.
        boolean braking = !takeoff
                && !emergencyClimb
                && !blocked
                && finalApproach
                && flarePitch < -0.5D;
        state.helicopterBrakingActive = braking;
        // While braking above 0.18 speed, the nose is aligned with the actual velocity, or turned
        // 180 degrees from it when reversing, so the flare opposes the real drift.
        if (braking && finalApproach && horizontalSpeed > 0.18D) {
            desiredYaw = Math.toDegrees(Math.atan2(-velocityX, velocityZ)) + (reverseTravel ? 180.0D : 0.0D);
            navigationYawError = SuperbHelicopterFlightPolicy.wrapDegrees(desiredYaw - currentYaw);
        }

        // Flight states are checked in priority order: takeoff, emergency climb, blocked and turn
        // all hold a level pitch, and only a free goal more than 4 blocks away uses
        // speed-controlled pitch.
        SuperbHelicopterFlightPolicy.FlightState flightState;
        double rawDesiredPitch;
        if (takeoff) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.TAKEOFF;
            rawDesiredPitch = 0.0D;
        } else if (emergencyClimb) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.EMERGENCY_CLIMB;
            rawDesiredPitch = 0.0D;
        } else if (blocked) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.BLOCKED;
            rawDesiredPitch = 0.0D;
        } else if (turning) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.TURN;
            rawDesiredPitch = 0.0D;
        } else if (hasHorizontalGoal && horizontalDistance > 4.0D) {
            // While braking, the controller sees the full ground speed; otherwise it sees only the
            // closing speed, floored at 0 so moving away is treated as standing still.
            double controlledSpeed = braking && finalApproach ? horizontalSpeed : Math.max(0.0D, closingSpeed);
            rawDesiredPitch = SuperbHelicopterFlightPolicy.speedControlPitch(
                    state.helicopterCommandedSpeed,
                    controlledSpeed,
                    altitudeError);
            if (braking) {
                flightState = SuperbHelicopterFlightPolicy.FlightState.BRAKE;
            } else if (geofenceReturn) {
                flightState = SuperbHelicopterFlightPolicy.FlightState.GEOFENCE_RETURN;
            } else {
                // A margin of 0.03 keeps the state from flickering between ACCELERATE and CRUISE
                // when the speed sits near the commanded value.
                flightState = horizontalSpeed + 0.03D < state.helicopterCommandedSpeed
                        ? SuperbHelicopterFlightPolicy.FlightState.ACCELERATE
                        : SuperbHelicopterFlightPolicy.FlightState.CRUISE;
            }
        } else if (geofenceReturn) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.GEOFENCE_RETURN;
            rawDesiredPitch = 0.0D;
        } else if (targetPoint != null) {
            flightState = SuperbHelicopterFlightPolicy.FlightState.HOVER;
            double targetDx = DwEntityRuntimeAccess.x(targetPoint) - DwEntityRuntimeAccess.x(position);
            double targetDz = DwEntityRuntimeAccess.z(targetPoint) - DwEntityRuntimeAccess.z(position);
            double targetHorizontal = Math.sqrt(targetDx * targetDx + targetDz * targetDz);
            rawDesiredPitch = SuperbHelicopterFlightPolicy.targetAimPitch(
                    DwEntityRuntimeAccess.y(targetPoint) - DwEntityRuntimeAccess.y(position),
                    targetHorizontal);
        } else {
            flightState = SuperbHelicopterFlightPolicy.FlightState.HOVER;
            rawDesiredPitch = 0.0D;
        }

        // Point the body so a fixed nose gun bears on the velocity-compensated target, within +/-12 degrees of pitch.
        boolean bodyAttack = false;
        // Body aiming only engages when the target matches the body channel's stable aim UUID, the
        // path is free and known, and the mode is STATIONARY, AREA_PATROL or WANDER.
        if (targetPoint != null
                && target.method_5667().equals(state.bodyWeaponChannel.aimStableTargetUuid)
                && !takeoff && !emergencyClimb && !blocked && terrainKnown && !geofenceReturn
                && (state.effectiveMode() == SuperbVehicleAiMode.STATIONARY
                || state.effectiveMode() == SuperbVehicleAiMode.AREA_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.WANDER)) {
            String key = state.bodyWeaponChannel.selectedWeaponName;
            GunData gun = vehicle.getGunData(key);
            if (gun != null && SuperbVehicleWeaponMount.from(gun) == SuperbVehicleWeaponMount.BODY_FIXED) {
                class_243 muzzle = vehicle.getShootPos(key, 1.0F);
                class_243 bore = vehicle.getShootVec(key, 1.0F);
                if (muzzle != null && bore != null
                        && DwEntityRuntimeAccess.lengthSquared(bore) > 1.0E-8D) {
                    // Six times the vehicle's own velocity is subtracted from the muzzle-to-target
                    // vector, which compensates for the helicopter's motion rather than the
                    // target's.
                    double aimX = DwEntityRuntimeAccess.x(targetPoint) - DwEntityRuntimeAccess.x(muzzle)
                            - velocityX * 6.0D;
                    double aimY = DwEntityRuntimeAccess.y(targetPoint) - DwEntityRuntimeAccess.y(muzzle)
                            - verticalSpeed * 6.0D;
                    double aimZ = DwEntityRuntimeAccess.z(targetPoint) - DwEntityRuntimeAccess.z(muzzle)
                            - velocityZ * 6.0D;
                    double distance = Math.hypot(aimX, aimZ);
                    // Pitch follows the negative-is-up convention: a target 4 blocks above at 40
                    // blocks range gives atan2(-4, 40), about -5.7 degrees.
                    double aimPitch = Math.toDegrees(Math.atan2(-aimY, distance));
                    // Targets closer than 16 blocks, or outside the 12-degree pitch band, leave
                    // the navigation pitch and yaw unchanged.
                    if (distance >= 16.0D && aimPitch >= -12.0D && aimPitch <= 12.0D) {
                        double borePitch = Math.toDegrees(Math.atan2(-DwEntityRuntimeAccess.y(bore),
                                Math.hypot(DwEntityRuntimeAccess.x(bore), DwEntityRuntimeAccess.z(bore))));
                        // The body is rotated by the gap between the aim and bore angles. For
                        // example, a current pitch of 2, an aim of -5.7 and a bore of 2 give -5.7;
                        // a bore tilted away from the hull shifts the result by that tilt.
                        rawDesiredPitch = Math.max(-12.0D,
                                Math.min(12.0D, vehicle.method_36455() + aimPitch - borePitch));
                        // Yaw is corrected the same way, by the wrapped difference between the aim
                        // heading and the bore heading, so a gun mounted off the nose axis still
                        // bears on the target.
                        desiredYaw = currentYaw + SuperbHelicopterFlightPolicy.wrapDegrees(
                                Math.toDegrees(Math.atan2(-aimX, aimZ))
                                        - Math.toDegrees(Math.atan2(-DwEntityRuntimeAccess.x(bore),
                                        DwEntityRuntimeAccess.z(bore))));
                        bodyAttack = true;
                    }
                }
            }
        }
        // A reversing helicopter moves tail-first, so the speed pitch is mirrored to push the
        // airframe backward.
        if (reverseTravel && !bodyAttack) {
            rawDesiredPitch = -rawDesiredPitch;
        }
        double yawError = SuperbHelicopterFlightPolicy.wrapDegrees(desiredYaw - currentYaw);
        // The body attack pitch is applied directly; every other pitch target is ramped.
        state.helicopterDesiredPitch = bodyAttack ? rawDesiredPitch
                : SuperbHelicopterFlightPolicy.rampPitchTarget(state.helicopterDesiredPitch, rawDesiredPitch);
        double desiredPitch = state.helicopterDesiredPitch;
        double pitchError = desiredPitch - vehicle.method_36455();
        // Only the yaw error is saved on state for later inspection; the pitch error exists only
        // in this call.
        state.lastNavigationYawError = (float) yawError;

        // The rotor value is floored at 0, so a negative synched rotation never flips the sign of
        // the yaw or pitch authority.
        double rotor = Math.max(0.0D, vehicle.getSynchedPropellerRot());
        boolean hoverNow = vehicle.getHoverMode();
        // The yaw authority grows with the engine's yaw speed and the rotor value and is halved in
        // hover mode.
        double mouseX = SuperbHelicopterFlightPolicy.nativeMouseDelta(
                yawError,
                1.0D,
                2.0D * helicopterEngine.getYawSpeed() * rotor * (hoverNow ? 0.5D : 1.0D),
                2.0D);
        // The pitch authority uses the engine's pitch speed and is cut to a fifth in hover mode.
        double mouseY = SuperbHelicopterFlightPolicy.nativeMouseDelta(
                pitchError,
                0.35D,
                1.5D * helicopterEngine.getPitchSpeed() * rotor * (hoverNow ? 0.2D : 1.0D),
                0.8D);

        // The collective bits come from the altitude error and vertical speed, with the tick
        // passed along, and take the takeoff, climb and ceiling state into account.
        short input = SuperbHelicopterFlightPolicy.collectiveInput(
                vehicle.getEngineStartOver(), altitudeError, verticalSpeed,
                overheadClear, takeoff, emergencyClimb, gameTick);
        boolean desiredHover = reverseTravel
                || turning
                || braking
                || SuperbHelicopterFlightPolicy.shouldUseHover(horizontalDistance, horizontalSpeed, hasHorizontalGoal,
                takeoff, emergencyClimb, blocked);
        // Bit 0x10 is set whenever the vehicle's hover mode differs from the wanted one, so the
        // request repeats every tick until the modes agree.
        if (vehicle.getHoverMode() != desiredHover) {
            input = (short) (input | 0x10);
        }

        // The arrival flag is computed every tick but marked eligible in the frame only when no
        // geofence return is active.
        boolean arrived = SuperbHelicopterFlightPolicy.arrived(
                horizontalDistanceSquared, altitudeError, horizontalSpeed, verticalSpeed);
        // The reported reasons follow a fixed priority: takeoff, unloaded terrain, terrain climb,
        // obstacle, geofence return, and an empty reason when none apply.
        if (takeoff) {
            state.setNavigationFailureReason("HELICOPTER_TAKEOFF");
        } else if (!terrainKnown) {
            state.setNavigationFailureReason("HELICOPTER_TERRAIN_UNLOADED");
        } else if (emergencyClimb) {
            state.setNavigationFailureReason("HELICOPTER_TERRAIN_CLIMB");
        } else if (!obstacleReason.isEmpty()) {
            state.setNavigationFailureReason(obstacleReason);
        } else if (geofenceReturn) {
            state.setNavigationFailureReason("HELICOPTER_GEOFENCE_RETURN");
        } else {
            state.setNavigationFailureReason("");
        }
        // The frame carries both the control outputs and the intermediate values used to reach
        // them, including clearances, speeds and yaw and pitch targets.
        return new ControlFrame(input, mouseX, mouseY, flightDestination, arrived,
                !geofenceReturn, flightState, desiredHover, horizontalSpeed,
                targetHorizontalSpeed, state.helicopterCommandedSpeed, verticalSpeed,
                closingSpeed, home.distance(), currentClearance, predictedClearance,
                lookaheadSurfaceY, currentYaw, desiredYaw, yawError, desiredPitch,
                altitudeError, terrainKnown, blocked);
    }

    /**
     * Zeroes the mouse input only for vehicles that pass supportsHelicopterMovement; null and
     * other vehicles are ignored.
     */
    public static void clearMouseInput(VehicleEntity vehicle) {
        if (supportsHelicopterMovement(vehicle)) {
            vehicle.mouseInput(0.0D, 0.0D);
        }
    }

    /**
     * AREA_PATROL and WANDER are the only modes that clamp the destination to the home radius and
     * use the geofence return latch.
     */
    private static boolean areaPatrolLeashEnabled(SuperbVehicleAiMode mode) {
        return mode == SuperbVehicleAiMode.AREA_PATROL || mode == SuperbVehicleAiMode.WANDER;
    }

    /**
     * Priority order: an explicit destination first, then home for a stationary vehicle, otherwise
     * the current position, which means no horizontal goal.
     */
    private static class_243 horizontalAnchor(class_243 position,
                                              SuperbVehicleAiState state,
                                              class_243 movementDestination) {
        if (movementDestination != null) return movementDestination;
        if (state.effectiveMode() == SuperbVehicleAiMode.STATIONARY && state.homePosition != null) {
            return state.homePosition;
        }
        return position;
    }

    /**
     * Outward speed is the horizontal velocity projected onto the home-to-vehicle direction. For
     * example, 30 blocks east of home with x velocity +0.2 gives distance 30 and outward speed
     * 0.2; heading back gives a negative value.
     */
    private static HomeMetrics homeMetrics(class_243 position,
                                           double velocityX,
                                           double velocityZ,
                                           class_243 home) {
        if (home == null) return new HomeMetrics(0.0D, 0.0D);
        double homeDx = DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(home);
        double homeDz = DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(home);
        double distance = Math.sqrt(homeDx * homeDx + homeDz * homeDz);
        double outwardSpeed = distance <= DIRECTION_EPSILON ? 0.0D
                : (velocityX * homeDx + velocityZ * homeDz) / distance;
        return new HomeMetrics(distance, outwardSpeed);
    }

    /**
     * Reads the surface height of the block column holding the position through method_8624 with
     * field_13203, with no loaded check.
     */
    private static int surfaceY(class_3218 level, class_243 position) {
        return level.method_8624(
                class_2902.class_2903.field_13203,
                (int) Math.floor(DwEntityRuntimeAccess.x(position)),
                (int) Math.floor(DwEntityRuntimeAccess.z(position)));
    }

    /**
     * Same column query as surfaceY, but it returns null when method_8477 rejects the block at the
     * sample height, and callers treat that null as unknown terrain.
     */
    private static Integer loadedSurfaceY(class_3218 level, class_243 position, double sampleY) {
        return loadedSurfaceY(level, DwEntityRuntimeAccess.x(position), sampleY, DwEntityRuntimeAccess.z(position));
    }

    private static Integer loadedSurfaceY(class_3218 level,
                                          double sampleX,
                                          double sampleY,
                                          double sampleZ) {
        int blockX = (int) Math.floor(sampleX);
        int blockY = (int) Math.floor(sampleY);
        int blockZ = (int) Math.floor(sampleZ);
        if (!level.method_8477(new class_2338(blockX, blockY, blockZ))) {
            return null;
        }
        return level.method_8624(class_2902.class_2903.field_13203, blockX, blockZ);
    }

    private static TerrainScan scanTerrain(class_3218 level,
                                           class_243 position,
                                           double velocityX,
                                           double velocityZ,
                                           class_243 horizontalAnchor,
                                           double horizontalSpeed,
                                           double anchorDistance,
                                           double lookaheadDistance,
                                           int currentSurfaceY) {
        // The scan is seeded with the ground under the vehicle and marked complete; each
        // directional pass can only raise the maximum or clear the flag.
        TerrainScan scan = new TerrainScan(currentSurfaceY, true);
        if (horizontalSpeed > DIRECTION_EPSILON) {
            scan = scanDirection(level, position, velocityX / horizontalSpeed,
                    velocityZ / horizontalSpeed, lookaheadDistance, scan);
        }
        if (anchorDistance > DIRECTION_EPSILON) {
            double anchorX = DwEntityRuntimeAccess.x(horizontalAnchor) - DwEntityRuntimeAccess.x(position);
            double anchorZ = DwEntityRuntimeAccess.z(horizontalAnchor) - DwEntityRuntimeAccess.z(position);
            // Along the goal direction the scan stops at the goal itself when that is nearer than
            // the lookahead, so terrain beyond the destination is ignored.
            double goalDistance = Math.min(lookaheadDistance, anchorDistance);
            scan = scanDirection(level, position, anchorX / anchorDistance,
                    anchorZ / anchorDistance, goalDistance, scan);
        }
        return scan;
    }

    private static TerrainScan scanDirection(class_3218 level,
                                             class_243 position,
                                             double directionX,
                                             double directionZ,
                                             double distance,
                                             TerrainScan initial) {
        int maximumSurface = initial.maximumSurfaceY();
        boolean complete = initial.complete();
        // The lateral vector is the direction turned 90 degrees and scaled to 2.5, giving the left
        // and right offsets for each sample.
        double lateralX = -directionZ * TERRAIN_LATERAL_OFFSET;
        double lateralZ = directionX * TERRAIN_LATERAL_OFFSET;
        // About one sample every 4 blocks, bounded to 3 to 12. For example, 30 blocks gives
        // ceil(7.5) = 8 points, or 24 height queries with the side offsets.
        int samples = Math.max(3, Math.min(MAX_TERRAIN_SAMPLES,
                (int) Math.ceil(distance / 4.0D)));
        for (int sample = 1; sample <= samples; sample++) {
            double progress = (double) sample / (double) samples;
            double centerX = DwEntityRuntimeAccess.x(position) + directionX * distance * progress;
            double centerZ = DwEntityRuntimeAccess.z(position) + directionZ * distance * progress;
            // Each point is read at its centre and at one offset to each side; one unloaded column
            // marks the whole scan incomplete, but the other samples still raise the maximum.
            for (int lateral = -1; lateral <= 1; lateral++) {
                Integer surface = loadedSurfaceY(level,
                        centerX + lateralX * lateral,
                        DwEntityRuntimeAccess.y(position),
                        centerZ + lateralZ * lateral);
                if (surface == null) {
                    complete = false;
                } else {
                    maximumSurface = Math.max(maximumSurface, surface);
                }
            }
        }
        return new TerrainScan(maximumSurface, complete);
    }

    /**
     * Returns the first candidate whose corridor is free, or null when all five are blocked; the
     * result is an unwrapped angle such as directYaw + 70.
     */
    private static Double selectClearYaw(class_3218 level,
                                         VehicleEntity vehicle,
                                         double directYaw,
                                         double altitudeError,
                                         double corridorDistance) {
        for (double offset : CORRIDOR_YAW_OFFSETS) {
            double candidate = directYaw + offset;
            if (corridorClear(level, vehicle, candidate, altitudeError, corridorDistance)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Slides the vehicle's bounding box along the heading in even steps and fails on the first
     * collision; the end of the path is always tested because the last step has progress 1.
     */
    private static boolean corridorClear(class_3218 level,
                                         VehicleEntity vehicle,
                                         double yaw,
                                         double altitudeError,
                                         double corridorDistance) {
        double radians = Math.toRadians(yaw);
        double directionX = -Math.sin(radians);
        double directionZ = Math.cos(radians);
        // Wanted climb is clamped to 0 through 6 and spread along the path. For example, an
        // altitude error of 10 becomes 6, so the box at the corridor's midpoint is raised by 3.
        double climb = Math.max(0.0D, Math.min(6.0D, altitudeError));
        class_238 body = vehicle.method_5829();
        // About one probe every 3 blocks, bounded to 3 to 16. For example, 20 blocks gives 7, 5
        // blocks gives 2 raised to 3, and 60 blocks is capped at 16.
        int samples = Math.max(3, Math.min(MAX_CORRIDOR_SAMPLES,
                (int) Math.ceil(corridorDistance / 3.0D)));
        for (int sample = 1; sample <= samples; sample++) {
            double progress = (double) sample / (double) samples;
            class_238 probe = DwEntityRuntimeAccess.move(
                    body,
                    directionX * corridorDistance * progress,
                    climb * progress,
                    directionZ * corridorDistance * progress);
            if (!DwEntityRuntimeAccess.noCollision(level, vehicle, probe)) {
                return false;
            }
        }
        return true;
    }

    private static boolean overheadClear(class_3218 level, VehicleEntity vehicle) {
        // Near the world ceiling the probe is skipped and overhead counts as closed, which stops
        // climbing within a few blocks of the build limit.
        if (vehicle.method_23318() + CEILING_PROBE_HEIGHT >= DwEntityRuntimeAccess.maxBuildHeight(level) - 2.0D) {
            return false;
        }
        return DwEntityRuntimeAccess.noCollision(
                level,
                vehicle,
                DwEntityRuntimeAccess.move(vehicle.method_5829(), 0.0D, CEILING_PROBE_HEIGHT, 0.0D));
    }

    /**
     * The public result of steer; arrivalEligible is false during a geofence return, and blocked
     * and terrainKnown report why movement is being held.
     */
    public record ControlFrame(short inputMask, double mouseX, double mouseY, class_243 flightDestination,
                               boolean arrived, boolean arrivalEligible,
                               SuperbHelicopterFlightPolicy.FlightState flightState, boolean hoverRequested,
                               double horizontalSpeed, double targetHorizontalSpeed,
                               double commandedHorizontalSpeed, double verticalSpeed, double closingSpeed,
                               double homeDistance, double currentClearance,
                               double predictedClearance, int lookaheadSurfaceY, double currentYaw,
                               double desiredYaw, double yawError, double desiredPitch,
                               double altitudeError, boolean terrainKnown, boolean blocked) {
        /**
         * Used for every early exit: zero input and mouse, no arrival, BLOCKED state with hover
         * requested, and terrain unknown.
         */
        static ControlFrame stopped(class_243 destination) {
            return new ControlFrame((short) 0, 0.0D, 0.0D, destination, false,
                    false, SuperbHelicopterFlightPolicy.FlightState.BLOCKED, true, 0.0D, 0.0D, 0.0D, 0.0D,
                    0.0D, 0.0D, 0.0D, 0.0D, 0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, true);
        }
    }

    /**
     * Horizontal distance from home and the rate of moving away from it, both zero when there is
     * no home.
     */
    private record HomeMetrics(double distance, double outwardSpeed) {
    }

    /**
     * Highest loaded surface seen so far, and whether every queried column was loaded.
     */
    private record TerrainScan(int maximumSurfaceY, boolean complete) {
    }
}
