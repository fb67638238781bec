package net.lorvifen.warfare.vehicle.runtime;

/**
 * 차량 AI의 navpoint 추종용 구동 정책이다.
 *
 * <p>조향/전진/후진/sprint 입력 비트, 목표 속도, 정지·출발 단계를 결정하고,
 * 경로 탐색과 회복 동작에 쓰이는 보조 판정을 제공한다.</p>
 */
public final class SuperbVehicleDrivePolicy {
    static final int TURN_LEFT = 1;
    static final int TURN_RIGHT = 2;
    static final int FORWARD = 4;
    static final int REVERSE = 8;
    /**
     * Sprint sits at bit 8, clear of the steering and drive bits, and still fits in a short.
     */
    static final int SPRINT = 1 << 8;

    static final long REVERSE_RECOVERY_TICKS = 16L;
    static final long REVERSE_RECOVERY_COOLDOWN_TICKS = 40L;
    static final long RECOVERY_BRAKE_TICKS = 3L;
    /**
     * 3 blocks of reverse travel, compared squared.
     */
    static final double MAX_REVERSE_DISTANCE_SQUARED = 3.0 * 3.0;
    /** 진행 판정에서 요구하는 최소 수평 이동 거리 제곱. */
    static final double MIN_PROGRESS_DISTANCE_SQUARED = 0.2;
    /** 제자리에서 방향만 돌리는 것도 진행으로 인정하는 최소 yaw 변화. */
    static final float MIN_PROGRESS_YAW_DEGREES = 2.0F;

    private static final float STEERING_DEAD_ZONE_DEGREES = 5.0F;
    /** 이 각도를 넘는 heading 오차에서는 전진 명령을 내지 않는다. */
    private static final float FORWARD_STEERING_LIMIT_DEGREES = 100.0F;
    private static final float WHEELED_LOOK_AHEAD_LIMIT_DEGREES = 70.0F;
    private static final float SPRINT_ALIGNMENT_DEGREES = 28.0F;
    private static final float TRACKED_ALIGNMENT_DEGREES = 72.0F;
    /** 기본 cruise 목표 속도 (블록/틱). */
    private static final double BASE_TARGET_SPEED_BLOCKS_PER_TICK = 0.280;
    /** 틱당 스로틀 상승량. */
    private static final double THROTTLE_RISE_PER_TICK = 0.045;
    /** 감속은 상승보다 빠르게 수행한다. */
    private static final double THROTTLE_FALL_PER_TICK = 0.090;
    /** cruise band 상하에 둬 작은 물리 노이즈로 추진 명령이 떨리지 않게 한다. */
    private static final double SPEED_HYSTERESIS = 0.018;
    /** 이 거리 안에서 충분히 느려지면 도착으로 본다. */
    private static final double ARRIVAL_DISTANCE = 4.0;
    /** 거리가 작아도 실제 속도가 남아 있으면 arrival로 판정하지 않는다. */
    private static final double ARRIVAL_SPEED = 0.040;
    /** 이 거리 안에서만 cruise target을 거리 제곱근에 비례해 낮춘다. */
    private static final double FULL_CRUISE_DISTANCE = 24.0;
    /** 정지 거리 예측에 쓰는 보수적인 감속 기준. */
    private static final double CONSERVATIVE_BRAKE_DECELERATION = 0.010;
    /** 이보다 큰 네이티브 출력이 남아 있으면 후진 입력으로 능동 제동한다. */
    private static final double ACTIVE_BRAKE_POWER = 0.025;
    /** drive↔brake 경계에서 방향 명령이 빠르게 진동하지 않도록 유지하는 틱 수. */
    private static final long DRIVE_COMMAND_HOLD_TICKS = 6L;
    /** 능동 제동 명령을 유지하는 틱 수. */
    private static final long BRAKE_COMMAND_HOLD_TICKS = 3L;
    /** 전진에서 제동으로 넘어갈 때 입력 없이 두는 틱 수. */
    private static final long DIRECTION_CHANGE_NEUTRAL_TICKS = 2L;
    /**
     * 1200 ticks between repeated summaries.
     */
    private static final long NAVIGATION_FAILURE_SUMMARY_INTERVAL_TICKS = 20L * 60L;

    private SuperbVehicleDrivePolicy() {
    }

    /**
     * 기본 지형 배수와 정지 상태를 가정해 입력 마스크만 계산하는 단순 진입점이다.
     */
    static short navigationInput(float yawError, double movementSpeedPolicy, long gameTick) {
        // Uses terrain 1.0, zero speed, full previous throttle and latch 0 on a tracked vehicle
        // with unlimited distance.
        return navigationCommand(yawError, movementSpeedPolicy, 1.0D, 0.0D, 1.0D, 0.0D, gameTick).inputMask();
    }

