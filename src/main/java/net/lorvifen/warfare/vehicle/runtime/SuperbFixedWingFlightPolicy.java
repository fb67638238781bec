/*
 * Pure static flight rules for an autonomous fixed-wing aircraft. Each tick a caller measures
 * terrain clearance, altitude error, distance and speed, passes them to selectState to pick a
 * phase, then uses that phase for target pitch and roll and for the key bitmask from inputMask.
 * controlAxis and lateralControlAxis turn angle errors into normalized control inputs. No state is
 * held here, so the caller must carry the last phase, the geofence flag and the climb-hold flag
 * between calls. Negative pitch means nose up, so takeoff asks for -12 and an emergency climb for
 * -18.
 */
package net.lorvifen.warfare.vehicle.runtime;

public final class SuperbFixedWingFlightPolicy {
    /**
     * Single-bit flags with distinct bits, so inputMask can OR them together without collisions.
     */
    public static final short THROTTLE_UP = 1 << 2;
    public static final short THROTTLE_DOWN = 1 << 3;
    public static final short GEAR_TOGGLE = 1 << 4;
    public static final short AIR_BRAKE = 1 << 5;
    public static final short AFTERBURNER = 1 << 8;

    /**
     * Heights above the surface. Takeoff release (12) sits above the minimum clearance (10), so an
     * aircraft just off the ground reports TAKEOFF rather than EMERGENCY_CLIMB.
     */
    static final double CRUISE_CLEARANCE = 24.0D;
    static final double TAKEOFF_RELEASE_CLEARANCE = 12.0D;
    static final double MIN_TERRAIN_CLEARANCE = 10.0D;
    static final double PREDICTED_TERRAIN_CLEARANCE = 14.0D;
    static final double ALTITUDE_DEAD_BAND = 4.0D;
    static final double ARRIVAL_HORIZONTAL = 18.0D;
    static final double ARRIVAL_VERTICAL = 24.0D;
    static final double APPROACH_HORIZONTAL = 80.0D;
    static final double MIN_LOITER_RADIUS = 28.0D;
    static final double MAX_LOITER_RADIUS = 64.0D;
    static final double MIN_OPERATION_RADIUS = 32.0D;

    private SuperbFixedWingFlightPolicy() {
    }

    public enum FlightState {
        STARTUP,
        GROUND_ROLL,
        TAKEOFF,
        CLIMB,
        CRUISE,
        APPROACH,
        LOITER,
        DESCENT,
        EMERGENCY_CLIMB
    }

    /**
     * The first matching check wins, so safety checks come before navigation. The altitude band is
     * asymmetric: an error of 5 gives CLIMB, but -5 does not give DESCENT because that needs below
     * -6. With a destination, a distance of 50 gives APPROACH and 100 gives CRUISE.
     */
    public static FlightState selectState(boolean engineReady, boolean onGround, double currentClearance,
                                          double predictedClearance, boolean terrainKnown,
                                          double altitudeError, double horizontalDistance,
                                          boolean hasMovementDestination) {
        if (!engineReady) {
            return FlightState.STARTUP;
        }
        if (onGround) {
            return FlightState.GROUND_ROLL;
        }
        if (currentClearance < TAKEOFF_RELEASE_CLEARANCE) {
            return FlightState.TAKEOFF;
        }
        if (!terrainKnown || currentClearance < MIN_TERRAIN_CLEARANCE || predictedClearance < PREDICTED_TERRAIN_CLEARANCE) {
            return FlightState.EMERGENCY_CLIMB;
        }
        if (altitudeError > ALTITUDE_DEAD_BAND) {
            return FlightState.CLIMB;
        }
        if (altitudeError < -ALTITUDE_DEAD_BAND * 1.5D) {
            return FlightState.DESCENT;
        }
        if (!hasMovementDestination || horizontalDistance <= ARRIVAL_HORIZONTAL) {
            return FlightState.LOITER;
        }
        if (horizontalDistance <= APPROACH_HORIZONTAL) {
            return FlightState.APPROACH;
        }
        return FlightState.CRUISE;
    }

    /**
     * Takes the higher of the current and lookahead surfaces and adds 24 for the floor. A NaN
     * request falls back to that floor, and the ceiling wins over clearance: with surface 60,
     * request 70 and max 200 the result is 84, but with max 80 it is 80.
     */
    public static double cruiseAltitude(double currentSurfaceY, double lookaheadSurfaceY, double requestedY,
                                        double maximumY) {
        double surface = Math.max(currentSurfaceY, lookaheadSurfaceY);
        double minimum = surface + CRUISE_CLEARANCE;
        double requested = Double.isFinite(requestedY) ? requestedY : minimum;
        // The lower bound is capped at maximumY so clamp never gets a minimum above its maximum.
        return clamp(Math.max(minimum, requested), Math.min(surface + 8.0D, maximumY), maximumY);
    }

