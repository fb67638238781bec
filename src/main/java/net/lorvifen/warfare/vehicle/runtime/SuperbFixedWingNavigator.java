/*
 * Turns a fixed-wing vehicle's AI state and a movement or attack target into one tick of control
 * input. The public steer runs the private flight solver and, while the state's fixed-wing attack
 * run is active, passes that frame on to SuperbFixedWingAttackController. steerGunSupport runs the
 * same solver in gun-support mode. The solver picks a destination, scans terrain along the flight
 * path, and asks SuperbFixedWingFlightPolicy for altitude, flight state, pitch, roll and input
 * mask; it may also override heading and pitch to line up a body-fixed gun. Geofence,
 * flight-state, smoothed pitch and roll, climb-hold and failure-reason fields are written back
 * into SuperbVehicleAiState and carry over between calls, so the smoothing and the geofence flag
 * depend on repeated calls with the same state.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.List;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.runtime.SuperbFixedWingFlightPolicy.FlightState;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

public final class SuperbFixedWingNavigator {
    /**
     * Upper bound on forward sample points in scanTerrain; each point reads three columns, so one
     * scan does at most 60 surface lookups.
     */
    private static final int MAX_TERRAIN_SAMPLES = 20;
    /**
     * Sideways distance, in blocks, of the left and right columns sampled beside each forward
     * point.
     */
    private static final double TERRAIN_LATERAL_OFFSET = 5.0D;
    /**
     * A horizontal vector shorter than this counts as zero, so yaw and scan direction fall back to
     * the current yaw, the look vector or a fixed axis instead of dividing by a near-zero length.
     */
    private static final double DIRECTION_EPSILON = 1.0E-6D;

    private SuperbFixedWingNavigator() {
    }

    /**
     * True only for a non-null vehicle whose engine info is an EngineInfo.Aircraft but not an
     * EngineInfo.Tom6; the solver refuses every other vehicle with a stopped frame.
     */
    public static boolean supportsFixedWingMovement(VehicleEntity vehicle) {
        if (vehicle == null) {
            return false;
        }
        EngineInfo engineInfo = vehicle.getEngineInfo();
        return engineInfo instanceof EngineInfo.Aircraft && !(engineInfo instanceof EngineInfo.Tom6);
    }

    /**
     * Runs the flight solver, which treats an active attack run like gun-support flight, then lets
     * SuperbFixedWingAttackController reshape the movement frame while that run is active. With a
     * null state the run counts as inactive and the solver returns a stopped frame.
     */
    public static ControlFrame steer(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 movementTarget,
            class_1297 attackTarget,
            long simulationTime
    ) {
        boolean attackActive = state != null && state.fixedWingAttack.active();
        ControlFrame movement = steer(vehicle, state, movementTarget, attackTarget, simulationTime, attackActive);
        if (!attackActive) {
            return movement;
        }
        return SuperbFixedWingAttackController.steer(
                vehicle,
                state,
                attackTarget,
                movement,
                simulationTime
        );
    }

    /**
     * Package-private variant that runs the solver in gun-support mode every time and never hands
     * the frame to the attack controller.
     */
    static ControlFrame steerGunSupport(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 movementTarget,
            class_1297 attackTarget,
            long simulationTime
    ) {
        return steer(vehicle, state, movementTarget, attackTarget, simulationTime, true);
    }

    /**
     * @param gunSupportOnly true for gun-support flight and while a fixed-wing attack run is active.
     */
    private static ControlFrame steer(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 movementTarget,
            class_1297 attackTarget,
            long simulationTime,
            boolean gunSupportOnly
    ) {
        // Returns a stopped frame that keeps the movement target as its destination when the
        // vehicle or state is missing, the level is not a class_3218, the vehicle is a wreck, or
        // its engine is not a supported fixed-wing type. A reason is recorded only when there is a
        // state to hold it.
        if (vehicle == null || state == null || !(vehicle.method_37908() instanceof class_3218 level) || vehicle.isWreck() || !supportsFixedWingMovement(vehicle)) {
            if (state != null) {
                state.setNavigationFailureReason("FIXED_WING_MOVEMENT_UNAVAILABLE");
            }
            return ControlFrame.stopped(movementTarget);
        }

        // Only vehicles with an energy store are checked; an empty store returns a stopped frame
        // instead of steering without power.
        if (vehicle.hasEnergyStorage() && vehicle.getEnergy() <= 0) {
            state.setNavigationFailureReason("NO_ENGINE_ENERGY");
            return ControlFrame.stopped(movementTarget);
        }

        class_243 position = vehicle.method_19538();
        class_243 velocity = vehicle.method_18798();
        double velocityX = DwEntityRuntimeAccess.x(velocity);
        double velocityZ = DwEntityRuntimeAccess.z(velocity);
        // Horizontal speed sets both the terrain lookahead length and the scan direction.
        double horizontalSpeed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        double verticalSpeed = DwEntityRuntimeAccess.y(velocity);
        boolean explicitCommandDestination = movementTarget != null;
        // Destination priority is the explicit movement target, then the home position, then a
        // point 64 blocks ahead along the look vector at the current height.
        class_243 commandDestination = movementTarget != null
                ? movementTarget
                : state.homePosition != null ? state.homePosition : projectedAnchor(vehicle, position);
        // Zero when there is no home position, because horizontalDistance returns 0 for a null
        // point.
        double homeDistance = horizontalDistance(position, state.homePosition);
        boolean logicalPatrol = state.effectiveMode() == SuperbVehicleAiMode.AREA_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.WANDER;
        // The geofence applies only in area patrol or wander mode, with a home position set and no
        // attack run active; outside those cases any pending return is cancelled at once.
        boolean geofenceActive = logicalPatrol && state.homePosition != null && !state.fixedWingAttack.active();
        // Entry and release use two separate policy checks, and the flag persists in the state
        // between calls, so a return that has started continues until the release check passes.
        if (!geofenceActive) {
            state.fixedWingGeofenceReturnActive = false;
        } else if (state.fixedWingGeofenceReturnActive) {
            if (SuperbFixedWingFlightPolicy.shouldReleaseGeofenceReturn(homeDistance, state.guardRadius)) {
                state.fixedWingGeofenceReturnActive = false;
            }
        } else if (SuperbFixedWingFlightPolicy.shouldEnterGeofenceReturn(homeDistance, state.guardRadius)) {
            state.fixedWingGeofenceReturnActive = true;
        }
        boolean geofenceReturn = state.fixedWingGeofenceReturnActive;
        // During a geofence return the home position replaces any commanded destination.
        class_243 destination = geofenceReturn ? state.homePosition : commandDestination;
        double destinationDistance = horizontalDistance(position, destination);
        // Arrival and flight-state decisions use the distance to the commanded target even while a
        // geofence return redirects the heading; without a command they use the destination
        // distance.
        double commandDistance = explicitCommandDestination ? horizontalDistance(position, movementTarget) : destinationDistance;

        // Surface height straight below the aircraft; unlike the scanned samples, this column is
        // read without a loaded check.
        int currentTerrainTop = surfaceY(level, position);
        double lookahead = SuperbFixedWingFlightPolicy.terrainLookaheadDistance(horizontalSpeed);
        TerrainScan terrain = scanTerrain(
                level,
                vehicle,
                position,
                velocityX,
                velocityZ,
                horizontalSpeed,
                lookahead,
                currentTerrainTop
        );
        // Null when the destination column is not loaded; the loaded check uses the aircraft's
        // current Y, not the destination's.
        Integer destinationTerrainTop = loadedSurfaceY(level, destination, DwEntityRuntimeAccess.y(position));
        // Destination terrain is required only when the destination lies inside the lookahead, so
        // a distant unloaded destination does not make the terrain unknown.
        boolean destinationTerrainRequired = destinationDistance <= lookahead;
        boolean terrainKnown = terrain.complete() && (!destinationTerrainRequired || destinationTerrainTop != null);
        // Highest surface among the scan (which already includes the current column) and the
        // destination, or the current column again when the destination is unloaded. Example: scan
        // maximum 70 and destination top 85 give 85.
        int terrainTop = Math.max(
                terrain.maximumSurfaceY(),
                destinationTerrainTop == null ? currentTerrainTop : destinationTerrainTop
        );
        double requestedAltitude = destination == null ? Double.NaN : DwEntityRuntimeAccess.y(destination);
        boolean bombingMission = state.bombing.coordinateMission;
        // The altitude ceiling is 12 below the build limit, except that a coordinate bombing
        // mission may raise it to the requested altitude. Example: a build limit of 320 gives 308,
        // and a bombing destination at Y 330 raises it to 330.
        double maximumMapAltitude = bombingMission
                ? Math.max(DwEntityRuntimeAccess.maxBuildHeight(level) - 12.0D, requestedAltitude)
                : DwEntityRuntimeAccess.maxBuildHeight(level) - 12.0D;
        double desiredAltitude = SuperbFixedWingFlightPolicy.cruiseAltitude(
                currentTerrainTop,
                terrainTop,
                requestedAltitude,
                maximumMapAltitude
        );
        // Positive when the aircraft is below its desired altitude.
        double altitudeError = desiredAltitude - DwEntityRuntimeAccess.y(position);
        // Both clearances are measured from the bottom of the bounding box: currentClearance above
        // the column below, predictedClearance above the highest terrain ahead or at the
        // destination.
        double currentClearance = DwEntityRuntimeAccess.minY(vehicle.method_5829()) - currentTerrainTop;
        double predictedClearance = DwEntityRuntimeAccess.minY(vehicle.method_5829()) - terrainTop;
        // In gun-support mode a descent reduces predicted clearance by 32 times the sink rate; a
        // vertical speed of -0.5 subtracts 16, and climbing subtracts nothing.
        if (gunSupportOnly) {
            predictedClearance -= Math.max(0.0D, -verticalSpeed) * 32.0D;
        }
        // Arrival needs an explicit command, so home or forward-anchor destinations never count as
        // arrived.
        boolean arrived = explicitCommandDestination && SuperbFixedWingFlightPolicy.arrived(commandDistance, altitudeError);
        double loiterRadius = SuperbFixedWingFlightPolicy.loiterRadius(state.guardRadius);
        // Orbit when there is no command, or when arrived with no bombing run active. The pursuit
        // point is used only within 1.8 loiter radii, so a distant orbit centre is approached
        // directly first.
        boolean orbit = !explicitCommandDestination || arrived && !VehicleBombingRuntime.active(state);
        class_243 lateralTarget = destination;
        if (orbit && destinationDistance <= loiterRadius * 1.8D) {
            lateralTarget = loiterPursuitPoint(vehicle, position, destination, loiterRadius);
        }
        // Keeps the lateral target's X and Z but replaces its height with the desired altitude.
        class_243 movementCenter = new class_243(
                DwEntityRuntimeAccess.x(lateralTarget),
                desiredAltitude,
                DwEntityRuntimeAccess.z(lateralTarget)
        );
        double flightDeltaX = DwEntityRuntimeAccess.x(movementCenter) - DwEntityRuntimeAccess.x(position);
        double flightDeltaZ = DwEntityRuntimeAccess.z(movementCenter) - DwEntityRuntimeAccess.z(position);
        double horizontalDistance = Math.sqrt(flightDeltaX * flightDeltaX + flightDeltaZ * flightDeltaZ);
        double currentYaw = vehicle.method_36454();
        // atan2(-dx, dz) gives 0 degrees for a target due +Z and -90 for one due +X; when the
        // centre is straight above or below, the current yaw is kept.
        double desiredYaw = horizontalDistance <= DIRECTION_EPSILON
                ? currentYaw
                : Math.toDegrees(Math.atan2(-flightDeltaX, flightDeltaZ));
        double yawError = SuperbFixedWingFlightPolicy.wrapDegrees(desiredYaw - currentYaw);
        FlightState flightState = SuperbFixedWingFlightPolicy.selectState(
                vehicle.getEngineStartOver(),
                vehicle.method_24828(),
                currentClearance,
                predictedClearance,
                terrainKnown,
                altitudeError,
                commandDistance,
                explicitCommandDestination
        );
        // The entry tick is reset only when the state actually changes, so fixedWingStateSinceTick
        // marks when the current state began.
        if (flightState != state.fixedWingFlightState) {
            state.fixedWingFlightState = flightState;
            state.fixedWingStateSinceTick = simulationTime;
        }
        double desiredPitch = SuperbFixedWingFlightPolicy.desiredPitch(
                flightState,
                altitudeError,
                verticalSpeed
        );
        // The attack target is aimed at only when its UUID matches the body weapon channel's
        // stable aim target and the mode is stationary, area patrol or wander; otherwise aimPoint
        // stays null and no body attack is tried.
        class_243 aimPoint = attackTarget != null
                && attackTarget.method_5667().equals(state.bodyWeaponChannel.aimStableTargetUuid)
                && (state.effectiveMode() == SuperbVehicleAiMode.STATIONARY
                || state.effectiveMode() == SuperbVehicleAiMode.AREA_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.WANDER)
                ? SuperbVehicleTargeting.aimPoint(attackTarget)
                : null;
        boolean bodyAttack = false;
        // An active bombing run suppresses the body attack; otherwise the policy decides from
        // flight state, geometry, clearance, terrain and geofence whether aiming is allowed, with
        // a separate check for gun-support flight.
        if (aimPoint != null && !VehicleBombingRuntime.active(state)) {
            double aimX = DwEntityRuntimeAccess.x(aimPoint) - DwEntityRuntimeAccess.x(position);
            double aimZ = DwEntityRuntimeAccess.z(aimPoint) - DwEntityRuntimeAccess.z(position);
            double aimHorizontal = Math.sqrt(aimX * aimX + aimZ * aimZ);
            double aimHeight = DwEntityRuntimeAccess.y(aimPoint) - DwEntityRuntimeAccess.y(position);
            bodyAttack = gunSupportOnly
                    ? SuperbFixedWingFlightPolicy.canAimSupportGun(
                    flightState,
                    aimHorizontal,
                    aimHeight,
                    currentClearance,
                    predictedClearance,
                    terrainKnown,
                    geofenceReturn
            )
                    : SuperbFixedWingFlightPolicy.canAimBodyWeapon(
                    flightState,
                    aimHorizontal,
                    aimHeight,
                    currentClearance,
                    predictedClearance,
                    terrainKnown,
                    geofenceReturn
            );
            if (bodyAttack) {
                // First guess points the nose straight at the aim point; a target above gives a
                // negative pitch. Gun support clamps this pitch to -12..35 degrees, while the body
                // weapon takes the policy's pitch.
                desiredYaw = Math.toDegrees(Math.atan2(-aimX, aimZ));
                yawError = SuperbFixedWingFlightPolicy.wrapDegrees(desiredYaw - currentYaw);
                desiredPitch = gunSupportOnly
                        ? Math.max(-12.0D, Math.min(35.0D, Math.toDegrees(Math.atan2(-aimHeight, aimHorizontal))))
                        : SuperbFixedWingFlightPolicy.bodyWeaponPitch(aimHeight, aimHorizontal);
                // Gun support tries every allowed weapon in order, the body channel only its
                // selected weapon; List.copyOf makes the loop iterate over a snapshot of the
                // allowed list.
                List<String> listedGuns = gunSupportOnly
                        ? List.copyOf(state.allowedWeapons)
                        : List.of(state.bodyWeaponChannel.selectedWeaponName);
                // The first body-fixed gun that has a shoot position and a non-zero shoot vector
                // refines the aim and ends the loop; if none qualifies, the straight-at-target aim
                // stays.
                for (String gunName : listedGuns) {
                    GunData gun = vehicle.getGunData(gunName);
                    if (gun == null || SuperbVehicleWeaponMount.from(gun) != SuperbVehicleWeaponMount.BODY_FIXED) {
                        continue;
                    }
                    class_243 shootPos = vehicle.getShootPos(gunName, 1.0F);
                    class_243 localVec3 = vehicle.getShootVec(gunName, 1.0F);
                    if (shootPos == null || localVec3 == null || DwEntityRuntimeAccess.lengthSquared(localVec3) < 1.0E-8D) {
                        continue;
                    }
                    // The target offset is taken from the muzzle, minus six times the aircraft's
                    // current velocity, so the aim allows for the aircraft's own movement.
                    class_243 motion = vehicle.method_18798();
                    double targetRelativeX = DwEntityRuntimeAccess.x(aimPoint)
                            - DwEntityRuntimeAccess.x(shootPos)
                            - DwEntityRuntimeAccess.x(motion) * 6.0D;
                    double targetRelativeY = DwEntityRuntimeAccess.y(aimPoint)
                            - DwEntityRuntimeAccess.y(shootPos)
                            - DwEntityRuntimeAccess.y(motion) * 6.0D;
                    double targetRelativeZ = DwEntityRuntimeAccess.z(aimPoint)
                            - DwEntityRuntimeAccess.z(shootPos)
                            - DwEntityRuntimeAccess.z(motion) * 6.0D;
                    double desiredLocalPitch = Math.toDegrees(
                            Math.atan2(-targetRelativeY, Math.hypot(targetRelativeX, targetRelativeZ))
                    );
                    double actualLocalPitch = Math.toDegrees(
                            Math.atan2(
                                    -DwEntityRuntimeAccess.y(localVec3),
                                    Math.hypot(DwEntityRuntimeAccess.x(localVec3), DwEntityRuntimeAccess.z(localVec3))
                            )
                    );
                    // Corrects the airframe pitch by the gap between the wanted angle and the
                    // gun's current angle, because the shoot vector's pitch can differ from the
                    // airframe's. Body weapons clamp to -8..13, gun support to -12..35. Example:
                    // airframe 2, wanted 10, gun at 4 gives 8.
                    desiredPitch = Math.max(
                            gunSupportOnly ? -12.0D : -8.0D,
                            Math.min(
                                    gunSupportOnly ? 35.0D : 13.0D,
                                    vehicle.method_36455() + desiredLocalPitch - actualLocalPitch
                            )
                    );
                    // Same correction for yaw: turn from the current heading by the wrapped gap
                    // between the target's bearing from the muzzle and the gun's own bearing.
                    double targetYaw = Math.toDegrees(Math.atan2(-targetRelativeX, targetRelativeZ));
                    double actualYaw = Math.toDegrees(
                            Math.atan2(-DwEntityRuntimeAccess.x(localVec3), DwEntityRuntimeAccess.z(localVec3))
                    );
                    desiredYaw = currentYaw + SuperbFixedWingFlightPolicy.wrapDegrees(targetYaw - actualYaw);
                    yawError = SuperbFixedWingFlightPolicy.wrapDegrees(desiredYaw - currentYaw);
                    break;
                }
                // During a body attack the movement centre moves over the aim point, still at the
                // desired altitude.
                movementCenter = new class_243(
                        DwEntityRuntimeAccess.x(aimPoint),
                        desiredAltitude,
                        DwEntityRuntimeAccess.z(aimPoint)
                );
            }
        }
        // The bombing runtime receives the pitch chosen so far, including any body-attack
        // override, and returns the pitch that is actually used.
        desiredPitch = VehicleBombingRuntime.flightPitch(
                vehicle,
                state,
                flightState,
                terrainKnown,
                geofenceReturn,
                currentClearance,
                predictedClearance,
                verticalSpeed,
                desiredPitch,
                simulationTime
        );
        double desiredRoll = SuperbFixedWingFlightPolicy.desiredRoll(yawError, flightState);
        // Stored pitch moves toward its target by at most 1 degree per call, or 3 during a
        // gun-support emergency climb; a body attack sets it at once so the aim pitch takes effect
        // immediately. Example: stored 0, target 10 gives 1. Roll moves by at most 2 per call.
        state.fixedWingDesiredPitch = bodyAttack
                ? desiredPitch
                : approach(
                state.fixedWingDesiredPitch,
                desiredPitch,
                gunSupportOnly && flightState == FlightState.EMERGENCY_CLIMB
                        ? 3.0D
                        : 1.0D
        );
        state.fixedWingDesiredRoll = approach(
                state.fixedWingDesiredRoll,
                desiredRoll,
                2.0D
        );
        // Errors are taken against the smoothed targets stored in the state, not the raw ones.
        double pitchError = state.fixedWingDesiredPitch - vehicle.method_36455();
        double rollErrorForInput = state.fixedWingDesiredRoll - vehicle.getRoll();
        double mouseX = SuperbFixedWingFlightPolicy.lateralControlAxis(
                vehicle.method_24828(),
                yawError,
                rollErrorForInput
        );
        double mouseY = SuperbFixedWingFlightPolicy.controlAxis(
                pitchError,
                1.0D,
                10.0D
        );
        // Airborne, the lateral axis is scaled by 4; the pitch axis is always scaled by 12. In a
        // body attack outside gun support both axes are replaced: yaw error drives the lateral
        // axis directly and bodyPitchInput drives the vertical one.
        if (!vehicle.method_24828()) {
            mouseX *= 4.0D;
        }
        mouseY *= 12.0D;
        if (bodyAttack && !gunSupportOnly) {
            mouseX = SuperbFixedWingFlightPolicy.controlAxis(
                    yawError,
                    0.1D,
                    8.0D
            ) * 4.0D;
            mouseY = SuperbFixedWingFlightPolicy.bodyPitchInput(pitchError);
        }
        // The climb-hold ceiling sits 16 above the larger of the build limit and the desired
        // altitude. Example: build limit 320 and desired altitude 200 give 336.
        double fixedWingUnloadedCeiling = Math.max(
                DwEntityRuntimeAccess.maxBuildHeight(level) + 16.0D,
                desiredAltitude + 16.0D
        );
        // The hold flag is fed back into the policy on each call. While it holds, pitch input and
        // the stored pitch target are zeroed and bit 0x100 is cleared from the input mask below.
        state.fixedWingUnloadedClimbHold = SuperbFixedWingFlightPolicy.holdUnloadedClimb(
                state.fixedWingUnloadedClimbHold,
                terrainKnown,
                DwEntityRuntimeAccess.y(position),
                verticalSpeed,
                fixedWingUnloadedCeiling
        );
        if (state.fixedWingUnloadedClimbHold) {
            mouseY = 0.0D;
            state.fixedWingDesiredPitch = 0.0D;
        }

        // This cast cannot fail here, because the entry guard accepted only EngineInfo.Aircraft
        // engines.
        EngineInfo.Aircraft aircraftEngine = (EngineInfo.Aircraft) vehicle.getEngineInfo();
        // Gear counts as up only on aircraft that have gear, only while airborne, and only when
        // the synced gear rotation is at or below 0.001.
        boolean gearUp = aircraftEngine.getHasGear()
                && !vehicle.method_24828()
                && vehicle.getSynchedGearRot() <= 0.001F;
        short inputMask = SuperbFixedWingFlightPolicy.inputMask(flightState, gearUp);
        // During the ground roll, a heading error above 28 degrees clears bit 0x100 of the mask.
        if (flightState == FlightState.GROUND_ROLL
                && Math.abs(yawError) > 28.0D) {
            inputMask &= ~0x100;
        }
        if (state.fixedWingUnloadedClimbHold) {
            inputMask &= ~0x100;
        }
        state.lastNavigationYawError = (float) yawError;
        // The first matching case sets the reason, in this order: engine start, takeoff roll,
        // takeoff, climb hold, unloaded terrain, emergency climb, geofence return, attack run; the
        // last branch passes an empty string.
        if (flightState == FlightState.STARTUP) {
            state.setNavigationFailureReason("FIXED_WING_ENGINE_START");
        } else if (flightState == FlightState.GROUND_ROLL) {
            state.setNavigationFailureReason("FIXED_WING_TAKEOFF_ROLL");
        } else if (flightState == FlightState.TAKEOFF) {
            state.setNavigationFailureReason("FIXED_WING_TAKEOFF");
        } else if (state.fixedWingUnloadedClimbHold) {
            state.setNavigationFailureReason("FIXED_WING_UNLOADED_CLIMB_HOLD");
        } else if (!terrainKnown) {
            state.setNavigationFailureReason("FIXED_WING_TERRAIN_UNLOADED");
        } else if (flightState == FlightState.EMERGENCY_CLIMB) {
            state.setNavigationFailureReason("FIXED_WING_TERRAIN_CLIMB");
        } else if (geofenceReturn) {
            state.setNavigationFailureReason("FIXED_WING_GEOFENCE_RETURN");
        } else if (bodyAttack) {
            state.setNavigationFailureReason("FIXED_WING_ATTACK_RUN");
        } else {
            state.setNavigationFailureReason("");
        }
        // Arrival only counts outside a geofence return and over loaded terrain.
        boolean logicalPatrolSettled = !geofenceReturn && terrainKnown;
        // The frame reports the smoothed pitch and roll targets, and the highest scanned terrain
        // under the field name lookaheadSurfaceY.
        return new ControlFrame(
                inputMask,
                mouseX,
                mouseY,
                movementCenter,
                arrived,
                logicalPatrolSettled,
                flightState,
                horizontalSpeed,
                verticalSpeed,
                homeDistance,
                currentClearance,
                predictedClearance,
                terrainTop,
                currentYaw,
                desiredYaw,
                yawError,
                state.fixedWingDesiredPitch,
                state.fixedWingDesiredRoll,
                altitudeError,
                terrainKnown,
                geofenceReturn
        );
    }

    /**
     * Zeroes mouse input only on supported fixed-wing vehicles; a null vehicle falls through
     * because supportsFixedWingMovement returns false.
     */
    public static void clearMouseInput(VehicleEntity vehicle) {
        if (supportsFixedWingMovement(vehicle)) {
            vehicle.mouseInput(0.0D, 0.0D);
        }
    }

    /**
     * Point 64 times the look vector's horizontal part ahead, at the current height. That part is
     * not renormalized, so a steep look shortens the distance: a horizontal length of 0.5 gives 32
     * blocks.
     */
    private static class_243 projectedAnchor(VehicleEntity vehicle, class_243 position) {
        class_243 look = vehicle.method_5828(1.0F);
        return new class_243(
                DwEntityRuntimeAccess.x(position) + DwEntityRuntimeAccess.x(look) * 64.0D,
                DwEntityRuntimeAccess.y(position),
                DwEntityRuntimeAccess.z(position) + DwEntityRuntimeAccess.z(look) * 64.0D
        );
    }

    /**
     * Targets a point one loiter radius out from the centre on the aircraft's side plus one radius
     * along the tangent, so chasing it keeps turning the aircraft around the centre. Example:
     * aircraft due +X of the centre, radius 40, even entity id: radial (1,0), tangent (0,1),
     * target at centre + (40,40).
     */
    private static class_243 loiterPursuitPoint(
            VehicleEntity vehicle,
            class_243 position,
            class_243 center,
            double loiterRadius
    ) {
        double radialX = DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(center);
        double radialZ = DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(center);
        double radialLength = Math.sqrt(radialX * radialX + radialZ * radialZ);
        // Directly over the centre, the look vector supplies the radial direction; if that is
        // vertical too, +Z is used.
        if (radialLength <= DIRECTION_EPSILON) {
            class_243 look = vehicle.method_5828(1.0F);
            radialX = DwEntityRuntimeAccess.x(look);
            radialZ = DwEntityRuntimeAccess.z(look);
            radialLength = Math.sqrt(radialX * radialX + radialZ * radialZ);
        }
        if (radialLength <= DIRECTION_EPSILON) {
            radialX = 0.0D;
            radialZ = 1.0D;
            radialLength = 1.0D;
        }
        radialX /= radialLength;
        radialZ /= radialLength;
        // Even entity ids circle one way and odd ids the other; floorMod keeps negative ids in the
        // 0 or 1 range.
        double clockwise = Math.floorMod(vehicle.method_5628(), 2) == 0 ? 1.0D : -1.0D;
        double tangentX = -radialZ * clockwise;
        double tangentZ = radialX * clockwise;
        return new class_243(
                DwEntityRuntimeAccess.x(center) + radialX * loiterRadius + tangentX * loiterRadius,
                DwEntityRuntimeAccess.y(center),
                DwEntityRuntimeAccess.z(center) + radialZ * loiterRadius + tangentZ * loiterRadius
        );
    }

    /**
     * Samples terrain ahead along the velocity direction, or the look direction when nearly
     * stationary, in three columns per step: the centre line and 5 blocks to each side. Returns
     * the highest loaded surface, starting from initialTop, and whether every sampled column was
     * loaded.
     */
    private static TerrainScan scanTerrain(
            class_3218 level,
            VehicleEntity vehicle,
            class_243 position,
            double velocityX,
            double velocityZ,
            double horizontalSpeed,
            double lookahead,
            int initialTop
    ) {
        double directionX;
        double directionZ;
        if (horizontalSpeed > DIRECTION_EPSILON) {
            directionX = velocityX / horizontalSpeed;
            directionZ = velocityZ / horizontalSpeed;
        } else {
            class_243 look = vehicle.method_5828(1.0F);
            double lookHorizontal = Math.sqrt(
                    DwEntityRuntimeAccess.x(look) * DwEntityRuntimeAccess.x(look)
                            + DwEntityRuntimeAccess.z(look) * DwEntityRuntimeAccess.z(look)
            );
            // When the aircraft is stationary and looking straight up or down there is no
            // direction to scan, so only the initial height is returned and the scan counts as
            // complete.
            if (lookHorizontal <= DIRECTION_EPSILON) {
                return new TerrainScan(initialTop, true);
            }
            directionX = DwEntityRuntimeAccess.x(look) / lookHorizontal;
            directionZ = DwEntityRuntimeAccess.z(look) / lookHorizontal;
        }

        int maximumTop = initialTop;
        boolean complete = true;
        double lateralX = -directionZ * TERRAIN_LATERAL_OFFSET;
        double lateralZ = directionX * TERRAIN_LATERAL_OFFSET;
        // One step per 6 blocks of lookahead, clamped to 5..20. Example: a lookahead of 45 gives
        // ceil(7.5) = 8 steps spaced 5.625 blocks apart, and 150 gives 20.
        int steps = Math.max(5, Math.min(MAX_TERRAIN_SAMPLES, (int) Math.ceil(lookahead / 6.0D)));
        for (int step = 1; step <= steps; step++) {
            // Steps run from 1 to steps, so the last sample lands at the full lookahead and none
            // sits at the aircraft itself.
            double progress = (double) step / steps;
            double sampleX = DwEntityRuntimeAccess.x(position) + directionX * lookahead * progress;
            double sampleZ = DwEntityRuntimeAccess.z(position) + directionZ * lookahead * progress;
            for (int lateral = -1; lateral <= 1; lateral++) {
                Integer sampleTop = loadedSurfaceY(
                        level,
                        sampleX + lateralX * lateral,
                        DwEntityRuntimeAccess.y(position),
                        sampleZ + lateralZ * lateral
                );
                // An unloaded column marks the scan incomplete but does not stop it; loaded
                // columns still raise the maximum.
                if (sampleTop == null) {
                    complete = false;
                } else {
                    maximumTop = Math.max(maximumTop, sampleTop);
                }
            }
        }
        return new TerrainScan(maximumTop, complete);
    }

    /**
     * Floors X and Z to block coordinates and queries the field_13203 heightmap without any loaded
     * check.
     */
    private static int surfaceY(class_3218 level, class_243 position) {
        return level.method_8624(
                class_2902.class_2903.field_13203,
                (int) Math.floor(DwEntityRuntimeAccess.x(position)),
                (int) Math.floor(DwEntityRuntimeAccess.z(position))
        );
    }

    private static Integer loadedSurfaceY(class_3218 level, class_243 position, double y) {
        return loadedSurfaceY(level, DwEntityRuntimeAccess.x(position), y, DwEntityRuntimeAccess.z(position));
    }

    /**
     * Returns null when method_8477 rejects the floored block position at the given Y; otherwise
     * it runs the same heightmap query as surfaceY.
     */
    private static Integer loadedSurfaceY(class_3218 level, double x, double y, double z) {
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y);
        int blockZ = (int) Math.floor(z);
        if (!level.method_8477(new class_2338(blockX, blockY, blockZ))) {
            return null;
        }
        return level.method_8624(class_2902.class_2903.field_13203, blockX, blockZ);
    }

    /**
     * Ignores Y; a null point on either side yields 0 instead of throwing.
     */
    private static double horizontalDistance(class_243 first, class_243 second) {
        if (first == null || second == null) {
            return 0.0D;
        }
        double dx = DwEntityRuntimeAccess.x(first) - DwEntityRuntimeAccess.x(second);
        double dz = DwEntityRuntimeAccess.z(first) - DwEntityRuntimeAccess.z(second);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Moves current toward target by at most maxDelta without overshooting. Non-finite inputs
     * become 0, so a NaN stored pitch or roll restarts from level. Example: current 5, target -3,
     * maxDelta 2 gives 3.
     */
    private static double approach(double current, double target, double maxDelta) {
        if (!Double.isFinite(current)) {
            current = 0.0D;
        }
        if (!Double.isFinite(target)) {
            target = 0.0D;
        }
        if (target > current) {
            return Math.min(target, current + maxDelta);
        }
        return Math.max(target, current - maxDelta);
    }

    /**
     * Highest surface seen by the scan, and whether every sampled column was loaded.
     */
    private record TerrainScan(int maximumSurfaceY, boolean complete) {
    }

    /**
     * One tick of output: the input mask and mouse axes, plus the navigation values they were
     * derived from.
     */
    public record ControlFrame(
            short inputMask,
            double mouseX,
            double mouseY,
            class_243 flightDestination,
            boolean arrived,
            boolean arrivalEligible,
            FlightState flightState,
            double horizontalSpeed,
            double verticalSpeed,
            double homeDistance,
            double currentClearance,
            double predictedClearance,
            int lookaheadSurfaceY,
            double currentYaw,
            double desiredYaw,
            double yawError,
            double desiredPitch,
            double desiredRoll,
            double altitudeError,
            boolean terrainKnown,
            boolean geofenceReturn
    ) {
        /**
         * Neutral frame for the refusal paths: zero inputs, STARTUP state, terrain unknown and
         * never arrived, with the given target, which may be null, kept as the destination.
         */
        static ControlFrame stopped(class_243 target) {
            return new ControlFrame(
                    (short) 0,
                    0.0D,
                    0.0D,
                    target,
                    false,
                    false,
                    FlightState.STARTUP,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    false,
                    false
            );
        }
    }
}