    /**
     * 궤도 차량과 무한한 잔여 거리를 가정한 단순화 진입점이다.
     * 이전 drive latch로 이전 전진 입력을 복원한다.
     */
    static DriveCommand navigationCommand(float yawError, double movementSpeedPolicy, double terrainSpeedFactor,
                                          double actualHorizontalSpeed, double previousThrottle,
                                          double previousDriveLatch, long gameTick) {
        // A latch of at least 0.5 is treated as a previous FORWARD bit, so hold and hysteresis
        // logic see a driving vehicle.
        short previousInput = previousDriveLatch >= 0.5D ? (short) FORWARD : (short) 0;
        return navigationCommand(yawError, VehicleTraversalProfile.Kind.TRACKED, movementSpeedPolicy,
                terrainSpeedFactor, Double.POSITIVE_INFINITY, actualHorizontalSpeed, actualHorizontalSpeed, 0.0D,
                previousThrottle, previousDriveLatch, previousInput, 0L, gameTick);
    }

    /**
     * 휠/궤도를 구분한 전체 정책이다. 궤도 차량은 heading 오차가 크면 전진하지 않고
     * 제자리에서 정렬한다.
     */
    static DriveCommand navigationCommand(float yawError, VehicleTraversalProfile.Kind movementKind,
                                          double movementSpeedPolicy, double terrainSpeedFactor,
                                          double remainingDistance, double actualHorizontalSpeed,
                                          double actualForwardSpeed, double nativePower, double previousThrottle,
                                          double previousDriveLatch, short previousInputMask,
                                          long previousCommandHoldUntilTick, long gameTick) {
        /* heading 오차의 부호에 따라 좌우 조향 비트만 먼저 고른다 (dead zone 안에서는 0). */
        int input = recoveryTurn(yawError, 0, false);
        double absoluteYaw = Math.abs(yawError);
        double cleanPolicy = clamp(movementSpeedPolicy, 0.25D, 1.50D);
        double cleanTerrain = clamp(terrainSpeedFactor, 0.25D, 1.00D);
        // Yaw 50 gives 1 − 0.5 × 0.65 = 0.675, and 100° reaches the 0.35 floor. Past 100° cruise
        // is 0 anyway, and a NaN yaw also gives cruise 0.
        double turnFactor = clamp(1.0D - absoluteYaw / FORWARD_STEERING_LIMIT_DEGREES * 0.65D, 0.35D, 1.0D);
        double cruiseSpeed = absoluteYaw <= FORWARD_STEERING_LIMIT_DEGREES
                ? BASE_TARGET_SPEED_BLOCKS_PER_TICK * cleanPolicy * cleanTerrain * turnFactor : 0.0D;
        // NaN and infinite distances both mean "no goal distance", which disables distance
        // slowdown, braking and arrival. Negative distances clamp to 0.
        double cleanRemaining = Double.isFinite(remainingDistance)
                ? Math.max(0.0D, remainingDistance) : Double.POSITIVE_INFINITY;
        double brakingDistanceAvailable = Double.isFinite(cleanRemaining)
                ? Math.max(0.0D, cleanRemaining - ARRIVAL_DISTANCE) : Double.POSITIVE_INFINITY;
        double distanceFactor = Double.isFinite(brakingDistanceAvailable)
                ? Math.sqrt(clamp(brakingDistanceAvailable / FULL_CRUISE_DISTANCE, 0.0D, 1.0D)) : 1.0D;
        /*
         * 거리 인자는 목적지에 가까워질수록 cruise를 낮추는 접근 감속이고, 제동 속도 상한은
         * 가용 거리에서 바로 계산하는 하드 상한이다. 둘 중 작은 값을 목표 속도로 쓴다.
         */
        double brakingSpeedLimit = Double.isFinite(brakingDistanceAvailable)
                ? Math.sqrt(2.0D * CONSERVATIVE_BRAKE_DECELERATION * brakingDistanceAvailable)
                : Double.POSITIVE_INFINITY;
        // The smaller of the approach cap and the hard braking cap wins. With remaining 14, policy
        // 1, terrain 1 and yaw 0, 10 blocks are left to brake, so cruise 0.280 × sqrt(10/24) ≈
        // 0.181 beats sqrt(2 × 0.010 × 10) ≈ 0.447.
        double targetSpeed = Math.min(cruiseSpeed * distanceFactor, brakingSpeedLimit);
        double actualSpeed = Double.isFinite(actualHorizontalSpeed) ? Math.max(0.0D, actualHorizontalSpeed) : 0.0D;
        double forwardSpeed = Double.isFinite(actualForwardSpeed) ? actualForwardSpeed : 0.0D;
        // A speed of 0.2 gives 0.04 / 0.02 = 2 blocks plus the 4-block arrival margin, for 6
        // blocks.
        double stoppingDistance = (actualSpeed * actualSpeed) / (2.0D * CONSERVATIVE_BRAKE_DECELERATION)
                + ARRIVAL_DISTANCE;
        double previous = clamp(previousThrottle, 0.0D, 1.0D);
        boolean previousForward = (previousInputMask & FORWARD) != 0;
        boolean previousReverse = (previousInputMask & REVERSE) != 0;
        boolean wasDriving = previousForward || previousDriveLatch >= 0.5D;
        boolean commandHeld = gameTick < previousCommandHoldUntilTick;
        // Never earlier than gameTick, so an expired hold is not carried back into the past.
        long nextHoldUntilTick = Math.max(gameTick, previousCommandHoldUntilTick);

        // Arrival is checked before alignment and braking so a slow, close vehicle always gets
        // ARRIVED. The hold tick is set to gameTick, so no hold carries over.
        if (arrivalReached(cleanRemaining, actualSpeed)) {
            return new DriveCommand((short) 0, Math.max(0.0D, previous - THROTTLE_FALL_PER_TICK), 0.0D, 0.0D,
                    SuperbVehicleDrivePhase.ARRIVED, gameTick, cleanRemaining, stoppingDistance, forwardSpeed);
        }

        // Only TRACKED vehicles stop to align here. A wheeled vehicle between 72° and 100° keeps
        // driving, and past 100° it gets a zero target.
        boolean needsTrackedAlignment = movementKind == VehicleTraversalProfile.Kind.TRACKED
                && absoluteYaw > TRACKED_ALIGNMENT_DEGREES;
        if (needsTrackedAlignment) {
            double throttle = Math.max(0.0D, previous - THROTTLE_FALL_PER_TICK);
            // Only turn bits are sent, with no FORWARD, while throttle decays. The drive hold
            // keeps the next commands stable.
            return new DriveCommand((short) input, throttle, 0.0D, 0.0D, SuperbVehicleDrivePhase.ALIGN,
                    gameTick + DRIVE_COMMAND_HOLD_TICKS, cleanRemaining, stoppingDistance, forwardSpeed);
        }

        /*
         * 실제 수평 속도로 예측한 정지 거리와 잔여 거리를 비교하는 보수적 조기 제동 판정이다.
         */
        boolean brakingRequired = Double.isFinite(cleanRemaining)
                && cleanRemaining <= stoppingDistance + 0.75D && forwardSpeed > 0.040D;
        if (brakingRequired) {
            double throttle = Math.max(0.0D, previous - THROTTLE_FALL_PER_TICK);
            // Going straight from FORWARD to REVERSE is never allowed. At least two neutral ticks
            // come first, and a hold still running from the earlier command keeps REVERSE off
            // until it expires.
            if (previousForward) {
                /* 전진 상태에서 중립을 짧게 거쳐 전후 힘 방향의 즉시 번복을 막는다. */
                return new DriveCommand((short) 0, throttle, 0.0D, targetSpeed,
                        SuperbVehicleDrivePhase.COAST, gameTick + DIRECTION_CHANGE_NEUTRAL_TICKS,
                        cleanRemaining, stoppingDistance, forwardSpeed);
            }
            /*
             * hold 중에는 이전 후진 제동 명령을 유지하고, hold가 끝난 뒤에는 네이티브 출력이
             * 남아 있을 때만 다시 후진 제동을 건다.
             */
            boolean activeBrake = previousReverse && commandHeld || !commandHeld && nativePower > ACTIVE_BRAKE_POWER;
            short brakeInput = activeBrake ? (short) REVERSE : (short) 0;
            return new DriveCommand(brakeInput, throttle, activeBrake ? -1.0D : 0.0D, targetSpeed,
                    activeBrake ? SuperbVehicleDrivePhase.BRAKE : SuperbVehicleDrivePhase.COAST,
                    activeBrake ? gameTick + BRAKE_COMMAND_HOLD_TICKS : nextHoldUntilTick,
                    cleanRemaining, stoppingDistance, forwardSpeed);
        }

        /* cruise band 바깥에서만 전이하고 내부에서는 이전 상태를 유지한다. */
        boolean driveRequested = wasDriving;
        if (actualSpeed < targetSpeed - SPEED_HYSTERESIS) {
            driveRequested = true;
        } else if (actualSpeed > targetSpeed + SPEED_HYSTERESIS) {
            driveRequested = false;
        }
        if (targetSpeed <= 0.0D) {
            driveRequested = false;
        }
        /*
         * 방향 명령 hold 동안에는 이전 전진 상태를 유지한다. 전환이 일어나면 hold를 새로
         * 시작해 경계를 넘나드는 명령을 여러 틱 동안 고정한다.
         */
        if (commandHeld) {
            // The hold overrides the hysteresis band and even a zero target, so forward can
            // persist for up to six ticks after the target drops to 0.
            driveRequested = previousForward;
        }
        double desired = driveRequested ? 1.0D : 0.0D;
        // Throttle ramps toward the request. From 0 it needs 23 ticks to reach 1, and from 1 it
        // needs 12 ticks to reach 0.
        double throttle = desired > previous
                ? Math.min(desired, previous + THROTTLE_RISE_PER_TICK)
                : Math.max(desired, previous - THROTTLE_FALL_PER_TICK);
        // The hold restarts whenever the decision differs from the previous FORWARD bit, not from
        // the latch.
        if (driveRequested != previousForward) {
            nextHoldUntilTick = gameTick + DRIVE_COMMAND_HOLD_TICKS;
        }

        if (absoluteYaw <= FORWARD_STEERING_LIMIT_DEGREES && driveRequested) {
            input |= FORWARD;
        }
        /*
         * 정렬이 잘 되어 있고 목적지가 멀며 스로틀이 충분한데도 목표 속도를 따라가지
         * 못할 때만 sprint를 더한다.
         */
        if ((input & FORWARD) != 0 && cleanPolicy > 1.10D && throttle >= 0.85D
                && actualSpeed < targetSpeed * 0.80D && absoluteYaw < SPRINT_ALIGNMENT_DEGREES
                && (!Double.isFinite(cleanRemaining) || cleanRemaining >= FULL_CRUISE_DISTANCE)) {
            input |= SPRINT;
        }
        SuperbVehicleDrivePhase phase = driveRequested
                ? actualSpeed < targetSpeed * 0.78D ? SuperbVehicleDrivePhase.ACCELERATE : SuperbVehicleDrivePhase.CRUISE
                : SuperbVehicleDrivePhase.COAST;
        return new DriveCommand((short) input, throttle, driveRequested ? 1.0D : 0.0D, targetSpeed, phase,
                nextHoldUntilTick, cleanRemaining, stoppingDistance, forwardSpeed);
    }

