package net.lorvifen.warfare.vehicle.runtime;

import java.util.UUID;

/**
 * Mutable state for one vehicle seat's fire-control pipeline.
 */
final class SuperbVehicleWeaponFireState {

    long nextLineOfSightTick;
    boolean lastSafeToFire;
    int burstShotsRemaining;
    long burstPauseUntilTick;
    UUID burstTargetUuid;
    int burstPauseTicks = 1;
    long nextDebugLogTick;
    long nextShotDebugLogTick;
    boolean evaluatedThisTick;
    boolean pauseRequestedThisTick;

    /** Preparation is scoped to the current target, its exact wait duration and pause request. */
    UUID firePreparationTargetUuid;
    int firePreparationWaitTicks;
    boolean firePreparationPausesMovement;
    long firePreparationReadyTick;
    /** Absolute timeout for an accepted preparation, measured from its ready tick. */
    long firePreparationDeadlineTick;
    /** Prevents an unacquirable target from reissuing the stop indefinitely. */
    long firePauseRetryAfterTick;
    boolean preparationCueEmitted;

    enum PreparationStatus { WAITING, READY, TIMED_OUT, RELEASING_MOVEMENT }

    /**
     * Call once per tick before prepareForFire, so a pause request from an earlier tick does not
     * persist.
     */
    void beginTick() {
        evaluatedThisTick = false;
        pauseRequestedThisTick = false;
    }

    PreparationStatus prepareForFire(UUID targetUuid, long gameTick,
                                     int effectiveWaitTicks,
                                     boolean requestMovementPause) {
        evaluatedThisTick = true;
        if (gameTick < firePauseRetryAfterTick) {
            // A recent timeout owns a short movement release; keep it until it ends.
            cancelPreparation();
            return PreparationStatus.RELEASING_MOVEMENT;
        }

        // Negative waits count as zero.
        final int safeWaitTicks = Math.max(0, effectiveWaitTicks);
        // A null target never matches, and any change of target, wait or pause request restarts
        // the countdown and re-arms the cue.
        if (targetUuid == null
                || !targetUuid.equals(firePreparationTargetUuid)
                || firePreparationWaitTicks != safeWaitTicks
                || firePreparationPausesMovement != requestMovementPause) {
            preparationCueEmitted = false;
            firePreparationTargetUuid = targetUuid;
            firePreparationWaitTicks = safeWaitTicks;
            firePreparationPausesMovement = requestMovementPause;
            // Example: at tick 1000 with a wait of 10, the preparation is ready at 1010 and times
            // out at 1110.
            firePreparationReadyTick = gameTick + safeWaitTicks;
            firePreparationDeadlineTick = firePreparationReadyTick
                    + STOP_ACQUIRE_TIMEOUT_TICKS;
        }

        // Give up once the deadline passes and release movement for a short retry window.
        if (gameTick >= firePreparationDeadlineTick) {
            cancelPreparation();
            // For the next 20 ticks every call returns RELEASING_MOVEMENT without starting a new
            // preparation.
            firePauseRetryAfterTick = gameTick + STOP_RETRY_RELEASE_TICKS;
            return PreparationStatus.TIMED_OUT;
        }

        // A movement pause is requested only while a preparation is live, never on timeout or
        // during release.
        pauseRequestedThisTick = requestMovementPause;
        return gameTick < firePreparationReadyTick
                ? PreparationStatus.WAITING : PreparationStatus.READY;
    }

    void cancelPreparation() {
        preparationCueEmitted = false;
        firePreparationTargetUuid = null;
        firePreparationWaitTicks = 0;
        firePreparationPausesMovement = false;
        firePreparationReadyTick = 0L;
        firePreparationDeadlineTick = 0L;
        pauseRequestedThisTick = false;
    }

    /**
     * Unlike cancelPreparation, this also ends any retry release window.
     */
    void resetFirePause() {
        cancelPreparation();
        firePauseRetryAfterTick = 0L;
        evaluatedThisTick = false;
    }

    void resetBurst() {
        burstShotsRemaining = 0;
        burstPauseUntilTick = 0L;
        burstTargetUuid = null;
        burstPauseTicks = 1;
    }

    static final int STOP_ACQUIRE_TIMEOUT_TICKS = 20 * 5;
    static final int STOP_RETRY_RELEASE_TICKS = 20;
}
