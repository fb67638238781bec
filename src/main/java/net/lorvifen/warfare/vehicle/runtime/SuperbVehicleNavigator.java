/*
 * Computes a per-tick drive input mask that steers a wheeled, tracked or ship vehicle toward a
 * destination; in that mask bits 1 and 2 turn, bit 4 drives forward and bit 8 reverses. Each
 * steering call runs a fixed ladder: water escape for ground vehicles, arrival, a straight short
 * reverse, replanning with a bounded A* grid search, waypoint look-ahead, stuck and obstacle
 * recovery, and finally the speed command from SuperbVehicleDrivePolicy. The route, timers,
 * recovery flags and diagnostics all live in the caller's SuperbVehicleAiState, which each call
 * reads and rewrites. Searches are rationed by one static budget keyed by level and tick.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_7923;

/**
 * Grid-based path planning and drive-input steering for ground and water vehicles.
 * <p>
 * Routes are planned on single-block cells in eight directions and followed by emitting the
 * base-vehicle input mask.
 */
public final class SuperbVehicleNavigator {
    /**
     * Squared horizontal distance at which a waypoint counts as reached; 0.81 is a radius of 0.9
     * blocks, a little under one grid cell, so the follower does not skip a cell it has not yet
     * entered.
     */
    private static final double WAYPOINT_REACHED_SQUARED = 0.81D;
    private static final int GRID_STEP = 1;
    /**
     * Cap on nodes polled from the open queue in one search; when it is hit with nodes still
     * queued, the plan is flagged as search-limited and returns a partial route to the closest
     * node found.
     */
    private static final int MAX_SEARCH_NODES = 256;
    /**
     * Per level and per game tick, at most two vehicles may run a path search; the rest are
     * deferred through claimPathPlan and retry later.
     */
    private static final int MAX_PATH_PLANS_PER_LEVEL_TICK = 2;
    /**
     * Wall-clock cap of 8 ms per search, checked both before polling a node and before each
     * neighbour expansion, so one slow surface or collision probe cannot overrun it by a whole
     * node.
     */
    private static final long MAX_SEARCH_NANOS = 8_000_000L;
    /**
     * Sentinel returned by the surface searches when no height in the allowed step range works;
     * callers compare against it by equality before using a result as a block height.
     */
    private static final int NO_SURFACE = Integer.MIN_VALUE;
    /**
     * Squared arrival radius: 16 means the destination counts as reached within 4 blocks
     * horizontally.
     */
    private static final double DESTINATION_REACHED_SQUARED = 16.0D;
    /**
     * Destinations farther than this are pulled in along the straight line by
     * clampPlanningDistance, so one plan spans at most 36 blocks and longer trips are covered by
     * successive replans.
     */
    private static final double MAX_PLANNING_DISTANCE = 36.0D;
    /**
     * Extra margin added to the half width and half length of every body footprint box before
     * collision tests.
     */
    private static final double FOOTPRINT_MARGIN = 0.08D;
    /**
     * Spacing of swept clearance samples: a straight grid edge of length 1 gets 2 samples, a
     * diagonal edge of about 1.414 gets ceil(2.83) = 3.
     */
    private static final double SWEEP_SAMPLE_DISTANCE = 0.50D;
    /**
     * A stored route is replanned at least every 100 ticks even when nothing else asks for it.
     */
    private static final long PATH_REPLAN_INTERVAL_TICKS = 100L;
    /**
     * Forward and reverse arc probes take 5 steps of 0.36 blocks, so each arc reaches about 1.8
     * blocks.
     */
    private static final int RECOVERY_PROBE_STEPS = 5;
    private static final double RECOVERY_PROBE_STEP_DISTANCE = 0.36D;
    /**
     * Score bonus per body collision an arc removes; with only 5 clear steps possible, freeing
     * even one collision always outranks any arc that merely stays clear.
     */
    private static final int COLLISION_REDUCTION_CLEARANCE_BONUS = 100;
    /**
     * Water escape probes take 12 steps of the recovery step distance, reaching about 4.32 blocks.
     */
    private static final int WATER_ESCAPE_PROBE_STEPS = 12;
    /**
     * One static instance shared by every vehicle; tryClaim counts claims per level and tick
     * against MAX_PATH_PLANS_PER_LEVEL_TICK.
     */
    private static final VehiclePathPlanningBudget PATH_PLANNING_BUDGET =
            new VehiclePathPlanningBudget();

    /**
     * Static utility holder; never instantiated.
     */
    private SuperbVehicleNavigator() {
    }

    public static boolean supportsTrackedMovement(VehicleEntity vehicle) {
        return vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Track;
    }

    public static boolean supportsWaterMovement(VehicleEntity vehicle) {
        return vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Ship;
    }

    /**
     * Ships count as ground-capable here, so every navigation entry point below also serves boats;
     * their surfaces come from waterSurfaceY instead of ground support. WheelChair engines are
     * excluded before the other engine types are tested.
     */
    public static boolean supportsGroundMovement(VehicleEntity vehicle) {
        return vehicle != null
                && !(vehicle.getEngineInfo() instanceof EngineInfo.WheelChair)
                && (vehicle.getEngineInfo() instanceof EngineInfo.Wheel
                || vehicle.getEngineInfo() instanceof EngineInfo.Track
                || vehicle.getEngineInfo() instanceof EngineInfo.Ship);
    }

    /**
     * Ordinary navigation: no threat position, so a plan that fails the progress test is never
     * rescued by the emergency retreat rule.
     */
    public static short steer(VehicleEntity vehicle, SuperbVehicleAiState state, class_243 destination, long gameTick) {
        return steerInternal(vehicle, state, destination, null, gameTick);
    }

    /**
     * Same ladder as steer, but a replanned route that fails the normal progress test is still
     * accepted when its endpoint lies farther from threatPosition than the vehicle does, as judged
     * by SuperbVehicleDrivePolicy.
     */
    public static short steerEmergencyRetreat(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 destination,
            class_243 threatPosition,
            long gameTick
    ) {
        return steerInternal(vehicle, state, destination, threatPosition, gameTick);
    }

    /**
     * Drive command for holding position, computed with no yaw error and no remaining distance,
     * while weapons fire.
     */
    public static short stopForWeaponFire(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTick) {
        // Null arguments and wrecks yield the empty mask without touching state.
        if (vehicle == null || state == null || vehicle.isWreck()) {
            return 0;
        }
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        // Passing zero yaw error, full terrain factor and zero remaining distance makes the policy
        // treat the vehicle as on target, and driveCommand stores the resulting throttle, phase
        // and hold tick in state like any other tick, so speed smoothing continues after the hold
        // ends.
        SuperbVehicleDrivePolicy.DriveCommand command = driveCommand(
                vehicle,
                state,
                profile,
                0.0F,
                1.0D,
                0.0D,
                gameTick
        );
        return command.inputMask();
    }