    /** 잔여 거리와 실제 수평 속도가 모두 arrival 임계값 이하인지 판정한다. */
    static boolean arrivalReached(double remainingDistance, double actualHorizontalSpeed) {
        // A NaN speed never counts as arrived, while negative speeds count as 0.
        return Double.isFinite(remainingDistance) && remainingDistance <= ARRIVAL_DISTANCE
                && Double.isFinite(actualHorizontalSpeed)
                && Math.max(0.0D, actualHorizontalSpeed) <= ARRIVAL_SPEED;
    }

    /**
     * 목표 방향과의 yaw 오차 부호에 따라 결정적인 회전축을 고른다.
     * dead zone 안에서는 entity id로 좌우를 고정 분산해 인스턴스가
     * 같은 방향으로만 수렴하지 않도록 한다.
     */
    static int recoveryTurn(float yawError, int entityId) {
        return recoveryTurn(yawError, entityId, true);
    }

    /** yaw 오차로 고른 회전 비트에 전진 비트를 더한 입력. */
    static short wheeledForwardTurnInput(float yawError, int entityId) {
        return (short) (FORWARD | recoveryTurn(yawError, entityId));
    }

    /** 주어진 회전 비트에 전진 비트를 더한 입력. */
    static short wheeledForwardTurnInput(int turnBit) {
        return (short) (FORWARD | sanitizeTurnBit(turnBit));
    }

