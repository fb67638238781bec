/*
 * Drives a fixed-wing vehicle through gun or bombing runs against a ground target, layered over
 * the navigator's control output. prepare checks the vehicle and target, picks a weapon and arms a
 * run in state.fixedWingAttack. retain re-checks each tick whether that run may continue. steer
 * then advances the phase machine (TURN, EXTEND, ENTRY, ATTACK, EGRESS) and replaces the
 * navigator's yaw and pitch inputs. Every failed check calls finish, which clears the run and
 * starts a 100-tick cooldown.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.SeekType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.minecraft.class_1297;
import net.minecraft.class_243;

final class SuperbFixedWingAttackController {
    private SuperbFixedWingAttackController() {
    }

    /**
     * Only these roaming or holding orders allow attack runs; every other effective mode returns
     * false.
     */
    static boolean combatOrder(SuperbVehicleAiState state) {
        return switch (state.effectiveMode()) {
            case PATROL, ROUTE_PATROL, AREA_PATROL, WANDER, STATIONARY -> true;
            default -> false;
        };
    }

    /**
     * Gate shared by prepare and retain. The AI must be running and not suspended or retreating,
     * with no reaction destination. The vehicle must be airborne and not a wreck, able to fly
     * fixed-wing, autonomously controlled, and holding energy if it stores any.
     */
    private static boolean available(VehicleEntity vehicle, SuperbVehicleAiState state) {
        return state.enabled && state.runnable() && !state.globalAiSuspended
                && !state.suspendedForPassenger
                && combatOrder(state)
                && !state.combatRetreatActive
                && state.combatMovementMode != SuperbVehicleCombatMovementMode.RETREAT
                && state.reactions.destination == null
                && !vehicle.isWreck() && !vehicle.method_24828()
                && SuperbFixedWingNavigator.supportsFixedWingMovement(vehicle)
                && SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)
                && (!vehicle.hasEnergyStorage() || vehicle.getEnergy() > 0);
    }

    /**
     * A weapon qualifies if it exists, passes reaction eligibility and may still have ammunition.
     * A bomb run then needs bombing enabled and a bomb. A gun run needs a body-fixed, non-bomb
     * weapon without seeking, because steer aims it by pointing the airframe.
     */
    private static boolean usable(VehicleEntity vehicle, SuperbVehicleAiState state,
            String key, boolean bomb) {
        GunData gun = vehicle.getGunData(key);
        if (gun == null
                || !SuperbVehicleWeaponController.reactionWeaponEligible(vehicle, state,
                key, gun, state.weaponRuleLookup().find(key))
                || !SuperbVehicleAmmoController.hasAmmunitionPotential(state, key, gun)) {
            return false;
        }
        if (bomb) {
            return state.gimmicks.bombing().enabled() && VehicleBombingRuntime.isBomb(gun);
        }
        SeekType seek = gun.get(GunProp.SEEK_TYPE);
        return SuperbVehicleWeaponMount.from(gun) == SuperbVehicleWeaponMount.BODY_FIXED
                && !VehicleBombingRuntime.isBomb(gun)
                && (seek == null || seek == SeekType.NONE);
    }

    /**
     * The guard radius limits targets only in AREA_PATROL and WANDER with a home set. For example,
     * a 128 radius rejects a target 150 blocks away horizontally, while other modes accept it.
     */
    static boolean inTargetArea(SuperbVehicleAiState state, class_243 target) {
        return state.homePosition == null
                || (state.effectiveMode() != SuperbVehicleAiMode.AREA_PATROL
                && state.effectiveMode() != SuperbVehicleAiMode.WANDER)
                || horizontal(target, state.homePosition) <= state.guardRadius;
    }

    /**
     * Returns whether the active run may continue, finishing it otherwise. A run ends when
     * availability lapses, the order changes, the target differs, 1200 ticks pass or the weapon
     * stops qualifying. It also ends when the target or the plane leaves the envelope measured
     * from the anchor where the run began.
     */
    static boolean retain(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long tick) {
        SuperbFixedWingAttackState a = state.fixedWingAttack;
        if (!a.active()) return false;
        if (!available(vehicle, state)
                || a.mode != state.effectiveMode()
                || target == null || !target.method_5667().equals(a.target)
                || tick - a.startedTick > 1200L
                || !usable(vehicle, state, a.weapon, a.bombing)
                || !inTargetArea(state, target.method_19538())
                || horizontal(target.method_19538(), a.anchor) > state.acquisitionRange
                || horizontal(vehicle.method_19538(), a.anchor) > a.radius
                || !SuperbVehicleTargeting.validAttackTarget(vehicle, state, target,
                a.radius + state.acquisitionRange)) {
            a.finish(tick); return false;
        }
        // Line of sight is sampled every 20 ticks rather than every tick; more than 600 ticks
        // without sight ends the run.
        if (tick >= a.nextVisibilityTick) {
            a.nextVisibilityTick = tick + 20L;
            if (SuperbVehicleTargeting.attackVisualLine(vehicle, target)) a.lastVisibleTick = tick;
        }
        if (tick - a.lastVisibleTick > 600L) { a.finish(tick); return false; }
        return true;
    }

    static void prepare(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long tick) {
        SuperbFixedWingAttackState a = state.fixedWingAttack;
        // A live run that survives retain is kept. A run that retain ends cannot restart in the
        // same call, because finish has just pushed readyTick 100 ticks ahead.
        if (a.active() && retain(vehicle, state, target, tick)) return;
        // Targets classified as air vehicles never start a run.
        if (!available(vehicle, state) || target == null || tick < a.readyTick
                || SuperbVehicleTargetClassifier.classify(target) == SuperbVehicleWeaponRule.TargetKind.AIR_VEHICLE
                || !inTargetArea(state, target.method_19538())) return;
        String chosen = ""; int priority = Integer.MIN_VALUE;
        boolean bombing = VehicleBombingRuntime.active(state);
        for (var entry : vehicle.getGunDataMap().entrySet()) {
            String key = entry.getKey();
            // During an active bombing plan, only the plan's own weapon is considered, and it is
            // checked as a bomb.
            if ((bombing && !key.equals(state.bombing.weapon))
                    || !usable(vehicle, state, key, bombing)) continue;
            SuperbVehicleWeaponRule rule = state.weaponRuleLookup().find(key);
            // Weapons without a rule rank at 50. The highest rank wins, and equal ranks go to the
            // alphabetically smaller key, so the pick does not depend on map iteration order.
            int rank = rule == null ? 50 : rule.priority();
            if (rank > priority || rank == priority && key.compareTo(chosen) < 0) {
                chosen = key; priority = rank;
            }
        }
        // No qualifying weapon leaves the run unarmed.
        if (chosen.isEmpty()) return;
        // The anchor is the target's position at arming; retain measures later target and plane
        // distances from it.
        a.target = target.method_5667(); a.weapon = chosen; a.mode = state.effectiveMode();
        a.anchor = target.method_19538(); a.lastVisibleTick = tick; a.startedTick = tick;
        a.previousYaw = vehicle.method_36454(); a.bombing = bombing;
        // Horizontal speed from the current velocity sizes the envelope before the first TURN.
        double speed = Math.hypot(DwEntityRuntimeAccess.x(vehicle.method_18798()), DwEntityRuntimeAccess.z(vehicle.method_18798()));
        updateEnvelope(vehicle, state, speed);
        a.transition(SuperbFixedWingAttackState.Phase.TURN, tick, vehicle.method_36454());
    }

    private static void updateEnvelope(VehicleEntity vehicle, SuperbVehicleAiState state, double speed) {
        SuperbFixedWingAttackState a = state.fixedWingAttack;
        // Yaw change since the previous update feeds the estimate of how fast this airframe turns,
        // in degrees per update.
        double observed = Math.abs(SuperbFixedWingFlightPolicy.wrapDegrees(vehicle.method_36454() - a.previousYaw));
        a.previousYaw = vehicle.method_36454();
        // Only plausible turning between 0.15 and 8 degrees enters the slow running average, so
        // straight flight and sudden snaps do not distort it.
        if (observed > 0.15 && observed < 8.0) a.yawRate = a.yawRate * 0.95 + observed * 0.05;
        // Turn radius is speed divided by turn rate in radians. For example, speed 2 at 1 degree
        // gives 2 / 0.01745 ≈ 115, inside 48–384.
        double turnRadius = clamp(speed / Math.toRadians(clamp(a.yawRate, 0.4, 4.0)), 48.0, 384.0);
        double range = SuperbVehicleWeaponRangeResolver.resolve(vehicle.getGunData(a.weapon)).maximumRange();
        // The extension distance must exceed both the weapon range plus 120 and one turn diameter.
        // With range 200 and radius 115 it is max(320, 230) = 320.
        a.extension = clamp(Math.max(range + 120.0, turnRadius * 2.0), 192.0, 768.0);
        // The run radius only grows during a run. For example, a guard radius of 64 plus 3×115
        // plus 320 gives ≈ 729, inside the 512–1536 clamp.
        a.radius = Math.max(a.radius, clamp(state.guardRadius + turnRadius * 3.0 + a.extension, 512.0, 1536.0));
    }

    static SuperbFixedWingNavigator.ControlFrame steer(VehicleEntity vehicle, SuperbVehicleAiState state,
                                                       class_1297 target, SuperbFixedWingNavigator.ControlFrame frame, long tick) {
        SuperbFixedWingAttackState a = state.fixedWingAttack;
        // With no run, or a different target, the navigator's frame passes through unchanged.
        if (!a.active() || target == null || !target.method_5667().equals(a.target)) return frame;
        updateEnvelope(vehicle, state, frame.horizontalSpeed());
        // The navigator keeps control on the ground, during startup, takeoff or ground roll, or
        // while fixedWingUnloadedClimbHold is set. Unknown terrain also ends the run.
        if (!frame.terrainKnown() || state.fixedWingUnloadedClimbHold
                || vehicle.method_24828()
                || frame.flightState() == SuperbFixedWingFlightPolicy.FlightState.STARTUP
                || frame.flightState() == SuperbFixedWingFlightPolicy.FlightState.TAKEOFF
                || frame.flightState() == SuperbFixedWingFlightPolicy.FlightState.GROUND_ROLL) {
            if (!frame.terrainKnown()) {
                a.finish(tick);
            }
            return frame;
        }
        class_243 aim = SuperbVehicleTargeting.aimPoint(target);
        class_243 muzzle = vehicle.getShootPos(a.weapon, 1.0F);
        class_243 bore = vehicle.getShootVec(a.weapon, 1.0F);
        // Without a muzzle or a usable bore direction the weapon cannot be aimed, so the run ends.
        if (muzzle == null || bore == null || DwEntityRuntimeAccess.lengthSquared(bore) < 1e-8) {
            a.finish(tick);
            return frame;
        }
        double dx = DwEntityRuntimeAccess.x(aim) - DwEntityRuntimeAccess.x(muzzle),
                dy = DwEntityRuntimeAccess.y(aim) - DwEntityRuntimeAccess.y(muzzle),
                dz = DwEntityRuntimeAccess.z(aim) - DwEntityRuntimeAccess.z(muzzle);
        double distance = Math.hypot(dx, dz);
        // Game yaw 0 faces +Z, hence atan2(-dx, dz). boreError is how far the weapon's horizontal
        // direction lies from the target bearing, wrapped to ±180.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double boreYaw = Math.toDegrees(Math.atan2(-DwEntityRuntimeAccess.x(bore), DwEntityRuntimeAccess.z(bore)));
        double boreError = SuperbFixedWingFlightPolicy.wrapDegrees(targetYaw - boreYaw);
        // Sinking lowers predicted clearance by 25 ticks of descent, and climbing adds nothing.
        // For example, clearance 60 at -1.5 per tick gives 22.5, under the 24 that forces egress.
        double future = frame.predictedClearance() + Math.min(0.0, frame.verticalSpeed()) * 25.0;
        // Gun runs keep an approach height of 20 ticks of horizontal travel, bounded to 64–128;
        // bomb runs use the configured attack altitude.
        double preparation = a.bombing ? state.gimmicks.bombing().attackAltitude()
                : clamp(frame.horizontalSpeed() * 20.0, 64.0, 128.0);
        // The floor sits that height above the higher of the terrain ahead and the aim point.
        double floor = Math.max(frame.lookaheadSurfaceY() + preparation, DwEntityRuntimeAccess.y(aim) + preparation);
        // Game pitch is negative for nose up, so flying below the floor commands a climb. For
        // example, 20 blocks under while level gives -7 degrees; vertical speed damps the command.
        double pitch = clamp(-(floor - vehicle.method_23318()) * 0.35 + frame.verticalSpeed() * 12.0, -12.0, 9.0);
        // Break-off distance is 22 ticks of travel, clamped to 80–128.
        double breakDistance = clamp(frame.horizontalSpeed() * 22.0, 80.0, 128.0);
        // The phase checks below run in order, so one tick can pass through several transitions,
        // for example from EGRESS back to TURN and on to ENTRY.
        if (a.phase == SuperbFixedWingAttackState.Phase.ATTACK && (distance < breakDistance || future < 24.0)) {
            a.transition(SuperbFixedWingAttackState.Phase.EGRESS, tick, vehicle.method_36454());
        }
        // When the plane is close and far off-axis, it flies straight out on its current heading
        // to gain room for the turn.
        if (a.phase == SuperbFixedWingAttackState.Phase.TURN && distance < 200.0 && Math.abs(boreError) > 45.0) {
            a.transition(SuperbFixedWingAttackState.Phase.EXTEND, tick, vehicle.method_36454());
        }
        // Extension ends at the computed extension distance or after 180 ticks.
        if (a.phase == SuperbFixedWingAttackState.Phase.EXTEND
                && (distance >= a.extension || tick - a.phaseTick > 180L)) {
            a.transition(SuperbFixedWingAttackState.Phase.TURN, tick, vehicle.method_36454());
        }
        // After 100 ticks of egress the plane turns in again, unless it is a bombing run whose
        // plan has ended, which finishes instead.
        if (a.phase == SuperbFixedWingAttackState.Phase.EGRESS && tick - a.phaseTick > 100L) {
            if (a.bombing && !VehicleBombingRuntime.active(state)) {
                a.finish(tick);
                return frame;
            }
            a.transition(SuperbFixedWingAttackState.Phase.TURN, tick, vehicle.method_36454());
        }
        // Entry needs the bore within 10 degrees of the target and at least 48 blocks of current
        // clearance.
        if (a.phase == SuperbFixedWingAttackState.Phase.TURN
                && Math.abs(boreError) < 10.0 && frame.currentClearance() >= 48.0) {
            a.transition(SuperbFixedWingAttackState.Phase.ENTRY, tick, vehicle.method_36454());
        }
        // Entry aborts to egress when the plane gets too close or the target drifts more than 30
        // degrees off the bore.
        if (a.phase == SuperbFixedWingAttackState.Phase.ENTRY
                && (distance < breakDistance || Math.abs(boreError) > 30.0)) {
            a.transition(SuperbFixedWingAttackState.Phase.EGRESS, tick, vehicle.method_36454());
        }
        double range = SuperbVehicleWeaponRangeResolver.resolve(vehicle.getGunData(a.weapon)).maximumRange();
        // Attack starts inside weapon range less 10 (bomb runs use the extension distance
        // instead), at least 16 beyond break distance, aligned within 10 degrees and with enough
        // predicted clearance.
        if (a.phase == SuperbFixedWingAttackState.Phase.ENTRY
                && distance <= (a.bombing ? a.extension : range - 10.0)
                && distance >= breakDistance + 16.0
                && Math.abs(boreError) < 10.0
                && future >= 24.0) {
            a.transition(SuperbFixedWingAttackState.Phase.ATTACK, tick, vehicle.method_36454());
        }
        // EGRESS and EXTEND hold the heading saved when those phases began; every other phase
        // heads for the target.
        double desiredYaw = a.phase == SuperbFixedWingAttackState.Phase.EGRESS
                || a.phase == SuperbFixedWingAttackState.Phase.EXTEND ? a.exitYaw : targetYaw;
        // Guns fire along the fixed bore, so pitch is corrected by the gap between the bore's
        // pitch and the line to the aim point, and yaw by boreError. This aims the weapon rather
        // than the nose.
        if (a.phase == SuperbFixedWingAttackState.Phase.ATTACK && !a.bombing) {
            double desiredBorePitch = Math.toDegrees(Math.atan2(-dy, distance));
            double actualBorePitch = Math.toDegrees(Math.atan2(-DwEntityRuntimeAccess.y(bore),
                    Math.hypot(DwEntityRuntimeAccess.x(bore), DwEntityRuntimeAccess.z(bore))));
            pitch = clamp(vehicle.method_36455() + desiredBorePitch - actualBorePitch, -12.0, 35.0);
            desiredYaw = vehicle.method_36454() + boreError;
        }
        // In a bombing run, ATTACK here moves an aligned plan into its attack, a plan already in
        // egress pulls this run into egress, and the bombing runtime then sets the pitch.
        if (a.bombing) {
            if (a.phase == SuperbFixedWingAttackState.Phase.ATTACK
                    && state.bombing.phase == VehicleBombingState.Phase.ALIGN) {
                state.bombing.phase = VehicleBombingState.Phase.ATTACK;
                state.bombing.phaseSinceTick = tick;
            }
            if (state.bombing.phase == VehicleBombingState.Phase.EGRESS
                    && a.phase != SuperbFixedWingAttackState.Phase.EGRESS) {
                a.transition(SuperbFixedWingAttackState.Phase.EGRESS, tick, vehicle.method_36454());
            }
            pitch = VehicleBombingRuntime.flightPitch(vehicle, state, frame.flightState(),
                    frame.terrainKnown(), false, frame.currentClearance(),
                    future, frame.verticalSpeed(), pitch, tick);
        }
        // Low predicted clearance or an emergency climb overrides the rest: the run goes to
        // egress, climbs at least 12 degrees nose up and holds the current heading.
        if (future < 24.0 || frame.flightState() == SuperbFixedWingFlightPolicy.FlightState.EMERGENCY_CLIMB) {
            a.transition(SuperbFixedWingAttackState.Phase.EGRESS, tick, vehicle.method_36454());
            pitch = Math.min(pitch, -12.0);
            desiredYaw = a.exitYaw;
        }
        double yawError = SuperbFixedWingFlightPolicy.wrapDegrees(desiredYaw - vehicle.method_36454());
        // Yaw error becomes a turn input scaled by 4; beyond 55 degrees of roll, the input levels
        // the wings instead.
        double mouseX = SuperbFixedWingFlightPolicy.controlAxis(yawError, 0.1, 25.0) * 4.0;
        if (Math.abs(vehicle.getRoll()) > 55.0F) {
            mouseX = SuperbFixedWingFlightPolicy.controlAxis(-vehicle.getRoll(), 1.5, 18.0) * 4.0;
        }
        state.fixedWingDesiredPitch = pitch;
        state.lastMovementDecision = "FIXED_WING_" + a.phase;
        state.setNavigationFailureReason("FIXED_WING_" + a.phase);
        // The navigator's input mask and flight readings are kept. This controller's inputs,
        // scaled by 5, replace the navigator's. The target becomes the aim point lifted to the
        // floor, and the sink-adjusted clearance replaces the predicted one.
        return new SuperbFixedWingNavigator.ControlFrame(frame.inputMask(), mouseX * 5.0,
                SuperbFixedWingFlightPolicy.bodyPitchInput(pitch - vehicle.method_36455()) * 5.0,
                new class_243(DwEntityRuntimeAccess.x(aim), floor, DwEntityRuntimeAccess.z(aim)),
                false, false, frame.flightState(), frame.horizontalSpeed(),
                frame.verticalSpeed(), frame.homeDistance(), frame.currentClearance(),
                future, frame.lookaheadSurfaceY(), vehicle.method_36454(), desiredYaw,
                yawError, pitch, 0.0, floor - vehicle.method_23318(), frame.terrainKnown(), false);
    }

    private static double horizontal(class_243 from, class_243 to) {
        // A missing point counts as zero distance, so a null home or anchor does not trip the
        // range checks.
        return from == null || to == null ? 0.0 : Math.hypot(DwEntityRuntimeAccess.x(from) - DwEntityRuntimeAccess.x(to),
                DwEntityRuntimeAccess.z(from) - DwEntityRuntimeAccess.z(to));
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }
}