    /**
     * A null state is treated as STARTUP and gives 0. CLIMB example: an error of 20 with vertical
     * speed 0 gives -3 - 5.6 = -8.6. Already rising at 0.5 adds 6, giving -2.6, which is clamped
     * to -4.
     */
    public static double desiredPitch(FlightState state, double altitudeError, double verticalSpeed) {
        FlightState safe = state == null ? FlightState.STARTUP : state;
        // Positive verticalSpeed means the aircraft is currently moving up. Reduce
        // nose-up pitch accordingly, and increase it when the trajectory is sinking.
        double verticalDamping = Double.isFinite(verticalSpeed) ? verticalSpeed * 12.0D : 0.0D;
        return switch (safe) {
            case STARTUP, GROUND_ROLL -> 0.0D;
            case TAKEOFF -> -12.0D;
            case CLIMB -> clamp(-3.0D - Math.max(0.0D, altitudeError) * 0.28D + verticalDamping, -16.0D, -4.0D);
            case CRUISE, APPROACH, LOITER -> clamp(-altitudeError * 0.35D + verticalDamping, -8.0D, 8.0D);
            case DESCENT -> clamp(2.0D + Math.max(0.0D, -altitudeError) * 0.16D + verticalDamping, 2.0D, 9.0D);
            case EMERGENCY_CLIMB -> -18.0D;
        };
    }

    /**
     * Bank is 0.65 times the wrapped heading error, capped per phase. A 90 degree error gives
     * 58.5, which is held to 24 in APPROACH and 35 in CRUISE.
     */
    public static double desiredRoll(double yawError, FlightState state) {
        FlightState safe = state == null ? FlightState.STARTUP : state;
        double limit = switch (safe) {
            case STARTUP -> 8.0D;
            case GROUND_ROLL, TAKEOFF, EMERGENCY_CLIMB -> 14.0D;
            case CLIMB, DESCENT -> 28.0D;
            case CRUISE, LOITER -> 35.0D;
            case APPROACH -> 24.0D;
        };
        return clamp(wrapDegrees(yawError) * 0.65D, -limit, limit);
    }

    /**
     * NaN gives no input, a negative dead zone counts as 0, and a full-input error below 1 is
     * raised to 1. The output is not rescaled past the dead zone: with full input 18, an error of
     * 9 gives 0.5 and an error of 2 gives about 0.11.
     */
    public static double controlAxis(double angularError, double deadZone, double fullInputError) {
        if (!Double.isFinite(angularError) || Math.abs(angularError) <= Math.max(0.0D, deadZone)) {
            return 0.0D;
        }
        return clamp(angularError / Math.max(1.0D, fullInputError), -1.0D, 1.0D);
    }

    /**
     * On the ground the aircraft steers straight from heading error; in the air it follows the
     * roll error produced from desiredRoll.
     */
    public static double lateralControlAxis(boolean onGround, double yawError, double rollError) {
        return onGround
                ? controlAxis(wrapDegrees(yawError), 1.5D, 18.0D)
                : controlAxis(rollError, 1.5D, 18.0D);
    }

    /**
     * A null state fails the first check. Level-flight phases only, with full cruise clearance and
     * at least 48 away. A target 20 below at 100 gives atan2(20, 100), about 11.3 degrees, which
     * is inside the -12 to 13 window.
     */
    public static boolean canAimBodyWeapon(FlightState state, double horizontalDistance, double verticalDistance,
                                           double currentClearance, double predictedClearance, boolean terrainKnown,
                                           boolean geofenceReturn) {
        if (state != FlightState.CRUISE && state != FlightState.APPROACH && state != FlightState.LOITER) {
            return false;
        }
        if (!terrainKnown || geofenceReturn || currentClearance < CRUISE_CLEARANCE
                || predictedClearance < PREDICTED_TERRAIN_CLEARANCE
                || !Double.isFinite(horizontalDistance) || horizontalDistance < 48.0D
                || !Double.isFinite(verticalDistance)) {
            return false;
        }
        double pitch = Math.toDegrees(Math.atan2(-verticalDistance, horizontalDistance));
        return pitch >= -12.0D && pitch <= 13.0D;
    }

    /**
     * Looser than canAimBodyWeapon: CLIMB and DESCENT are allowed, clearance only needs 14, and
     * pitch may reach 60 down. A target 100 below at 64 gives about 57.4 degrees.
     */
    static boolean canAimSupportGun(FlightState state, double distance, double height,
                                    double clearance, double predictedClearance,
                                    boolean terrainKnown, boolean geofenceReturn) {
        if (state == null || state == FlightState.STARTUP || state == FlightState.GROUND_ROLL
                || state == FlightState.TAKEOFF || state == FlightState.EMERGENCY_CLIMB
                || !terrainKnown || geofenceReturn || clearance < PREDICTED_TERRAIN_CLEARANCE
                || predictedClearance < PREDICTED_TERRAIN_CLEARANCE
                || !Double.isFinite(distance) || distance < 64.0D
                || !Double.isFinite(height)) {
            return false;
        }
        double pitch = Math.toDegrees(Math.atan2(-height, distance));
        return pitch >= -12.0D && pitch <= 60.0D;
    }