    /** dead zone 밖에서는 오차 부호로, 안에서는 fallback 여부에 따라 0 또는 entity id 기반 방향을 돌려준다. */
    private static int recoveryTurn(float yawError, int entityId, boolean deterministicFallback) {
        if (yawError > STEERING_DEAD_ZONE_DEGREES) {
            return TURN_RIGHT;
        }
        if (yawError < -STEERING_DEAD_ZONE_DEGREES) {
            return TURN_LEFT;
        }
        // The main policy passes false, so there is no steering inside the ±5° dead zone.
        if (!deterministicFallback) {
            return 0;
        }
        // Even ids turn left and odd ids turn right, including negative ids.
        return (entityId & 1) == 0 ? TURN_LEFT : TURN_RIGHT;
    }

    static boolean commandedForward(short inputMask) {
        return (inputMask & FORWARD) != 0;
    }

    /** 이전 전진 명령이 실제 수평 이동을 만들지 못했는지 판정한다. */
    static boolean insufficientForwardProgress(short previousInputMask, double horizontalDistanceSquared) {
        return commandedForward(previousInputMask)
                && horizontalDistanceSquared < MIN_PROGRESS_DISTANCE_SQUARED;
    }

    /**
     * 입력이나 스로틀이 남아 있는데 위치와 yaw가 모두 거의 변하지 않았으면 진행 부족으로 본다.
     * 제자리 회전으로 yaw가 충분히 바뀌었다면 진행으로 인정한다.
     */
    static boolean insufficientNavigationProgress(short previousInputMask, double previousThrottle,
                                                  double horizontalDistanceSquared, float absoluteYawChange) {
        boolean driveIntent = previousInputMask != 0 || previousThrottle > 1.0E-6D;
        // The sign of the yaw change is ignored.
        return driveIntent && horizontalDistanceSquared < MIN_PROGRESS_DISTANCE_SQUARED
                && Math.abs(absoluteYawChange) < MIN_PROGRESS_YAW_DEGREES;
    }

