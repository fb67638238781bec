/*
 * Stateless helicopter autopilot math. From distances, speeds, clearances and yaw errors it
 * derives cruise altitude, speed limits, pitch and mouse commands, and collective key bits. It
 * also makes the yes/no decisions for takeoff, turning, braking, hovering, geofence return and
 * emergency climb. Nothing is stored between calls, so the hysteresis and ramps depend on the
 * caller passing back the previous flag or value, as in updateTakeoffState, shouldTurn,
 * rampCommandedSpeed and rampPitchTarget. Braking distance, stopping speed, geofence prediction
 * and terrain lookahead all share one constant-deceleration model built on COMMAND_DECELERATION.
 */
package net.lorvifen.warfare.vehicle.runtime;

/** Pure flight-rule math for AI-piloted helicopters. */
public final class SuperbHelicopterFlightPolicy {
    /**
     * Single-bit key flags with values 4, 8 and 16. collectiveInput returns at most one of them at
     * a time, and 0 means no key.
     */
    public static final short FORWARD_COLLECTIVE = 1 << 2;
    public static final short GENTLE_DESCENT = 1 << 3;
    public static final short HOVER_TOGGLE = 1 << 4;

    static final double CRUISE_CLEARANCE = 14.0;
    static final double TARGET_CLEARANCE = 8.0;
    static final double ARRIVAL_HORIZONTAL = 4.0;
    static final double ARRIVAL_VERTICAL = 3.0;
    static final double HOVER_HORIZONTAL = 6.0;
    static final double ARRIVAL_HORIZONTAL_SPEED = 0.08;
    static final double ARRIVAL_VERTICAL_SPEED = 0.08;
    /**
     * Emergency climb is required below 6 of current clearance or below 4 of predicted clearance;
     * see needsEmergencyClimb.
     */
    static final double MIN_TERRAIN_CLEARANCE = 6.0;
    static final double PREDICTED_TERRAIN_CLEARANCE = 4.0;
    /**
     * Takeoff starts below 8 of clearance but only ends at 10 or more, which gives
     * updateTakeoffState a 2-unit hysteresis band.
     */
    static final double TAKEOFF_CLEARANCE = 8.0;
    static final double TAKEOFF_RELEASE_CLEARANCE = 10.0;
    /**
     * Altitude errors within plus or minus 2 produce no vertical command and no pitch reduction.
     */
    static final double VERTICAL_ALTITUDE_DEAD_BAND = 2.0;
    static final double TAKEOFF_VERTICAL_SPEED_LIMIT = 0.22;
    static final double NORMAL_CLIMB_SPEED_LIMIT = 0.14;
    static final double NORMAL_DESCENT_SPEED_LIMIT = 0.10;
    // Keep periodic assists on a stable phase.
    private static final long VERTICAL_TRIM_PERIOD_TICKS = 4L;
    static final double PRECISION_HORIZONTAL_SPEED = 0.18;
    static final double FLY_THROUGH_HORIZONTAL = 8.0;
    static final double BASE_CRUISE_SPEED = 0.55;
    static final double MIN_CRUISE_SPEED = 0.18;
    static final double MAX_CRUISE_SPEED = 0.85;
    static final double COMMAND_ACCELERATION = 0.006;
    /**
     * Deceleration is more than twice acceleration: ramping from 0 to 0.55 takes 92 calls of
     * rampCommandedSpeed, while 0.55 back to 0 takes 40. The braking model also uses this value as
     * its deceleration.
     */
    static final double COMMAND_DECELERATION = 0.014;
    static final double SPEED_DEAD_BAND = 0.03;
    /**
     * A turn begins above 35 degrees of yaw error and continues until the error falls to 8 or
     * less.
     */
    private static final double TURN_ENTER_YAW_ERROR = 35.0;
    private static final double TURN_EXIT_YAW_ERROR = 8.0;
    private static final double ALIGNMENT_SPEED_LIMIT = 0.2;
    private static final double EFFECTIVE_BRAKE_DECELERATION = COMMAND_DECELERATION;
    private static final double BRAKE_MARGIN = 5.0;
    private static final double GEOFENCE_EDGE_MARGIN = 2.0;
    /**
     * Together with MAX_BRAKING_PITCH, this bounds every speed-control pitch and every ramped
     * pitch target to the range -14 to 16.
     */
    private static final double MAX_FORWARD_PITCH = 16.0;
    private static final double MAX_BRAKING_PITCH = 14.0;
    private static final double PITCH_TARGET_RATE = 0.8;

