/*
 * Runs autonomous control of vehicle entities on the server, one tick per vehicle: tick wraps
 * tickInternal, which passes a chain of gates (registration, verified hooks, support runtimes,
 * global setting, crew), then senses a target, runs weapons, picks a destination and hands it to a
 * helicopter, fixed-wing or surface navigator whose input mask is fed to the vehicle. Per-vehicle
 * data lives in SuperbVehicleAiState objects from SuperbVehicleAiStorage, while the static fields
 * hold only the registration latch and logging throttles. initialize must run first, because tick,
 * afterNativeTick, onDamaged and the passengerless-input checks return early until it has
 * registered the command and mount listeners. Any throwable in a tick quarantines that vehicle
 * through disableAfterRuntimeFailure, and a later accepted mutate or command lifts the quarantine.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.event.EntityMountEvent;
import net.lorvifen.warfare.fabric.event.RegisterCommandsEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2168;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/**
 * Holds no per-vehicle data of its own; every per-vehicle value is read from and written back to
 * SuperbVehicleAiState, and the class has only static members.
 */
public final class SuperbVehicleAiManager {
    /**
     * The candidate loop in wanderDestination runs this many times, so with a value of 1 a single
     * null candidate goes straight to the retry delay.
     */
    private static final int WANDER_PATH_ATTEMPTS = 1;
    /**
     * A surface vehicle's movement trace is written at most once per this many game ticks,
     * measured through its nextSurfaceMovementTraceTick.
     */
    private static final long SURFACE_MOVEMENT_TRACE_INTERVAL_TICKS = 100L;

    /**
     * Latched true by initialize and never cleared, not even by resetRuntime, so the event
     * listeners are registered at most once per process.
     */
    private static boolean initialized;
    /**
     * Each of these three flags lets its ABI warning be logged once; resetRuntime clears them so
     * the warning can appear again.
     */
    private static boolean movementAbiWarningLogged;
    private static boolean helicopterAbiWarningLogged;
    private static boolean fixedWingAbiWarningLogged;
    /**
     * Wall-clock throttle for failure warnings that could not be tied to a vehicle state;
     * disableAfterRuntimeFailure moves it 10 000 ms ahead each time it logs.
     */
    private static long nextUnscopedFailureLogMillis;

    private SuperbVehicleAiManager() {
    }

    /**
     * Synchronized so that concurrent callers register the listeners once; every call after the
     * first returns at the latch check.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        WarfarePlatform.EVENT_BUS.addListener(SuperbVehicleAiManager::onRegisterCommands);
        WarfarePlatform.EVENT_BUS.addListener(SuperbVehicleAiManager::onEntityMount);
    }

    /**
     * Entry point called per vehicle per tick. When a gate fails nothing runs, not even
     * finishFrame; once past the gates, finishFrame runs after a normal return, an early return
     * inside tickInternal or a caught failure alike.
     */
    public static void tick(VehicleEntity vehicle) {
        if (!initialized
                || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()) {
            return;
        }

        try {
            tickInternal(vehicle);
        } catch (Throwable throwable) {
            disableAfterRuntimeFailure(vehicle, throwable);
        } finally {
            // Always release this frame's artillery travel request.
            SuperbArtilleryTravelControl.finishFrame(vehicle);
        }
    }

    /**
     * Runs after the vehicle's own tick has consumed this tick's input. While ownSmokeInput is
     * set, tickInternal adds bit 6 to the input mask; here the decoy input is released and the
     * flag cleared, so one request lasts a single native tick.
     */
    public static void afterNativeTick(VehicleEntity vehicle) {
        if (!initialized
                || vehicle == null
                || vehicle.method_37908().field_9236
                || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()) {
            return;
        }

        // Only the smoke flag is touched here; everything else in the state is left for the next
        // tickInternal.
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        if (state.reactions.ownSmokeInput) {
            vehicle.setDecoyInputDown(false);
            state.reactions.ownSmokeInput = false;
        }
    }