    /** 지형 통과 차단 사유 중 회복 동작이 필요한 것인지 판정한다. */
    static boolean shouldRecoverFromTraversalBlock(String reason) {
        return "OBSTACLE".equals(reason) || "SLOPE".equals(reason) || "NO_SUPPORT".equals(reason);
    }

    /** 디버그 로그로 남길 내비게이션 실패 사유인지 판정한다. */
    static boolean shouldLogNavigationFailure(String reason) {
        return shouldRecoverFromTraversalBlock(reason)
                || "PATH_NOT_FOUND".equals(reason)
                || "PATH_EXHAUSTED".equals(reason)
                || "NO_PROGRESS".equals(reason)
                || "NO_PROGRESS_REPLAN".equals(reason)
                || "TURN_RADIUS".equals(reason)
                || "REAR_BLOCKED".equals(reason)
                || "RECOVERY_ENCLOSED".equals(reason)
                || "PATHLESS_SLOPE_RECOVERY".equals(reason)
                || "PATHLESS_FORWARD_ESCAPE".equals(reason)
                || "WANDER_NO_REACHABLE_DESTINATION".equals(reason)
                || "PATH_SEARCH_LIMIT".equals(reason);
    }

    /**
     * 같은 실패 이유가 계속될 때 매 틱 로그를 반복하지 않는다.
     * 첫 실패와 원인·목적지 변경은 즉시 기록하고, 이후에는 요약 틱마다 현재 원인을 기록한다.
     */
    static boolean shouldEmitNavigationFailureLog(boolean debugEnabled, boolean loggableFailure, String reason,
                                                  String previousReason, boolean destinationChanged, long gameTick,
                                                  long nextSummaryTick) {
        if (!debugEnabled || !loggableFailure) return false;
        // Going from null to a reason counts as a change, and both null counts as unchanged.
        boolean reasonChanged = previousReason == null ? reason != null : !previousReason.equals(reason);
        return reasonChanged || destinationChanged || gameTick >= nextSummaryTick;
    }

    static long nextNavigationFailureSummaryTick(long gameTick) {
        long tick = Math.max(0L, gameTick);
        // Negative ticks count as 0, and the sum saturates at Long.MAX_VALUE instead of
        // overflowing.
        return Long.MAX_VALUE - tick < NAVIGATION_FAILURE_SUMMARY_INTERVAL_TICKS
                ? Long.MAX_VALUE : tick + NAVIGATION_FAILURE_SUMMARY_INTERVAL_TICKS;
    }

    /**
     * 경로를 찾지 못한 휠/궤도 차량이 경로 없이 회복 이동을 시도해야 하는지 판정한다.
     * 경사 위에 있거나 탐색한 노드가 거의 없을 때만 허용한다.
     */
    static boolean shouldRecoverWithoutPath(VehicleTraversalProfile.Kind kind, String reason, float pitchDegrees,
                                            int visitedNodes, int recoveryAttemptSequence) {
        if (kind != VehicleTraversalProfile.Kind.WHEELED && kind != VehicleTraversalProfile.Kind.TRACKED) return false;
        boolean pathless = "WANDER_NO_REACHABLE_DESTINATION".equals(reason)
                || "WANDER_NO_DESTINATION_CANDIDATE".equals(reason)
                || "PATH_NOT_FOUND".equals(reason)
                || "PATH_SEARCH_LIMIT".equals(reason)
                || "PATH_EXHAUSTED".equals(reason)
                || "RECOVERY_ENCLOSED".equals(reason)
                || "RECOVERY_REPLAN".equals(reason)
                || "PATHLESS_FORWARD_ESCAPE".equals(reason);
        if (!pathless) return false;
        float pitch = Float.isFinite(pitchDegrees) ? Math.abs(pitchDegrees) : 0.0F;
        // NaN pitch counts as level. Negative visited counts qualify as few nodes.
        return pitch >= 5.0F || Math.max(0, visitedNodes) <= 3;
    }

