/*
 * Computes single-step retreat points on the horizontal plane, keeping the origin's y. lateral
 * moves sideways relative to the threat and destination moves straight away from it, and both
 * clamp the point to a radius around home through SuperbVehicleAutonomy.clampToHorizontalRadius.
 * Each returns null for a null input, an origin on top of the threat, or a clamp that undoes the
 * move.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.minecraft.class_243;

import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.distanceSquared;
import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.x;
import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.y;
import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.z;

final class VehicleRetreatStep {
    private VehicleRetreatStep() {}

    // Sidestep perpendicular to the threat; accepted only if it moves at least a block and not closer to the threat.
    static class_243 lateral(class_243 origin, class_243 threat, double distance,
                             class_243 home, double radius, boolean right) {
        if (origin == null || threat == null || home == null) return null;
        double dx = x(origin) - x(threat), dz = z(origin) - z(threat);
        double length = Math.hypot(dx, dz);
        if (!Double.isFinite(length) || length <= .001D) return null;
        double sign = right ? 1 : -1;
        // (-dz, dx) is perpendicular to the away vector: with origin (10, 0), threat (0, 0) and
        // distance 4, right gives (10, 4) and left gives (10, -4).
        class_243 candidate = new class_243(x(origin) - dz / length * distance * sign,
                y(origin), z(origin) + dx / length * distance * sign);
        candidate = SuperbVehicleAutonomy.clampToHorizontalRadius(candidate, home, radius);
        // Both tests run after clamping, so a point pulled back inside the home radius must still
        // move at least one block and not end up nearer the threat.
        return distanceSquared(origin, candidate) >= 1.0D
                && distanceSquared(candidate, threat) >= distanceSquared(origin, threat)
                ? candidate : null;
    }

    // Step straight away from the threat; accepted only if the clamped point still gains distance.
    static class_243 destination(class_243 origin, class_243 threat,
                                 double distance, class_243 home, double radius) {
        if (origin == null || threat == null || home == null || !Double.isFinite(distance))
            return null;
        double dx = x(origin) - x(threat), dz = z(origin) - z(threat);
        double length = Math.hypot(dx, dz);
        if (!Double.isFinite(length) || length <= .001D) return null;
        // Unlike lateral, the step length is clamped to between 1 and 16 blocks.
        double d = Math.max(1.0D, Math.min(16.0D, distance));
        class_243 candidate = new class_243(x(origin) + dx / length * d,
                y(origin), z(origin) + dz / length * d);
        candidate = SuperbVehicleAutonomy.clampToHorizontalRadius(candidate, home, radius);
        // This dot product uses the unnormalised away vector, so it grows with the origin's
        // distance from the threat; stepping from (10, 0) to (14, 0) away from (0, 0) scores 40,
        // and a clamp back to the origin scores 0 and is refused.
        double escape = (x(candidate) - x(origin)) * dx + (z(candidate) - z(origin)) * dz;
        return escape > .25D ? candidate : null;
    }
}