    /**
     * Order of work: support runtimes, state gates, global switch, crew upkeep, home capture and
     * passenger handling, then sensing, weapons, destination choice and steering, and arrival
     * handling last, so that arrival is judged against the destination actually steered toward
     * this tick.
     */
    private static void tickInternal(VehicleEntity vehicle) {
        // Returns on the side where the level's field_9236 flag is set, so the body only runs
        // where that flag is clear.
        if (vehicle == null || vehicle.method_37908().field_9236) {
            return;
        }
        // When either support runtime reports that it handled the vehicle, ordinary AI is skipped;
        // the short-circuit means tickAircraft is not called once FireSupportRuntime.control
        // returns true.
        if (FireSupportRuntime.control(vehicle) || AirSupportRuntime.tickAircraft(vehicle)) {
            return;
        }
        // A support-owned vehicle that is dead or wrecked gets no ordinary AI.
        if (VehicleSupportRuntime.owns(vehicle) && (!vehicle.method_5805() || vehicle.isWreck())) {
            return;
        }

        // A state that is not runnable only has its gimmicks suspended; drive, weapon and input
        // fields are left as they were.
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        if (!state.runnable()) {
            VehicleGimmickRuntime.suspend(vehicle, state);
            return;
        }
        // Air vehicles without a supported flight controller get no autonomous control.
        if (state.enabled
                && state.effectiveMode() != SuperbVehicleAiMode.OFF
                && SuperbVehicleMovementKind.resolve(vehicle.getEngineInfo(), vehicle.getVehicleType())
                == SuperbVehicleMovementKind.UNSUPPORTED_AIR) {
            VehicleGimmickRuntime.suspend(vehicle, state);
            SuperbVehicleAmmoController.suspend(vehicle, state);
            // The failure reason is written both as the movement decision and as the navigation
            // failure so status, trace and failure logs all show it.
            state.resetDriveControl();
            state.lastInputMask = 0;
            state.lastMovementDecision = "UNSUPPORTED_AIR_MOVEMENT";
            state.setNavigationFailureReason("UNSUPPORTED_AIR_MOVEMENT");
            state.targetUuid = null;
            return;
        }
        // Every per-vehicle timer below (resume, patrol, wander, log throttles) is compared
        // against this game time.
        long gameTick = vehicle.method_37908().method_8510();
        // Duty refresh runs only when duty support reports itself available, and before the global
        // switch, so duties stay current while AI is off.
        if (VehicleDutySupport.available()) {
            VehicleDutyRuntime.refresh(vehicle, state, gameTick);
        }
        // With global AI off, the heavy cleanup runs once on the transition, guarded by
        // globalAiSuspended; later ticks only suspend gimmicks and return.
        if (!globalAiEnabled()) {
            VehicleGimmickRuntime.suspend(vehicle, state);
            if (!state.globalAiSuspended) {
                state.globalAiSuspended = true;
                // Controls are zeroed only when an autonomous controller is present, so inputs
                // from any other controller are left alone.
                if (SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
                    if (state.hasActiveWeaponChannel()) {
                        SuperbVehicleWeaponController.stopAiming(vehicle, state, gameTick);
                    }
                    if (state.enabled) {
                        // processInput with 0 is sent only to enabled vehicles; disabled ones do
                        // not get their input touched.
                        vehicle.processInput((short) 0);
                    }
                    clearAutonomousFlightControls(vehicle);
                }
                SuperbVehicleAmmoController.suspend(vehicle, state);
                state.resetWeaponFireControl();
                state.targetUuid = null;
                state.resetDriveRecovery();
                state.invalidatePath("GLOBAL_AI_OFF");
            }
            return;
        }
        // First tick after global AI comes back: drive recovery is cleared and the path
        // invalidated with GLOBAL_AI_RESUMED, so routing restarts from the current position.
        if (state.globalAiSuspended) {
            state.globalAiSuspended = false;
            state.resetDriveRecovery();
            state.invalidatePath("GLOBAL_AI_RESUMED");
        }

        // Crew upkeep runs before the enabled/OFF check, so it also happens for disabled vehicles
        // while global AI is on.
        SuperbVehicleCrewPolicy.maintain(vehicle, state);
        // Unlike the global-off branch, this reset repeats on every tick while the vehicle is
        // disabled or OFF, putting flight fields back to their startup values.
        if (!state.enabled || state.effectiveMode() == SuperbVehicleAiMode.OFF) {
            VehicleGimmickRuntime.suspend(vehicle, state);
            state.resetDriveControl();
            state.helicopterBrakingActive = false;
            state.helicopterGeofenceReturnActive = false;
            state.helicopterTurningActive = false;
            state.helicopterCommandedSpeed = 0.0;
            state.helicopterDesiredPitch = 0.0;
            state.fixedWingFlightState = SuperbFixedWingFlightPolicy.FlightState.STARTUP;
            state.fixedWingStateSinceTick = 0L;
            state.fixedWingGeofenceReturnActive = false;
            state.fixedWingDesiredPitch = 0.0;
            state.fixedWingDesiredRoll = 0.0;
            if (state.hasActiveWeaponChannel()) {
                SuperbVehicleWeaponController.stopAiming(vehicle, state, gameTick);
            } else {
                // No weapon channel is active; only reset the fire-control state.
                state.resetWeaponFireControl();
            }
            clearAutonomousFlightControls(vehicle);
            return;
        }

        // Home is captured the first time an enabled vehicle reaches this point and is saved at
        // once; later ticks keep it until a command or mutation replaces it.
        if (state.homePosition == null) {
            state.homeDimension = dimensionId(vehicle);
            state.homePosition = vehicle.method_19538();
            SuperbVehicleAiStorage.save(vehicle, state);
        }
        // Player passengers are removed on every enabled tick, before the controller check below.
        ejectPlayerPassengers(vehicle);
        // Without an autonomous controller the vehicle is held and the resume time pushed 20 ticks
        // ahead on each such tick; for example, if the last such tick is 1000, control resumes at
        // 1020. Drive recovery is reset only on the first tick of the hold.
        if (!SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
            VehicleGimmickRuntime.suspend(vehicle, state);
            SuperbVehicleAmmoController.suspend(vehicle, state);
            if (!state.suspendedForPassenger) {
                state.resetDriveRecovery();
            }
            state.suspendedForPassenger = true;
            state.resumeAfterTick = gameTick + 20L;
            state.lastInputMask = 0;
            state.setNavigationFailureReason("PLAYER_OR_PASSENGER_CONTROL");
            SuperbVehicleWeaponController.stopAiming(vehicle, state, gameTick);
            return;
        }
        // Grace window after control returns: inputs and both navigators' mouse input are zeroed
        // each tick until resumeAfterTick is reached.
        if (state.suspendedForPassenger && gameTick < state.resumeAfterTick) {
            VehicleGimmickRuntime.suspend(vehicle, state);
            state.lastInputMask = 0;
            SuperbVehicleWeaponController.stopAiming(vehicle, state, gameTick);
            vehicle.processInput((short) 0);
            SuperbHelicopterNavigator.clearMouseInput(vehicle);
            SuperbFixedWingNavigator.clearMouseInput(vehicle);
            return;
        }
        // The passenger hold ends only after the grace window has fully passed.
        state.suspendedForPassenger = false;

        // The movement kind picks exactly one steering branch below; helicopter, fixedWing and
        // surfaceMovement are mutually exclusive.
        EngineInfo engine = vehicle.getEngineInfo();
        SuperbVehicleMovementKind movementKind =
                SuperbVehicleMovementKind.resolve(engine, vehicle.getVehicleType());
        boolean helicopter = movementKind == SuperbVehicleMovementKind.HELICOPTER;
        boolean fixedWing = movementKind == SuperbVehicleMovementKind.FIXED_WING;
        boolean surfaceMovement = movementKind == SuperbVehicleMovementKind.SURFACE;
        // Energy is topped up before ammunition and weapons run, so this tick's weapon and engine
        // calls see a refilled store.
        maintainAutonomousEnergy(vehicle);
        SuperbVehicleAmmoController.maintain(vehicle, state, gameTick);
        // The target chosen here feeds component-damage, gimmick, bombing, fixed-wing attack,
        // passenger deploy and weapon logic in that order.
        class_1297 target = SuperbVehicleTargeting.updateTarget(vehicle, state, gameTick);
        // componentHold stops movement and passenger deployment below; gimmickRetreat replaces the
        // destination with the reaction destination.
        boolean componentHold = VehicleComponentDamageRuntime.tick(vehicle, state, target, gameTick);
        boolean gimmickRetreat = VehicleGimmickRuntime.tick(vehicle, state, target, gameTick);
        // Both prepare calls run before the destination is chosen, so a bombing run or fixed-wing
        // attack can take over the destination in this same tick.
        VehicleBombingRuntime.prepare(vehicle, state, target, gameTick);
        SuperbFixedWingAttackController.prepare(vehicle, state, target, gameTick);
        // Passenger deployment is suspended during a component hold; otherwise it is told whether
        // either kind of retreat is in progress.
        if (componentHold) {
            VehiclePassengerDeployRuntime.suspend(vehicle, state);
        } else {
            VehiclePassengerDeployRuntime.tick(vehicle, state, target, gameTick,
                    gimmickRetreat || state.combatRetreatActive);
        }
        // The weapon tick is skipped during a gimmick retreat unless the tactical movement profile
        // allows firing while moving; a true result pauses movement in the branches below.
        boolean allowReactionFire = state.gimmicks.tacticalMovement().fireWhileMoving();
        boolean weaponMovementPause =
                (!gimmickRetreat || allowReactionFire)
                        && SuperbVehicleWeaponController.tick(vehicle, state, target, gameTick);
        if (gimmickRetreat) {
            // A gimmick retreat keeps moving; weapons only keep aiming when reaction fire is allowed.
            weaponMovementPause = false;
            if (!allowReactionFire) {
                SuperbVehicleWeaponController.stopAiming(vehicle, state, gameTick);
            }
        }
        // Destination priority: a component hold gives none, a gimmick retreat its reaction
        // destination, an active fixed-wing attack the target's position, otherwise
        // movementDestination. Only movementDestination clears combatRetreatActive, so on the
        // other branches the flag keeps its value from the last tick.
        class_243 destination = componentHold ? null
                : gimmickRetreat ? state.reactions.destination
                : state.fixedWingAttack.active() && target != null ? target.method_19538()
                : movementDestination(vehicle, state, target, gameTick);
        if (state.combatRetreatActive) {
            // Bombing runs yield to an active combat retreat.
            VehicleBombingRuntime.suspend(state);
        }
        // An active bombing run overrides whichever destination was chosen above.
        boolean bombingMovement = VehicleBombingRuntime.active(state);
        if (bombingMovement) {
            destination = VehicleBombingRuntime.destination(state);
        }
        // Retreat bookkeeping is reset on every tick without an active combat retreat.
        if (!state.combatRetreatActive) {
            state.resetCombatRetreat();
        }
        // The gimmick runtime is told about a combat retreat only when it is not a gimmick retreat
        // and a destination exists.
        VehicleGimmickRuntime.linkCombatRetreat(vehicle, state, gameTick,
                !gimmickRetreat && state.combatRetreatActive && destination != null);
        // Input starts at 0 and the arrival flags at false, so branches that do not steer send no
        // input and can never report arrival.
        short input = 0;
        class_243 navigationDestination = destination;
        boolean helicopterArrived = false;
        boolean helicopterArrivalEligible = false;
        boolean fixedWingArrived = false;
        boolean fixedWingArrivalEligible = false;
        boolean movementArrivalEligible = false;
        if (componentHold) {
            // Arrival stays ineligible while a damaged component holds the vehicle.
            state.lastMovementDecision = state.componentDamage.reason;
            state.setNavigationFailureReason(state.componentDamage.reason);
            input = SuperbVehicleNavigator.stopForWeaponFire(vehicle, state, gameTick);
        } else if (weaponMovementPause && helicopter) {
            // Hold the current position while the weapons fire.
            state.lastMovementDecision = "WEAPON_FIRE_PAUSE";
            // Without the verified engine hook nothing is steered; input stays 0 and only the
            // mouse input is cleared.
            if (!VehicleMixinStatus.helicopterEngineAbiVerified()) {
                state.setNavigationFailureReason("HELICOPTER_ENGINE_ABI_NOT_VERIFIED");
                SuperbHelicopterNavigator.clearMouseInput(vehicle);
            } else {
                SuperbHelicopterNavigator.ControlFrame flight = SuperbHelicopterNavigator.steer(
                        vehicle, state, vehicle.method_19538(), target, gameTick);
                input = flight.inputMask();
                navigationDestination = flight.flightDestination();
                vehicle.mouseInput(flight.mouseX(), flight.mouseY());
                logHelicopterNavigation(vehicle, state, flight, gameTick);
            }
        } else if (weaponMovementPause && surfaceMovement) {
            // Stop the vehicle while the weapons fire.
            state.lastMovementDecision = "WEAPON_FIRE_PAUSE";
            input = SuperbVehicleNavigator.stopForWeaponFire(vehicle, state, gameTick);
        } else if (helicopter) {
            if (!VehicleMixinStatus.helicopterEngineAbiVerified()) {
                state.setNavigationFailureReason("HELICOPTER_ENGINE_ABI_NOT_VERIFIED");
                SuperbHelicopterNavigator.clearMouseInput(vehicle);
                if (!helicopterAbiWarningLogged) {
                    helicopterAbiWarningLogged = true;
                    TaczNpcFireMod.warn("SuperbWarfare autonomous helicopter movement disabled: "
                            + "helicopter controller-reset ABI was not verified.");
                }
            } else {
                SuperbHelicopterNavigator.ControlFrame flight = SuperbHelicopterNavigator.steer(
                        vehicle, state, destination, target, gameTick);
                input = flight.inputMask();
                navigationDestination = flight.flightDestination();
                helicopterArrived = flight.arrived();
                helicopterArrivalEligible = flight.arrivalEligible();
                movementArrivalEligible = true;
                vehicle.mouseInput(flight.mouseX(), flight.mouseY());
                logHelicopterNavigation(vehicle, state, flight, gameTick);
            }
        } else if (fixedWing) {
            if (!VehicleMixinStatus.fixedWingEngineAbiVerified()) {
                state.setNavigationFailureReason("FIXED_WING_ENGINE_ABI_NOT_VERIFIED");
                SuperbFixedWingNavigator.clearMouseInput(vehicle);
                if (!fixedWingAbiWarningLogged) {
                    fixedWingAbiWarningLogged = true;
                    TaczNpcFireMod.warn("SuperbWarfare autonomous fixed-wing movement disabled: "
                            + "aircraft passenger-reset ABI was not verified.");
                }
            } else {
                SuperbFixedWingNavigator.ControlFrame flight = SuperbFixedWingNavigator.steer(
                        vehicle, state, destination, target, gameTick);
                input = flight.inputMask();
                navigationDestination = flight.flightDestination();
                fixedWingArrived = flight.arrived();
                fixedWingArrivalEligible = flight.arrivalEligible();
                movementArrivalEligible = true;
                vehicle.mouseInput(flight.mouseX(), flight.mouseY());
                logFixedWingNavigation(vehicle, state, flight, gameTick);
            }
        } else if (surfaceMovement && destination != null) {
            if (!VehicleMixinStatus.groundEngineAbiVerified()) {
                state.setNavigationFailureReason("GROUND_ENGINE_ABI_NOT_VERIFIED");
                if (!movementAbiWarningLogged) {
                    movementAbiWarningLogged = true;
                    TaczNpcFireMod.warn("SuperbWarfare autonomous ground movement disabled: "
                            + "wheel/track/ship passenger-reset ABI was not verified.");
                }
            } else {
                movementArrivalEligible = true;
                input = gimmickRetreat
                        ? SuperbVehicleNavigator.steerEmergencyRetreat(
                        vehicle, state, destination,
                        state.reactions.motionKind.equals("DAMAGE_DODGE")
                                ? null : state.reactions.threat,
                        gameTick)
                        : state.combatRetreatActive
                        ? SuperbVehicleNavigator.steerEmergencyRetreat(
                        vehicle, state, destination, state.combatRetreatThreatPosition, gameTick)
                        : SuperbVehicleNavigator.steer(vehicle, state, destination, gameTick);
                if (gimmickRetreat
                        && state.lastNavigationFailureReason.equals("PATH_NOT_FOUND")) {
                    // Treat an evasive move without a path as a finished best-effort displacement.
                    VehicleGimmickRuntime.finishMotion(state);
                }
                // Failure handling is skipped for gimmick retreats; the combat-retreat handler
                // runs before the roam handler, and both read the failure reason the navigator
                // just set.
                if (!gimmickRetreat) {
                    handleCombatRetreatNavigationFailure(state, gameTick);
                }
                if (!gimmickRetreat) {
                    handleAutonomousNavigationFailure(state, destination, vehicle.method_5628(), gameTick);
                }
                // When steering produced no input and there is no coarse path, stuck recovery gets
                // a chance to produce input.
                if (!gimmickRetreat && input == 0 && state.coarsePath.isEmpty()) {
                    input = SuperbVehicleNavigator.recoverWithoutPath(vehicle, state, gameTick);
                }
            }
        } else if (surfaceMovement) {
            // Without a destination a ground vehicle only recovers from being stuck.
            if (VehicleMixinStatus.groundEngineAbiVerified()) {
                movementArrivalEligible = true;
                input = SuperbVehicleNavigator.recoverWithoutPath(vehicle, state, gameTick);
            }
            // With no destination and no recovery input, drive control is reset so no stale
            // throttle state remains.
            if (input == 0) {
                state.resetDriveControl();
            }
        } else {
            // No movement controller is available for this kind of vehicle.
            SuperbHelicopterNavigator.clearMouseInput(vehicle);
            SuperbFixedWingNavigator.clearMouseInput(vehicle);
            state.resetDriveControl();
            // Any other kind clears both navigators' mouse input; an unsupported air vehicle also
            // zeroes the vehicle's mouse input directly.
            if (movementKind == SuperbVehicleMovementKind.UNSUPPORTED_AIR) {
                vehicle.mouseInput(0.0, 0.0);
                state.setNavigationFailureReason("UNSUPPORTED_AIR_MOVEMENT");
            } else if (destination != null) {
                state.setNavigationFailureReason("MOVEMENT_CONTROLLER_UNAVAILABLE");
            }
        }
        // Bit 6 is the value 64; it is added after steering so every branch, including holds, can
        // request smoke.
        if (state.reactions.ownSmokeInput) {
            // Input bit 6 requests the vehicle's decoy smoke.
            input |= 1 << 6;
        }
        // The stored mask is the final one, smoke bit included, as shown by the status command.
        state.lastInputMask = input;
        // Aircraft branches log their flight destination here, which can differ from the chosen
        // destination.
        logNavigationFailure(vehicle, state, navigationDestination, input, gameTick);
        // 16.0 is the square of 4, the same arrival radius handleArrival uses, because
        // horizontalDistanceSquared returns a squared distance.
        if (surfaceMovement && !weaponMovementPause && destination != null
                && (horizontalDistanceSquared(vehicle.method_19538(), destination) > 16.0
                || vehicle.method_18798().method_37268() > 0.0025)) {
            // Request travel control only while the vehicle is away from its destination or still moving.
            SuperbArtilleryTravelControl.request(vehicle);
        }
        // processInput is called on every tick that reaches here, even with a zero mask, so each
        // tick replaces the previous input.
        vehicle.processInput(input);

        // The engine is started only for non-zero input on an intact vehicle without a component
        // hold; helicopters are left out, fixed-wing and surface vehicles are not.
        if (input != 0 && !vehicle.isWreck()
                && !helicopter && !componentHold) {
            vehicle.setEngineStart(true);
        }
        // Traced with the same game time, so the trace throttle and this tick's input agree.
        logSurfaceMovementTrace(vehicle, state, movementKind, target, navigationDestination, input, gameTick);

        // The destination is passed only when a navigator actually steered toward it and it is
        // neither a gimmick retreat nor a bombing target; otherwise handleArrival gets null and
        // returns at once.
        handleArrival(
                vehicle, state,
                movementArrivalEligible && !gimmickRetreat && !bombingMovement ? destination : null,
                gameTick,
                helicopter, helicopterArrived, helicopterArrivalEligible,
                fixedWing, fixedWingArrived, fixedWingArrivalEligible);
    }