    public enum FlightState {
        TAKEOFF,
        TURN,
        ACCELERATE,
        CRUISE,
        BRAKE,
        HOVER,
        GEOFENCE_RETURN,
        EMERGENCY_CLIMB,
        BLOCKED
    }

    private SuperbHelicopterFlightPolicy() {
    }

    /** Cruise stays above every relevant surface and the flight ceiling. */
    public static double cruiseAltitude(
            double currentSurfaceY,
            double destinationSurfaceY,
            double homeY,
            double targetY,
            boolean hasTarget,
            double maximumY
    ) {
        // The higher of the two surfaces sets the floor, so cruise clears both the current
        // position and the destination.
        double surface = Math.max(currentSurfaceY, destinationSurfaceY);
        double desired = Math.max(surface + CRUISE_CLEARANCE, homeY);
        if (hasTarget && Double.isFinite(targetY)) {
            desired = Math.max(desired, targetY + TARGET_CLEARANCE);
        }
        double ceiling = maximumY;
        // Example: surfaces 60 and 70, home 75 and target 90 give max(84, 75, 98) = 98, which the
        // ceiling of 95 caps. Because desired is always at least surface + 14, the lower bound
        // never binds for finite inputs, so the result is min(desired, maximumY) even when the
        // ceiling lies below the terrain.
        return clamp(desired, Math.min(surface + PREDICTED_TERRAIN_CLEARANCE, ceiling), ceiling);
    }

    public static double travelPitch(
            double horizontalDistance,
            double altitudeError,
            boolean blocked,
            double movementSpeedPolicy
    ) {
        // No forward pitch is given once blocked or within the 4-unit arrival radius.
        if (blocked || horizontalDistance <= ARRIVAL_HORIZONTAL) {
            return 0.0;
        }

        double authority = clamp(movementSpeedPolicy, 0.25, 1.50);
        // The maximum pitch grows with the square root of authority: 10 at 0.25, 12 at 1.0 and
        // about 12.9 at 1.5.
        double maximumPitch = 8.0 + 4.0 * Math.sqrt(authority);
        double pitch = clamp(horizontalDistance * 0.4, 3.0, maximumPitch);
        // Pitch drops by 0.65 per unit of climb error beyond the dead band, by at most 10.
        // Example: distance 20, policy 1 and altitude error 6 give 8 - 2.6 = 5.4.
        if (altitudeError > VERTICAL_ALTITUDE_DEAD_BAND) {
            pitch -= Math.min(10.0, (altitudeError - VERTICAL_ALTITUDE_DEAD_BAND) * 0.65);
        }
        return clamp(pitch, 0.0, maximumPitch);
    }