    static int pathBudgetRetryTicks(int entityId) {
        // Retries fall in 2..6 ticks, and negative ids stay non-negative through floorMod.
        int stagger = Math.floorMod(entityId, 5);
        return 2 + stagger;
    }

    /**
     * 연속 실패 횟수에 따라 재시도 간격을 최대 240틱까지 늘리고 entity id로 분산한다.
     */
    static int pathFailureBackoffTicks(int consecutiveFailures, int entityId) {
        int failures = Math.max(1, consecutiveFailures);
        int shift = Math.min(3, failures - 1);
        // Failures 1, 2, 3 give 40, 80, 160. From four on, 320 is capped to 240. Counts of 0 or
        // less act as 1, and the shift cap keeps large counts from overflowing.
        int base = Math.min(240, 40 << shift);
        // floorMod keeps the spread in 0..10 even for negative ids.
        return base + Math.floorMod(entityId, 11);
    }

    /** wander 경로 실패 후 다시 시도하기까지의 간격. */
    static int wanderPathRetryTicks(int consecutiveFailures, int entityId) {
        int failures = Math.max(1, consecutiveFailures);
        // Failures 1 → 12, 2 → 20, and the 60 cap is reached at 7, plus 0..4 from the id.
        int base = Math.min(60, 12 + (failures - 1) * 8);
        return base + Math.floorMod(entityId, 5);
    }

    /**
     * 높이 변화에 대한 경로 비용 벌점이다. 궤도와 선박은 완만하게, 그 밖의 차량은
     * 오르막을 내리막보다 크게 벌점 처리한다.
     */
    static double terrainTransitionPenalty(VehicleTraversalProfile.Kind kind, double deltaY) {
        double delta = Double.isFinite(deltaY) ? deltaY : 0.0D;
        double magnitude = Math.abs(delta);
        if (magnitude <= 1.0E-6D) return 0.0D;
        if (kind == VehicleTraversalProfile.Kind.TRACKED) return magnitude * 2.0D;
        if (kind == VehicleTraversalProfile.Kind.SHIP) return magnitude * 1.5D;
        // Wheeled climb of 1 block costs 16, descent of 1 block costs 7. Changes up to 1e-6 are
        // free for every kind.
        return delta > 0.0D ? 10.0D + magnitude * 6.0D : 4.0D + magnitude * 3.0D;
    }

    /** 휠 차량의 heading 오차가 전진 조향 한계를 넘으면 선회 회복이 필요하다. */
    static boolean needsWheeledTurnRecovery(float yawError, VehicleTraversalProfile.Kind kind) {
        return kind == VehicleTraversalProfile.Kind.WHEELED
                && Math.abs(yawError) > FORWARD_STEERING_LIMIT_DEGREES;
    }

    static boolean acceptsWheeledLookAhead(float yawError) {
        return Float.isFinite(yawError) && Math.abs(yawError) <= WHEELED_LOOK_AHEAD_LIMIT_DEGREES;
    }

    static boolean acceptsPathHeadingChange(int currentX, int currentZ, int nextX, int nextZ,
                                            VehicleTraversalProfile.Kind kind) {
        if (kind != VehicleTraversalProfile.Kind.WHEELED) return true;
        double currentLength = Math.sqrt(currentX * currentX + currentZ * currentZ);
        double nextLength = Math.sqrt(nextX * nextX + nextZ * nextZ);
        // A zero-length direction is accepted without checking the angle.
        if (currentLength <= 1.0E-6D || nextLength <= 1.0E-6D) return true;
        double cosine = (currentX * nextX + currentZ * nextZ) / (currentLength * nextLength);
        cosine = Math.max(-1.0D, Math.min(1.0D, cosine));
        double degrees = Math.toDegrees(Math.acos(cosine));
        // 부동소수점 오차로 정확히 45도인 전환이 거부되지 않도록 작은 여유를 둔다.
        return degrees <= 45.000001D;
    }