    /**
     * Debug-only helicopter log, throttled to one line every 40 ticks; for example, a line at tick
     * 1000 blocks the next until tick 1040.
     */
    private static void logHelicopterNavigation(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            SuperbHelicopterNavigator.ControlFrame flight,
            long gameTick
    ) {
        // nextDebugLogTick is shared with the fixed-wing log, so only one of the two can write in
        // a 40-tick window.
        if (!state.debug || gameTick < state.nextDebugLogTick) {
            return;
        }
        state.nextDebugLogTick = gameTick + 40L;
        class_243 position = vehicle.method_19538();
        class_243 destination = flight.flightDestination();
        // Locale.ROOT keeps the decimal point a dot whatever the server locale is.
        String destinationLabel = destination == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)",
                DwEntityRuntimeAccess.x(destination), DwEntityRuntimeAccess.y(destination),
                DwEntityRuntimeAccess.z(destination));
        TaczNpcFireMod.log(String.format(Locale.ROOT,
                "helicopter-nav id=%d type=%s mode=%s flight=%s reason=%s pos=(%.2f,%.2f,%.2f) "
                        + "dest=%s homeDistance=%.2f guardRadius=%.2f "
                        + "speedH=%.3f targetH=%.3f commandH=%.3f speedV=%.3f closing=%.3f "
                        + "agl=%.2f predictedAgl=%.2f terrainMaxY=%d terrainKnown=%s blocked=%s "
                        + "yaw=%.1f desiredYaw=%.1f yawError=%.1f mouseX=%.3f pitch=%.1f desiredPitch=%.1f "
                        + "altitudeError=%.2f mouseY=%.3f hover=%s input=%d arrived=%s",
                vehicle.method_5628(), vehicle.getClass().getSimpleName(),
                state.effectiveMode(), flight.flightState(), state.lastNavigationFailureReason,
                DwEntityRuntimeAccess.x(position), DwEntityRuntimeAccess.y(position),
                DwEntityRuntimeAccess.z(position),
                destinationLabel, flight.homeDistance(), state.guardRadius,
                flight.horizontalSpeed(), flight.targetHorizontalSpeed(),
                flight.commandedHorizontalSpeed(), flight.verticalSpeed(), flight.closingSpeed(),
                flight.currentClearance(), flight.predictedClearance(), flight.lookaheadSurfaceY(),
                flight.terrainKnown(), flight.blocked(), flight.currentYaw(), flight.desiredYaw(),
                flight.yawError(), flight.mouseX(), vehicle.method_36455(), flight.desiredPitch(),
                flight.altitudeError(), flight.mouseY(), flight.hoverRequested(), flight.inputMask(),
                flight.arrived()));
    }

    /**
     * Same throttle and format rules as the helicopter log; the type column comes from method_5864
     * here rather than the class name.
     */
    private static void logFixedWingNavigation(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            SuperbFixedWingNavigator.ControlFrame flight,
            long gameTick) {
        if (!state.debug || gameTick < state.nextDebugLogTick) {
            return;
        }
        state.nextDebugLogTick = gameTick + 40L;
        class_243 position = vehicle.method_19538();
        class_243 destination = flight.flightDestination();
        String destinationLabel = destination == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)",
                DwEntityRuntimeAccess.x(destination), DwEntityRuntimeAccess.y(destination),
                DwEntityRuntimeAccess.z(destination));
        TaczNpcFireMod.log(String.format(Locale.ROOT,
                "fixed-wing-nav id=%d type=%s mode=%s flight=%s reason=%s pos=(%.2f,%.2f,%.2f) dest=%s "
                        + "speedH=%.3f speedV=%.3f clearance=%.2f predicted=%.2f terrainMaxY=%d "
                        + "terrainKnown=%s geofence=%s yaw=%.1f desiredYaw=%.1f yawError=%.1f "
                        + "pitch=%.1f desiredPitch=%.1f roll=%.1f desiredRoll=%.1f "
                        + "mouse=(%.3f,%.3f) input=%d arrived=%s",
                vehicle.method_5628(), vehicle.method_5864(), state.effectiveMode(),
                flight.flightState(), state.lastNavigationFailureReason,
                DwEntityRuntimeAccess.x(position), DwEntityRuntimeAccess.y(position),
                DwEntityRuntimeAccess.z(position),
                destinationLabel, flight.horizontalSpeed(), flight.verticalSpeed(),
                flight.currentClearance(), flight.predictedClearance(), flight.lookaheadSurfaceY(),
                flight.terrainKnown(), flight.geofenceReturn(), flight.currentYaw(),
                flight.desiredYaw(), flight.yawError(), vehicle.method_36455(),
                flight.desiredPitch(), vehicle.getRoll(), flight.desiredRoll(),
                flight.mouseX(), flight.mouseY(), flight.inputMask(), flight.arrived()));
    }

    /**
     * Logs a navigation failure only in debug mode and only for reasons that the drive policy
     * accepts, plus WATER_ESCAPE_ENCLOSED.
     */
    private static void logNavigationFailure(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 destination,
            short input,
            long gameTick
    ) {
        String reason = state.lastNavigationFailureReason;
        boolean loggableFailure = SuperbVehicleDrivePolicy.shouldLogNavigationFailure(reason)
                // Failed water escapes are logged as well.
                || "WATER_ESCAPE_ENCLOSED".equals(reason);
        // When there is nothing to log, the throttle state is reset, so the next loggable failure
        // is judged from a fresh start.
        if (!state.debug || !loggableFailure) {
            clearNavigationFailureLogState(state);
            return;
        }

        // The comparison uses the last logged destination, not last tick's destination, so a
        // change is measured against what was last reported.
        boolean destinationChanged = destinationChanged(destination, state.lastLoggedNavigationFailureDestination);
        // Whether to emit is left to the drive policy, which sees the reason, the last logged
        // reason, the destination change and the throttle tick.
        if (!SuperbVehicleDrivePolicy.shouldEmitNavigationFailureLog(
                true,
                true,
                reason,
                state.lastLoggedNavigationFailureReason,
                destinationChanged,
                gameTick,
                state.nextNavigationFailureLogTick
        )) {
            return;
        }
        // Throttle fields change only when a line is actually written.
        state.nextNavigationFailureLogTick =
                SuperbVehicleDrivePolicy.nextNavigationFailureSummaryTick(gameTick);
        state.lastLoggedNavigationFailureReason = reason;
        state.lastLoggedNavigationFailureDestination = destination;

        class_243 position = vehicle.method_19538();
        String destinationLabel = destination == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", DwEntityRuntimeAccess.x(destination),
                DwEntityRuntimeAccess.y(destination), DwEntityRuntimeAccess.z(destination));
        // Speed is the horizontal length of the velocity, built from its x and z only.
        TaczNpcFireMod.log(String.format(Locale.ROOT,
                "vehicle-nav blocked id=%d type=%s mode=%s reason=%s input=%d pos=(%.2f,%.2f,%.2f) "
                        + "dest=%s path=%d/%d reached=%s visited=%d planUs=%d failures=%d "
                        + "yaw=%.1f pitch=%.1f yawError=%.1f speed=%.3f reversing=%s recoveryAttempt=%d",
                vehicle.method_5628(), vehicle.getClass().getSimpleName(),
                state.effectiveMode(), reason, input, DwEntityRuntimeAccess.x(position),
                DwEntityRuntimeAccess.y(position), DwEntityRuntimeAccess.z(position),
                destinationLabel, state.pathWaypointIndex, state.coarsePath.size(),
                state.lastPathReachedGoal, state.lastPathSearchVisitedNodes, state.lastPathSearchMicros,
                state.pathFailureStreak, vehicle.method_36454(), vehicle.method_36455(),
                state.lastNavigationYawError,
                Math.sqrt(DwEntityRuntimeAccess.x(vehicle.method_18798()) * DwEntityRuntimeAccess.x(vehicle.method_18798())
                        + DwEntityRuntimeAccess.z(vehicle.method_18798()) * DwEntityRuntimeAccess.z(vehicle.method_18798())),
                state.reverseRecoveryStartPosition != null, state.recoveryAttemptSequence));
    }

    /**
     * Returns the throttle to its starting values: tick 0, an empty reason and no destination.
     */
    private static void clearNavigationFailureLogState(SuperbVehicleAiState state) {
        state.nextNavigationFailureLogTick = 0L;
        state.lastLoggedNavigationFailureReason = "";
        state.lastLoggedNavigationFailureDestination = null;
    }

    /**
     * Not tied to the debug flag: a SURFACE vehicle reaching this call writes one trace per 100
     * ticks, for example at tick 500 and next at 600.
     */
    private static void logSurfaceMovementTrace(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            SuperbVehicleMovementKind movementKind,
            class_1297 target,
            class_243 destination,
            short input,
            long gameTick
    ) {
        if (movementKind != SuperbVehicleMovementKind.SURFACE
                || gameTick < state.nextSurfaceMovementTraceTick) {
            return;
        }
        // The next trace time is set before formatting, so a failure while formatting does not
        // cause a retry on the next tick.
        state.nextSurfaceMovementTraceTick = gameTick + SURFACE_MOVEMENT_TRACE_INTERVAL_TICKS;

        class_243 position = vehicle.method_19538();
        class_243 motion = vehicle.method_18798();
        class_1297 controller = vehicle.method_31483();
        String destinationLabel = vectorLabel(destination);
        String roamLabel = vectorLabel(state.wanderDestination);
        String targetLabel = target == null
                ? "none"
                : target.method_5628() + ":" + target.getClass().getSimpleName();
        String controllerLabel = controller == null
                ? "none"
                : controller.method_5628() + ":" + controller.getClass().getSimpleName();
        // Energy is shown as a number only when the vehicle has energy storage.
        String energyLabel = vehicle.hasEnergyStorage()
                ? Integer.toString(vehicle.getEnergy())
                : "none";

        TaczNpcFireMod.log(String.format(Locale.ROOT,
                "vehicle-move trace id=%d type=%s mode=%s decision=%s target=%s dest=%s roam=%s input=%d failure=%s navFailure=%s "
                        + "path=%d/%d reached=%s visited=%d planUs=%d search=%s pos=(%.2f,%.2f,%.2f) speed=%.3f "
                        + "phase=%s targetSpeed=%.3f remaining=%.2f stopDist=%.2f forwardSpeed=%.3f throttle=%.2f "
                        + "energy=%s power=%.3f engine=%s controller=%s groundAbi=%s",
                vehicle.method_5628(), vehicle.getClass().getSimpleName(), state.effectiveMode(),
                state.lastMovementDecision, targetLabel, destinationLabel, roamLabel, input, state.lastFailureReason,
                state.lastNavigationFailureReason, state.pathWaypointIndex, state.coarsePath.size(),
                state.lastPathReachedGoal, state.lastPathSearchVisitedNodes, state.lastPathSearchMicros,
                state.lastPathSearchDetail, DwEntityRuntimeAccess.x(position),
                DwEntityRuntimeAccess.y(position), DwEntityRuntimeAccess.z(position),
                Math.sqrt(DwEntityRuntimeAccess.x(motion) * DwEntityRuntimeAccess.x(motion)
                        + DwEntityRuntimeAccess.z(motion) * DwEntityRuntimeAccess.z(motion)),
                state.drivePhase, state.driveTargetSpeed, state.driveRemainingDistance,
                state.driveStoppingDistance, state.driveActualForwardSpeed, state.driveThrottle,
                energyLabel, vehicle.getPower(),
                vehicle.getEngineStart(), controllerLabel,
                VehicleMixinStatus.groundEngineAbiVerified()));
    }

    /**
     * Formats a position to two decimals with Locale.ROOT, or returns "none" for null.
     */
    private static String vectorLabel(class_243 value) {
        return value == null
                ? "none"
                : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", DwEntityRuntimeAccess.x(value),
                DwEntityRuntimeAccess.y(value), DwEntityRuntimeAccess.z(value));
    }

    /**
     * Both null gives false, exactly one null gives true; otherwise only the horizontal
     * destination is compared.
     */
    private static boolean destinationChanged(class_243 current, class_243 previous) {
        if (current == null || previous == null) {
            return current != previous;
        }
        return !SuperbVehicleAutonomy.sameHorizontalDestination(current, previous);
    }

    private static void maintainAutonomousEnergy(VehicleEntity vehicle) {
        // Refill only an empty tank; a partial charge is left as it is.
        if (!vehicle.hasEnergyStorage() || vehicle.getEnergy() > 0) {
            return;
        }
        // A capacity of zero or less leaves the energy at zero; for example, maximum 1000 with
        // energy 0 becomes 1000, while energy 1 is not touched.
        int capacity = vehicle.getMaxEnergy();
        if (capacity > 0) {
            vehicle.setEnergy(capacity);
        }
    }

    /**
     * Quarantines one vehicle's AI after a failure: records a detail, stops aiming, ammo handling
     * and inputs, and logs with a throttle.
     */
    private static void disableAfterRuntimeFailure(VehicleEntity vehicle, Throwable throwable) {
        SuperbVehicleAiState state = null;
        long gameTick = 0L;
        // A null throwable is reported as UNKNOWN; otherwise the message is the class name and the
        // throwable's message.
        String failure = throwable == null
                ? "UNKNOWN"
                : throwable.getClass().getName() + ": " + throwable.getMessage();
        boolean log = false;
        try {
            if (vehicle != null && !vehicle.method_37908().field_9236) {
                state = SuperbVehicleAiStorage.get(vehicle);
                gameTick = vehicle.method_37908().method_8510();
                // The stored detail is capped at 256 characters; the logged message keeps the full
                // text.
                String detail = failure.length() > 256 ? failure.substring(0, 256) : failure;
                // Computed before quarantineRuntime stores the new detail, so it compares against
                // the previous failure. Example: the same failure at 1000 and 1100 logs once,
                // because the next log is allowed from 1200.
                log = !detail.equals(state.runtimeFailure)
                        || gameTick >= state.nextRuntimeFailureLogTick;
                // Quarantine the AI runtime; the stored policy is kept.
                VehicleGimmickRuntime.suspend(vehicle, state);
                state.quarantineRuntime(detail);
                state.nextRuntimeFailureLogTick = gameTick + 200L;
                // Copies into locals that are never reassigned, since lambdas may only capture
                // effectively final variables and state and gameTick are reassigned above.
                SuperbVehicleAiState quarantined = state;
                long failedTick = gameTick;
                // Each cleanup step runs on its own so one failure does not skip the rest.
                bestEffort(() -> SuperbVehicleWeaponController.stopAiming(vehicle, quarantined, failedTick));
                // These two resets are called directly; if either throws, the outer catch ends the
                // cleanup there.
                quarantined.resetAimStability();
                quarantined.resetWeaponFireControl();
                bestEffort(() -> SuperbVehicleAmmoController.suspend(vehicle, quarantined));
                // Inputs and mouse controls are zeroed only when an autonomous controller is
                // present, so any other controller keeps its inputs.
                if (SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
                    bestEffort(() -> vehicle.processInput((short) 0));
                    bestEffort(() -> SuperbHelicopterNavigator.clearMouseInput(vehicle));
                    bestEffort(() -> SuperbFixedWingNavigator.clearMouseInput(vehicle));
                }
            }
        } catch (Throwable ignored) {
            // Cleanup failures must not replace the original failure.
        }
        // state stays null for a null vehicle, on the field_9236 side, or when the storage lookup
        // threw; then the shared 10-second wall-clock throttle decides.
        if (state == null) {
            long now = System.currentTimeMillis();
            log = now >= nextUnscopedFailureLogMillis;
            if (log) {
                nextUnscopedFailureLogMillis = now + 10_000L;
            }
        }
        // The gameTick shown is 0 when no vehicle state was reached.
        if (log) {
            TaczNpcFireMod.warn("SuperbWarfare vehicle AI quarantined; authored policy retained. vehicle="
                    + (vehicle == null ? "unknown" : vehicle.method_5628())
                    + " tick=" + gameTick + " failure=" + failure);
        }
    }

    /**
     * Runs one cleanup step and drops anything it throws, so the next step still runs.
     */
    private static void bestEffort(Runnable cleanup) {
        try {
            cleanup.run();
        } catch (Throwable ignored) {
            // Ignored; the primary failure is reported by the caller.
        }
    }

    /**
     * Clears stored vehicle states, passenger deploy and component damage runtimes, and the
     * warning throttles; the registration latch and listeners stay in place.
     */
    public static void resetRuntime() {
        SuperbVehicleAiStorage.reset();
        VehiclePassengerDeployRuntime.reset();
        VehicleComponentDamageRuntime.reset();
        nextUnscopedFailureLogMillis = 0L;
        movementAbiWarningLogged = false;
        helicopterAbiWarningLogged = false;
        fixedWingAbiWarningLogged = false;
    }

    /**
     * Answers whether a vehicle with no passenger may take tracked ground input: global gates
     * first, then controller, wreck and ground support, then a runnable, enabled, non-suspended
     * state whose mode moves.
     */
    public static boolean allowsPassengerlessTrackedInput(VehicleEntity vehicle) {
        // Unlike the helicopter and fixed-wing checks, this one does not require the verified
        // vehicle tick hook.
        if (!initialized
                || !globalAiEnabled()
                || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.groundEngineAbiVerified()
                || vehicle == null) {
            return false;
        }
        try {
            if (!SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)
                    || vehicle.isWreck()
                    || !SuperbVehicleNavigator.supportsGroundMovement(vehicle)) {
                return false;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            return state.runnable()
                    && state.enabled
                    && !state.suspendedForPassenger
                    && state.effectiveMode().moves();
        } catch (LinkageError error) {
            disableAfterRuntimeFailure(vehicle, error);
            return false;
        }
    }

    /**
     * Same structure as the tracked check, but also requires the tick and helicopter hooks and
     * accepts any mode other than OFF, including non-moving ones.
     */
    public static boolean allowsPassengerlessHelicopterInput(VehicleEntity vehicle) {
        if (!initialized
                || !globalAiEnabled()
                || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()
                || !VehicleMixinStatus.helicopterEngineAbiVerified()
                || vehicle == null) {
            return false;
        }
        try {
            if (!SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)
                    || vehicle.isWreck()
                    || !SuperbHelicopterNavigator.supportsHelicopterMovement(vehicle)) {
                return false;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            return state.runnable()
                    && state.enabled
                    && !state.suspendedForPassenger
                    && state.effectiveMode() != SuperbVehicleAiMode.OFF;
        } catch (LinkageError error) {
            disableAfterRuntimeFailure(vehicle, error);
            return false;
        }
    }

    /**
     * Like the helicopter check, except that a vehicle owned by air or fire support gets true
     * without any state check.
     */
    public static boolean allowsPassengerlessFixedWingInput(VehicleEntity vehicle) {
        if (!initialized
                || !globalAiEnabled()
                || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()
                || !VehicleMixinStatus.fixedWingEngineAbiVerified()
                || vehicle == null) {
            return false;
        }
        try {
            if (!SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)
                    || vehicle.isWreck()
                    || !SuperbFixedWingNavigator.supportsFixedWingMovement(vehicle)) {
                return false;
            }
            if (AirSupportRuntime.owns(vehicle) || FireSupportRuntime.owns(vehicle)) {
                return true;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            return state.runnable()
                    && state.enabled
                    && !state.suspendedForPassenger
                    && state.effectiveMode() != SuperbVehicleAiMode.OFF;
        } catch (LinkageError error) {
            disableAfterRuntimeFailure(vehicle, error);
            return false;
        }
    }

    public static void handleCompatibilityFailure(VehicleEntity vehicle, Throwable throwable) {
        // Quarantines this vehicle's AI without touching its stored policy.
        disableAfterRuntimeFailure(vehicle, throwable);
    }

    /**
     * Records damage for reactions and, when damage alerts are on, for targeting; it needs
     * initialization, a verified hook, both entities and a clear field_9236 flag.
     */
    public static void onDamaged(VehicleEntity vehicle, class_1297 attacker) {
        if (!initialized
                || !VehicleMixinStatus.latestAbiVerified()
                || vehicle == null
                || attacker == null
                || vehicle.method_37908().field_9236) {
            return;
        }
        if (!globalAiEnabled()) {
            return;
        }
        class_1297 source = attacker;
        // When the damaging entity is a class_1676 with a non-null method_24921, that entity is
        // credited instead.
        if ((Object) source instanceof class_1676 projectile && projectile.method_24921() != null) {
            source = projectile.method_24921();
        }
        // Damage credited to the vehicle itself is ignored.
        if (source == vehicle) {
            return;
        }

        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        if (!state.runnable() || !state.enabled) {
            return;
        }
        // Gimmick reactions see the damage even when damage alerts are off; only the alert record
        // below depends on the flag.
        VehicleGimmickRuntime.recordDamage(vehicle, state, source);
        if (!state.damageAlertEnabled) {
            return;
        }
        state.recordDamageAttacker(source, vehicle.method_37908().method_8510());
    }

    /**
     * The only write path for commands: rejects with false when mutationRejection returns a
     * reason, otherwise applies the change, overrides the duty, lifts quarantine, saves and ejects
     * players if enabled.
     */
    public static boolean mutate(VehicleEntity vehicle, Consumer<SuperbVehicleAiState> mutation) {
        if (mutation == null || !mutationRejection(vehicle).isEmpty()) {
            return false;
        }

        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        // The mutation runs before resumeRuntime, so any accepted call lifts a quarantine even if
        // the mutation changed nothing.
        mutation.accept(state);
        // An operator change overrides the current duty.
        VehicleDutyRuntime.operatorOverride(vehicle);
        // An accepted change lifts a runtime quarantine.
        state.resumeRuntime();
        SuperbVehicleAiStorage.save(vehicle, state);
        // Players are removed at once, rather than on the next enabled tick.
        if (state.enabled) {
            ejectPlayerPassengers(vehicle);
        }
        return true;
    }

    /**
     * An empty string means accepted; checks run in a fixed order, so with global AI off a null
     * vehicle still reports GLOBAL_AI_OFF.
     */
    public static String mutationRejection(VehicleEntity vehicle) {
        if (!globalAiEnabled()) {
            return "GLOBAL_AI_OFF";
        }
        if (!VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()) {
            return "UNVERIFIED_VEHICLE_ABI";
        }
        if (vehicle == null || vehicle.method_37908().field_9236) {
            return "INVALID_VEHICLE";
        }
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        // A state that is not writable reports its own last failure reason.
        return state.writable() ? "" : state.lastFailureReason;
    }

    /**
     * Mount filter, in order: component damage can block any mount, a hostile NPC is refused, then
     * the boarding policy decides for players; other mounting entities pass.
     */
    private static void onEntityMount(EntityMountEvent event) {
        if (!globalAiEnabled()) {
            return;
        }
        if (event == null
                || event.getLevel().field_9236
                || !(event.getEntityBeingMounted() instanceof VehicleEntity vehicle)) {
            return;
        }

        class_1297 mounting = event.getEntityMounting();
        // Component damage can block mounting before the faction check.
        if (event.isMounting() && VehicleComponentDamageRuntime.preventMount(mounting, vehicle)) {
            event.setCanceled(true);
            return;
        }
        // Hostility is judged against the vehicle's stored faction; a refused class_1308 also has
        // method_5980 called with null.
        if (event.isMounting()
                && mounting instanceof class_1309 living
                && SuperbVehicleFactionCatalog.isNpcHostileToVehicle(
                living, SuperbVehicleAiStorage.get(vehicle).factionId)) {
            event.setCanceled(true);
            if (living instanceof class_1308 mob) {
                mob.method_5980(null);
            }
            return;
        }
        if (!(mounting instanceof class_1657 player)) {
            return;
        }
        // Both mounting and dismounting reach the policy, which gets the direction and whether the
        // vehicle's AI is enabled; a server player sees a translated message when blocked.
        if (SuperbVehicleBoardingPolicy.blocksPlayerBoarding(
                event.isMounting(), true, SuperbVehicleAiStorage.isEnabled(vehicle))) {
            event.setCanceled(true);
            if (player instanceof class_3222 serverPlayer) {
                serverPlayer.method_7353(
                        TaczNpcFireText.translatable("message.tacznpcfire.vehicle_ai.mount_blocked"),
                        true);
            }
        }
    }

    /**
     * Does nothing without a player passenger. On finding the first one it iterates over a copy of
     * the passenger list, because method_5848 can change the live list during iteration, then
     * returns.
     */
    private static void ejectPlayerPassengers(VehicleEntity vehicle) {
        if (vehicle == null) {
            return;
        }
        List<class_1297> passengers = vehicle.method_5685();
        for (int i = 0; i < passengers.size(); i++) {
            if (passengers.get(i) instanceof class_1657) {
                for (class_1297 passenger : List.copyOf(passengers)) {
                    if (passenger instanceof class_1657) {
                        passenger.method_5848();
                    }
                }
                return;
            }
        }
    }

    /**
     * Read on every call, so a settings change takes effect on the next tick or event.
     */
    private static boolean globalAiEnabled() {
        return VehicleServerSettings.enabled();
    }

    private static void clearAutonomousFlightControls(VehicleEntity vehicle) {
        // Only aircraft without a controller, or controlled by the AI crew, get their controls cleared.
        boolean helicopter = SuperbHelicopterNavigator.supportsHelicopterMovement(vehicle);
        boolean fixedWing = SuperbFixedWingNavigator.supportsFixedWingMovement(vehicle);
        if (!helicopter && !fixedWing) {
            return;
        }
        // A null controller or an AI crew controller gets its input and mouse controls zeroed; any
        // other controller keeps them.
        class_1297 controller = vehicle.method_31483();
        if (controller == null || SuperbVehicleCrewPolicy.isAutonomousCrewController(vehicle, controller)) {
            vehicle.processInput((short) 0);
            SuperbHelicopterNavigator.clearMouseInput(vehicle);
            SuperbFixedWingNavigator.clearMouseInput(vehicle);
        }
    }

    /**
     * Chooses the destination for ordinary movement and records why. combatRetreatActive is
     * cleared first and set again only if retreatDestination runs during this call.
     */
    private static class_243 movementDestination(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            long gameTick
    ) {
        state.combatRetreatActive = false;
        // A scheduled duty takes priority over ordered, combat and autonomous movement.
        if (state.scheduleMode != null) {
            return recordMovementDecision(state, "SCHEDULE_DUTY", state.scheduleDestination);
        }
        // MOVE_TO and RETURN_HOME use the ordered destination and home, which may be null.
        if (state.effectiveMode() == SuperbVehicleAiMode.MOVE_TO) {
            return recordMovementDecision(state, "ORDERED_MOVE", state.orderedDestination);
        }
        if (state.effectiveMode() == SuperbVehicleAiMode.RETURN_HOME) {
            return recordMovementDecision(state, "RETURN_HOME", state.homePosition);
        }

        // The reason becomes part of the decision label; for example, a target with relation
        // TOO_CLOSE gives COMBAT_TOO_CLOSE, and a target in a patrol that may continue gives
        // AUTONOMY_TARGET_ followed by the relation.
        String autonomyReason = target == null ? "NO_TARGET" : "NO_USABLE_WEAPON";
        if (target != null) {
            SuperbVehicleWeaponEngagementPolicy.Assessment movement =
                    SuperbVehicleWeaponController.assessMovementEngagement(vehicle, state, target);
            if (!SuperbVehicleWeaponEngagementPolicy.shouldResumeAutonomy(movement)) {
                class_243 combatDestination = combatDestination(vehicle, state, target, true, movement);
                // The combat result is used when it has a destination, or when the policy does not
                // allow patrol to continue after a combat hold; in that case null keeps the
                // vehicle in place.
                if (combatDestination != null
                        || !SuperbVehicleWeaponEngagementPolicy.shouldContinueAreaPatrolAfterCombatHold(
                        state.effectiveMode(), movement)) {
                    return recordMovementDecision(state, "COMBAT_" + movement.relation(), combatDestination);
                }
                autonomyReason = "TARGET_" + movement.relation();
            }
        }

        // RETURN_ONLY and ENGAGE go home only once the vehicle is outside a 4-block leash around
        // home; otherwise they stay put.
        class_243 autonomousDestination = switch (state.effectiveMode()) {
            case ROUTE_PATROL, PATROL -> patrolDestination(vehicle, state, gameTick);
            case AREA_PATROL, WANDER -> wanderDestination(vehicle, state, null, gameTick);
            case RETURN_ONLY, ENGAGE -> SuperbVehicleAutonomy.outsideHomeLeash(
                    vehicle.method_19538(), state.homePosition, 4.0D) ? state.homePosition : null;
            default -> null;
        };
        return recordMovementDecision(state, "AUTONOMY_" + autonomyReason, autonomousDestination);
    }

    /**
     * A null or blank label is stored as NONE; the destination is returned unchanged so callers
     * can record and return in one expression.
     */
    private static class_243 recordMovementDecision(
            SuperbVehicleAiState state,
            String decision,
            class_243 destination
    ) {
        state.lastMovementDecision = decision == null || decision.isBlank() ? "NONE" : decision;
        return destination;
    }

    /**
     * Patrol target: waits for a route with enough points, honours the move delay, then follows
     * the explicit waypoints or the automatic four-point square. Helicopters may advance early
     * here; other vehicles advance in handleArrival.
     */
    private static class_243 patrolDestination(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTick) {
        int explicitCount = state.patrolWaypoints.size();
        if (SuperbVehiclePatrolPolicy.awaitingRoute(state.effectiveMode(), state.patrolWaypoints.size())) {
            state.setNavigationFailureReason("PATROL_REQUIRES_TWO_POINTS");
            return null;
        }
        // Clears the route warning once enough points exist, so it does not stay as the last
        // failure.
        if ("PATROL_REQUIRES_TWO_POINTS".equals(state.lastNavigationFailureReason)) {
            state.setNavigationFailureReason("");
        }
        if (gameTick < state.nextPatrolMoveTick) {
            state.setNavigationFailureReason("PATROL_WAITING");
            return null;
        }
        // Without explicit waypoints the four automatic points are used, indexed modulo 4.
        if (explicitCount == 0) {
            class_243 destination = automaticPatrolPoint(state, state.patrolIndex);
            if (shouldAdvanceHelicopterPatrolPoint(vehicle, state, destination, 4)) {
                state.patrolIndex = (state.patrolIndex + 1) % 4;
                SuperbVehicleAiStorage.save(vehicle, state);
                destination = automaticPatrolPoint(state, state.patrolIndex);
            }
            return destination;
        }
        // floorMod keeps an index valid after points were removed; with 3 points and index 5 it
        // picks point 2, and advancing gives (5 + 1) % 3 = 0.
        class_243 destination = state.patrolWaypoints.get(Math.floorMod(state.patrolIndex, explicitCount));
        if (shouldAdvanceHelicopterPatrolPoint(vehicle, state, destination, explicitCount)) {
            state.patrolIndex = (state.patrolIndex + 1) % explicitCount;
            SuperbVehicleAiStorage.save(vehicle, state);
            destination = state.patrolWaypoints.get(state.patrolIndex);
        }
        return destination;
    }

    /**
     * Helicopter-only early advance: a patrol with a wait time, fewer than 2 points or no
     * destination never advances here and is left to handleArrival.
     */
    private static boolean shouldAdvanceHelicopterPatrolPoint(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 destination,
            int routeSize
    ) {
        if (!SuperbHelicopterNavigator.supportsHelicopterMovement(vehicle)
                || state.patrolWaitTicks > 0
                || routeSize < 2
                || destination == null) {
            return false;
        }
        // Horizontal distance only, so altitude differences do not delay the fly-through.
        double distance = Math.sqrt(horizontalDistanceSquared(vehicle.method_19538(), destination));
        return SuperbHelicopterFlightPolicy.shouldAdvanceFlyThrough(distance, true);
    }

    /**
     * Returns null without a home. Example: home (100, 64, 200) and guardRadius 5 give radius 8
     * and the points (108, 64, 200), (100, 64, 208), (92, 64, 200), (100, 64, 192).
     */
    private static class_243 automaticPatrolPoint(SuperbVehicleAiState state, int index) {
        if (state.homePosition == null) {
            return null;
        }
        // A square loop around home with a side offset of at least 8 blocks.
        double radius = Math.max(8.0D, state.guardRadius);
        // floorMod maps negative indexes too; index -1 falls to the last point.
        return switch (Math.floorMod(index, 4)) {
            case 0 -> new class_243(DwEntityRuntimeAccess.x(state.homePosition) + radius,
                    DwEntityRuntimeAccess.y(state.homePosition), DwEntityRuntimeAccess.z(state.homePosition));
            case 1 -> new class_243(DwEntityRuntimeAccess.x(state.homePosition),
                    DwEntityRuntimeAccess.y(state.homePosition), DwEntityRuntimeAccess.z(state.homePosition) + radius);
            case 2 -> new class_243(DwEntityRuntimeAccess.x(state.homePosition) - radius,
                    DwEntityRuntimeAccess.y(state.homePosition), DwEntityRuntimeAccess.z(state.homePosition));
            default -> new class_243(DwEntityRuntimeAccess.x(state.homePosition),
                    DwEntityRuntimeAccess.y(state.homePosition), DwEntityRuntimeAccess.z(state.homePosition) - radius);
        };
    }

    /**
     * Roam destination for AREA_PATROL and WANDER: enforces the home leash, keeps or replaces the
     * current roam point and picks a new one when due. The only call passes a null target.
     */
    private static class_243 wanderDestination(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            long gameTick) {
        class_243 vehiclePosition = vehicle.method_19538();
        boolean helicopter = SuperbHelicopterNavigator.supportsHelicopterMovement(vehicle);
        // The leash is measured with the guard radius around home, unlike the 4-block leash of
        // RETURN_ONLY.
        boolean outsideHomeLeash = SuperbVehicleAutonomy.outsideHomeLeash(
                vehiclePosition, state.homePosition, state.guardRadius);
        if (!helicopter && outsideHomeLeash) {
            // Outside the leash a ground vehicle drops its roam destination and heads home.
            state.wanderDestination = null;
            return state.homePosition;
        }
        if (outsideHomeLeash
                && state.wanderDestination != null
                && !SuperbVehicleAutonomy.advancesTowardHome(vehiclePosition, state.homePosition, state.wanderDestination)) {
            // A destination that does not lead back toward home is replaced right away.
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTick;
            state.invalidatePath("PATROL_LEASH_REENTRY");
        } else if (outsideHomeLeash
                && state.wanderDestination == null
                && gameTick < state.nextWanderDecisionTick) {
            // Outside the leash, skip the remaining retry delay.
            state.nextWanderDecisionTick = gameTick;
        }
        if (target != null) {
            return combatDestination(vehicle, state, target, true);
        }

        if (!helicopter
                && state.homePosition != null
                && VehicleRoamElevationPolicy.shouldReturnHome(
                VehicleTraversalProfile.from(vehicle).kind(), state.effectiveMode(),
                DwEntityRuntimeAccess.y(vehiclePosition), DwEntityRuntimeAccess.y(state.homePosition))) {
            // Return home when the elevation policy says the vehicle has left its home level.
            state.wanderDestination = null;
            return state.homePosition;
        }

        if (helicopter
                && state.wanderDestination != null
                && SuperbHelicopterFlightPolicy.shouldAdvanceFlyThrough(
                Math.sqrt(horizontalDistanceSquared(vehiclePosition, state.wanderDestination)), true)) {
            // Close enough to fly through: pick the next destination immediately.
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTick;
        }

        if (helicopter && !SuperbHelicopterFlightPolicy.supportsPatrolTransit(state.guardRadius)) {
            // The guard radius is too small for patrol transit; the helicopter stays local.
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTick + 40L;
            state.setNavigationFailureReason("");
            return null;
        }

        // A new point is chosen only when none is held and the decision delay has passed.
        if (state.wanderDestination == null && gameTick >= state.nextWanderDecisionTick) {
            for (int attempt = 0; attempt < WANDER_PATH_ATTEMPTS; attempt++) {
                // The seed combines entity id, game time and an ever-increasing wanderSequence, so
                // each attempt differs even within one tick.
                long seed = SuperbVehicleAutonomy.decisionSeed(
                        vehicle.method_5628(), gameTick, state.wanderSequence++);
                class_243 candidate;
                // Helicopters pass whether their entity id is even; ground vehicles pass their
                // facing and recent sectors so new points can avoid them.
                if (helicopter) {
                    candidate = SuperbVehicleAutonomy.chooseHelicopterPatrolDestination(
                            vehiclePosition, state.homePosition, state.guardRadius, seed,
                            (vehicle.method_5628() & 1) == 0);
                } else {
                    candidate = SuperbVehicleAutonomy.chooseAreaPatrolDestination(
                            vehiclePosition, state.homePosition, state.guardRadius, vehicle.method_36454(),
                            seed, state.recentAreaPatrolSectors);
                }
                if (candidate == null) {
                    continue;
                }
                // Ground vehicles also record the sector and drop their path so routing starts
                // toward the new point; helicopters keep theirs.
                if (helicopter) {
                    state.wanderDestination = candidate;
                } else {
                    state.wanderDestination = candidate;
                    state.rememberAreaPatrolSector(
                            SuperbVehicleAutonomy.patrolSector(state.homePosition, candidate));
                    state.invalidatePath("PATROL_DESTINATION_SELECTED");
                }
                break;
            }
            if (state.wanderDestination == null) {
                // No candidate found; retry after a delay.
                state.nextWanderDecisionTick = gameTick
                        + SuperbVehicleDrivePolicy.wanderPathRetryTicks(
                        state.pathFailureStreak, vehicle.method_5628());
                state.setNavigationFailureReason("WANDER_NO_DESTINATION_CANDIDATE");
            }
        }
        return state.wanderDestination;
    }

    /**
     * Drops an unreachable roam point: only in roam modes, only while steering toward the current
     * roam point, and only for the four path failure reasons listed.
     */
    private static void handleAutonomousNavigationFailure(
            SuperbVehicleAiState state, class_243 destination, int entityId, long gameTick) {
        if ((state.effectiveMode() != SuperbVehicleAiMode.AREA_PATROL
                && state.effectiveMode() != SuperbVehicleAiMode.WANDER)
                || !SuperbVehicleAutonomy.sameHorizontalDestination(destination, state.wanderDestination)
                || (!"PATH_NOT_FOUND".equals(state.lastNavigationFailureReason)
                && !"PATH_EXHAUSTED".equals(state.lastNavigationFailureReason)
                && !"PATH_SEARCH_LIMIT".equals(state.lastNavigationFailureReason)
                && !"RECOVERY_ENCLOSED".equals(state.lastNavigationFailureReason))) {
            return;
        }
        String failure = state.lastNavigationFailureReason;
        // An unreachable roam destination is dropped and a new one is chosen after a delay.
        state.wanderDestination = null;
        // The retry delay comes from the drive policy using the failure streak and entity id, and
        // the failure reason becomes the path invalidation label.
        state.nextWanderDecisionTick = gameTick
                + SuperbVehicleDrivePolicy.wanderPathRetryTicks(state.pathFailureStreak, entityId);
        state.invalidatePath(failure);
    }

    /**
     * Aircraft use the navigator's arrival verdict; ground vehicles must be within the horizontal
     * arrival radius and in the ARRIVED drive phase.
     */
    private static void handleArrival(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 destination,
            long gameTick,
            boolean helicopter,
            boolean helicopterArrived,
            boolean helicopterArrivalEligible,
            boolean fixedWing,
            boolean fixedWingArrived,
            boolean fixedWingArrivalEligible
    ) {
        // A null destination means the branch was not eligible this tick, so nothing changes.
        if (destination == null) {
            return;
        }

        class_243 position = vehicle.method_19538();
        // Within radius means squared horizontal distance at most 16; offsets of 3 and 3 give 18,
        // so the vehicle is still travelling.
        double arrivalRadius = 4.0;
        boolean withinHorizontalRadius = horizontalDistanceSquared(position, destination)
                <= arrivalRadius * arrivalRadius;
        boolean stillTravelling = helicopter
                ? !helicopterArrivalEligible || !helicopterArrived
                : fixedWing
                ? !fixedWingArrivalEligible || !fixedWingArrived
                : !withinHorizontalRadius
                || state.drivePhase != SuperbVehicleDrivePhase.ARRIVED;
        if (stillTravelling) {
            return;
        }
        boolean changed = false;
        // Reaching the roam point starts a random pause between the configured minimum and maximum
        // before a new point is chosen; nothing is saved.
        if ((state.effectiveMode() == SuperbVehicleAiMode.AREA_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.WANDER)
                && SuperbVehicleAutonomy.sameHorizontalDestination(destination, state.wanderDestination)) {
            long seed = SuperbVehicleAutonomy.decisionSeed(vehicle.method_5628(), gameTick, state.wanderSequence);
            state.wanderDestination = null;
            state.nextWanderDecisionTick = gameTick + SuperbVehicleAutonomy.arrivalPauseTicks(
                    seed, state.wanderPauseMinTicks, state.wanderPauseMaxTicks);
            // Pause for a random time before choosing the next roam destination.
            state.invalidatePath("");
        } else if ((state.effectiveMode() == SuperbVehicleAiMode.ROUTE_PATROL
                || state.effectiveMode() == SuperbVehicleAiMode.PATROL)
                && SuperbVehiclePatrolPolicy.routeReady(state.patrolWaypoints.size())) {
            // An empty waypoint list means the automatic square, so the route size is 4; the index
            // advances and the next move waits patrolWaitTicks.
            int routeSize = state.patrolWaypoints.isEmpty() ? 4 : state.patrolWaypoints.size();
            state.patrolIndex = (state.patrolIndex + 1) % routeSize;
            state.nextPatrolMoveTick = gameTick + state.patrolWaitTicks;
            state.invalidatePath("PATROL_WAYPOINT_REACHED");
            changed = true;
        } else if (state.scheduleMode == null
                && (state.effectiveMode() == SuperbVehicleAiMode.MOVE_TO
                || state.effectiveMode() == SuperbVehicleAiMode.RETURN_HOME)) {
            state.mode = state.resumeMode.persistent() ? state.resumeMode : SuperbVehicleAiMode.AREA_PATROL;
            state.orderedDestination = null;
            state.invalidatePath("ORDER_DESTINATION_REACHED");
            changed = true;
        }
        if (changed) {
            SuperbVehicleAiStorage.save(vehicle, state);
        }
    }

    /**
     * Overload for callers without an assessment; the full version assesses engagement itself.
     */
    private static class_243 combatDestination(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            boolean enforceHomeLeash
    ) {
        return combatDestination(vehicle, state, target, enforceHomeLeash, null);
    }

    /**
     * Combat destination: HOLD without minimum-range repositioning stays put; then forced
     * minimum-range retreats, home-leash restoration, HOLD, ADVANCE, and retreat-only handling are
     * tried in that order.
     */
    private static class_243 combatDestination(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            boolean enforceHomeLeash,
            SuperbVehicleWeaponEngagementPolicy.Assessment assessedEngagement) {
        if (state.combatMovementMode == SuperbVehicleCombatMovementMode.HOLD
                && !state.weaponMinimumRangeRepositionEnabled) {
            return null;
        }
        class_243 vehiclePosition = vehicle.method_19538();
        class_243 targetPosition = SuperbVehicleTargeting.aimPoint(target);
        if (targetPosition == null) {
            return null;
        }

        double distanceSquared = horizontalDistanceSquared(vehiclePosition, targetPosition);
        // Approach distance has a floor of 4 blocks; it caps the retreat distance further down.
        double approach = Math.max(4.0D, state.approachDistance);
        // Movement uses the same engagement assessment as the weapons.
        SuperbVehicleWeaponEngagementPolicy.Assessment engagement =
                assessedEngagement != null ? assessedEngagement
                        : SuperbVehicleWeaponController.assessMovementEngagement(vehicle, state, target);

        SuperbVehicleWeaponEngagementPolicy.Assessment minimumRangeEngagement = engagement;
        SuperbVehicleMinimumRangeRepositionPolicy.Decision minimumRangeDecision =
                SuperbVehicleMinimumRangeRepositionPolicy.decide(
                        state.weaponMinimumRangeRepositionEnabled, minimumRangeEngagement);
        if (minimumRangeDecision
                == SuperbVehicleMinimumRangeRepositionPolicy.Decision.FORCE_MINIMUM_RANGE_RETREAT) {
            // Back off to the weapon's recommended distance, using the wider emergency leash.
            return retreatDestination(vehicle, state, target, targetPosition,
                    minimumRangeEngagement.recommendedDistance(), enforceHomeLeash, true);
        }
        // When the policy says to restore the leash, the vehicle heads home before any
        // mode-specific logic.
        if (SuperbVehicleMinimumRangeRepositionPolicy.shouldRestoreHomeLeash(
                enforceHomeLeash, state.effectiveMode().moves(),
                SuperbVehicleAutonomy.outsideHomeLeash(vehiclePosition, state.homePosition, state.guardRadius),
                minimumRangeDecision)) {
            return state.homePosition;
        }

        // Reached only when HOLD has minimum-range repositioning enabled and no forced retreat was
        // decided; the vehicle stays put.
        if (state.combatMovementMode == SuperbVehicleCombatMovementMode.HOLD) {
            return null;
        }
        // ADVANCE stays put when the retreat is suppressed, the target is in range or no weapon
        // can be used, backs off when too close, and otherwise closes on the target.
        if (state.combatMovementMode == SuperbVehicleCombatMovementMode.ADVANCE) {
            if (minimumRangeDecision
                    == SuperbVehicleMinimumRangeRepositionPolicy.Decision.SUPPRESS_MINIMUM_RANGE_RETREAT) {
                return null;
            }
            if (engagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.IN_RANGE
                    || engagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.NO_USABLE_WEAPON) {
                return null;
            }
            if (engagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE) {
                return retreatDestination(vehicle, state, target, targetPosition,
                        engagement.recommendedDistance(), enforceHomeLeash, false);
            }
            // A target outside the home leash sends the vehicle home instead of after it.
            return enforceHomeLeash && SuperbVehicleAutonomy.outsideHomeLeash(
                    targetPosition, state.homePosition, state.guardRadius)
                    ? state.homePosition : targetPosition;
        }

        // Other modes only retreat. Example: approach 10 and retreatDistance 15 give 10; a
        // TOO_CLOSE result recommending 20 raises it to 20, and a target 12 blocks away (144 <
        // 400) triggers a retreat.
        double retreat = Math.max(0.0D, Math.min(approach, state.retreatDistance));
        if (engagement.relation() == SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE
                && minimumRangeDecision
                != SuperbVehicleMinimumRangeRepositionPolicy.Decision.SUPPRESS_MINIMUM_RANGE_RETREAT) {
            retreat = Math.max(retreat, engagement.recommendedDistance());
        }
        // No retreat when the distance is zero or the vehicle is already at least that far away.
        if (retreat <= 0.0D || distanceSquared >= retreat * retreat) {
            return null;
        }
        return retreatDestination(vehicle, state, target, targetPosition, retreat, enforceHomeLeash, false);
    }

    /**
     * Retreat point: direction away from the threat, rotated by the current candidate angle and
     * stepped out, then checked against the home leash. It also stores the retreat target and
     * threat for steering.
     */
    private static class_243 retreatDestination(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            class_243 targetPosition,
            double desiredDistance,
            boolean enforceHomeLeash,
            boolean emergencyMinimumRangeRetreat) {
        // The candidate index restarts at 0 when the target changes or the stored target is
        // missing.
        if (state.combatRetreatTargetUuid == null
                || target == null
                || !state.combatRetreatTargetUuid.equals(target.method_5667())) {
            state.combatRetreatCandidateIndex = 0;
        }
        state.combatRetreatActive = target != null;
        state.combatRetreatTargetUuid = target == null ? null : target.method_5667();
        state.combatRetreatThreatPosition = targetPosition;
        class_243 vehiclePosition = vehicle.method_19538();
        double dx = DwEntityRuntimeAccess.x(vehiclePosition) - DwEntityRuntimeAccess.x(targetPosition);
        double dz = DwEntityRuntimeAccess.z(vehiclePosition) - DwEntityRuntimeAccess.z(targetPosition);
        double length = Math.sqrt(dx * dx + dz * dz);
        // When vehicle and threat coincide, the direction comes from the entity id; id 5 gives 365
        // mod 360 = 5 degrees, the same every time for that id.
        if (length <= 1.0e-6D) {
            double angle = Math.toRadians(Math.floorMod(vehicle.method_5628() * 73, 360));
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            length = 1.0D;
        }
        // Step at least 4 blocks, 2 blocks beyond the missing distance.
        double step = Math.max(4.0D, Math.max(0.0D, desiredDistance - length) + 2.0D);
        double candidateAngle = SuperbVehicleMinimumRangeRepositionPolicy
                .retreatCandidateAngleRadians(state.combatRetreatCandidateIndex);
        double directionX = dx / length;
        double directionZ = dz / length;
        // Standard 2D rotation of the unit direction by candidateAngle, so candidate 0 with angle
        // 0 retreats straight away from the threat.
        double candidateDirectionX = directionX * Math.cos(candidateAngle)
                - directionZ * Math.sin(candidateAngle);
        double candidateDirectionZ = directionX * Math.sin(candidateAngle)
                + directionZ * Math.cos(candidateAngle);
        class_243 retreatPosition = new class_243(
                DwEntityRuntimeAccess.x(vehiclePosition) + candidateDirectionX * step,
                DwEntityRuntimeAccess.y(vehiclePosition),
                DwEntityRuntimeAccess.z(vehiclePosition) + candidateDirectionZ * step);
        // Emergency minimum-range retreats get a wider leash from the policy; ordinary retreats
        // use the guard radius.
        double permittedLeashRadius = emergencyMinimumRangeRetreat
                ? SuperbVehicleMinimumRangeRepositionPolicy.emergencyHomeLeashRadius(
                state.guardRadius, desiredDistance)
                : state.guardRadius;
        if (enforceHomeLeash
                && SuperbVehicleAutonomy.outsideHorizontalRadius(
                retreatPosition, state.homePosition, permittedLeashRadius)) {
            if (emergencyMinimumRangeRetreat) {
                // Keep an emergency retreat inside the permitted leash radius.
                return SuperbVehicleAutonomy.clampToHorizontalRadius(
                        retreatPosition, state.homePosition, permittedLeashRadius);
            }
            // A retreat point outside the leash is dropped in favour of home.
            state.combatRetreatActive = false;
            return state.homePosition;
        }
        return retreatPosition;
    }

    /**
     * Moves to the next retreat candidate after a failure the policy accepts; when the next index
     * is 0, no early replan is scheduled.
     */
    private static void handleCombatRetreatNavigationFailure(SuperbVehicleAiState state, long gameTick) {
        if (!state.combatRetreatActive
                || !SuperbVehicleDrivePolicy.shouldTryAlternateCombatRetreat(
                state.lastNavigationFailureReason)) {
            return;
        }
        int nextCandidate = SuperbVehicleMinimumRangeRepositionPolicy.nextRetreatCandidate(
                state.combatRetreatCandidateIndex);
        state.combatRetreatCandidateIndex = nextCandidate;
        if (nextCandidate != 0) {
            // Replan toward the next retreat candidate on the next tick.
            state.nextPathReplanTick = gameTick + 1L;
        }
    }

    /**
     * Builds a dw vehicle_ai command tree guarded by source.method_9259(2); each action subcommand
     * goes through action and mutate, while status only reads state.
     */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<class_2168> root = LiteralArgumentBuilder
                .<class_2168>literal("dw")
                .requires(source -> source.method_9259(2));
        LiteralArgumentBuilder<class_2168> vehicleAi = LiteralArgumentBuilder.literal("vehicle_ai");

        // Also records the issuing player as owner and resets home to the vehicle's current
        // position and dimension.
        vehicleAi.then(action("enable", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.AREA_PATROL;
                state.resumeMode = SuperbVehicleAiMode.AREA_PATROL;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
                state.ownerUuid = player.method_5667();
                state.homeDimension = dimensionId(vehicle);
                state.homePosition = vehicle.method_19538();
            });
            return new VehicleCommandResult(applied,
                    "enabled AREA_PATROL with ADVANCE combat movement");
        }));

        // processInput with 0 runs inside the mutation, before quarantine is lifted and the state
        // is saved.
        vehicleAi.then(action("disable", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = false;
                state.mode = SuperbVehicleAiMode.OFF;
                state.clearTransientTarget();
                state.lastInputMask = 0;
                vehicle.processInput((short) 0);
            });
            return new VehicleCommandResult(applied, "disabled");
        }));

        // Sets a stationary HOLD posture and moves home to the current position.
        vehicleAi.then(action("guard", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.STATIONARY;
                state.resumeMode = SuperbVehicleAiMode.STATIONARY;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.HOLD;
                state.homeDimension = dimensionId(vehicle);
                state.homePosition = vehicle.method_19538();
            });
            return new VehicleCommandResult(applied, "set STATIONARY/HOLD and updated home");
        }));

        vehicleAi.then(action("wander", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.AREA_PATROL;
                state.resumeMode = SuperbVehicleAiMode.AREA_PATROL;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
                state.homeDimension = dimensionId(vehicle);
                state.homePosition = vehicle.method_19538();
            });
            return new VehicleCommandResult(applied, "set AREA_PATROL/ADVANCE and updated home");
        }));

        // Leaves home and the dimension unchanged, unlike enable, guard and wander.
        vehicleAi.then(action("engage", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.RETURN_ONLY;
                state.resumeMode = SuperbVehicleAiMode.RETURN_ONLY;
                state.combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
            });
            return new VehicleCommandResult(applied, "set RETURN_ONLY/ADVANCE");
        }));

        // The current mode becomes the resume mode only if it is persistent; otherwise the earlier
        // resume mode is kept, and handleArrival restores it on arrival.
        vehicleAi.then(action("move_to_me", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = true;
                state.resumeMode = state.mode.persistent() ? state.mode : state.resumeMode;
                state.mode = SuperbVehicleAiMode.MOVE_TO;
                state.orderedDestination = player.method_19538();
            });
            return new VehicleCommandResult(applied, "set MOVE_TO destination to operator position");
        }));

        // Uses the stored home; the resume mode is handled the same way as for move_to_me.
        vehicleAi.then(action("return_home", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.enabled = true;
                state.resumeMode = state.mode.persistent() ? state.mode : state.resumeMode;
                state.mode = SuperbVehicleAiMode.RETURN_HOME;
            });
            return new VehicleCommandResult(applied, "set RETURN_HOME mode");
        }));

        // The list is capped at 64 points; a full list leaves the points unchanged while mode and
        // resume mode are still set.
        vehicleAi.then(action("patrol_add", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                if (state.patrolWaypoints.size() < 64) {
                    state.patrolWaypoints.add(player.method_19538());
                }
                state.enabled = true;
                state.mode = SuperbVehicleAiMode.ROUTE_PATROL;
                state.resumeMode = SuperbVehicleAiMode.ROUTE_PATROL;
            });
            return new VehicleCommandResult(applied, "added operator position to patrol");
        }));

        // The mode is kept, so a route patrol left with no points falls to the awaiting-route
        // check in patrolDestination.
        vehicleAi.then(action("patrol_clear", (vehicle, player) -> {
            boolean applied = mutate(vehicle, state -> {
                state.patrolWaypoints.clear();
                state.patrolIndex = 0;
            });
            return new VehicleCommandResult(applied,
                    "cleared patrol points without changing vehicle mode");
        }));

        // Read-only: prints the stored state without mutate, so it works even when global AI is
        // off or the vehicle is quarantined.
        vehicleAi.then(LiteralArgumentBuilder.<class_2168>literal("status").executes(context -> {
            class_2168 source = context.getSource();
            VehicleEntity vehicle = findLookedAtVehicle(source);
            if (vehicle == null) {
                feedback(source, "No SuperbWarfare vehicle is targeted within 24 blocks.");
                return 0;
            }
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            feedback(source, "vehicle #" + vehicle.method_5628()
                    + " enabled=" + state.enabled
                    + " mode=" + state.mode
                    + " target=" + state.targetUuid
                    + " roamDestination=" + state.wanderDestination
                    + " weapon=" + state.selectedWeaponName
                    + " passengerWeapon=" + state.selectedPassengerWeaponName
                    + " input=" + state.lastInputMask
                    + " failure=" + state.lastFailureReason);
            return 1;
        }));

        // The tree is registered once per commands event, with vehicle_ai under the
        // permission-guarded root.
        root.then(vehicleAi);
        event.getDispatcher().register(root);
    }

    /**
     * Wraps an action: needs a player source and a vehicle in sight, returns 0 on failure and 1 on
     * success, and reports the rejection reason asked again after the call.
     */
    private static LiteralArgumentBuilder<class_2168> action(String name, VehicleCommandAction action) {
        return LiteralArgumentBuilder.<class_2168>literal(name).executes(context -> {
            class_2168 source = context.getSource();
            class_3222 player = source.method_44023();
            VehicleEntity vehicle = findLookedAtVehicle(source);
            if (player == null || vehicle == null) {
                feedback(source, "Look directly at a SuperbWarfare vehicle within 24 blocks.");
                return 0;
            }

            VehicleCommandResult result = action.run(vehicle, player);
            if (!result.applied()) {
                feedback(source, "Vehicle change rejected: " + mutationRejection(vehicle));
                return 0;
            }
            feedback(source, "vehicle #" + vehicle.method_5628() + " " + result.message());
            return 1;
        });
    }

    /**
     * Picks the vehicle whose box centre lies within 3 blocks (9 squared) of a 24-block ray from
     * the player's method_5836 along method_5828, nearest first. For example, a centre 2 blocks
     * off the ray gives 4, which is accepted.
     */
    private static VehicleEntity findLookedAtVehicle(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) {
            return null;
        }

        class_243 start = player.method_5836(1.0F);
        class_243 end = DwEntityRuntimeAccess.add(start, DwEntityRuntimeAccess.scale(player.method_5828(1.0F), 24.0D));
        // The search box around the ray is grown by 3 so vehicles near the ray's ends are still
        // collected before the exact distance filter.
        class_238 search = DwEntityRuntimeAccess.inflate(new class_238(start, end), 3.0D);
        List<VehicleEntity> vehicles = DwEntityRuntimeAccess.entitiesOfClass(source.method_9225(), VehicleEntity.class, search, vehicle ->
                distanceSquaredToSegment(DwEntityRuntimeAccess.center(vehicle.method_5829()), start, end) <= 9.0D);
        return vehicles.stream()
                .min(Comparator.comparingDouble(vehicle ->
                        distanceSquaredToSegment(DwEntityRuntimeAccess.center(vehicle.method_5829()), start, end)))
                .orElse(null);
    }

    /**
     * Sends a literal text message back to the command source.
     */
    private static void feedback(class_2168 source, String message) {
        source.method_9226(() -> TaczNpcFireText.literal(message), false);
    }

    /**
     * Dimension key as text, stored next to the home position.
     */
    private static String dimensionId(VehicleEntity vehicle) {
        return vehicle.method_37908().method_27983().method_29177().toString();
    }

    /**
     * Either argument null gives positive infinity, so a missing position never counts as within a
     * radius and always exceeds a threshold.
     */
    private static double horizontalDistanceSquared(class_243 left, class_243 right) {
        if (left == null || right == null) {
            return Double.POSITIVE_INFINITY;
        }

        double dx = DwEntityRuntimeAccess.x(left) - DwEntityRuntimeAccess.x(right);
        double dz = DwEntityRuntimeAccess.z(left) - DwEntityRuntimeAccess.z(right);
        return dx * dx + dz * dz;
    }

    /**
     * Projects the point onto the segment and clamps to its ends; a segment of near-zero length
     * measures to its start. Example: start (0,0,0), end (10,0,0) and point (15,3,0) give t = 1.5
     * clamped to 1, so 25 + 9 = 34.
     */
    private static double distanceSquaredToSegment(class_243 point, class_243 start, class_243 end) {
        double abX = DwEntityRuntimeAccess.x(end) - DwEntityRuntimeAccess.x(start);
        double abY = DwEntityRuntimeAccess.y(end) - DwEntityRuntimeAccess.y(start);
        double abZ = DwEntityRuntimeAccess.z(end) - DwEntityRuntimeAccess.z(start);
        double apX = DwEntityRuntimeAccess.x(point) - DwEntityRuntimeAccess.x(start);
        double apY = DwEntityRuntimeAccess.y(point) - DwEntityRuntimeAccess.y(start);
        double apZ = DwEntityRuntimeAccess.z(point) - DwEntityRuntimeAccess.z(start);
        double denominator = abX * abX + abY * abY + abZ * abZ;
        double t = denominator <= 1.0e-9D
                ? 0.0D
                : (apX * abX + apY * abY + apZ * abZ) / denominator;
        t = Math.max(0.0D, Math.min(1.0D, t));

        double dx = DwEntityRuntimeAccess.x(point) - (DwEntityRuntimeAccess.x(start) + abX * t);
        double dy = DwEntityRuntimeAccess.y(point) - (DwEntityRuntimeAccess.y(start) + abY * t);
        double dz = DwEntityRuntimeAccess.z(point) - (DwEntityRuntimeAccess.z(start) + abZ * t);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Command body for an action subcommand; it returns whether mutate accepted the change and the
     * message to show.
     */
    @FunctionalInterface
    private interface VehicleCommandAction {
        VehicleCommandResult run(VehicleEntity vehicle, class_3222 player);
    }

    /**
     * applied false makes action report the current rejection reason instead of the message.
     */
    private record VehicleCommandResult(boolean applied, String message) {
    }
}