    /** Negative pitch is the tail-down cyclic input used to brake horizontal motion. */
    public static double brakingPitch(double horizontalSpeed) {
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed <= ARRIVAL_HORIZONTAL_SPEED) {
            return 0.0;
        }
        // Example: speed 0.3 gives -(3 + 4.2) = -7.2. The 12 cap is reached from a speed of about
        // 0.64 upward.
        return -clamp(3.0 + horizontalSpeed * 14.0, 4.0, 12.0);
    }

    /** Linearly scales translation while a broad turn is still unaligned. */
    public static double headingTravelFactor(double yawError) {
        double error = Math.abs(wrapDegrees(yawError));
        if (error <= 15.0) {
            return 1.0;
        }
        if (error >= 60.0) {
            return 0.0;
        }
        // The factor falls linearly from 1 at 15 degrees to 0 at 60, so 37.5 degrees gives 0.5.
        // wrapDegrees first folds any yaw into [-180, 180).
        return (60.0 - error) / 45.0;
    }

    public static double horizontalSpeedLimit(double movementSpeedPolicy) {
        return horizontalSpeedLimit(movementSpeedPolicy, 1.0);
    }

    /** Base cruise speed scaled by movement policy and engine speed, kept within the cruise range. */
    public static double horizontalSpeedLimit(double movementSpeedPolicy, double nativeEngineSpeed) {
        double policy = clamp(movementSpeedPolicy, 0.25, 1.50);
        // A non-finite engine speed falls back to the neutral 1.0.
        double engineSpeed = Double.isFinite(nativeEngineSpeed)
                ? clamp(nativeEngineSpeed, 0.75, 1.25) : 1.0;
        // Example: policy 1 and engine 1 give 0.55, while policy 1.5 and engine 1.25 give about
        // 1.03, which is capped at 0.85.
        return clamp(BASE_CRUISE_SPEED * engineSpeed * policy, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED);
    }

    /** Scales the cruise speed by movement mode: faster on geofence return, slower in combat or patrol. */
    public static double navigationCruiseSpeed(
            double cruiseSpeed,
            boolean combatMovement,
            boolean patrolMovement,
            boolean geofenceReturn
    ) {
        double cleanCruise = clamp(cruiseSpeed, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED);
        // Geofence return takes precedence over combat, and combat over patrol. Example: 0.55 in
        // combat becomes 0.396.
        double factor = geofenceReturn ? 1.15 : combatMovement ? 0.72 : patrolMovement ? 0.86 : 1.0;
        return clamp(cleanCruise * factor, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED);
    }

    /** Reduces speed as yaw error grows, down to a quarter at 90 degrees or more. */
    public static double headingSpeedFactor(double yawError) {
        double error = Math.abs(wrapDegrees(yawError));
        if (error <= 15.0) {
            return 1.0;
        }
        if (error >= 90.0) {
            return 0.25;
        }
        // Example: 52.5 degrees gives 1 - 0.5 * 0.75 = 0.625.
        return 1.0 - (error - 15.0) / 75.0 * 0.75;
    }

    /** Requested horizontal speed bounds stopping distance rather than approach distance. */
    public static double stoppingSpeedLimit(double horizontalDistance) {
        if (!Double.isFinite(horizontalDistance)
                || horizontalDistance <= HOVER_HORIZONTAL
        ) {
            return 0.0;
        }
        // Uses the constant-deceleration stop v = sqrt(2ad), measured to the hover radius rather
        // than to the destination. Example: 16 away gives sqrt(0.028 * 10), about 0.53.
        return Math.sqrt(2.0 * EFFECTIVE_BRAKE_DECELERATION * (horizontalDistance - HOVER_HORIZONTAL));
    }

    /** Vehicle-authority cruise, heading de-rate, and braking all bound the request. */
    public static double plannedHorizontalSpeed(
            double navigationCruiseSpeed,
            double horizontalDistance,
            double yawError,
            boolean finalStopRequired,
            boolean movementBlocked
    ) {
        // A non-positive or non-finite cruise speed means no request at all, before the cruise
        // minimum could raise it.
        if (movementBlocked || !Double.isFinite(navigationCruiseSpeed) || navigationCruiseSpeed <= 0.0) {
            return 0.0;
        }

        double desired = clamp(navigationCruiseSpeed, MIN_CRUISE_SPEED, MAX_CRUISE_SPEED)
                * headingSpeedFactor(yawError);
        if (finalStopRequired) {
            // Only a required final stop caps the speed by stopping distance. Example: cruise
            // 0.55, aligned and 10 away gives min(0.55, sqrt(0.112)), about 0.335.
            desired = Math.min(desired, stoppingSpeedLimit(horizontalDistance));
        }
        return clamp(desired, 0.0, MAX_CRUISE_SPEED);
    }

    /**
     * Bounded longitudinal trajectory generator. Acceleration and deceleration
     * remain separately rate constrained so a changing heading or waypoint cannot
     * translate a sudden velocity step into an attitude command.
     */
    public static double rampCommandedSpeed(double previousCommandedSpeed, double targetSpeed) {
        // Non-finite previous or target values restart from 0 rather than propagating NaN.
        double previous = Double.isFinite(previousCommandedSpeed)
                ? clamp(previousCommandedSpeed, 0.0, MAX_CRUISE_SPEED) : 0.0;
        double target = Double.isFinite(targetSpeed)
                ? clamp(targetSpeed, 0.0, MAX_CRUISE_SPEED) : 0.0;
        // The direction of change picks the rate: 0.006 per call when speeding up and 0.014 when
        // slowing down.
        double maximumChange = target >= previous ? COMMAND_ACCELERATION : COMMAND_DECELERATION;
        return approach(previous, target, maximumChange);
    }

    /**
     * Feed-forward pitch from the commanded speed plus feedback on the
     * difference between commanded and measured horizontal speed.
     */
    public static double speedControlPitch(
            double commandedSpeed,
            double controlledHorizontalSpeed,
            double altitudeError
    ) {
        double command = Double.isFinite(commandedSpeed) ? clamp(commandedSpeed, 0.0, MAX_CRUISE_SPEED) : 0.0;
        double actual = Double.isFinite(controlledHorizontalSpeed) ? controlledHorizontalSpeed : 0.0;
        // Feed-forward runs from just over 2 near zero up to 14 at MAX_CRUISE_SPEED. A command of
        // zero gets no feed-forward, leaving only the feedback term.
        double feedForward = command <= 0.000001
                ? 0.0
                : 2.0 + 12.0 * command / MAX_CRUISE_SPEED;
        // Example: command 0.425 with a measured 0.3 gives 8 + 22 * 0.125 = 10.75. Command 0 with
        // a measured 0.3 gives -6.6, a braking pitch.
        double pitch = feedForward + 22.0 * (command - actual);
        if (altitudeError > VERTICAL_ALTITUDE_DEAD_BAND) {
            pitch -= Math.min(10.0, (altitudeError - VERTICAL_ALTITUDE_DEAD_BAND) * 0.55);
        }
        return clamp(pitch, -MAX_BRAKING_PITCH, MAX_FORWARD_PITCH);
    }

    /** Attitude is a second low-pass state, following the rate-limited speed command. */
    public static double rampPitchTarget(double previousPitchTarget, double desiredPitchTarget) {
        double previous = Double.isFinite(previousPitchTarget)
                ? clamp(previousPitchTarget, -MAX_BRAKING_PITCH, MAX_FORWARD_PITCH)
                : 0.0;
        double desired = Double.isFinite(desiredPitchTarget)
                ? clamp(desiredPitchTarget, -MAX_BRAKING_PITCH, MAX_FORWARD_PITCH)
                : 0.0;
        // The target moves at most 0.8 per call, so swinging from full braking at -14 to full
        // forward at 16 takes 38 calls.
        return approach(previous, desired, PITCH_TARGET_RATE);
    }

    public static double brakingDistance(double horizontalSpeed) {
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed <= 0.0) {
            return 0.0;
        }
        // Computes d = v^2 / (2a) with a = 0.014. Example: speed 0.55 needs about 10.8.
        return horizontalSpeed * horizontalSpeed / (2.0 * EFFECTIVE_BRAKE_DECELERATION);
    }

    public static boolean shouldBrakeForDestination(
            double horizontalDistance,
            double horizontalSpeed,
            double closingSpeed,
            double movementSpeedPolicy
    ) {
        // The checks run in order: a near-stationary helicopter never brakes, even inside the
        // arrival radius or while moving away.
        if (horizontalSpeed <= ARRIVAL_HORIZONTAL_SPEED) {
            return false;
        }
        // Overspeed is judged against the engine-neutral limit with 5% tolerance, for example
        // above 0.5775 at policy 1.
        if (horizontalSpeed > horizontalSpeedLimit(movementSpeedPolicy) * 1.05) {
            return true;
        }
        if (horizontalDistance <= ARRIVAL_HORIZONTAL) {
            return true;
        }
        // A zero or negative closing speed means the destination is not getting nearer, so any
        // remaining speed is braked.
        if (closingSpeed <= 0.0) {
            return true;
        }
        // Example: at speed 0.55, braking starts within 10.8 + 5 = 15.8 of the destination.
        return horizontalDistance <= brakingDistance(horizontalSpeed) + BRAKE_MARGIN;
    }

    public static double safePatrolRadius(double configuredRadius) {
        // Radii below 8 are raised to 8, and non-finite radii fall back to 32.
        double radius = Double.isFinite(configuredRadius) ? Math.max(8.0, configuredRadius) : 32.0;
        // A quarter of the radius, between 4 and 12, is kept in reserve: radius 32 gives 24, 8
        // gives 4, and 100 gives 88.
        double reserve = clamp(radius * 0.25, 4.0, 12.0);
        return Math.max(4.0, radius - reserve);
    }

    public static boolean shouldEnterGeofenceReturn(
            double homeDistance,
            double outwardSpeed,
            double configuredRadius
    ) {
        double radius = Double.isFinite(configuredRadius) ? Math.max(8.0, configuredRadius) : 32.0;
        // Being within 2 of the edge always triggers a return, whatever the velocity.
        if (homeDistance >= radius - GEOFENCE_EDGE_MARGIN) {
            return true;
        }
        if (outwardSpeed <= 0.0) {
            return false;
        }
        // Predicts the outward stopping point. Example: radius 32, home distance 20 and outward
        // speed 0.55 give 20 + 10.8 + 2 = 32.8, so the return starts early.
        return homeDistance + brakingDistance(outwardSpeed) + GEOFENCE_EDGE_MARGIN >= radius;
    }

    public static boolean shouldReleaseGeofenceReturn(
            double homeDistance,
            double outwardSpeed,
            double configuredRadius
    ) {
        // Release needs the helicopter to be well inside and not moving outward. With radius 32
        // that means within 0.85 * 24 = 20.4, compared with entry at 30.
        return homeDistance <= safePatrolRadius(configuredRadius) * 0.85 && outwardSpeed <= 0.0;
    }

    /** Horizon scales with speed because one high tick can cover several blocks. */
    public static double terrainLookaheadDistance(double horizontalSpeed) {
        // Example: speed 0.55 looks 20.8 ahead. The 12 floor holds below a speed of about 0.24,
        // and the 48 cap applies from about 1.03.
        return clamp(brakingDistance(horizontalSpeed) + 10.0, 12.0, 48.0);
    }

    public static boolean needsEmergencyClimb(double currentClearance, double predictedClearance) {
        return currentClearance < MIN_TERRAIN_CLEARANCE
                || predictedClearance < PREDICTED_TERRAIN_CLEARANCE;
    }

    public static boolean needsTakeoff(double currentClearance) {
        // A fresh check treats the vehicle as not yet taking off, so the stricter threshold of 8
        // applies.
        return updateTakeoffState(currentClearance, false);
    }

    /** Applies hysteresis so the takeoff/navigation phase cannot alternate at the clearance threshold. */
    public static boolean updateTakeoffState(double currentClearance, boolean currentlyTakingOff) {
        // A non-finite clearance is treated as needing takeoff.
        if (!Double.isFinite(currentClearance)) {
            return true;
        }
        return currentlyTakingOff
                ? currentClearance < TAKEOFF_RELEASE_CLEARANCE
                : currentClearance < TAKEOFF_CLEARANCE;
    }

    /** Entering and leaving the turn phase use separate thresholds to prevent chatter. */
    public static boolean shouldTurn(double yawError, boolean currentlyTurning) {
        double error = Math.abs(wrapDegrees(yawError));
        // Example: a 20-degree error keeps an ongoing turn going but never starts a new one.
        return currentlyTurning ? error > TURN_EXIT_YAW_ERROR : error > TURN_ENTER_YAW_ERROR;
    }

    public static boolean shouldAlignBeforeTravel(
            double yawError,
            double horizontalSpeed,
            boolean currentlyTurning
    ) {
        // Aligning in place only happens at speeds of 0.2 or less, and a NaN speed never aligns.
        return Double.isFinite(horizontalSpeed)
                && horizontalSpeed <= ALIGNMENT_SPEED_LIMIT
                && shouldTurn(yawError, currentlyTurning);
    }

    public static double targetAimPitch(double verticalDelta, double horizontalDistance) {
        if (horizontalDistance <= 0.000001) {
            // With no horizontal distance the aim is fixed at the 20-degree limit, and a target
            // above yields negative pitch.
            return verticalDelta > 0.0 ? -20.0 : verticalDelta < 0.0 ? 20.0 : 0.0;
        }
        // Example: 3 up over 10 gives about -16.7, while 10 up over 10 gives -45, clamped to -20.
        return clamp(-Math.toDegrees(Math.atan2(verticalDelta, horizontalDistance)), -20.0, 20.0);
    }

    /** Normalized axis input in [-1, 1] for an angular error outside the dead zone. */
    public static double mouseAxis(double angularError, double deadZone, double fullInputError) {
        if (!Double.isFinite(angularError) || Math.abs(angularError) <= Math.max(0.0, deadZone)) {
            return 0.0;
        }
        // Example: error 10 with a full-input error of 20 gives 0.5. The divisor is floored at 1.
        return clamp(angularError / Math.max(1.0, fullInputError), -1.0, 1.0);
    }

    /** Converts a bounded angular error into a raw mouse delta. */
    public static double nativeMouseDelta(
            double error,
            double deadZone,
            double degreesPerDelta,
            double maxRate
    ) {
        if (!Double.isFinite(error)
                || !Double.isFinite(degreesPerDelta)
                || degreesPerDelta < 0.00001
                || Math.abs(error) <= deadZone
        ) {
            return 0.0;
        }
        // The rate is 15% of the error, capped by maxRate, then converted to a raw delta. Example:
        // error 40, maxRate 5 and 0.15 degrees per delta give 5 / 0.15, about 33.3, which is
        // within the 160 cap.
        double rate = clamp(error * 0.15, -maxRate, maxRate);
        return clamp(rate / degreesPerDelta, -160.0, 160.0);
    }

    public static short collectiveInput(
            boolean engineStartOver,
            double altitudeError,
            double verticalSpeed,
            boolean overheadClear,
            boolean emergencyClimb,
            long gameTick
    ) {
        // Delegates to the main overload with takeoff set to false.
        return collectiveInput(engineStartOver, altitudeError, verticalSpeed, overheadClear, false,
                emergencyClimb, gameTick);
    }

    public static short collectiveInput(
            boolean engineStartOver,
            double altitudeError,
            double verticalSpeed,
            boolean overheadClear,
            boolean takeoff,
            boolean emergencyClimb,
            long gameTick
    ) {
        // Until engine start is over, the forward collective is returned regardless of every other
        // input.
        if (!engineStartOver) {
            return FORWARD_COLLECTIVE;
        }

        // Emergency climb presses forward collective on every tick, bypassing the trim period, but
        // never when the space overhead is blocked.
        if (emergencyClimb) {
            return overheadClear ? FORWARD_COLLECTIVE : 0;
        }
        double cleanVerticalSpeed = Double.isFinite(verticalSpeed) ? verticalSpeed : 0.0;
        if (takeoff) {
            // Only enough thrust to complete lift-off.
            return overheadClear && cleanVerticalSpeed < TAKEOFF_VERTICAL_SPEED_LIMIT
                    ? FORWARD_COLLECTIVE : 0;
        }
        double targetVerticalSpeed = verticalSpeedTarget(altitudeError, false);

        // Normal altitude holding acts only on every fourth tick, and floorMod keeps that phase
        // correct for negative tick values. Inside the dead band nothing is pressed.
        if (targetVerticalSpeed == 0.0 || Math.floorMod(gameTick, VERTICAL_TRIM_PERIOD_TICKS) != 0L) {
            return 0;
        }

        if (targetVerticalSpeed > 0.0) {
            // Example: altitude error 4 gives a target of 0.1, so the key is pressed on trim ticks
            // while vertical speed is below 0.075.
            return overheadClear && cleanVerticalSpeed < targetVerticalSpeed - 0.025
                    ? FORWARD_COLLECTIVE : 0;
        }

        // Example: a target of -0.1 presses GENTLE_DESCENT while vertical speed is above -0.075,
        // that is, while sinking too slowly.
        return cleanVerticalSpeed > targetVerticalSpeed + 0.025 ? GENTLE_DESCENT : 0;
    }

    /** Outer-loop altitude command: a clamped vertical-speed target for the altitude error. */
    public static double verticalSpeedTarget(double altitudeError, boolean emergencyClimb) {
        if (emergencyClimb) {
            return 0.30;
        }
        if (!Double.isFinite(altitudeError) || Math.abs(altitudeError) <= VERTICAL_ALTITUDE_DEAD_BAND) {
            return 0.0;
        }
        if (altitudeError > 0.0) {
            // The climb target is 0.025 per unit of error, capped at 0.14: error 4 gives 0.1 and
            // error 10 gives 0.14.
            return Math.min(NORMAL_CLIMB_SPEED_LIMIT, Math.max(0.05, altitudeError * 0.025));
        }
        // The descent target is 0.02 per unit of error, capped at 0.10: error -3 gives -0.06 and
        // error -8 gives -0.10.
        return -Math.min(NORMAL_DESCENT_SPEED_LIMIT, Math.max(0.04, -altitudeError * 0.02));
    }

    public static boolean shouldHover(
            double horizontalDistance,
            boolean hasMovementDestination,
            boolean blocked
    ) {
        // Ignores speed, so being within 6 is enough on its own.
        return blocked || !hasMovementDestination || horizontalDistance <= HOVER_HORIZONTAL;
    }

    /** Hover only when forced, without a destination, or close to it at low speed. */
    public static boolean shouldUseHover(
            double horizontalDistance,
            double horizontalSpeed,
            boolean hasMovementDestination,
            boolean takingOff,
            boolean emergencyClimb,
            boolean blocked
    ) {
        // Unlike shouldHover, nearness only counts at a speed of 0.18 or less, so a fast approach
        // keeps flying until it has slowed.
        return takingOff
                || emergencyClimb
                || blocked
                || !hasMovementDestination
                || (horizontalDistance <= HOVER_HORIZONTAL
                && horizontalSpeed <= PRECISION_HORIZONTAL_SPEED);
    }

    public static boolean shouldAdvanceFlyThrough(double horizontalDistance, boolean hasNextDestination) {
        // Switches waypoints within 8, which is outside the 4-unit arrival radius.
        return hasNextDestination
                && Double.isFinite(horizontalDistance)
                && horizontalDistance <= FLY_THROUGH_HORIZONTAL;
    }

    /** Looping through a tiny circle would make headings ambiguous and chatter. */
    public static boolean supportsPatrolTransit(double configuredRadius) {
        // A configured radius of 16 is the smallest that passes, since 16 - 4 = 12; a radius of 15
        // gives 11 and fails.
        return safePatrolRadius(configuredRadius) >= 12.0;
    }

    public static boolean arrived(
            double horizontalDistanceSquared,
            double verticalDistance,
            double horizontalSpeed,
            double verticalSpeed
    ) {
        // Compares squared distance against 16, so no square root is needed, and checks each speed
        // by its magnitude.
        return horizontalDistanceSquared <= ARRIVAL_HORIZONTAL * ARRIVAL_HORIZONTAL
                && Math.abs(verticalDistance) <= ARRIVAL_VERTICAL
                && Math.abs(horizontalSpeed) <= ARRIVAL_HORIZONTAL_SPEED
                && Math.abs(verticalSpeed) <= ARRIVAL_VERTICAL_SPEED;
    }

    public static double wrapDegrees(double value) {
        // Java's % keeps the dividend's sign, so both corrections are needed and the result lies
        // in [-180, 180): 350 gives -10, -190 gives 170, and 540 gives -180.
        double wrapped = value % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // If minimum exceeds maximum, minimum is returned.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double approach(double current, double target, double maximumChange) {
        // Steps toward the target by at most maximumChange and never overshoots it.
        if (target > current) {
            return Math.min(target, current + maximumChange);
        }
        return Math.max(target, current - maximumChange);
    }
}