    /**
     * 휠 차량은 heading을 바꾸기 전에 최소 선회 반경에 맞는 직진 구간이 필요하다.
     * 루트 노드는 이 조건에서 제외한다.
     */
    static boolean acceptsPathHeadingChange(int currentX, int currentZ, int nextX, int nextZ,
                                            VehicleTraversalProfile.Kind kind, int straightSteps,
                                            double minimumTurningRadius, boolean rootNode) {
        if (!acceptsPathHeadingChange(currentX, currentZ, nextX, nextZ, kind)) return false;
        if (kind != VehicleTraversalProfile.Kind.WHEELED || rootNode) return true;
        boolean headingChanged = currentX != nextX || currentZ != nextZ;
        // A non-root wheeled node may change heading only after enough straight steps of length 1.
        return !headingChanged || straightSteps >= requiredStraightStepsForHeadingChange(minimumTurningRadius, 1.0D);
    }

    /** 선회 반경의 45도 호 길이를 걸음 길이로 나눈 직진 걸음 수 (1~6). */
    static int requiredStraightStepsForHeadingChange(double minimumTurningRadius, double stepLength) {
        double radius = Double.isFinite(minimumTurningRadius) ? Math.max(0.0D, minimumTurningRadius) : 0.0D;
        double step = Double.isFinite(stepLength) ? Math.max(0.5D, stepLength) : 1.0D;
        double fortyFiveDegreeArc = radius * Math.toRadians(45.0D);
        // A radius of 5 gives a 3.93-block arc, so 4 steps. A radius of 0 or NaN still needs 1
        // step, and the result never exceeds 6.
        return Math.max(1, Math.min(6, (int) Math.ceil(fortyFiveDegreeArc / step)));
    }

    /** 목표에 도달했고 waypoint가 있는 경로만 채택한다. */
    static boolean acceptsPlannedPath(boolean reachedGoal, int waypointCount) {
        return reachedGoal && waypointCount > 0;
    }

    /** reachedGoal을 우선 채택하고, 예산 제한으로 일부에서 멈춘 경우에만 최종 목표에 가까워졌을 때 채택한다. */
    static boolean acceptsProgressingPath(boolean reachedGoal, boolean searchLimitReached, int waypointCount,
                                          double currentGoalDistanceSquared, double endpointGoalDistanceSquared) {
        if (acceptsPlannedPath(reachedGoal, waypointCount)) return true;
        if (!searchLimitReached || waypointCount <= 0) return false;
        if (!Double.isFinite(currentGoalDistanceSquared) || !Double.isFinite(endpointGoalDistanceSquared)
                || currentGoalDistanceSquared < 0.0D || endpointGoalDistanceSquared < 0.0D) return false;
        double currentDistance = Math.sqrt(currentGoalDistanceSquared);
        double endpointDistance = Math.sqrt(endpointGoalDistanceSquared);
        // The endpoint must be at least 0.75 blocks closer to the goal than the current position.
        return endpointDistance <= currentDistance - 0.75D;
    }

    /**
     * 목표에 닿지 못한 후퇴 경로도 위협에서 최소 1블록 더 멀어지면 채택한다.
     */
    static boolean acceptsEmergencyRetreatPath(boolean reachedGoal, int waypointCount,
                                               double currentThreatDistanceSquared,
                                               double endpointThreatDistanceSquared) {
        if (waypointCount <= 0) return false;
        if (reachedGoal) return true;
        if (!Double.isFinite(currentThreatDistanceSquared) || !Double.isFinite(endpointThreatDistanceSquared)
                || currentThreatDistanceSquared < 0.0D || endpointThreatDistanceSquared < 0.0D) return false;
        double currentDistance = Math.sqrt(currentThreatDistanceSquared);
        double endpointDistance = Math.sqrt(endpointThreatDistanceSquared);
        // Reaching the goal is accepted without a distance check, but only with at least one
        // waypoint.
        return endpointDistance >= currentDistance + 1.0D;
    }

    /**
     * 경로 탐색 자체가 실패한 경우에만 다른 후퇴 방향을 시도한다.
     */
    static boolean shouldTryAlternateCombatRetreat(String reason) {
        return "PATH_NOT_FOUND".equals(reason)
                || "PATH_SEARCH_LIMIT".equals(reason)
                || "PATH_EXHAUSTED".equals(reason);
    }

    static String exhaustedPathReason(boolean reachedFinalGoal) {
        return reachedFinalGoal ? "PATH_EXHAUSTED" : "PATH_PARTIAL_REPLAN";
    }

