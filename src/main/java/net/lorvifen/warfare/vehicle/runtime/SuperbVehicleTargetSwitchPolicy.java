/*
 * nextSwitchTick computes when a target lock ends, and maySwitch lets another candidate replace an
 * eligible current target only from that tick on.
 */
package net.lorvifen.warfare.vehicle.runtime;

/** Pure target switch-lock timing. */
final class SuperbVehicleTargetSwitchPolicy
{
    private SuperbVehicleTargetSwitchPolicy() {}

    static boolean maySwitch(boolean currentTargetEligible, boolean candidateIsCurrent,
            long gameTick, long lockedUntilTick)
    {
        if (!currentTargetEligible || candidateIsCurrent)
        {
            return true;
        }
        return gameTick >= Math.max(0L, lockedUntilTick);
    }

    static long nextSwitchTick(long gameTick, int retentionTicks)
    {
        // Retention is clamped to 0..600, so 900 at tick 100 gives 700.
        long normalized = Math.max(0, Math.min(600, retentionTicks));
        return Math.max(0L, gameTick) + normalized;
    }
}
