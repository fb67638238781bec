/*
 * Computes the gun pitch a mount needs to reach a target and compares it with the mount's pitch
 * limits. When the pitch is out of range, it reports the horizontal distance at which the limiting
 * pitch spans the same height difference. assess cleans its inputs, classifies the pitch and
 * builds an Assessment whose constructor clamps the values again.
 */
package net.lorvifen.warfare.vehicle.runtime;

/**
 * Checks a target against the mount's elevation limits and, when it lies
 * outside them, reports the horizontal distance needed to bring it back into
 * reach.
 */
final class SuperbVehicleWeaponAimEnvelope
{
    /**
     * Caps the recovery distance, and is also returned when the limiting pitch is near zero so the
     * division cannot blow up.
     */
    private static final double MAX_RECOVERY_DISTANCE = 8192.0;

    private SuperbVehicleWeaponAimEnvelope()
    {
        // Pure policy calculator.
    }

    static Assessment assess(double verticalDelta, double horizontalDistance,
            double baseWorldPitchDegrees, double minimumGunPitchDegrees,
            double maximumGunPitchDegrees, double toleranceDegrees)
    {
        double horizontal = finite(horizontalDistance, 0.0);
        double vertical = finite(verticalDelta, 0.0);
        double basePitch = finite(baseWorldPitchDegrees, 0.0);
        double minimum = finite(minimumGunPitchDegrees, -90.0);
        double maximum = finite(maximumGunPitchDegrees, 90.0);
        // Reversed limits are swapped so the comparisons below can rely on minimum <= maximum.
        if (minimum > maximum)
        {
            double swap = minimum;
            minimum = maximum;
            maximum = swap;
        }
        double tolerance = Math.max(0.0, finite(toleranceDegrees, 0.0));
        // Pitch is relative to the mount base; horizontal is floored at 0.000001 so a target
        // straight overhead gives about 90 degrees instead of an undefined angle.
        double desiredGunPitch = Math.toDegrees(Math.atan2(vertical,
                Math.max(0.000001, horizontal))) - basePitch;
        // Tolerance widens both limits: with minimum -10 and tolerance 2, a desired -11 stays
        // REACHABLE while -13 does not.
        if (desiredGunPitch < minimum - tolerance)
        {
            return new Assessment(Relation.BELOW_MINIMUM, desiredGunPitch,
                    minimum, maximum, requiredHorizontalDistance(vertical, minimum));
        }
        if (desiredGunPitch > maximum + tolerance)
        {
            return new Assessment(Relation.ABOVE_MAXIMUM, desiredGunPitch,
                    minimum, maximum, requiredHorizontalDistance(vertical, maximum));
        }
        return new Assessment(Relation.REACHABLE, desiredGunPitch,
                minimum, maximum, horizontal);
    }

    private static double requiredHorizontalDistance(double verticalDelta,
            double limitingPitchDegrees)
    {
        // The absolute pitch lets negative limits work: limit -10 with vertical delta -5 gives 5 /
        // tan 10° ≈ 28.4.
        double tangent = Math.tan(Math.toRadians(Math.abs(limitingPitchDegrees)));
        if (!Double.isFinite(tangent) || tangent <= 0.000001)
        {
            return MAX_RECOVERY_DISTANCE;
        }
        return Math.min(MAX_RECOVERY_DISTANCE, Math.abs(verticalDelta) / tangent);
    }

    private static double finite(double value, double fallback)
    {
        return Double.isFinite(value) ? value : fallback;
    }

    enum Relation
    {
        REACHABLE,
        BELOW_MINIMUM,
        ABOVE_MAXIMUM
    }

    record Assessment(
            Relation relation,
            double desiredPitchDegrees,
            double minimumPitchDegrees,
            double maximumPitchDegrees,
            double requiredHorizontalDistance
    )
    {
        Assessment
        {
            // The fields are cleaned again, so a directly built record also gets finite pitches
            // and a distance within 0..8192.
            relation = relation == null ? Relation.REACHABLE : relation;
            desiredPitchDegrees = finite(desiredPitchDegrees, 0.0);
            minimumPitchDegrees = finite(minimumPitchDegrees, -90.0);
            maximumPitchDegrees = finite(maximumPitchDegrees, 90.0);
            requiredHorizontalDistance = Math.max(0.0,
                    Math.min(MAX_RECOVERY_DISTANCE,
                            finite(requiredHorizontalDistance, 0.0)));
        }

        boolean reachable()
        {
            return relation == Relation.REACHABLE;
        }
    }
}