    /**
     * 가까운 waypoint가 차량 전방 기준으로 이미 뒤에 있으면 지나친 것으로 본다.
     */
    static boolean waypointPassed(float vehicleYaw, double deltaX, double deltaZ, double horizontalDistanceSquared) {
        // Only waypoints within 4 blocks (16 = 4²) can count as passed.
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
                || !Double.isFinite(horizontalDistanceSquared)
                || horizontalDistanceSquared > 16.0D) return false;
        double radians = Math.toRadians(vehicleYaw);
        // Yaw 0 faces +Z, and yaw 90 faces −X.
        double forwardX = -Math.sin(radians);
        double forwardZ = Math.cos(radians);
        // The delta is not normalized, so the waypoint must lie more than 0.15 blocks behind the
        // vehicle's lateral axis.
        return forwardX * deltaX + forwardZ * deltaZ < -0.15D;
    }

    /**
     * 좌/우/전방 여유 공간으로 회복 회전 방향을 고른다. 모두 막혔으면 -1, 전방이 좌우보다
     * 충분히 넓으면 0(직진)을 돌려준다. 시도 순서에 따라 원하는 방향과 반대 방향을 번갈아 선호한다.
     */
    static int selectRecoveryTurn(int desiredTurn, int leftClearance, int rightClearance, int straightClearance,
                                  int attemptSequence) {
        int left = Math.max(0, leftClearance);
        int right = Math.max(0, rightClearance);
        int straight = Math.max(0, straightClearance);
        int bestTurnClearance = Math.max(left, right);
        if (Math.max(bestTurnClearance, straight) <= 0) return -1;
        // Straight wins only if it is at least 2 wider than the best side.
        if (straight >= bestTurnClearance + 2) return 0;
        int desired = sanitizeTurnBit(desiredTurn);
        int alternate = oppositeTurn(desired);
        // Even attempts prefer the desired side, and odd attempts the opposite. Negative sequences
        // count as 0.
        int preferred = (Math.max(0, attemptSequence) & 1) == 0 ? desired : alternate;
        int preferredClearance = preferred == TURN_LEFT ? left : right;
        // The preferred side is kept if it is within 1 of the wider side and open at all.
        if (preferredClearance >= bestTurnClearance - 1 && preferredClearance > 0) return preferred;
        /* 선호 방향이 충분히 열려 있지 않으면 더 넓은 쪽을 고른다. */
        return left >= right ? TURN_LEFT : TURN_RIGHT;
    }

    /**
     * 원하는 방향이 열려 있으면 그쪽을, 아니면 반대쪽을 쓰고, 둘 다 막혔으면 -1을 돌려준다.
     */
    static int selectForwardTurn(int desiredTurn, int leftClearance, int rightClearance) {
        int desired = sanitizeTurnBit(desiredTurn);
        int alternate = oppositeTurn(desired);
        int desiredClearance = desired == TURN_LEFT ? Math.max(0, leftClearance) : Math.max(0, rightClearance);
        if (desiredClearance > 0) return desired;
        int alternateClearance = alternate == TURN_LEFT ? Math.max(0, leftClearance) : Math.max(0, rightClearance);
        return alternateClearance > 0 ? alternate : -1;
    }

    static int oppositeTurn(int turnBit) {
        return sanitizeTurnBit(turnBit) == TURN_LEFT ? TURN_RIGHT : TURN_LEFT;
    }

    /** 후방이 막히거나, 회복 시간이 끝나거나, 충분히 후진하면 후진 회복을 끝낸다. */
    static boolean shouldEndReverseRecovery(long gameTick, long recoveryUntilTick,
                                            double reverseDistanceSquared, boolean rearBlocked) {
        // Any one condition ends recovery. The distance cap is 3 blocks.
        return rearBlocked || gameTick >= recoveryUntilTick || reverseDistanceSquared >= MAX_REVERSE_DISTANCE_SQUARED;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Infinities are not finite either, so positive infinity becomes the minimum, not the
        // maximum.
        double clean = Double.isFinite(value) ? value : minimum;
        return Math.max(minimum, Math.min(maximum, clean));
    }

    private static int sanitizeTurnBit(int turnBit) {
        // Anything other than TURN_LEFT, including 0 and -1, maps to TURN_RIGHT.
        return turnBit == TURN_LEFT ? TURN_LEFT : TURN_RIGHT;
    }

    /**
     * @param inputMask 조향/전진/후진/sprint 입력 비트
     * @param actualForwardSpeed 현재 수평 전방 속도 성분
     */
    record DriveCommand(short inputMask, double throttle, double driveLatch, double targetSpeed,
                        SuperbVehicleDrivePhase phase, long commandHoldUntilTick,
                        double remainingDistance, double stoppingDistance, double actualForwardSpeed) {
    }
}