    /**
     * Core of both public steering calls; expects non-null vehicle and state and returns 0
     * whenever it records a failure reason instead of driving. Every early return below leaves a
     * reason in state so callers can tell idle from blocked.
     */
    private static short steerInternal(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 destination,
            class_243 retreatThreatPosition,
            long gameTick
    ) {
        // A non-server level, missing destination, wreck or unsupported engine all share one
        // failure reason and produce no input.
        if (!(vehicle.method_37908() instanceof class_3218 level)
                || destination == null
                || vehicle.isWreck()
                || !supportsGroundMovement(vehicle)) {
            state.setNavigationFailureReason("GROUND_MOVEMENT_UNAVAILABLE");
            return 0;
        }
        // Vehicles with an energy store stop when it is empty; vehicles without one skip this
        // check.
        if (vehicle.hasEnergyStorage() && vehicle.getEnergy() <= 0) {
            state.setNavigationFailureReason("NO_ENGINE_ENERGY");
            return 0;
        }
        class_243 start = vehicle.method_19538();
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        // Water escape outranks everything, including arrival: when a ground vehicle stands in
        // blocking water it clears the route and returns its own manoeuvre, or an active stop with
        // input 0.
        WaterEscapeDecision waterEscape = tryWaterEscape(level, vehicle, state, profile, gameTick);
        if (waterEscape.active()) {
            return waterEscape.input();
        }
        double finalDestinationDistance = Math.sqrt(horizontalDistanceSquared(start, destination));
        // Squaring the root again compares the squared distance with 16, i.e. arrival within 4
        // blocks.
        if (finalDestinationDistance * finalDestinationDistance <= DESTINATION_REACHED_SQUARED) {
            // The arrival command uses the true remaining distance, so the policy can still brake;
            // only once it reports ARRIVED is the route dropped and recovery reset, otherwise its
            // braking input is returned while the route is kept.
            SuperbVehicleDrivePolicy.DriveCommand arrivalCommand = driveCommand(
                    vehicle,
                    state,
                    profile,
                    0.0F,
                    1.0D,
                    finalDestinationDistance,
                    gameTick
            );
            if (arrivalCommand.phase() == SuperbVehicleDrivePhase.ARRIVED) {
                state.invalidatePath("DESTINATION_REACHED");
                state.resetDriveRecovery();
                applyDriveCommand(state, arrivalCommand);
            }
            return arrivalCommand.inputMask();
        }

        // A destination straight behind the vehicle may be reached by reversing in a line; a
        // non-null result takes over this tick and skips planning entirely.
        Short shortReverseInput = shortReverseApproach(level, vehicle, state, profile, destination, finalDestinationDistance, gameTick);
        if (shortReverseInput != null) {
            return shortReverseInput;
        }

        // When a replan is due but the budget is spent, a vehicle with an old route keeps
        // following it (claimPathPlan has already scheduled the retry), while one with no route
        // idles.
        if (needsReplan(state, destination, gameTick)) {
            if (!claimPathPlan(level, state, vehicle.method_5628(), gameTick)) {
                if (state.coarsePath.isEmpty()) {
                    return 0;
                }
            } else {
                long searchStartedNanos = System.nanoTime();
                PathPlan plan = plan(level, vehicle, state, destination);
                // Search timing, goal flag, node count and rejection detail are stored for
                // diagnostics whether or not the plan is accepted.
                state.lastPathSearchMicros = elapsedMicros(searchStartedNanos);
                state.lastPathReachedGoal = plan.reachedGoal;
                state.lastPathSearchVisitedNodes = plan.visitedNodes;
                state.lastPathSearchDetail = plan.searchDetail;
                // Endpoint of the plan, or null for an empty plan, which is then scored with an
                // infinite distance to the destination.
                class_243 pathEndpoint = plan.waypoints.isEmpty()
                        ? null
                        : plan.waypoints.get(plan.waypoints.size() - 1);
                // Acceptance receives the start and endpoint squared distances to the destination
                // so partial routes can be judged by progress; failing that, the emergency retreat
                // rule gets a second chance when a threat was given.
                boolean acceptedPath = SuperbVehicleDrivePolicy.acceptsProgressingPath(
                        plan.reachedGoal,
                        plan.searchLimitReached,
                        plan.waypoints.size(),
                        horizontalDistanceSquared(start, destination),
                        pathEndpoint == null ? Double.POSITIVE_INFINITY : horizontalDistanceSquared(pathEndpoint, destination)
                ) || acceptsEmergencyRetreatPath(plan, start, retreatThreatPosition);
                // A rejected plan clears the stored route, grows the failure streak and pushes the
                // next attempt out by a backoff computed from that streak and the vehicle id.
                if (!acceptedPath) {
                    state.pathFailureStreak++;
                    state.invalidatePath(plan.searchLimitReached
                            ? "PATH_SEARCH_LIMIT"
                            : "PATH_NOT_FOUND");
                    state.nextPathReplanTick = gameTick + SuperbVehicleDrivePolicy.pathFailureBackoffTicks(
                            state.pathFailureStreak,
                            vehicle.method_5628()
                    );
                    return 0;
                }
                // A usable plan resets both failure streaks, restarts waypoint following at index
                // 0 and records the destination it was planned for so needsReplan can detect a
                // moved target; partial routes are kept but flagged PATH_PARTIAL_PROGRESS.
                state.pathFailureStreak = 0;
                state.enclosedFailureStreak = 0;
                state.coarsePath = plan.waypoints;
                state.pathWaypointIndex = 0;
                state.plannedDestination = destination;
                state.setNavigationFailureReason(plan.reachedGoal
                        ? ""
                        : "PATH_PARTIAL_PROGRESS");
                state.nextPathReplanTick = gameTick + PATH_REPLAN_INTERVAL_TICKS;
            }
        }
        // Reached when no plan was due and no route exists, or the budget refused while the route
        // was empty already handled above; drive control is reset so a stale throttle is not
        // reused.
        if (state.coarsePath.isEmpty()) {
            state.resetDriveControl();
            return 0;
        }

        // Consumes reached or passed waypoints and may jump ahead along straight runs; a null
        // result means the route is used up, and the reason depends on whether the last search
        // reached the goal.
        class_243 waypoint = currentWaypoint(start, vehicle, state, profile);
        if (waypoint == null) {
            String failureReason = SuperbVehicleDrivePolicy.exhaustedPathReason(
                    state.lastPathReachedGoal
            );
            state.invalidatePath(failureReason);
            return 0;
        }
        double dx = DwEntityRuntimeAccess.x(waypoint) - DwEntityRuntimeAccess.x(start);
        double dz = DwEntityRuntimeAccess.z(waypoint) - DwEntityRuntimeAccess.z(start);
        // Minecraft's yaw convention is south=0 and west=90 degrees.
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float yawError = wrapDegrees(desiredYaw - vehicle.method_36454());
        state.lastNavigationYawError = yawError;
        // Sampled here on every call, but it returns true at most once per 15-tick sample, so the
        // stuck branches below fire at that rate.
        boolean progressInsufficient = sampleNavigationProgress(vehicle, state, gameTick);

        // An active reverse recovery overrides normal driving until the policy ends it by elapsed
        // ticks, reversed distance or a blocked rear arc; ending it returns 0 for this tick and
        // may drop the route.
        if (state.reverseRecoveryStartPosition != null) {
            double reverseDistanceSquared = horizontalDistanceSquared(start, state.reverseRecoveryStartPosition);
            if (SuperbVehicleDrivePolicy.shouldEndReverseRecovery(
                    gameTick,
                    state.reverseRecoveryUntilTick,
                    reverseDistanceSquared,
                    rearBlocked(level, vehicle, state.reverseRecoveryTurnBit)
            )) {
                finishReverseRecovery(vehicle, state, gameTick, "RECOVERY_REPLAN");
                return 0;
            }
            return reverseRecoveryInput(state);
        }

        // Short hold after a recovery phase so the vehicle settles before driving again.
        if (gameTick < state.recoveryBrakeUntilTick) {
            state.setNavigationFailureReason("RECOVERY_BRAKE");
            return 0;
        }

        // The first insufficient sample only forces an immediate replan; the flag stays set until
        // a later sample shows progress, so a second consecutive failure falls through to physical
        // recovery.
        if (progressInsufficient && !state.stuckDetourAttempted) {
            state.stuckDetourAttempted = true;
            state.nextPathReplanTick = 0L;
            state.setNavigationFailureReason("NO_PROGRESS_REPLAN");
            return 0;
        }
        // Repeated lack of progress: try a reverse arc first; wheeled vehicles that cannot reverse
        // try a forward arc or stop, while other kinds fall through to normal driving this tick.
        if (progressInsufficient) {
            if (startReverseRecovery(level, vehicle, state, yawError, gameTick, "NO_PROGRESS")) {
                return reverseRecoveryInput(state);
            }
            if (VehicleTraversalProfile.from(vehicle).kind() == VehicleTraversalProfile.Kind.WHEELED) {
                return startWheeledForwardTurnOrStop(level, vehicle, state, yawError, gameTick);
            }
        }

        // Yaw errors the policy deems too wide for a wheeled turning circle are handled by a
        // forward arc, then a reverse, then waiting out the reverse cooldown, and finally marking
        // the vehicle enclosed with a backoff.
        if (SuperbVehicleDrivePolicy.needsWheeledTurnRecovery(yawError, profile.kind())) {
            short forwardTurnInput = tryStartWheeledForwardTurn(
                    level,
                    vehicle,
                    state,
                    yawError,
                    gameTick,
                    "FORWARD_TURN_ALIGNMENT"
            );
            if (forwardTurnInput != 0) {
                return forwardTurnInput;
            }
            if (startReverseRecovery(level, vehicle, state, yawError, gameTick, "TURN_RADIUS")) {
                return reverseRecoveryInput(state);
            }
            if (waitingForReverseRecoveryCooldown(state, gameTick)) {
                return 0;
            }
            markRecoveryEnclosed(state, gameTick);
            return 0;
        }

        // Uses the remaining route length rather than the straight line, so the speed policy does
        // not brake early on a winding route.
        double remainingDistance = estimatedRemainingDistance(start, state, destination);
        // The speed factor shrinks with yaw error, climb to the waypoint and current pitch; for
        // example 45 degrees of error, a 1-block rise and 30 degrees of pitch give 1 - 0.25 - 0.18
        // - 0.175 = 0.395.
        SuperbVehicleDrivePolicy.DriveCommand drive = driveCommand(
                vehicle,
                state,
                profile,
                yawError,
                terrainSpeedFactor(
                        yawError,
                        DwEntityRuntimeAccess.y(waypoint) - DwEntityRuntimeAccess.y(start),
                        vehicle.method_36455()
                ),
                remainingDistance,
                gameTick
        );
        short input = drive.inputMask();

        // The ground ahead is probed only when the command drives forward; braking, reversing or
        // idle commands count as clear.
        TraversalProbe probe = SuperbVehicleDrivePolicy.commandedForward(input)
                ? forwardProbe(level, vehicle)
                : TraversalProbe.CLEAR;
        // Isolates the turn bits 1 and 2 of the commanded mask; 0 means straight.
        int turnBit = input & (1 | 2);
        // Only wheeled vehicles driving forward while turning get the arc score; everything else
        // scores 0 and, when straight, is accepted below without probing.
        int forwardTurnScore = profile.kind() == VehicleTraversalProfile.Kind.WHEELED
                && SuperbVehicleDrivePolicy.commandedForward(input)
                && turnBit != 0
                ? maneuverClearanceScore(level, vehicle, turnBit, true)
                : 0;
        boolean acceptedForwardTurn = turnBit == 0
                || VehiclePredictiveClearancePolicy.acceptsForwardArc(
                forwardTurnScore,
                RECOVERY_PROBE_STEPS,
                COLLISION_REDUCTION_CLEARANCE_BONUS
        );
        // Starts as the commanded turn and is swapped to the opposite arc only when that arc
        // passes and the commanded one did not.
        int effectiveTurnBit = turnBit;
        // When the commanded forward arc is blocked, try the opposite forward arc.
        if (profile.kind() == VehicleTraversalProfile.Kind.WHEELED
                && SuperbVehicleDrivePolicy.commandedForward(input)
                && turnBit != 0
                && !acceptedForwardTurn) {
            int oppositeTurnBit = SuperbVehicleDrivePolicy.oppositeTurn(turnBit);
            int oppositeTurnScore = maneuverClearanceScore(level, vehicle, oppositeTurnBit, true);
            if (VehiclePredictiveClearancePolicy.acceptsForwardArc(
                    oppositeTurnScore,
                    RECOVERY_PROBE_STEPS,
                    COLLISION_REDUCTION_CLEARANCE_BONUS
            )) {
                effectiveTurnBit = oppositeTurnBit;
                acceptedForwardTurn = true;
            }
        }
        // Ground ahead is fine but a wheeled forward turn has no usable arc on either side, so the
        // vehicle stops with reason OBSTACLE rather than scraping along the blocked side.
        if (probe == TraversalProbe.CLEAR
                && profile.kind() == VehicleTraversalProfile.Kind.WHEELED
                && SuperbVehicleDrivePolicy.commandedForward(input)
                && !acceptedForwardTurn) {
            state.resetDriveControl();
            state.setNavigationFailureReason("OBSTACLE");
            return 0;
        }
        // Ground ahead is fine and only the opposite arc works, so drive forward along it instead
        // of the commanded turn.
        if (probe == TraversalProbe.CLEAR && effectiveTurnBit != turnBit) {
            state.setNavigationFailureReason("CURVED_FORWARD_CLEARANCE");
            return SuperbVehicleDrivePolicy.wheeledForwardTurnInput(effectiveTurnBit);
        }
        // Blocked ahead: a wheeled vehicle turning along an accepted arc keeps driving that arc;
        // otherwise a replan is forced, a reverse is tried if the policy allows it for this probe
        // name, wheeled vehicles stop, and other kinds get only the turn bits from recoveryTurn
        // with no movement bit.
        if (probe != TraversalProbe.CLEAR) {
            if (profile.kind() == VehicleTraversalProfile.Kind.WHEELED
                    && turnBit != 0
                    && acceptedForwardTurn) {
                state.setNavigationFailureReason("CURVED_FORWARD_CLEARANCE");
                return SuperbVehicleDrivePolicy.wheeledForwardTurnInput(effectiveTurnBit);
            }
            state.nextPathReplanTick = 0L;
            if (SuperbVehicleDrivePolicy.shouldRecoverFromTraversalBlock(probe.name())
                    && startReverseRecovery(level, vehicle, state, yawError, gameTick, "OBSTACLE")) {
                return reverseRecoveryInput(state);
            }
            if (profile.kind() == VehicleTraversalProfile.Kind.WHEELED) {
                if (!waitingForReverseRecoveryCooldown(state, gameTick)) {
                    markRecoveryEnclosed(state, gameTick);
                }
                return 0;
            }
            state.setNavigationFailureReason(probe.name());
            return (short) SuperbVehicleDrivePolicy.recoveryTurn(yawError, vehicle.method_5628());
        }

        // Beyond 100 degrees of yaw error the command is still returned, but the reason
        // TURN_RADIUS is recorded; finishReverseRecovery reads that reason to keep the route after
        // a widening reverse.
        if (Math.abs(yawError) > 100.0F) {
            state.setNavigationFailureReason("TURN_RADIUS");
            return input;
        }
        state.setNavigationFailureReason("");
        return input;
    }

    /**
     * Adapts a plan to the policy's retreat rule by measuring start and endpoint distances to the
     * threat; empty plans and missing positions are never accepted.
     */
    private static boolean acceptsEmergencyRetreatPath(
            PathPlan plan,
            class_243 start,
            class_243 retreatThreatPosition
    ) {
        if (plan == null || start == null || retreatThreatPosition == null || plan.waypoints.isEmpty()) {
            return false;
        }
        class_243 endpoint = plan.waypoints.get(plan.waypoints.size() - 1);
        return SuperbVehicleDrivePolicy.acceptsEmergencyRetreatPath(
                plan.reachedGoal,
                plan.waypoints.size(),
                horizontalDistanceSquared(start, retreatThreatPosition),
                horizontalDistanceSquared(endpoint, retreatThreatPosition)
        );
    }

    /**
     * Plans and stores a route to the destination without producing any drive input.
     */
    public static boolean prepareReachablePath(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 destination,
            long gameTick
    ) {
        // Same precondition set as steering, but a null state is tolerated and simply skipped when
        // recording the failure.
        if (vehicle == null
                || state == null
                || destination == null
                || !(vehicle.method_37908() instanceof class_3218 level)
                || vehicle.isWreck()
                || !supportsGroundMovement(vehicle)) {
            if (state != null) {
                state.invalidatePath("GROUND_MOVEMENT_UNAVAILABLE");
            }
            return false;
        }
        // A refused budget claim leaves the deferred reason and retry tick set by claimPathPlan
        // and reports no route.
        if (!claimPathPlan(level, state, vehicle.method_5628(), gameTick)) {
            return false;
        }

        long searchStartedNanos = System.nanoTime();
        PathPlan plan = plan(level, vehicle, state, destination);
        state.lastPathSearchMicros = elapsedMicros(searchStartedNanos);
        state.lastPathReachedGoal = plan.reachedGoal;
        state.lastPathSearchVisitedNodes = plan.visitedNodes;
        state.lastPathSearchDetail = plan.searchDetail;
        // Unlike the steering path, acceptance here uses acceptsPlannedPath, a failure sets no
        // backoff tick, and success leaves enclosedFailureStreak as it was.
        if (!SuperbVehicleDrivePolicy.acceptsPlannedPath(
                plan.reachedGoal,
                plan.waypoints.size()
        )) {
            state.pathFailureStreak++;
            state.invalidatePath(plan.searchLimitReached
                    ? "PATH_SEARCH_LIMIT"
                    : "PATH_NOT_FOUND");
            return false;
        }
        state.pathFailureStreak = 0;
        state.coarsePath = plan.waypoints;
        state.pathWaypointIndex = 0;
        state.plannedDestination = destination;
        state.nextPathReplanTick = gameTick + PATH_REPLAN_INTERVAL_TICKS;
        state.setNavigationFailureReason("");
        return true;
    }

    /**
     * Asks the shared budget for one search slot on this level and tick; on refusal the retry
     * delay comes from the policy and depends on the vehicle id, and the search detail records
     * DEFERRED_BUDGET.
     */
    private static boolean claimPathPlan(
            class_3218 level,
            SuperbVehicleAiState state,
            int vehicleId,
            long gameTick
    ) {
        if (PATH_PLANNING_BUDGET.tryClaim(
                level,
                gameTick,
                MAX_PATH_PLANS_PER_LEVEL_TICK
        )) {
            return true;
        }
        state.setNavigationFailureReason("PATH_SEARCH_DEFERRED");
        state.lastPathSearchDetail = "DEFERRED_BUDGET";
        state.nextPathReplanTick = gameTick + SuperbVehicleDrivePolicy.pathBudgetRetryTicks(
                vehicleId
        );
        return false;
    }

    /**
     * Drive input for a vehicle whose route search failed: it runs the water escape and reverse
     * recovery steps of steering, then, if the policy approves this failure reason, pitch,
     * searched node count and attempt number, tries a reverse arc, then a forward escape arc, then
     * waits or marks the vehicle enclosed. Returns 0 for modes that do not move.
     */
    public static short recoverWithoutPath(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTick
    ) {
        if (vehicle == null
                || state == null
                || !(vehicle.method_37908() instanceof class_3218 level)
                || vehicle.isWreck()
                || !state.effectiveMode().moves()
                || !supportsGroundMovement(vehicle)) {
            return 0;
        }
        class_243 start = vehicle.method_19538();
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        WaterEscapeDecision waterEscape = tryWaterEscape(level, vehicle, state, profile, gameTick);
        if (waterEscape.active()) {
            return waterEscape.input();
        }
        if (state.reverseRecoveryStartPosition != null) {
            double reverseDistanceSquared = horizontalDistanceSquared(start, state.reverseRecoveryStartPosition);
            if (SuperbVehicleDrivePolicy.shouldEndReverseRecovery(
                    gameTick,
                    state.reverseRecoveryUntilTick,
                    reverseDistanceSquared,
                    rearBlocked(level, vehicle, state.reverseRecoveryTurnBit)
            )) {
                finishReverseRecovery(vehicle, state, gameTick, "RECOVERY_REPLAN");
                // Clearing the wander decision tick lets the caller choose a new target right
                // after the reverse ends.
                state.nextWanderDecisionTick = 0L;
                return 0;
            }
            return reverseRecoveryInput(state);
        }
        if (gameTick < state.recoveryBrakeUntilTick) {
            return 0;
        }
        if (!SuperbVehicleDrivePolicy.shouldRecoverWithoutPath(
                VehicleTraversalProfile.from(vehicle).kind(),
                state.lastNavigationFailureReason,
                vehicle.method_36455(),
                state.lastPathSearchVisitedNodes,
                state.recoveryAttemptSequence
        )) {
            return 0;
        }
        // Reuses the yaw error from the last steering call; a non-finite value falls back to 0 so
        // the policy picks a turn without a heading preference.
        float steeringYawError = Float.isFinite(state.lastNavigationYawError)
                ? state.lastNavigationYawError
                : 0.0F;
        if (startReverseRecovery(level, vehicle, state, steeringYawError, gameTick, "PATHLESS_SLOPE_RECOVERY")) {
            return reverseRecoveryInput(state);
        }
        short escapeInput = pathlessForwardEscapeInput(
                level,
                vehicle,
                state,
                steeringYawError,
                gameTick
        );
        if (escapeInput != 0) {
            return escapeInput;
        }
        if (waitingForReverseRecoveryCooldown(state, gameTick)) {
            return 0;
        }
        markRecoveryEnclosed(state, gameTick);
        return 0;
    }