    /**
     * The clamp of -8 to 9 is tighter than the aim window, so a steep but allowed target gets a
     * capped nose angle.
     */
    public static double bodyWeaponPitch(double verticalDistance, double horizontalDistance) {
        return clamp(Math.toDegrees(Math.atan2(-verticalDistance, horizontalDistance)), -8.0D, 9.0D);
    }

    public static double bodyPitchInput(double pitchError) {
        // The same x12 gain as normal pitch, but with the finer 0.1 dead zone and 8 degree full
        // input that a body attack uses for yaw, so small aim errors still move the nose.
        return controlAxis(pitchError, 0.1D, 8.0D) * 12.0D;
    }

    public static boolean holdUnloadedClimb(boolean hold, boolean terrainKnown, double y, double verticalSpeed,
                                            double ceiling) {
        // At or above the ceiling there is nothing left to hold. Below it, unknown terrain starts
        // the hold, and a started hold lasts while the aircraft still climbs, even once the
        // terrain has loaded. A NaN height or ceiling releases the hold.
        return y < ceiling && (!terrainKnown || hold && verticalSpeed > 0.0D);
    }

    /**
     * THROTTLE_UP is set in every state, and AFTERBURNER is added only in the three phases that
     * need maximum climb or takeoff thrust.
     */
    public static short inputMask(FlightState state, boolean retractGear) {
        FlightState safe = state == null ? FlightState.STARTUP : state;
        short mask = THROTTLE_UP;
        if (safe == FlightState.GROUND_ROLL || safe == FlightState.TAKEOFF || safe == FlightState.EMERGENCY_CLIMB) {
            mask |= AFTERBURNER;
        }
        if (retractGear) {
            mask |= GEAR_TOGGLE;
        }
        return mask;
    }

    /**
     * A NaN in either argument gives false. The vertical tolerance of 24 is wider than the
     * altitude dead band.
     */
    public static boolean arrived(double horizontalDistance, double altitudeError) {
        return Double.isFinite(horizontalDistance)
                && horizontalDistance <= ARRIVAL_HORIZONTAL
                && Double.isFinite(altitudeError)
                && Math.abs(altitudeError) <= ARRIVAL_VERTICAL;
    }

    /**
     * Configured radius 50 gives 35, and 100 gives 70, held to 64. NaN or anything below 32
     * becomes 32, which gives 22.4, raised to 28.
     */
    public static double loiterRadius(double configuredRadius) {
        double radius = Double.isFinite(configuredRadius)
                ? Math.max(MIN_OPERATION_RADIUS, configuredRadius)
                : MIN_OPERATION_RADIUS;
        return clamp(radius * 0.7D, MIN_LOITER_RADIUS, MAX_LOITER_RADIUS);
    }

    /**
     * Radius 100 gives a reserve of 35, held to 24, so return starts at 124. Radius 32 gives 11.2,
     * raised to 12, so return starts at 44.
     */
    public static boolean shouldEnterGeofenceReturn(double homeDistance, double configuredRadius) {
        double operationRadius = Double.isFinite(configuredRadius)
                ? Math.max(MIN_OPERATION_RADIUS, configuredRadius)
                : MIN_OPERATION_RADIUS;
        double turnReserve = clamp(operationRadius * 0.35D, 12.0D, 24.0D);
        return homeDistance >= operationRadius + turnReserve;
    }

    public static boolean shouldReleaseGeofenceReturn(double homeDistance, double configuredRadius) {
        double operationRadius = Double.isFinite(configuredRadius)
                ? Math.max(MIN_OPERATION_RADIUS, configuredRadius)
                : MIN_OPERATION_RADIUS;
        // Releasing at 65 percent while entering beyond the radius plus reserve leaves a gap, so
        // the flag does not flip every tick.
        return homeDistance <= operationRadius * 0.65D;
    }

    /**
     * A speed of 0.5 gives 72. From 1.25 upward the result stays at 120, and NaN or negative speed
     * gives 40.
     */
    public static double terrainLookaheadDistance(double horizontalSpeed) {
        double speed = Double.isFinite(horizontalSpeed) ? Math.max(0.0D, horizontalSpeed) : 0.0D;
        return clamp(40.0D + speed * 64.0D, 40.0D, 120.0D);
    }

    /**
     * Java % keeps the sign of the dividend, so both corrections are needed. The result lies in
     * [-180, 180): 190 gives -170, -190 gives 170 and 540 gives -180.
     */
    public static double wrapDegrees(double value) {
        double wrapped = value % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    /**
     * If minimum exceeds maximum, minimum is returned.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
