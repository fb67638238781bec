/*
 * Collects the chunk coordinates an air-support route may need, deduplicated in a HashSet. It adds
 * a 3x3 block of chunks around the start, one chunk every 32 blocks along the heading up to
 * LOOKAHEAD (384, so 12 samples), and a 3x3 block around the target.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1923;

/**
 * Computes the horizontal future chunks an autonomous air-support route can need.
 */
final class AirSupportChunkFootprint {
    private AirSupportChunkFootprint() {
    }

    static Set<class_1923> around(double x, double z, double directionX, double directionZ,
                                  double targetX, double targetZ) {
        Set<class_1923> result = new HashSet<>();
        int cx = chunk(x);
        int cz = chunk(z);
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dz = -1; dz <= 1; ++dz) {
                result.add(new class_1923(cx + dx, cz + dz));
            }
        }
        double length = Math.hypot(directionX, directionZ);
        // A near-zero heading skips the lookahead samples, leaving only the two 3x3 blocks: at
        // most 18 chunks, fewer where they overlap.
        if (length > 1.0E-6) {
            double unitX = directionX / length;
            double unitZ = directionZ / length;
            for (int distance = 32; distance <= AirSupportFlightController.LOOKAHEAD; distance += 32) {
                double futureX = x + unitX * distance;
                double futureZ = z + unitZ * distance;
                result.add(new class_1923(chunk(futureX), chunk(futureZ)));
            }
        }
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dz = -1; dz <= 1; ++dz) {
                result.add(new class_1923(chunk(targetX) + dx, chunk(targetZ) + dz));
            }
        }
        return result;
    }

    private static int chunk(double position) {
        // Flooring before the shift makes negative positions round down: -0.5 floors to -1, and -1
        // >> 4 is chunk -1, not 0.
        return (int) Math.floor(position) >> 4;
    }
}