    /**
     * Ships never use this escape. For ground vehicles it counts water contacts at the current
     * pose and, when the policy says they block a ground route, replaces navigation with a scanned
     * manoeuvre until the vehicle is out; the route is cleared on every active tick.
     */
    private static WaterEscapeDecision tryWaterEscape(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile,
            long gameTick
    ) {
        if (profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
            clearWaterEscape(state);
            return WaterEscapeDecision.INACTIVE;
        }
        List<class_243> terrainContacts = terrainContactOffsets(vehicle, profile);
        // Heights are compared at the block the vehicle's feet are in, floored from its y
        // coordinate.
        int referenceY = (int) Math.floor(vehicle.method_23318());
        int currentWaterContacts = groundWaterContactCount(
                level,
                profile,
                terrainContacts,
                vehicle.method_23317(),
                referenceY,
                vehicle.method_23321(),
                vehicle.method_36454()
        );
        if (!VehicleWaterAvoidancePolicy.blocksGroundRoute(
                profile.kind(),
                currentWaterContacts
        )) {
            clearWaterEscape(state);
            return WaterEscapeDecision.INACTIVE;
        }

        int currentBodyCollisions = bodyCollisionCount(
                level,
                vehicle,
                profile,
                vehicle.method_23317(),
                referenceY,
                vehicle.method_23321(),
                vehicle.method_36454()
        );
        // Water escape and reverse recovery must not run together, so any pending reverse and
        // brake window is cancelled.
        cancelReverseRecoveryForWater(state);
        // The manoeuvre is rescanned when none is held or every 6 ticks, so a chosen escape is
        // kept between scans instead of being re-picked each tick.
        if (state.waterEscapeInput == 0 || gameTick >= state.nextWaterEscapeScanTick) {
            state.waterEscapeInput = selectWaterEscapeInput(
                    level,
                    vehicle,
                    profile,
                    terrainContacts,
                    referenceY,
                    currentWaterContacts,
                    currentBodyCollisions,
                    state.waterEscapeInput
            );
            state.nextWaterEscapeScanTick = gameTick + 6L;
        }
        state.coarsePath = List.of();
        state.pathWaypointIndex = 0;
        state.plannedDestination = null;
        // Replanning is postponed to the next scan tick while escaping.
        state.nextPathReplanTick = state.nextWaterEscapeScanTick;
        state.driveInputLatch = 0.0D;
        // No manoeuvre scored usefully: the decision is still active, so the caller returns 0 and
        // skips navigation, with reason WATER_ESCAPE_ENCLOSED.
        if (state.waterEscapeInput == 0) {
            state.driveThrottle = 0.0D;
            state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
            state.setNavigationFailureReason("WATER_ESCAPE_ENCLOSED");
            return WaterEscapeDecision.STOPPED;
        }
        // Keeps throttle at least 0.45 while escaping so the vehicle does not stall in water.
        state.driveThrottle = Math.max(0.45D, state.driveThrottle);
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.setNavigationFailureReason("WATER_ESCAPE");
        return new WaterEscapeDecision(true, state.waterEscapeInput);
    }

    /**
     * Scores six manoeuvres, forward then reverse, each straight, bit 1 and bit 2, and returns the
     * best mask; the strict comparison keeps the earlier candidate on ties, so forward beats
     * reverse and straight beats turning at equal score. The candidate equal to the current input
     * is flagged to the scorer.
     */
    private static short selectWaterEscapeInput(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<class_243> contacts,
            int referenceY,
            int currentWaterContacts,
            int currentBodyCollisions,
            short preferredInput
    ) {
        int[] turnBits = {0, 1, 2};
        short bestInput = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (boolean forward : new boolean[] {true, false}) {
            int movementBit = forward ? 4 : 8;
            for (int turnBit : turnBits) {
                short input = (short) (movementBit | turnBit);
                double score = waterEscapeManeuverScore(
                        level,
                        vehicle,
                        profile,
                        contacts,
                        referenceY,
                        currentWaterContacts,
                        currentBodyCollisions,
                        turnBit,
                        forward,
                        input == preferredInput
                );
                if (score > bestScore) {
                    bestScore = score;
                    bestInput = input;
                }
            }
        }
        return bestInput;
    }

    /**
     * Walks the arc in up to 12 steps, stopping when the policy says a step makes water or body
     * collisions worse or finds no surface, and tracks the lowest water and collision counts
     * reached; the policy turns these, the clear step count, direction and straightness into a
     * score.
     */
    private static double waterEscapeManeuverScore(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<class_243> contacts,
            int referenceY,
            int currentWaterContacts,
            int currentBodyCollisions,
            int turnBit,
            boolean forward,
            boolean preferredInput
    ) {
        float startYaw = vehicle.method_36454();
        // Bit 1 turns the yaw negative, bit 2 positive, no bit keeps it.
        int turnSign = turnBit == 1 ? -1 : turnBit == 2 ? 1 : 0;
        int bestWaterContacts = currentWaterContacts;
        int bestBodyCollisions = currentBodyCollisions;
        int clearSteps = 0;
        for (int step = 1; step <= WATER_ESCAPE_PROBE_STEPS; step++) {
            double traveled = step * RECOVERY_PROBE_STEP_DISTANCE;
            // Arc length over radius gives the turned angle; with a radius of 3 the fifth step
            // (1.8 blocks) turns 0.6 rad, about 34 degrees. Reversing flips the sign, and radii
            // below 0.75 are raised to 0.75.
            double yawDelta = Math.toDegrees(
                    traveled / Math.max(0.75D, profile.turnRadius())
            ) * turnSign * (forward ? 1.0D : -1.0D);
            // The position is placed along the chord at half the turned angle, while the footprint
            // uses the full angle, matching a circular arc.
            float probeYaw = startYaw + (float) (yawDelta * 0.5D);
            float footprintYaw = startYaw + (float) yawDelta;
            double radians = Math.toRadians(probeYaw);
            double sign = forward ? 1.0D : -1.0D;
            double targetX = vehicle.method_23317() - Math.sin(radians) * traveled * sign;
            double targetZ = vehicle.method_23321() + Math.cos(radians) * traveled * sign;
            int targetBlockX = (int) Math.floor(targetX);
            int targetBlockZ = (int) Math.floor(targetZ);
            // Water cells count as candidates and body overlap is allowed, so the probe can
            // measure how much water and collision each step leaves rather than rejecting the step
            // outright.
            int targetReference = groundSurfaceY(
                    level,
                    vehicle,
                    profile,
                    contacts,
                    targetBlockX,
                    targetBlockZ,
                    referenceY,
                    footprintYaw,
                    true,
                    true
            );
            boolean hasTargetSurface = targetReference != NO_SURFACE;
            // Without a surface both counts become Integer.MAX_VALUE so the step can never look
            // like an improvement.
            int targetWaterContacts = hasTargetSurface
                    ? groundWaterContactCount(
                    level,
                    profile,
                    contacts,
                    targetX,
                    targetReference,
                    targetZ,
                    footprintYaw
            )
                    : Integer.MAX_VALUE;
            int targetBodyCollisions = hasTargetSurface
                    ? bodyCollisionCount(
                    level,
                    vehicle,
                    profile,
                    targetX,
                    targetReference,
                    targetZ,
                    footprintYaw
            )
                    : Integer.MAX_VALUE;
            if (!VehicleWaterAvoidancePolicy.canContinueEscapeProbe(
                    currentWaterContacts,
                    targetWaterContacts,
                    currentBodyCollisions,
                    targetBodyCollisions,
                    hasTargetSurface
            )) {
                break;
            }
            clearSteps++;
            bestWaterContacts = Math.min(bestWaterContacts, targetWaterContacts);
            bestBodyCollisions = Math.min(bestBodyCollisions, targetBodyCollisions);
            // A step that is fully dry and collision-free cannot be bettered, so the probe stops
            // early.
            if (bestWaterContacts == 0 && bestBodyCollisions == 0) {
                break;
            }
        }
        return VehicleWaterAvoidancePolicy.escapeScore(
                currentWaterContacts,
                bestWaterContacts,
                currentBodyCollisions,
                bestBodyCollisions,
                clearSteps,
                forward,
                turnBit == 0,
                preferredInput
        );
    }

    /**
     * Clears every reverse recovery field and the brake window so water escape input is not
     * overridden on the next call.
     */
    private static void cancelReverseRecoveryForWater(SuperbVehicleAiState state) {
        state.reverseRecoveryStartPosition = null;
        state.reverseRecoveryUntilTick = 0L;
        state.reverseRecoveryTurnBit = 0;
        state.recoveryBrakeUntilTick = 0L;
    }

    /**
     * Resets the escape so the next time water blocks the vehicle a fresh scan runs at once.
     */
    private static void clearWaterEscape(SuperbVehicleAiState state) {
        state.nextWaterEscapeScanTick = 0L;
        state.waterEscapeInput = 0;
    }

    /**
     * Measures horizontal speed and the signed speed along the vehicle's facing, hands them with
     * the state's throttle, latch, last mask and hold tick to the policy, and stores the result.
     * With yaw 0 the facing is (0, 1), so a velocity of (0, 0, -0.1) gives a forward speed of
     * -0.1, meaning the vehicle is rolling backwards.
     */
    private static SuperbVehicleDrivePolicy.DriveCommand driveCommand(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile,
            float yawError,
            double terrainSpeedFactor,
            double remainingDistance,
            long gameTick
    ) {
        class_243 velocity = vehicle.method_18798();
        double horizontalSpeed = Math.sqrt(DwEntityRuntimeAccess.x(velocity) * DwEntityRuntimeAccess.x(velocity)
                + DwEntityRuntimeAccess.z(velocity) * DwEntityRuntimeAccess.z(velocity));
        double yawRadians = Math.toRadians(vehicle.method_36454());
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double actualForwardSpeed = DwEntityRuntimeAccess.x(velocity) * forwardX
                + DwEntityRuntimeAccess.z(velocity) * forwardZ;
        SuperbVehicleDrivePolicy.DriveCommand command = SuperbVehicleDrivePolicy.navigationCommand(
                yawError,
                profile.kind(),
                state.movementSpeedPolicy,
                terrainSpeedFactor,
                remainingDistance,
                horizontalSpeed,
                actualForwardSpeed,
                vehicle.getPower(),
                state.driveThrottle,
                state.driveInputLatch,
                state.lastInputMask,
                state.driveCommandHoldUntilTick,
                gameTick
        );
        applyDriveCommand(state, command);
        return command;
    }

    /**
     * Copies every field of the command into state; the next call feeds throttle, latch and hold
     * tick back into the policy, so skipping this would reset smoothing each tick.
     */
    private static void applyDriveCommand(
            SuperbVehicleAiState state,
            SuperbVehicleDrivePolicy.DriveCommand command
    ) {
        state.driveThrottle = command.throttle();
        state.driveInputLatch = command.driveLatch();
        state.drivePhase = command.phase();
        state.driveCommandHoldUntilTick = command.commandHoldUntilTick();
        state.driveTargetSpeed = command.targetSpeed();
        state.driveRemainingDistance = command.remainingDistance();
        state.driveStoppingDistance = command.stoppingDistance();
        state.driveActualForwardSpeed = command.actualForwardSpeed();
    }

    /**
     * Sums the remaining coarse route plus the leg to the final destination, never returning
     * less than the direct distance.
     */
    private static double estimatedRemainingDistance(
            class_243 start,
            SuperbVehicleAiState state,
            class_243 finalDestination
    ) {
        double direct = Math.sqrt(horizontalDistanceSquared(start, finalDestination));
        // With no route or an exhausted index the straight-line distance is all there is.
        if (state.coarsePath.isEmpty() || state.pathWaypointIndex >= state.coarsePath.size()) {
            return direct;
        }
        int firstIndex = Math.max(0, state.pathWaypointIndex);
        class_243 previous = start;
        double routed = 0.0D;
        // Example: from (0, 0) through waypoints (3, 0) and (3, 4) to a destination at (3, 4) sums
        // 3 + 4 + 0 = 7, which beats the direct 5.
        for (int index = firstIndex; index < state.coarsePath.size(); index++) {
            class_243 waypoint = state.coarsePath.get(index);
            routed += Math.sqrt(horizontalDistanceSquared(previous, waypoint));
            previous = waypoint;
        }
        routed += Math.sqrt(horizontalDistanceSquared(previous, finalDestination));
        return Math.max(direct, routed);
    }

    /**
     * Handles a destination almost straight behind a non-tracked vehicle within 28 blocks by
     * reversing in a line, returning null whenever that does not apply so normal steering
     * continues.
     */
    private static Short shortReverseApproach(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile,
            class_243 destination,
            double horizontalDistance,
            long gameTick
    ) {
        if (profile.kind() == VehicleTraversalProfile.Kind.TRACKED || horizontalDistance > 28.0D) {
            return null;
        }
        double yawRadians = Math.toRadians(vehicle.method_36454());
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double dx = destination.field_1352 - vehicle.method_23317();
        double dz = destination.field_1350 - vehicle.method_23321();
        // Projects the offset onto the facing: behind is the distance to the rear, side the
        // absolute lateral offset.
        double behind = -(dx * forwardX + dz * forwardZ);
        double side = Math.abs(dx * forwardZ - dz * forwardX);
        // Needs more than 4 blocks behind and a lateral offset within 2.5 blocks and 18 percent of
        // that distance; at 10 blocks behind, 1.5 to the side passes (limit 1.8) while 2 does not.
        if (behind <= 4.0D || side > 2.5D || side > behind * 0.18D) {
            return null;
        }

        boolean clear;
        // The costly rear probe is cached for 5 ticks and redone early if the vehicle moved more
        // than 0.5 blocks (0.25 squared) or turned more than 2 degrees.
        if (gameTick >= state.nextShortReverseProbeTick
                || state.shortReverseProbePosition == null
                || horizontalDistanceSquared(vehicle.method_19538(), state.shortReverseProbePosition) > 0.25D
                || Math.abs(wrapDegrees(vehicle.method_36454() - state.shortReverseProbeYaw)) > 2.0F) {
            List<class_243> contacts = terrainContactOffsets(vehicle, profile);
            int referenceY = (int) Math.floor(vehicle.method_23318());
            clear = true;
            double probeDistance = Math.min(4.0D, behind);
            // Area to check is the probe distance plus half the body diagonal plus 2 blocks; every
            // chunk it overlaps is tested at its corner and any failure marks the reverse
            // unusable.
            double probeRadius = Math.hypot(profile.width(), profile.length()) * 0.5D + 2.0D;
            int minChunkX = (int) Math.floor((Math.min(vehicle.method_23317(), vehicle.method_23317() - forwardX * probeDistance) - probeRadius) / 16.0D);
            int maxChunkX = (int) Math.floor((Math.max(vehicle.method_23317(), vehicle.method_23317() - forwardX * probeDistance) + probeRadius) / 16.0D);
            int minChunkZ = (int) Math.floor((Math.min(vehicle.method_23321(), vehicle.method_23321() - forwardZ * probeDistance) - probeRadius) / 16.0D);
            int maxChunkZ = (int) Math.floor((Math.max(vehicle.method_23321(), vehicle.method_23321() - forwardZ * probeDistance) + probeRadius) / 16.0D);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    if (!level.method_8477(new class_2338(chunkX * 16, referenceY, chunkZ * 16))) {
                        clear = false;
                    }
                }
            }
            // Samples every half block up to 4 blocks back; each sample's height is searched from
            // the previous one, so a gentle slope can be followed, and a missing surface or body
            // collision ends the probe.
            for (double traveled = 0.50D; clear && traveled <= probeDistance; traveled += 0.50D) {
                double sampleX = vehicle.method_23317() - forwardX * traveled;
                double sampleZ = vehicle.method_23321() - forwardZ * traveled;
                int sampleY = surfaceY(level, vehicle, profile, contacts, (int) Math.floor(sampleX), (int) Math.floor(sampleZ), referenceY, vehicle.method_36454());
                if (sampleY == NO_SURFACE || !hasFootprintClearance(level, vehicle, profile, sampleX, sampleY, sampleZ, vehicle.method_36454())) {
                    clear = false;
                    break;
                }
                referenceY = sampleY;
            }
            state.shortReverseClear = clear;
            state.shortReverseProbePosition = vehicle.method_19538();
            state.shortReverseProbeYaw = vehicle.method_36454();
            state.nextShortReverseProbeTick = gameTick + 5L;
        } else {
            clear = state.shortReverseClear;
        }
        if (!clear) {
            return null;
        }

        class_243 velocity = vehicle.method_18798();
        double signedSpeed = velocity.field_1352 * forwardX + velocity.field_1350 * forwardZ;
        // Target reverse speed grows 0.04 per block beyond 4, clamped to 0.055..0.16; at 5 blocks
        // it is 0.055, at 10 blocks 0.16.
        double targetSpeed = Math.min(0.16D, Math.max(0.055D, (horizontalDistance - 4.0D) * 0.04D));
        // Rolling forward is countered with reverse; reversing faster than target plus 0.025 gets
        // a forward tap to brake; slower than target minus 0.015 gets reverse; inside that band it
        // coasts. With target 0.16: -0.10 reverses, -0.15 coasts, -0.20 brakes.
        int input = signedSpeed > 0.025D
                ? 8
                : signedSpeed < -targetSpeed - 0.025D
                ? 4
                : signedSpeed > -targetSpeed + 0.015D
                ? 8
                : 0;
        // The route is dropped so that once the reverse no longer applies, planning starts fresh.
        state.coarsePath = List.of();
        state.plannedDestination = destination;
        state.drivePhase = input == 4 ? SuperbVehicleDrivePhase.BRAKE : SuperbVehicleDrivePhase.RECOVERY;
        state.driveThrottle = input == 8 ? -1.0D : 0.0D;
        state.driveInputLatch = input == 8 ? -1.0D : 0.0D;
        state.driveActualForwardSpeed = signedSpeed;
        state.driveRemainingDistance = horizontalDistance;
        state.driveTargetSpeed = targetSpeed;
        state.pathFailureStreak = 0;
        state.setNavigationFailureReason("SHORT_REVERSE_APPROACH");
        return (short) input;
    }

    /**
     * An empty route replans only on its timer, which carries failure backoff; a stored route is
     * also replanned when used up, when its planned destination is missing, or when the
     * destination moved more than 3 blocks (9 squared).
     */
    private static boolean needsReplan(SuperbVehicleAiState state, class_243 destination, long gameTick) {
        if (state.coarsePath.isEmpty()) {
            return gameTick >= state.nextPathReplanTick;
        }
        return state.pathWaypointIndex >= state.coarsePath.size()
                || state.plannedDestination == null
                || horizontalDistanceSquared(state.plannedDestination, destination) > 9.0D
                || gameTick >= state.nextPathReplanTick;
    }

    private static class_243 currentWaypoint(
            class_243 start,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            VehicleTraversalProfile profile
    ) {
        // Waypoints inside the reached radius or already behind the vehicle are consumed; the
        // first remaining one anchors the look-ahead.
        while (state.pathWaypointIndex < state.coarsePath.size()) {
            class_243 waypoint = state.coarsePath.get(state.pathWaypointIndex);
            double dx = DwEntityRuntimeAccess.x(waypoint) - DwEntityRuntimeAccess.x(start);
            double dz = DwEntityRuntimeAccess.z(waypoint) - DwEntityRuntimeAccess.z(start);
            double dSq = dx * dx + dz * dz;
            if (dSq > WAYPOINT_REACHED_SQUARED
                    && !SuperbVehicleDrivePolicy.waypointPassed(vehicle.method_36454(), dx, dz, dSq)) {
                double horizontalSpeed = Math.sqrt(
                        DwEntityRuntimeAccess.x(vehicle.method_18798()) * DwEntityRuntimeAccess.x(vehicle.method_18798())
                                + DwEntityRuntimeAccess.z(vehicle.method_18798()) * DwEntityRuntimeAccess.z(vehicle.method_18798()));
                // Tracked vehicles look 3 to 6 waypoints ahead, more when faster (speed 0.15 gives
                // 3 + 2 = 5); wheeled ones use half the wheelbase rounded up, clamped to 1..3;
                // other kinds look only at the current waypoint.
                int lookAhead = switch (profile.kind()) {
                    case TRACKED -> Math.max(3, Math.min(6, 3 + (int) Math.ceil(horizontalSpeed * 10.0D)));
                    case WHEELED -> Math.max(1, Math.min(3, (int) Math.ceil(profile.wheelbase() * 0.5D)));
                    default -> 1;
                };
                int upperIndex = Math.min(
                        state.coarsePath.size() - 1,
                        state.pathWaypointIndex + lookAhead - 1
                );
                class_243 selected = waypoint;
                int selectedIndex = state.pathWaypointIndex;
                int[] previousHeading = lookAheadStartDirection(vehicle, state);
                for (int candidateIndex = state.pathWaypointIndex + 1;
                     candidateIndex <= upperIndex;
                     candidateIndex++) {
                    class_243 candidate = state.coarsePath.get(candidateIndex);
                    class_243 candidatePrevious = state.coarsePath.get(candidateIndex - 1);
                    int[] candidateHeading = directionForDelta(
                            DwEntityRuntimeAccess.x(candidate) - DwEntityRuntimeAccess.x(candidatePrevious),
                            DwEntityRuntimeAccess.z(candidate) - DwEntityRuntimeAccess.z(candidatePrevious)
                    );
                    // A later waypoint is taken while the route keeps its heading, or, for tracked
                    // vehicles, bends by at most 45 degrees with a clear direct sweep; the first
                    // waypoint that fails ends the scan.
                    boolean sameRouteHeading = VehiclePredictiveClearancePolicy.keepsPathHeading(
                            previousHeading[0],
                            previousHeading[1],
                            candidateHeading[0],
                            candidateHeading[1]
                    );
                    boolean trackedCurve = profile.kind() == VehicleTraversalProfile.Kind.TRACKED
                            && acceptsTrackedLookAheadHeading(previousHeading, candidateHeading)
                            && hasDirectLookAheadClearance(vehicle, profile, start, candidate);
                    if (!sameRouteHeading && !trackedCurve) {
                        break;
                    }
                    double candidateDx = DwEntityRuntimeAccess.x(candidate) - DwEntityRuntimeAccess.x(start);
                    double candidateDz = DwEntityRuntimeAccess.z(candidate) - DwEntityRuntimeAccess.z(start);
                    float desiredYaw = (float) Math.toDegrees(Math.atan2(-candidateDx, candidateDz));
                    float lookAheadYawError = wrapDegrees(desiredYaw - vehicle.method_36454());
                    // A candidate also needs to lie within 70 degrees of the current yaw, or 92
                    // for tracked vehicles, so look-ahead never aims the vehicle much further off
                    // its heading.
                    float maximumLookAheadError = profile.kind() == VehicleTraversalProfile.Kind.TRACKED
                            ? 92.0F
                            : 70.0F;
                    if (Math.abs(lookAheadYawError) > maximumLookAheadError) {
                        break;
                    }
                    selected = candidate;
                    selectedIndex = candidateIndex;
                    previousHeading = candidateHeading;
                }
                // Waypoints skipped by look-ahead are consumed, so later calls resume from the
                // selected one.
                state.pathWaypointIndex = selectedIndex;
                return selected;
            }
            state.pathWaypointIndex++;
        }
        return null;
    }

    /**
     * Compares two grid direction vectors by the cosine of their angle; (1, 0) against (1, 1)
     * gives about 0.707 and passes, (1, 0) against (0, 1) gives 0 and fails. A zero vector always
     * fails.
     */
    private static boolean acceptsTrackedLookAheadHeading(int[] first, int[] second) {
        double firstLength = Math.sqrt(first[0] * first[0] + first[1] * first[1]);
        double secondLength = Math.sqrt(second[0] * second[0] + second[1] * second[1]);
        if (firstLength <= 1.0E-6D || secondLength <= 1.0E-6D) {
            return false;
        }
        double cosine = (first[0] * second[0] + first[1] * second[1]) / (firstLength * secondLength);
        return cosine >= Math.cos(Math.toRadians(45.0D)) - 1.0E-6D;
    }

    /**
     * Samples intermediate footprints along the segment while the yaw rotates toward the
     * segment heading, so the whole turn is checked rather than only the endpoint.
     */
    private static boolean hasDirectLookAheadClearance(
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            class_243 start,
            class_243 end
    ) {
        // Probing needs a server level; otherwise the shortcut is refused.
        if (!(vehicle.method_37908() instanceof class_3218 level)) {
            return false;
        }
        double dx = DwEntityRuntimeAccess.x(end) - DwEntityRuntimeAccess.x(start);
        double dz = DwEntityRuntimeAccess.z(end) - DwEntityRuntimeAccess.z(start);
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= 1.0E-6D) {
            return true;
        }
        // Example: a 2.3-block segment gets ceil(4.6) = 5 samples, each with position, height and
        // yaw interpolated by the same fraction.
        int sampleCount = Math.max(1, (int) Math.ceil(distance / SWEEP_SAMPLE_DISTANCE));
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float yawDelta = wrapDegrees(desiredYaw - vehicle.method_36454());
        for (int step = 1; step <= sampleCount; step++) {
            double progress = (double) step / sampleCount;
            double x = DwEntityRuntimeAccess.x(start) + dx * progress;
            double y = DwEntityRuntimeAccess.y(start)
                    + (DwEntityRuntimeAccess.y(end) - DwEntityRuntimeAccess.y(start)) * progress;
            double z = DwEntityRuntimeAccess.z(start) + dz * progress;
            float footprintYaw = vehicle.method_36454() + yawDelta * (float) progress;
            if (!hasFootprintClearance(level, vehicle, profile, x, y, z, footprintYaw)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bounded A* over one-block cells in eight directions. A node key carries heading and
     * straight-run length as well as position, so one cell can be held under several headings,
     * which lets turn limits be enforced. Returns the route to the goal, or to the node nearest
     * the goal by heuristic when the goal is not reached, without the start cell.
     */
    private static PathPlan plan(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 requestedDestination
    ) {
        class_243 start = vehicle.method_19538();
        // The clamped destination keeps its own y; only the horizontal offset shrinks, e.g. 72
        // blocks away becomes 36.
        class_243 destination = clampPlanningDistance(start, requestedDestination, MAX_PLANNING_DISTANCE);
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        List<class_243> terrainContacts = terrainContactOffsets(vehicle, profile);
        // Both caches live for one search only, since terrain can change between searches.
        Map<SurfaceKey, Integer> surfaceCache = new HashMap<>();
        Map<EdgeKey, Boolean> sweptClearanceCache = new HashMap<>();
        int startX = snap(DwEntityRuntimeAccess.x(start));
        int startZ = snap(DwEntityRuntimeAccess.z(start));
        int goalX = snap(DwEntityRuntimeAccess.x(destination));
        int goalZ = snap(DwEntityRuntimeAccess.z(destination));
        int startY = cachedSurfaceY(
                level,
                vehicle,
                profile,
                terrainContacts,
                surfaceCache,
                startX,
                startZ,
                (int) Math.floor(DwEntityRuntimeAccess.y(start)),
                vehicle.method_36454()
        );
        // If the vehicle's own cell has no valid surface, its floored feet height is used so the
        // search can still start.
        if (startY == NO_SURFACE) {
            startY = (int) Math.floor(DwEntityRuntimeAccess.y(start));
        }
        // With a home position, planned heights are capped by the roam elevation policy; without
        // one, any height is allowed.
        int maximumPlannedY = state == null || state.homePosition == null
                ? Integer.MAX_VALUE
                : VehicleRoamElevationPolicy.elevationCeiling(
                profile.kind(),
                state.effectiveMode(),
                startY,
                DwEntityRuntimeAccess.y(state.homePosition)
        );
        int[] startDirection = directionForYaw(vehicle.method_36454());
        SearchNode start0 = new SearchNode(
                startX,
                startY,
                startZ,
                0.0D,
                heuristic(startX, startZ, goalX, goalZ),
                null,
                startDirection[0],
                startDirection[1],
                0
        );
        PriorityQueue<SearchNode> open = new PriorityQueue<>(Comparator.comparingDouble(SearchNode::score));
        Map<NodeKey, Double> best = new HashMap<>();
        open.add(start0);
        best.put(new NodeKey(
                startX,
                startY,
                startZ,
                startDirection[0],
                startDirection[1],
                0
        ), 0.0D);
        // Tracks the node closest to the goal by heuristic, updated both when nodes are polled and
        // when they are queued, so a partial route can be returned.
        SearchNode bestReached = start0;
        boolean reachedGoal = false;
        boolean timeLimitReached = false;
        int visitedNodes = 0;
        int rejectedHeading = 0;
        int rejectedLoading = 0;
        int rejectedSurface = 0;
        int rejectedElevation = 0;
        int rejectedStep = 0;
        int rejectedSweep = 0;
        int rejectedDiagonal = 0;
        int rejectedCost = 0;
        int acceptedExpansions = 0;
        int[][] directions = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };
        long searchStartedNanos = System.nanoTime();

        while (!open.isEmpty() && visitedNodes < MAX_SEARCH_NODES) {
            // The limit is a server-tick safety valve, not a block-specific scenario limit.
            if (System.nanoTime() - searchStartedNanos >= MAX_SEARCH_NANOS) {
                timeLimitReached = true;
                break;
            }
            visitedNodes++;
            SearchNode current = open.poll();
            // Heuristic comparison stands in for straight-line distance, since the heuristic is
            // twice the Euclidean distance.
            if (heuristic(current.x, current.z, goalX, goalZ) < heuristic(bestReached.x, bestReached.z, goalX, goalZ)) {
                bestReached = current;
            }
            if (current.x == goalX && current.z == goalZ) {
                bestReached = current;
                reachedGoal = true;
                break;
            }

            for (int[] direction : directions) {
                if (System.nanoTime() - searchStartedNanos >= MAX_SEARCH_NANOS) {
                    timeLimitReached = true;
                    break;
                }
                // Heading limits come from the policy, using the node's straight-run length and
                // turn radius; the root node is flagged so its heading from the vehicle yaw can be
                // treated differently.
                if (!acceptsDirectionChange(current, direction, profile)) {
                    rejectedHeading++;
                    continue;
                }
                int nextX = current.x + direction[0] * GRID_STEP;
                int nextZ = current.z + direction[1] * GRID_STEP;
                // Neighbours in chunks that are not loaded are skipped.
                if (!level.method_22340(new class_2338(nextX, current.y, nextZ))) {
                    rejectedLoading++;
                    continue;
                }
                float movementYaw = directionYaw(direction[0], direction[1]);
                int nextY = cachedSurfaceY(
                        level,
                        vehicle,
                        profile,
                        terrainContacts,
                        surfaceCache,
                        nextX,
                        nextZ,
                        current.y,
                        movementYaw
                );
                if (nextY == NO_SURFACE) {
                    rejectedSurface++;
                    continue;
                }
                // Cells above the elevation ceiling are never entered.
                if (nextY > maximumPlannedY) {
                    rejectedElevation++;
                    continue;
                }
                boolean diagonal = direction[0] != 0 && direction[1] != 0;
                if (!profile.acceptsStepHeight(nextY - current.y)) {
                    rejectedStep++;
                    continue;
                }
                // Straight steps cost 2 and diagonals 2.8, close to 2 times root two; a heading
                // change adds 0.65 plus 0.18 per block of turn radius, and a full reversal adds a
                // further 1.25.
                double stepCost = diagonal ? 2.8D : 2.0D;
                if (current.parent != null
                        && (current.directionX != direction[0] || current.directionZ != direction[1])) {
                    stepCost += 0.65D + profile.turnRadius() * 0.18D;
                }
                if (current.parent != null
                        && current.directionX == -direction[0]
                        && current.directionZ == -direction[1]) {
                    stepCost += 1.25D;
                }
                // Height changes add the policy's terrain penalty, and hazardous support blocks
                // add 12, the cost of six straight steps.
                double cost = current.cost
                        + stepCost
                        + SuperbVehicleDrivePolicy.terrainTransitionPenalty(
                        profile.kind(),
                        nextY - current.y
                )
                        + hazardPenalty(level, nextX, nextY, nextZ);
                boolean headingChanged = current.directionX != direction[0]
                        || current.directionZ != direction[1];
                // Wheeled vehicles must keep a heading for the number of steps the policy derives
                // from turn radius before turning; other kinds need one step. The count resets to
                // 1 on any heading change and is capped at the required number.
                int requiredStraightSteps = profile.kind() == VehicleTraversalProfile.Kind.WHEELED
                        ? SuperbVehicleDrivePolicy.requiredStraightStepsForHeadingChange(
                        profile.turnRadius(),
                        1.0D
                )
                        : 1;
                int nextStraightSteps = headingChanged
                        ? 1
                        : Math.min(requiredStraightSteps, current.straightSteps + 1);
                NodeKey nextKey = new NodeKey(
                        nextX,
                        nextY,
                        nextZ,
                        direction[0],
                        direction[1],
                        nextStraightSteps
                );
                // The cheap cost check runs before the expensive swept clearance so dominated
                // expansions never pay for collision probes.
                if (cost >= best.getOrDefault(nextKey, Double.POSITIVE_INFINITY)) {
                    rejectedCost++;
                    continue;
                }
                // The edge key includes whether the origin is the root, because the root sweep
                // starts from the vehicle's yaw rather than a grid heading.
                EdgeKey edgeKey = new EdgeKey(
                        current.x,
                        current.y,
                        current.z,
                        current.directionX,
                        current.directionZ,
                        current.parent == null,
                        nextX,
                        nextY,
                        nextZ
                );
                Boolean cachedClearance = sweptClearanceCache.get(edgeKey);
                if (cachedClearance == null) {
                    cachedClearance = hasSweptClearance(
                            level,
                            vehicle,
                            profile,
                            current,
                            nextX,
                            nextY,
                            nextZ,
                            movementYaw
                    );
                    sweptClearanceCache.put(edgeKey, cachedClearance);
                }
                if (!cachedClearance) {
                    rejectedSweep++;
                    continue;
                }
                // Diagonals also need both orthogonal neighbour cells to have a surface, so the
                // route never cuts a blocked corner.
                if (diagonal && !hasDiagonalCorridorClearance(
                        level,
                        vehicle,
                        current,
                        direction,
                        movementYaw,
                        profile,
                        terrainContacts,
                        surfaceCache
                )) {
                    rejectedDiagonal++;
                    continue;
                }
                acceptedExpansions++;
                best.put(nextKey, cost);
                SearchNode next = new SearchNode(
                        nextX,
                        nextY,
                        nextZ,
                        cost,
                        cost + heuristic(nextX, nextZ, goalX, goalZ),
                        current,
                        direction[0],
                        direction[1],
                        nextStraightSteps
                );
                open.add(next);
                if (heuristic(next.x, next.z, goalX, goalZ) < heuristic(bestReached.x, bestReached.z, goalX, goalZ)) {
                    bestReached = next;
                }
            }
        }
        // Counts as search-limited only when the node or time cap stopped the search with nodes
        // still queued; an emptied queue means the reachable area was exhausted.
        boolean searchLimitReached = !reachedGoal
                && !open.isEmpty()
                && (visitedNodes >= MAX_SEARCH_NODES || timeLimitReached);
        String terminationReason = reachedGoal
                ? "GOAL"
                : timeLimitReached
                ? "TIME"
                : visitedNodes >= MAX_SEARCH_NODES
                ? "NODES"
                : open.isEmpty()
                ? "EXHAUSTED"
                : "STOPPED";
        // No node got closer than the start, so no route is returned, even if expansions were
        // accepted.
        if (bestReached == start0) {
            return new PathPlan(
                    List.of(),
                    false,
                    searchLimitReached,
                    visitedNodes,
                    pathSearchDetail(
                            profile,
                            startY,
                            acceptedExpansions,
                            rejectedHeading,
                            rejectedLoading,
                            rejectedSurface,
                            rejectedElevation,
                            rejectedStep,
                            rejectedSweep,
                            rejectedDiagonal,
                            rejectedCost,
                            terminationReason
                    )
            );
        }
        List<class_243> reversed = new ArrayList<>();
        SearchNode cursor = bestReached;
        // Walks parents back to the start, placing each waypoint at its cell's centre and surface
        // height, then reverses into travel order; the start cell itself is left out.
        while (cursor != null && cursor != start0) {
            reversed.add(new class_243(cursor.x + 0.5D, cursor.y, cursor.z + 0.5D));
            cursor = cursor.parent;
        }
        Collections.reverse(reversed);
        return new PathPlan(
                List.copyOf(reversed),
                reachedGoal,
                searchLimitReached,
                visitedNodes,
                pathSearchDetail(
                        profile,
                        startY,
                        acceptedExpansions,
                        rejectedHeading,
                        rejectedLoading,
                        rejectedSurface,
                        rejectedElevation,
                        rejectedStep,
                        rejectedSweep,
                        rejectedDiagonal,
                        rejectedCost,
                        terminationReason
                )
        );
    }

    private static String pathSearchDetail(
            VehicleTraversalProfile profile,
            int startY,
            int acceptedExpansions,
            int rejectedHeading,
            int rejectedLoading,
            int rejectedSurface,
            int rejectedElevation,
            int rejectedStep,
            int rejectedSweep,
            int rejectedDiagonal,
            int rejectedCost,
            String terminationReason
    ) {
        // Example output:
        // kind=WHEELED;size=2.50x4.00;startY=64;accepted=31;end=NODES;reject=4,0,12,0,3,9,2,40,
        // with rejections in the order heading, loading, surface, elevation, step, sweep,
        // diagonal, cost. Locale.ROOT keeps the decimal point a dot.
        return "kind=" + profile.kind()
                + ";size=" + String.format(Locale.ROOT, "%.2fx%.2f", profile.width(), profile.length())
                + ";startY=" + startY
                + ";accepted=" + acceptedExpansions
                + ";end=" + terminationReason
                + ";reject=" + rejectedHeading
                + "," + rejectedLoading
                + "," + rejectedSurface
                + "," + rejectedElevation
                + "," + rejectedStep
                + "," + rejectedSweep
                + "," + rejectedDiagonal
                + "," + rejectedCost;
    }

    /**
     * Tests the vehicle's own bounding box translated so its origin sits on the block centre.
     */
    private static boolean hasEntityClearance(class_3218 level, VehicleEntity vehicle, int x, int y, int z) {
        // The y offset is taken from the vehicle's feet to the candidate height, so the moved box
        // sits on that cell's surface.
        double dx = x + 0.5D - vehicle.method_23317();
        double dy = y - vehicle.method_23318();
        double dz = z + 0.5D - vehicle.method_23321();
        class_238 moved = DwEntityRuntimeAccess.move(vehicle.method_5829(), dx, dy, dz);
        return DwEntityRuntimeAccess.noCollision(level, vehicle, moved);
    }

    private static boolean hasFootprintClearance(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            double centerX,
            double centerY,
            double centerZ,
            float yaw
    ) {
        // A limit of 1 stops at the first colliding sample, which is all a yes or no answer needs.
        return bodyCollisionCount(
                level,
                vehicle,
                profile,
                centerX,
                centerY,
                centerZ,
                yaw,
                1
        ) == 0;
    }

    private static int bodyCollisionCount(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            double centerX,
            double centerY,
            double centerZ,
            float yaw
    ) {
        return bodyCollisionCount(
                level,
                vehicle,
                profile,
                centerX,
                centerY,
                centerZ,
                yaw,
                Integer.MAX_VALUE
        );
    }

    /**
     * Ships test their own entity box at the floored cell. Other vehicles are approximated by a
     * row of axis-aligned squares of side twice halfWidth, centred along the body's length and
     * rotated by yaw, so the end squares reach the body ends; returns the number of colliding
     * squares, stopping early at collisionLimit.
     */
    private static int bodyCollisionCount(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            double centerX,
            double centerY,
            double centerZ,
            float yaw,
            int collisionLimit
    ) {
        if (profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
            int blockX = (int) Math.floor(centerX);
            int blockY = (int) Math.floor(centerY);
            int blockZ = (int) Math.floor(centerZ);
            return hasEntityClearance(level, vehicle, blockX, blockY, blockZ) ? 0 : 1;
        }

        VehicleBodyEnvelope body = VehicleBodyEnvelope.forVehicle(vehicle, profile);
        double pitchRadians = Math.toRadians(vehicle.method_36455());
        // Pitch tilts the body: its height adds horizontal reach and its length adds vertical
        // reach, both scaled by the sine of the pitch.
        double pitchHorizontalMargin = Math.abs(Math.sin(pitchRadians))
                * Math.max(Math.abs(body.minY()), Math.abs(body.maxY()));
        double pitchVerticalMargin = Math.abs(Math.sin(pitchRadians))
                * Math.max(Math.abs(body.minZ()), Math.abs(body.maxZ()));
        double halfWidth = body.width() * 0.5D + FOOTPRINT_MARGIN;
        double halfLength = body.length() * 0.5D + FOOTPRINT_MARGIN + pitchHorizontalMargin;
        // Example: a 2 by 5 body with no pitch has halfWidth 1.08 and halfLength 2.58, so the span
        // is 1.5 and samples = ceil(3.0 / 1.242) + 1 = 4, placed at fractions 0, 1/3, 2/3 and 1. A
        // body no longer than wide gets a single centred square.
        double longitudinalSpan = Math.max(0.0D, halfLength - halfWidth);
        int longitudinalSamples = longitudinalSpan <= 1.0E-6D
                ? 1
                : Math.max(2, Math.min(
                        8,
                        (int) Math.ceil((longitudinalSpan * 2.0D) / Math.max(0.75D, halfWidth * 1.15D)) + 1
                ));
        double bottom = centerY + VehicleTerrainSupportPolicy.bodyProbeFloorOffset(profile);
        // The box top is at least 0.2 above its floor so a flat envelope still tests some height.
        double top = Math.max(
                bottom + 0.20D,
                centerY + Math.max(vehicle.method_17682(), body.maxY()) + pitchVerticalMargin
        );
        int collidingSamples = 0;
        for (int index = 0; index < longitudinalSamples; index++) {
            double progress = longitudinalSamples == 1
                    ? 0.5D
                    : (double) index / (longitudinalSamples - 1);
            double localZ = body.centerZ() - longitudinalSpan
                    + (longitudinalSpan * 2.0D * progress);
            VehicleTerrainSupportPolicy.Contact contact = VehicleTerrainSupportPolicy.rotateContact(
                    body.centerX(),
                    localZ,
                    yaw
            );
            double sampleX = centerX + contact.x();
            double sampleZ = centerZ + contact.z();
            class_238 footprint = new class_238(
                    sampleX - halfWidth,
                    bottom,
                    sampleZ - halfWidth,
                    sampleX + halfWidth,
                    top,
                    sampleZ + halfWidth
            );
            if (!DwEntityRuntimeAccess.noCollision(level, vehicle, footprint)
                    && ++collidingSamples >= collisionLimit) {
                return collidingSamples;
            }
        }
        return collidingSamples;
    }

    private static boolean hasSweptClearance(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            SearchNode current,
            int nextX,
            int nextY,
            int nextZ,
            float movementYaw
    ) {
        // Sweeps between cell centres at the higher of the two heights, so a step up is checked at
        // the upper level for the whole edge.
        double startX = current.x + 0.5D;
        double startZ = current.z + 0.5D;
        double endX = nextX + 0.5D;
        double endZ = nextZ + 0.5D;
        double dx = endX - startX;
        double dz = endZ - startZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        int sampleCount = Math.max(1, (int) Math.ceil(distance / SWEEP_SAMPLE_DISTANCE));
        double clearanceY = Math.max(current.y, nextY);
        // The yaw turns from the previous grid heading, or the vehicle's real yaw at the root, to
        // the new heading across the samples; the first sample is already off the start, so the
        // start pose is not retested.
        float currentYaw = current.parent == null
                ? vehicle.method_36454()
                : directionYaw(current.directionX, current.directionZ);
        float yawDelta = wrapDegrees(movementYaw - currentYaw);
        for (int step = 1; step <= sampleCount; step++) {
            double progress = (double) step / sampleCount;
            double sampleX = startX + dx * progress;
            double sampleZ = startZ + dz * progress;
            float sampleYaw = currentYaw + yawDelta * (float) progress;
            if (!hasFootprintClearance(
                    level,
                    vehicle,
                    profile,
                    sampleX,
                    clearanceY,
                    sampleZ,
                    sampleYaw
            )) {
                return false;
            }
        }
        return true;
    }

    private static boolean acceptsDirectionChange(
            SearchNode current,
            int[] direction,
            VehicleTraversalProfile profile
    ) {
        return SuperbVehicleDrivePolicy.acceptsPathHeadingChange(
                current.directionX,
                current.directionZ,
                direction[0],
                direction[1],
                profile.kind(),
                current.straightSteps,
                profile.turnRadius(),
                current.parent == null
        );
    }

    /**
     * Rounds the facing vector to a grid direction: yaw 0 gives (0, 1), 90 gives (-1, 0), 45 gives
     * (-1, 1), 22 gives (0, 1).
     */
    private static int[] directionForYaw(float yaw) {
        double radians = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(radians));
        int dz = (int) Math.round(Math.cos(radians));
        if (dx == 0 && dz == 0) {
            dz = 1;
        }
        return new int[]{dx, dz};
    }

    /**
     * Heading of the path segment that ends at the current waypoint, or the vehicle's own yaw
     * at the start of the path.
     */
    private static int[] lookAheadStartDirection(VehicleEntity vehicle, SuperbVehicleAiState state) {
        if (state.pathWaypointIndex > 0) {
            class_243 previous = state.coarsePath.get(state.pathWaypointIndex - 1);
            class_243 current = state.coarsePath.get(state.pathWaypointIndex);
            return directionForDelta(DwEntityRuntimeAccess.x(current) - DwEntityRuntimeAccess.x(previous),
                    DwEntityRuntimeAccess.z(current) - DwEntityRuntimeAccess.z(previous));
        }
        return directionForYaw(vehicle.method_36454());
    }

    /**
     * Keeps only the sign of each component, so any non-axis offset becomes a diagonal; (2.0,
     * -0.5) gives (1, -1).
     */
    private static int[] directionForDelta(double dx, double dz) {
        return new int[] {Double.compare(dx, 0.0D), Double.compare(dz, 0.0D)};
    }

    /**
     * Inverse of directionForYaw for grid steps: (0, 1) is 0 degrees, (1, 0) is -90, (1, 1) is
     * -45.
     */
    private static float directionYaw(int dx, int dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static boolean hasDiagonalCorridorClearance(
            class_3218 level,
            VehicleEntity vehicle,
            SearchNode current,
            int[] direction,
            float movementYaw,
            VehicleTraversalProfile profile,
            List<class_243> terrainContacts,
            Map<SurfaceKey, Integer> surfaceCache
    ) {
        // Each orthogonal neighbour is looked up from the current height with the diagonal's
        // movement yaw, sharing the search's surface cache.
        int xNeighbor = current.x + direction[0] * GRID_STEP;
        int xNeighborZ = current.z;
        int xNeighborY = cachedSurfaceY(
                level,
                vehicle,
                profile,
                terrainContacts,
                surfaceCache,
                xNeighbor,
                xNeighborZ,
                current.y,
                movementYaw
        );
        if (xNeighborY == NO_SURFACE) {
            return false;
        }
        int zNeighborX = current.x;
        int zNeighbor = current.z + direction[1] * GRID_STEP;
        int zNeighborY = cachedSurfaceY(
                level,
                vehicle,
                profile,
                terrainContacts,
                surfaceCache,
                zNeighborX,
                zNeighbor,
                current.y,
                movementYaw
        );
        return zNeighborY != NO_SURFACE;
    }

    /**
     * Looks at the block under the candidate surface, never below the level's lower bound from
     * method_31607, and penalises it when its registry id path contains one of the listed words;
     * e.g. a path of magma_block costs 12.
     */
    private static double hazardPenalty(class_3218 level, int x, int y, int z) {
        class_2248 support = level.method_8320(
                new class_2338(x, Math.max(level.method_31607(), y - 1), z)
        ).method_26204();
        class_2960 id = class_7923.field_41175.method_10221(support);
        if (id == null) {
            return 0.0D;
        }
        String path = id.method_12832();
        if (path.contains("lava")
                || path.contains("fire")
                || path.contains("magma")
                || path.contains("cactus")
                || path.contains("campfire")
                || path.contains("powder_snow")) {
            return 12.0D;
        }
        return 0.0D;
    }

    private static TraversalProbe forwardProbe(class_3218 level, VehicleEntity vehicle) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        // Looks ahead a quarter of the wheelbase, clamped to 0.75..1.25 blocks; a wheelbase of 4
        // probes 1 block ahead.
        double probeDistance = Math.max(0.75D, Math.min(1.25D, profile.wheelbase() * 0.25D));
        double yawRadians = Math.toRadians(vehicle.method_36454());
        double targetX = vehicle.method_23317() - Math.sin(yawRadians) * probeDistance;
        double targetZ = vehicle.method_23321() + Math.cos(yawRadians) * probeDistance;
        int x = (int) Math.floor(targetX);
        int z = (int) Math.floor(targetZ);
        int referenceY = (int) Math.floor(vehicle.method_23318());
        int surfaceY = surfaceY(level, vehicle, x, z, referenceY, vehicle.method_36454());
        // No usable surface ahead: if ground still supports the current height there, something
        // blocks the body, reported as OBSTACLE; otherwise the ground falls away, reported as
        // NO_SUPPORT.
        if (surfaceY == NO_SURFACE) {
            return hasGroundSupport(level, vehicle, x, referenceY, z)
                    ? TraversalProbe.OBSTACLE
                    : TraversalProbe.NO_SUPPORT;
        }
        // A surface beyond the step limits is reported as SLOPE.
        if (!profile.acceptsStepHeight(surfaceY - referenceY)) {
            return TraversalProbe.SLOPE;
        }
        return TraversalProbe.CLEAR;
    }

    /**
     * The rear counts as blocked when the reverse arc for this turn bit scores nothing.
     */
    private static boolean rearBlocked(class_3218 level, VehicleEntity vehicle, int turnBit) {
        return maneuverClearanceScore(level, vehicle, turnBit, false) <= 0;
    }

    /**
     * Once per sample interval, reports whether an active drive phase produced too little
     * movement or rotation since the previous sample.
     */
    private static boolean sampleNavigationProgress(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTick
    ) {
        if (gameTick < state.nextStuckSampleTick) {
            return false;
        }
        class_243 position = vehicle.method_19538();
        float yaw = vehicle.method_36454();
        // The very first sample has no previous yaw or position, so both deltas are infinite and a
        // position is required before anything counts as insufficient.
        float yawDelta = Float.isFinite(state.stuckSampleYaw)
                ? Math.abs(wrapDegrees(yaw - state.stuckSampleYaw))
                : Float.POSITIVE_INFINITY;
        double movedSq = state.stuckSamplePosition == null
                ? Double.POSITIVE_INFINITY
                : horizontalDistanceSquared(position, state.stuckSamplePosition);
        // Only phases that intend motion can be stuck; braking or arrived vehicles are never
        // flagged.
        boolean driveIntentIsActive = state.drivePhase == SuperbVehicleDrivePhase.ACCELERATE
                || state.drivePhase == SuperbVehicleDrivePhase.CRUISE
                || state.drivePhase == SuperbVehicleDrivePhase.ALIGN
                || state.drivePhase == SuperbVehicleDrivePhase.RECOVERY;
        boolean insufficient = driveIntentIsActive
                && state.stuckSamplePosition != null
                && SuperbVehicleDrivePolicy.insufficientNavigationProgress(
                state.lastInputMask,
                state.driveThrottle,
                movedSq,
                yawDelta
        );
        // Any adequate sample re-arms the replan-first response, and moving at least one block
        // resets the recovery attempt counter used to vary turn choices.
        if (!insufficient) {
            state.stuckDetourAttempted = false;
            if (movedSq >= 1.0D) {
                state.recoveryAttemptSequence = 0;
            }
        }
        state.stuckSamplePosition = position;
        state.stuckSampleYaw = yaw;
        state.nextStuckSampleTick = gameTick + 15L;
        return insufficient;
    }

    private static boolean startReverseRecovery(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTick,
            String reason
    ) {
        // After a reverse ends, a 40-tick cooldown blocks the next one.
        if (gameTick < state.reverseRecoveryCooldownUntilTick) {
            return false;
        }
        // All three reverse arcs are scored and the policy chooses among them, starting from the
        // turn preferred by the yaw error and varying with the attempt count; a negative result
        // means no arc is usable.
        int desiredTurn = SuperbVehicleDrivePolicy.recoveryTurn(yawError, vehicle.method_5628());
        int leftClearance = maneuverClearanceScore(level, vehicle, 1, false);
        int rightClearance = maneuverClearanceScore(level, vehicle, 2, false);
        int straightClearance = maneuverClearanceScore(level, vehicle, 0, false);
        int recoveryTurn = SuperbVehicleDrivePolicy.selectRecoveryTurn(
                desiredTurn,
                leftClearance,
                rightClearance,
                straightClearance,
                state.recoveryAttemptSequence
        );
        if (recoveryTurn < 0) {
            return false;
        }
        state.reverseRecoveryStartPosition = vehicle.method_19538();
        state.driveThrottle = 0.0D;
        state.driveInputLatch = -1.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.driveTargetSpeed = 0.0D;
        state.reverseRecoveryTurnBit = recoveryTurn;
        state.recoveryAttemptSequence++;
        // A reverse lasts at most 16 ticks unless shouldEndReverseRecovery stops it sooner, and
        // the route is marked due for replanning.
        state.reverseRecoveryUntilTick = gameTick + 16L;
        state.nextPathReplanTick = 0L;
        state.setNavigationFailureReason(reason);
        return true;
    }

    private static short reverseRecoveryInput(SuperbVehicleAiState state) {
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.driveInputLatch = -1.0D;
        // Reverse bit plus the stored turn bit.
        return (short) (8 | state.reverseRecoveryTurnBit);
    }

    private static short startWheeledForwardTurnOrStop(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTick
    ) {
        short forwardTurnInput = tryStartWheeledForwardTurn(
                level,
                vehicle,
                state,
                yawError,
                gameTick,
                "FORWARD_TURN_RECOVERY"
        );
        if (forwardTurnInput != 0) {
            return forwardTurnInput;
        }
        if (waitingForReverseRecoveryCooldown(state, gameTick)) {
            return 0;
        }
        markRecoveryEnclosed(state, gameTick);
        return 0;
    }

    /**
     * Forward-arc escape for pathless recovery. While the last reason is still
     * PATHLESS_FORWARD_ESCAPE the stored turn is kept; only a new escape counts as an attempt and
     * delays replanning by 10 ticks. The chosen bit is kept in reverseRecoveryTurnBit so the next
     * call continues it.
     */
    private static short pathlessForwardEscapeInput(class_3218 level, VehicleEntity vehicle,
                                                    SuperbVehicleAiState state, float yawError, long gameTick) {
        boolean continuing = "PATHLESS_FORWARD_ESCAPE".equals(state.lastNavigationFailureReason);
        int desiredTurn = continuing && state.reverseRecoveryTurnBit != 0
                ? state.reverseRecoveryTurnBit
                : SuperbVehicleDrivePolicy.recoveryTurn(yawError, vehicle.method_5628());
        int leftClearance = maneuverClearanceScore(level, vehicle, 1, true);
        int rightClearance = maneuverClearanceScore(level, vehicle, 2, true);
        int straightClearance = maneuverClearanceScore(level, vehicle, 0, true);
        int turnBit = SuperbVehicleDrivePolicy.selectRecoveryTurn(desiredTurn, leftClearance,
                rightClearance, straightClearance, state.recoveryAttemptSequence);
        if (turnBit < 0) {
            return 0;
        }
        if (!continuing) {
            state.recoveryAttemptSequence++;
            state.nextPathReplanTick = gameTick + 10L;
        }
        state.reverseRecoveryTurnBit = turnBit;
        state.driveThrottle = Math.max(0.35D, state.driveThrottle);
        state.driveInputLatch = 1.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        state.setNavigationFailureReason("PATHLESS_FORWARD_ESCAPE");
        return (short) (4 | turnBit);
    }

    private static short tryStartWheeledForwardTurn(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            float yawError,
            long gameTick,
            String reason
    ) {
        // The alternate arc is probed only when the desired one fails, saving a probe; each score
        // below the acceptance threshold is zeroed so selectForwardTurn sees only usable arcs.
        int desiredTurn = SuperbVehicleDrivePolicy.recoveryTurn(
                yawError,
                vehicle.method_5628()
        );
        int alternateTurn = SuperbVehicleDrivePolicy.oppositeTurn(desiredTurn);
        int desiredClearance = maneuverClearanceScore(level, vehicle, desiredTurn, true);
        if (!VehiclePredictiveClearancePolicy.acceptsForwardArc(
                desiredClearance,
                RECOVERY_PROBE_STEPS,
                COLLISION_REDUCTION_CLEARANCE_BONUS
        )) {
            desiredClearance = 0;
        }
        int alternateClearance = desiredClearance > 0
                ? 0
                : maneuverClearanceScore(level, vehicle, alternateTurn, true);
        if (!VehiclePredictiveClearancePolicy.acceptsForwardArc(
                alternateClearance,
                RECOVERY_PROBE_STEPS,
                COLLISION_REDUCTION_CLEARANCE_BONUS
        )) {
            alternateClearance = 0;
        }
        // Scores are handed over as bit 1 then bit 2, whichever of them is the desired turn; a
        // negative result means neither is usable.
        int accepted = SuperbVehicleDrivePolicy.selectForwardTurn(
                desiredTurn,
                desiredTurn == 1 ? desiredClearance : alternateClearance,
                desiredTurn == 2 ? desiredClearance : alternateClearance
        );
        if (accepted < 0) {
            return 0;
        }
        state.driveThrottle = Math.max(0.35D, state.driveThrottle);
        state.driveInputLatch = 0.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        // The replan is pushed at least 10 ticks out so the arc is not cut short by a new route.
        state.nextPathReplanTick = Math.max(state.nextPathReplanTick, gameTick + 10L);
        state.setNavigationFailureReason(reason);
        return SuperbVehicleDrivePolicy.wheeledForwardTurnInput(accepted);
    }

    /**
     * Probes the body footprint along a short forward or reverse arc in steps of
     * {@link #RECOVERY_PROBE_STEP_DISTANCE}. Returns the number of clear steps plus a bonus for
     * every body collision the arc removes, or 0 when the vehicle already collides and the arc
     * does not reduce that.
     */
    private static int maneuverClearanceScore(
            class_3218 level,
            VehicleEntity vehicle,
            int turnBit,
            boolean forward
    ) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        List<class_243> terrainContacts = terrainContactOffsets(vehicle, profile);
        float startYaw = vehicle.method_36454();
        int referenceY = (int) Math.floor(vehicle.method_23318());
        // Bit 1 turns the yaw negative, bit 2 positive, no bit keeps it straight.
        int turnSign = turnBit == 1 ? -1 : turnBit == 2 ? 1 : 0;
        int startingCollisions = bodyCollisionCount(
                level,
                vehicle,
                profile,
                vehicle.method_23317(),
                referenceY,
                vehicle.method_23321(),
                startYaw
        );
        int bestCollisions = startingCollisions;
        int consecutiveSafeSamples = 0;
        // Arc geometry matches the water probe. A missing surface or more collisions than at the
        // start ends the walk. Examples: no starting collisions and 5 good steps score 5; two
        // starting collisions reduced to 0 over 3 steps score 3 + 2 times 100 = 203; one starting
        // collision never reduced scores 0.
        for (int step = 1; step <= RECOVERY_PROBE_STEPS; step++) {
            double traveled = step * RECOVERY_PROBE_STEP_DISTANCE;
            double yawDelta = Math.toDegrees(
                    traveled / Math.max(0.75D, profile.turnRadius())
            ) * turnSign * (forward ? 1.0D : -1.0D);
            float midpointYaw = startYaw + (float) (yawDelta * 0.50D);
            float endYaw = startYaw + (float) yawDelta;
            double radians = Math.toRadians(midpointYaw);
            double sign = forward ? 1.0D : -1.0D;
            double targetX = vehicle.method_23317() - Math.sin(radians) * traveled * sign;
            double targetZ = vehicle.method_23321() + Math.cos(radians) * traveled * sign;
            int targetBlockX = (int) Math.floor(targetX);
            int targetBlockZ = (int) Math.floor(targetZ);
            // Body overlap is allowed so collisions can be counted, but water contacts that block
            // a ground route still reject a step.
            int surfaceY = groundSurfaceY(
                    level,
                    vehicle,
                    profile,
                    terrainContacts,
                    targetBlockX,
                    targetBlockZ,
                    referenceY,
                    endYaw,
                    false,
                    true
            );
            if (surfaceY == NO_SURFACE) {
                break;
            }
            int collisions = bodyCollisionCount(
                    level,
                    vehicle,
                    profile,
                    targetX,
                    surfaceY,
                    targetZ,
                    endYaw
            );
            if (collisions > startingCollisions) {
                break;
            }
            bestCollisions = Math.min(bestCollisions, collisions);
            consecutiveSafeSamples++;
        }
        if (startingCollisions > 0 && bestCollisions >= startingCollisions) {
            return 0;
        }
        return consecutiveSafeSamples
                + Math.max(0, startingCollisions - bestCollisions) * COLLISION_REDUCTION_CLEARANCE_BONUS;
    }

    /**
     * Gives up on the current route: the streak (capped at 6) and the previous replan tick feed
     * the retry policy, and both replanning and the brake window wait until that retry tick, so
     * the vehicle holds still until then.
     */
    private static void markRecoveryEnclosed(SuperbVehicleAiState state, long gameTick) {
        long previousReplanAt = state.nextPathReplanTick;
        state.invalidatePath("RECOVERY_ENCLOSED");
        state.recoveryAttemptSequence++;
        state.enclosedFailureStreak = Math.min(
                6,
                state.enclosedFailureStreak + 1
        );
        long retryAt = VehicleRecoveryRetryPolicy.retryAt(
                previousReplanAt,
                gameTick,
                state.enclosedFailureStreak
        );
        state.nextPathReplanTick = retryAt;
        state.recoveryBrakeUntilTick = retryAt;
        state.driveThrottle = 0.0D;
        state.driveInputLatch = 0.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
    }

    /**
     * True while the post-reverse cooldown runs; the vehicle is held with zero throttle and latch
     * meanwhile.
     */
    private static boolean waitingForReverseRecoveryCooldown(
            SuperbVehicleAiState state,
            long gameTick
    ) {
        if (gameTick >= state.reverseRecoveryCooldownUntilTick) {
            return false;
        }
        state.driveThrottle = 0.0D;
        state.driveInputLatch = 0.0D;
        state.drivePhase = SuperbVehicleDrivePhase.RECOVERY;
        return true;
    }

    /**
     * Ends a reverse with a 40-tick cooldown and a 3-tick brake. The stuck sample restarts from
     * the current pose so the reverse itself is not judged as lack of progress.
     */
    private static void finishReverseRecovery(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            long gameTick,
            String reason
    ) {
        // Read before any state changes: a reverse that followed a TURN_RADIUS reason with a route
        // still stored only widened the turn, so the route is kept and replanning is held off at
        // least 20 ticks.
        boolean turnRadiusFailure = "TURN_RADIUS".equals(state.lastNavigationFailureReason)
                && !state.coarsePath.isEmpty();
        state.reverseRecoveryStartPosition = null;
        state.reverseRecoveryUntilTick = 0L;
        state.reverseRecoveryTurnBit = 0;
        state.reverseRecoveryCooldownUntilTick = gameTick + 40L;
        state.recoveryBrakeUntilTick = gameTick + 3L;
        state.stuckSamplePosition = vehicle.method_19538();
        state.stuckSampleYaw = vehicle.method_36454();
        state.nextStuckSampleTick = gameTick + 15L;
        if (turnRadiusFailure) {
            // A reverse made only to widen a turn keeps the current route.
            state.setNavigationFailureReason("RECOVERY_RESUME_PATH");
            state.nextPathReplanTick = Math.max(
                    state.nextPathReplanTick,
                    gameTick + 20L
            );
            return;
        }
        state.invalidatePath(reason);
    }

    /**
     * Convenience form that rebuilds the profile and contact list on each call; the planner uses
     * the cached form instead.
     */
    private static int surfaceY(class_3218 level, VehicleEntity vehicle, int x, int z, int referenceY, float supportYaw) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        return surfaceY(level, vehicle, profile, terrainContactOffsets(vehicle, profile), x, z, referenceY, supportYaw);
    }

    private static int cachedSurfaceY(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<class_243> terrainContacts,
            Map<SurfaceKey, Integer> surfaceCache,
            int x,
            int z,
            int referenceY,
            float supportYaw
    ) {
        // The support yaw is keyed in tenths of a degree.
        SurfaceKey key = new SurfaceKey(x, z, referenceY, Math.round(wrapDegrees(supportYaw) * 10.0F));
        Integer cached = surfaceCache.get(key);
        if (cached != null) {
            return cached;
        }
        int surfaceY = surfaceY(level, vehicle, profile, terrainContacts, x, z, referenceY, supportYaw);
        surfaceCache.put(key, surfaceY);
        return surfaceY;
    }

    private static int surfaceY(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<class_243> terrainContacts,
            int x,
            int z,
            int referenceY,
            float supportYaw
    ) {
        // Ships look for water surfaces; all others use strict ground rules, rejecting body
        // overlap and water that blocks the route.
        if (supportsWaterMovement(vehicle)) {
            return waterSurfaceY(level, vehicle, x, z, referenceY);
        }
        return groundSurfaceY(level, vehicle, profile, terrainContacts, x, z, referenceY, supportYaw, false, false);
    }

    private static int groundSurfaceY(
            class_3218 level,
            VehicleEntity vehicle,
            VehicleTraversalProfile profile,
            List<class_243> terrainContacts,
            int x,
            int z,
            int referenceY,
            float supportYaw,
            boolean includeWaterAsCandidate,
            boolean allowBodyOverlap
    ) {
        // Candidate offsets are ordered 0, +1, -1, +2, -2 and so on within the step limits, so the
        // nearest height wins and a climb is tried before a drop of equal size; maxStepUp 1.2 and
        // maxStepDown 2.0 give 0, 1, -1, -2.
        int maximumUp = Math.max(0, (int) Math.floor(profile.maxStepUp() + 1.0E-6D));
        int maximumDown = Math.max(0, (int) Math.floor(profile.maxStepDown() + 1.0E-6D));
        List<Integer> offsets = new ArrayList<>();
        offsets.add(0);
        for (int dy = 1; dy <= Math.max(maximumUp, maximumDown); dy++) {
            if (dy <= maximumUp) {
                offsets.add(dy);
            }
            if (dy <= maximumDown) {
                offsets.add(-dy);
            }
        }
        for (int dy : offsets) {
            int candidate = referenceY + dy;
            // Heights at or below the level's lower bound from method_31607 are skipped.
            if (candidate <= level.method_31607()) {
                continue;
            }
            if (!allowBodyOverlap
                    && !hasFootprintClearance(
                    level,
                    vehicle,
                    profile,
                    x + 0.5D,
                    candidate,
                    z + 0.5D,
                    supportYaw
            )) {
                continue;
            }
            // Support is judged with the height-transition flag set whenever the candidate differs
            // from the reference, letting the support policy demand different contact counts on
            // steps.
            if (hasGroundSupport(
                    level,
                    vehicle,
                    x,
                    candidate,
                    z,
                    candidate != referenceY,
                    supportYaw,
                    profile,
                    terrainContacts
            )
                    && (includeWaterAsCandidate || !VehicleWaterAvoidancePolicy.blocksGroundRoute(
                    profile.kind(),
                    groundWaterContactCount(
                            level,
                            profile,
                            terrainContacts,
                            x + 0.5D,
                            candidate,
                            z + 0.5D,
                            supportYaw
                    )
            ))) {
                return candidate;
            }
        }
        return NO_SURFACE;
    }

    private static int waterSurfaceY(class_3218 level, VehicleEntity vehicle, int x, int z, int referenceY) {
        // Tries the reference height first, then one and two blocks up and down; a candidate needs
        // the vehicle's box free there and water in the block beneath it.
        int[] offsets = {0, 1, -1, 2, -2};
        for (int dy : offsets) {
            int candidate = referenceY + dy;
            if (candidate <= level.method_31607()) {
                continue;
            }
            if (hasEntityClearance(level, vehicle, x, candidate, z)
                    && isNavigableWater(level, new class_2338(x, candidate - 1, z))) {
                return candidate;
            }
        }
        return NO_SURFACE;
    }

    /**
     * Water means a fluid state that is not empty and matches class_3486.field_15517.
     */
    private static boolean isNavigableWater(class_3218 level, class_2338 pos) {
        class_3610 fluidState = level.method_8316(pos);
        return fluidState != null
                && !fluidState.method_15769()
                && fluidState.method_15767(class_3486.field_15517);
    }

    private static int groundWaterContactCount(
            class_3218 level,
            VehicleTraversalProfile profile,
            List<class_243> terrainContacts,
            double centerX,
            int referenceY,
            double centerZ,
            float supportYaw
    ) {
        // Ships never count water contacts. Others count the body centre plus each rotated terrain
        // contact, so the result ranges from 0 to the contact count plus 1.
        if (profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
            return 0;
        }
        int contacts = isWaterAtGroundContact(level, centerX, referenceY, centerZ) ? 1 : 0;
        for (class_243 terrainContact : terrainContacts) {
            VehicleTerrainSupportPolicy.Contact rotated =
                    VehicleTerrainSupportPolicy.rotateContact(
                            DwEntityRuntimeAccess.x(terrainContact),
                            DwEntityRuntimeAccess.z(terrainContact),
                            supportYaw
                    );
            if (isWaterAtGroundContact(
                    level,
                    centerX + rotated.x(),
                    referenceY,
                    centerZ + rotated.z()
            )) {
                contacts++;
            }
        }
        return contacts;
    }

    /**
     * Whether the block at the contact point or the block below it holds water.
     */
    private static boolean isWaterAtGroundContact(
            class_3218 level,
            double sampleX,
            int referenceY,
            double sampleZ
    ) {
        int x = (int) Math.floor(sampleX);
        int z = (int) Math.floor(sampleZ);
        return isNavigableWater(level, new class_2338(x, referenceY, z))
                || isNavigableWater(level, new class_2338(x, referenceY - 1, z));
    }

    private static boolean hasGroundSupport(class_3218 level, VehicleEntity vehicle, int x, int y, int z) {
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        return hasGroundSupport(
                level,
                vehicle,
                x,
                y,
                z,
                false,
                vehicle.method_36454(),
                profile,
                terrainContactOffsets(vehicle, profile)
        );
    }

    private static boolean hasGroundSupport(
            class_3218 level,
            VehicleEntity vehicle,
            int x,
            int y,
            int z,
            boolean heightTransition,
            float supportYaw,
            VehicleTraversalProfile profile,
            List<class_243> terrainContacts
    ) {
        // Each contact is rotated by the support yaw and tested with a 0.36-block-wide box;
        // touching terrain counts as support. VehicleSupportDecision can settle early, positive to
        // accept and negative to reject, once the remaining contacts cannot change the outcome.
        double centerX = x + 0.5D;
        double centerZ = z + 0.5D;
        int supportingContacts = 0;
        int remainingContacts = terrainContacts.size();
        int requiredContacts = VehicleTerrainSupportPolicy.requiredContacts(
                profile.kind(),
                remainingContacts,
                heightTransition
        );
        for (class_243 terrainContact : terrainContacts) {
            VehicleTerrainSupportPolicy.Contact rotated =
                    VehicleTerrainSupportPolicy.rotateContact(
                            DwEntityRuntimeAccess.x(terrainContact),
                            DwEntityRuntimeAccess.z(terrainContact),
                            supportYaw
                    );
            double contactX = centerX + rotated.x();
            double contactZ = centerZ + rotated.z();
            // The probe reaches 0.65 below and 0.05 above the candidate surface.
            class_238 contactBox = new class_238(
                    contactX - 0.18D,
                    y - 0.65D,
                    contactZ - 0.18D,
                    contactX + 0.18D,
                    y + 0.05D,
                    contactZ + 0.18D
            );
            if (!DwEntityRuntimeAccess.noCollision(level, vehicle, contactBox)) {
                supportingContacts++;
            }
            remainingContacts--;
            int decision = VehicleSupportDecision.decide(
                    supportingContacts,
                    remainingContacts,
                    requiredContacts
            );
            if (decision != 0) {
                return decision > 0;
            }
        }
        return supportingContacts >= requiredContacts;
    }

    /**
     * Uses the vehicle's own terrain contact points when at least two are available, otherwise
     * four corners derived from the profile's width and length.
     */
    private static List<class_243> terrainContactOffsets(
            VehicleEntity vehicle,
            VehicleTraversalProfile profile
    ) {
        // Any failure while reading the vehicle's own contacts is swallowed and the profile
        // footprint is used instead.
        try {
            List<class_243> nativeContacts = vehicle.computed().getTerrainCompat();
            if (nativeContacts != null && nativeContacts.size() >= 2) {
                return nativeContacts;
            }
        } catch (Throwable ignored) {
            // Fall back to the profile footprint below.
        }
        // Fallback corners sit at 32 percent of width and length, never closer than 0.25; a 3 by 6
        // profile gives offsets of 0.96 and 1.92.
        double side = Math.max(0.25D, profile.width() * 0.32D);
        double length = Math.max(0.25D, profile.length() * 0.32D);
        return List.of(
                new class_243(-side, 0.0D, -length),
                new class_243(-side, 0.0D, length),
                new class_243(side, 0.0D, -length),
                new class_243(side, 0.0D, length)
        );
    }

    private static class_243 clampPlanningDistance(class_243 start, class_243 destination, double maximumDistance) {
        double dx = DwEntityRuntimeAccess.x(destination) - DwEntityRuntimeAccess.x(start);
        double dz = DwEntityRuntimeAccess.z(destination) - DwEntityRuntimeAccess.z(start);
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Near-zero distances are returned as they are to avoid dividing by zero.
        if (distance <= maximumDistance || distance <= 1.0E-6D) {
            return destination;
        }
        double scale = maximumDistance / distance;
        return new class_243(DwEntityRuntimeAccess.x(start) + dx * scale, DwEntityRuntimeAccess.y(destination),
                DwEntityRuntimeAccess.z(start) + dz * scale);
    }

    /**
     * With GRID_STEP 1 this is a plain floor: -0.3 becomes -1 and 4.9 becomes 4.
     */
    private static int snap(double coordinate) {
        return Math.floorDiv((int) Math.floor(coordinate), GRID_STEP) * GRID_STEP;
    }

    /**
     * Each penalty is capped: turning at 0.45 (reached at 81 degrees), height change at 0.35,
     * pitch at 0.35 (reached at 60 degrees); the result never drops below 0.25.
     */
    private static double terrainSpeedFactor(float yawError, double heightDelta, float mapPitchDegrees) {
        double turnPenalty = Math.min(0.45D, Math.abs(yawError) / 180.0D);
        double slopePenalty = Math.min(0.35D, Math.abs(heightDelta) * 0.18D);
        double mapPitch = Float.isFinite(mapPitchDegrees) ? Math.abs(mapPitchDegrees) : 0.0D;
        double attitudePenalty = Math.min(0.35D, mapPitch / 60.0D * 0.35D);
        return Math.max(0.25D, 1.0D - turnPenalty - slopePenalty - attitudePenalty);
    }

    /**
     * Twice the straight-line distance, matching the cost of 2 for a straight step so the estimate
     * is on the same scale as path cost.
     */
    private static double heuristic(int x, int z, int goalX, int goalZ) {
        double dx = goalX - x;
        double dz = goalZ - z;
        return Math.sqrt(dx * dx + dz * dz) * 2.0D;
    }

    private static double horizontalDistanceSquared(class_243 first, class_243 second) {
        double dx = DwEntityRuntimeAccess.x(first) - DwEntityRuntimeAccess.x(second);
        double dz = DwEntityRuntimeAccess.z(first) - DwEntityRuntimeAccess.z(second);
        return dx * dx + dz * dz;
    }

    /**
     * Clamped to zero in case the clock reads lower than at the start.
     */
    private static long elapsedMicros(long startedNanos) {
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1000L);
    }

    /**
     * Maps any angle into [-180, 180): 270 becomes -90, -190 becomes 170, and both 540 and -540
     * become -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * The constant names are passed to shouldRecoverFromTraversalBlock and stored as failure
     * reasons, so renaming one changes recovery decisions.
     */
    private enum TraversalProbe {
        CLEAR,
        OBSTACLE,
        SLOPE,
        NO_SUPPORT
    }

    /**
     * Result of one search: waypoints in travel order, whether the goal cell was reached, whether
     * a cap stopped it with nodes left, and the diagnostic detail; a null detail becomes none and
     * negative counts become 0.
     */
    private static final class PathPlan {
        final List<class_243> waypoints;
        final boolean reachedGoal;
        final boolean searchLimitReached;
        final int visitedNodes;
        final String searchDetail;

        PathPlan(List<class_243> waypoints, boolean reachedGoal, boolean searchLimitReached, int visitedNodes, String searchDetail) {
            this.waypoints = waypoints;
            this.reachedGoal = reachedGoal;
            this.searchLimitReached = searchLimitReached;
            this.visitedNodes = Math.max(0, visitedNodes);
            this.searchDetail = searchDetail == null ? "none" : searchDetail;
        }
    }

    /**
     * One A* entry; score is cost plus heuristic and orders the open queue, and parent links
     * rebuild the route. straightSteps is clamped to 0..6 exactly as in NodeKey so the two agree.
     */
    private static final class SearchNode {
        final int x;
        final int y;
        final int z;
        final double cost;
        final double score;
        final SearchNode parent;
        final int directionX;
        final int directionZ;
        final int straightSteps;

        SearchNode(
                int x,
                int y,
                int z,
                double cost,
                double score,
                SearchNode parent,
                int directionX,
                int directionZ,
                int straightSteps
        ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.cost = cost;
            this.score = score;
            this.parent = parent;
            this.directionX = directionX;
            this.directionZ = directionZ;
            this.straightSteps = Math.max(0, Math.min(6, straightSteps));
        }

        double score() {
            return score;
        }
    }

    /**
     * Identity of a search state; including heading and straight-run length lets the same cell be
     * reached under different turn constraints. The compact constructor clamps straightSteps to
     * 0..6, matching SearchNode.
     */
    private record NodeKey(
            int x,
            int y,
            int z,
            int directionX,
            int directionZ,
            int straightSteps
    ) {
        private NodeKey {
            straightSteps = Math.max(0, Math.min(6, straightSteps));
        }
    }

    /**
     * Cache key for one surface lookup; yaw is stored in tenths of a degree.
     */
    private record SurfaceKey(int x, int z, int referenceY, int yawTenths) {
    }

    /**
     * Cache key for one swept edge; root marks edges leaving the start node, whose sweep begins
     * from the vehicle's yaw instead of a grid heading.
     */
    private record EdgeKey(
            int startX,
            int startY,
            int startZ,
            int directionX,
            int directionZ,
            boolean root,
            int endX,
            int endY,
            int endZ
    ) {
    }

    /**
     * INACTIVE lets navigation proceed; STOPPED is active with input 0, so the caller returns 0
     * and skips navigation because no escape manoeuvre was found.
     */
    private record WaterEscapeDecision(boolean active, short input) {
        private static final WaterEscapeDecision INACTIVE = new WaterEscapeDecision(false, (short) 0);
        private static final WaterEscapeDecision STOPPED = new WaterEscapeDecision(true, (short) 0);
    }
}
