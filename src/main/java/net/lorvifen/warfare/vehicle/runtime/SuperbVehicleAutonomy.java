/*
 * Picks deterministic destinations for autonomous ground vehicles and helicopters, and answers the
 * leash and distance checks around them. Every random choice comes from a caller-supplied seed run
 * through mix64 and turned into a fraction by unit, so the same seed and inputs give the same
 * point; decisionSeed builds such a seed from an entity id, tick and sequence number. Ground
 * wander, local wander and area patrol sample candidate points around home or the current position
 * and pick one by travel distance or by a score. Area patrol falls back to local wander when no
 * sector point is far enough away. All distances are horizontal, and points built here take the
 * height of the current position.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.List;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_243;

/**
 * Deterministic destination decisions for autonomous vehicles.
 *
 * <p>Random decisions are derived from a seed supplied by the caller.
 */
public final class SuperbVehicleAutonomy {
    /**
     * Lower bound that normalizedRadius enforces on every finite configured radius, so a radius of
     * 3 is treated as 8.
     */
    static final double MIN_ROAM_RADIUS = 8.0;
    /**
     * Number of equal angular slices around home used by area patrol; with 8, each slice spans 45
     * degrees, and patrolSector, circularSectorSeparation and the candidate loop all rely on the
     * same count.
     */
    static final int AREA_PATROL_SECTOR_COUNT = 8;
    static final int AREA_PATROL_HISTORY_LIMIT = 6;
    /**
     * A candidate at least 6 units (6 squared is 36) from the current position is accepted at once
     * by both wander methods.
     */
    private static final double MIN_TRAVEL_DISTANCE_SQUARED = 36.0;
    /**
     * Odd constant added in multiples to the seed so that each attempt, sector or derived value
     * mixes a different input.
     */
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

    private SuperbVehicleAutonomy() {}

    /**
     * Samples up to 8 points on a ring around home, or around the current position when home is
     * null. The first sample at least 6 units from the current position is returned; otherwise the
     * farthest sample wins. Returns null only when both points are null.
     */
    public static class_243 chooseWanderDestination(
            class_243 current,
            class_243 home,
            double configuredRadius,
            long seed
    ) {
        class_243 center = home == null ? current : home;
        class_243 position = current == null ? center : current;
        if (center == null || position == null) return null;

        double radius = normalizedRadius(configuredRadius);
        // Example: radius 32 gives an inner bound of 6, so sample distances fall in [6, 32);
        // radius 8 gives min(6, 6) = 6 and a ring from 6 to 8.
        double minimumFromHome = Math.min(6.0, radius * 0.75);
        class_243 best = null;
        double bestTravelSquared = -1.0;
        for (int attempt = 0; attempt < 8; attempt++) {
            // Each attempt mixes seed + gamma × (attempt + 1), and second is chained from first,
            // so angle and distance are separate draws that repeat for the same seed.
            long first = mix64(seed + GOLDEN_GAMMA * (attempt + 1L));
            long second = mix64(first + GOLDEN_GAMMA);
            double angle = unit(first) * Math.PI * 2.0;
            double distance = minimumFromHome + (radius - minimumFromHome) * unit(second);
            // Height comes from the current position, not from home, since only horizontal
            // placement is chosen.
            class_243 candidate = new class_243(
                    DwEntityRuntimeAccess.x(center) + Math.cos(angle) * distance,
                    DwEntityRuntimeAccess.y(position),
                    DwEntityRuntimeAccess.z(center) + Math.sin(angle) * distance
            );
            double travelSquared = horizontalDistanceSquared(position, candidate);
            if (travelSquared > bestTravelSquared) {
                best = candidate;
                bestTravelSquared = travelSquared;
            }
            // The early exit keeps the earliest far-enough sample; bestTravelSquared starts at -1
            // so even a zero-distance first sample becomes best.
            if (travelSquared >= MIN_TRAVEL_DISTANCE_SQUARED) return candidate;
        }
        return best;
    }

    /**
     * Samples up to 12 points around the current position rather than home, and rejects any that
     * would leave the home leash. The travel ring runs from min(6, 0.75 × travelRadius) to
     * travelRadius. When every sample is rejected and home is known, it steps straight toward home
     * instead.
     */
    public static class_243 chooseLocalWanderDestination(
            class_243 current,
            class_243 home,
            double configuredRadius,
            double maximumTravelDistance,
            long seed
    ) {
        class_243 position = current == null ? home : current;
        if (position == null) return null;

        double leashRadius = normalizedRadius(configuredRadius);
        // A non-finite maximum falls back to 18.
        double cleanMaximum = Double.isFinite(maximumTravelDistance) ? maximumTravelDistance : 18.0;
        // travelRadius is the leash capped by the maximum, but never below min(6, leash). Example:
        // leash 32 and maximum 18 give 18; leash 32 and maximum 2 give 6; leash 10 and maximum 18
        // give 10.
        double travelRadius = Math.max(
                Math.min(6.0, leashRadius),
                Math.min(leashRadius, cleanMaximum)
        );
        double minimumTravel = Math.min(6.0, travelRadius * 0.75);
        class_243 best = null;
        double bestTravelSquared = -1.0;
        for (int attempt = 0; attempt < 12; attempt++) {
            long first = mix64(seed + GOLDEN_GAMMA * (attempt + 1L));
            long second = mix64(first + GOLDEN_GAMMA);
            double angle = unit(first) * Math.PI * 2.0;
            double distance = minimumTravel + (travelRadius - minimumTravel) * unit(second);
            class_243 candidate = new class_243(
                    DwEntityRuntimeAccess.x(position) + Math.cos(angle) * distance,
                    DwEntityRuntimeAccess.y(position),
                    DwEntityRuntimeAccess.z(position) + Math.sin(angle) * distance
            );
            // With home null nothing is rejected, so best is set on the first attempt.
            if (home != null
                    && horizontalDistanceSquared(home, candidate) > leashRadius * leashRadius) {
                continue;
            }

            double travelSquared = horizontalDistanceSquared(position, candidate);
            if (travelSquared > bestTravelSquared) {
                best = candidate;
                bestTravelSquared = travelSquared;
            }
            if (travelSquared >= MIN_TRAVEL_DISTANCE_SQUARED) return candidate;
        }
        // Reached only when all 12 samples fell outside the leash. The result moves toward home by
        // at most travelRadius; within 1e-6 of home, home itself is returned, which also avoids
        // dividing by zero.
        if (best == null && home != null) {
            double homeDx = DwEntityRuntimeAccess.x(home) - DwEntityRuntimeAccess.x(position);
            double homeDz = DwEntityRuntimeAccess.z(home) - DwEntityRuntimeAccess.z(position);
            double homeDistance = Math.sqrt(homeDx * homeDx + homeDz * homeDz);
            if (homeDistance <= 1.0e-6) return home;
            // Example: 50 units from home with travelRadius 18 yields a point 18 units along the
            // line toward home.
            double step = Math.min(travelRadius, homeDistance);
            return new class_243(
                    DwEntityRuntimeAccess.x(position) + homeDx / homeDistance * step,
                    DwEntityRuntimeAccess.y(position),
                    DwEntityRuntimeAccess.z(position) + homeDz / homeDistance * step
            );
        }
        return best;
    }

    /**
     * Chooses a deterministic destination in one of the sectors around home.
     *
     * <p>Candidates are scored by travel distance, separation from the current sector, alignment
     * with the vehicle's heading and a penalty for recently visited sectors.
     */
    public static class_243 chooseAreaPatrolDestination(
            class_243 current,
            class_243 home,
            double configuredRadius,
            float vehicleYawDegrees,
            long seed,
            List<Integer> recentSectors
    ) {
        // Either point stands in for the other when null; patrolSector then returns -1, meaning no
        // current sector.
        class_243 position = current == null ? home : current;
        class_243 center = home == null ? position : home;
        if (position == null || center == null) return null;

        double radius = normalizedRadius(configuredRadius);
        int currentSector = patrolSector(center, position);
        double yawRadians = Math.toRadians(vehicleYawDegrees);
        // Forward vector from yaw: 0 degrees points along +z, 90 degrees along -x.
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        // Minimum travel is 0.35 × radius but at least 7, capped at 0.75 × radius. Example: radius
        // 32 gives 11.2; radius 8 gives min(7, 6) = 6.
        double minimumTravel = Math.min(Math.max(7.0, radius * 0.35), radius * 0.75);
        class_243 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int sector = 0; sector < AREA_PATROL_SECTOR_COUNT; sector++) {
            long sectorSeed = mix64(seed + GOLDEN_GAMMA * (sector + 1L));
            long radiusSeed = mix64(sectorSeed + GOLDEN_GAMMA);
            double sectorArc = Math.PI * 2.0 / AREA_PATROL_SECTOR_COUNT;
            // Each arc is 45 degrees, and jitter moves the angle up to ±0.32 arcs (±14.4 degrees)
            // from the sector centre, so sector 0 lands between 8.1 and 36.9 degrees and
            // patrolSector maps the candidate back to the same sector.
            double jitter = (unit(sectorSeed) - 0.5) * sectorArc * 0.64;
            double angle = (sector + 0.5) * sectorArc + jitter;
            // Candidates sit between 0.62 and 0.92 of the radius from home.
            double radialFactor = 0.62 + unit(radiusSeed) * 0.30;
            double candidateRadius = radius * radialFactor;
            class_243 candidate = new class_243(
                    DwEntityRuntimeAccess.x(center) + Math.cos(angle) * candidateRadius,
                    DwEntityRuntimeAccess.y(position),
                    DwEntityRuntimeAccess.z(center) + Math.sin(angle) * candidateRadius
            );

            double travelSquared = horizontalDistanceSquared(position, candidate);
            // Candidates too close to the current position are dropped rather than scored low.
            if (travelSquared < minimumTravel * minimumTravel) continue;

            double travel = Math.sqrt(travelSquared);
            double candidateDx = DwEntityRuntimeAccess.x(candidate) - DwEntityRuntimeAccess.x(position);
            double candidateDz = DwEntityRuntimeAccess.z(candidate) - DwEntityRuntimeAccess.z(position);
            // Dot product over distance gives the cosine to the heading, from -1 behind to 1
            // ahead; max(1, ...) stops a very short travel from inflating it.
            double alignment = (forwardX * candidateDx + forwardZ * candidateDz)
                    / Math.max(1.0, travel);
            // With no current sector every candidate gets the maximum separation of 4, so
            // separation no longer tells them apart.
            int separation = currentSector < 0
                    ? AREA_PATROL_SECTOR_COUNT / 2
                    : circularSectorSeparation(currentSector, sector);
            double recentPenalty = recentSectorPenalty(recentSectors, sector, radius);
            // Prefer long travel, sectors far from the current one and ahead of the vehicle;
            // recently visited sectors are penalised.
            double score = travel * 1.25
                    + separation * radius * 0.24
                    + alignment * radius * 0.12
                    - recentPenalty;
            // Example with radius 32: each unit of travel adds 1.25, each sector of separation
            // adds 7.68, full alignment adds 3.84, and the most recently visited sector subtracts
            // 40, so recency and separation outweigh heading.
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        // If every sector candidate was too close, local wander runs around the position with the
        // leash as radius and the unreduced adaptive travel distance.
        if (best != null) return best;
        return chooseLocalWanderDestination(
                position,
                center,
                radius,
                adaptiveWanderTravelDistance(radius, 0),
                seed
        );
    }

    /** Returns a stable horizontal sector, or -1 when a point is missing or near the home centre. */
    static int patrolSector(class_243 home, class_243 position) {
        if (home == null || position == null) return -1;
        double dx = DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(home);
        double dz = DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(home);
        // Example beyond this check: dx = -1, dz = 0 gives atan2 = pi, so the sector is floor(0.5
        // × 8) = 4.
        if (dx * dx + dz * dz <= 1.0) return -1;
        double angle = Math.atan2(dz, dx);
        if (angle < 0.0) angle += Math.PI * 2.0;
        // floorMod folds an angle that rounds up to a full turn back to sector 0.
        return Math.floorMod(
                (int) Math.floor(angle / (Math.PI * 2.0) * AREA_PATROL_SECTOR_COUNT),
                AREA_PATROL_SECTOR_COUNT
        );
    }

    /**
     * Shortest distance around the ring of sectors; 0 and 7 are 1 apart, and 0 and 4 are 4 apart,
     * the maximum.
     */
    private static int circularSectorSeparation(int left, int right) {
        int difference = Math.abs(Math.floorMod(left, AREA_PATROL_SECTOR_COUNT)
                - Math.floorMod(right, AREA_PATROL_SECTOR_COUNT));
        return Math.min(difference, AREA_PATROL_SECTOR_COUNT - difference);
    }

    /**
     * Adds a penalty for each history entry in or beside the candidate sector. The last element is
     * age 0 and weighs 1.25 × radius, falling by 0.18 per step to a floor of 0.35 from age 5 on;
     * an adjacent sector takes 35% of that. Example with radius 32, history [2, 3] and candidate
     * 3: entry 3 at age 0 adds 40, entry 2 adjacent at age 1 adds 32 × 0.35 × 1.07 ≈ 12.
     */
    private static double recentSectorPenalty(
            List<Integer> recentSectors,
            int candidateSector,
            double radius
    ) {
        // A null or empty history adds nothing.
        if (recentSectors == null || recentSectors.isEmpty()) return 0.0;
        double penalty = 0.0;
        for (int index = recentSectors.size() - 1, age = 0;
                index >= 0;
                index--, age++) {
            int recent = recentSectors.get(index);
            int separation = circularSectorSeparation(recent, candidateSector);
            if (separation > 1) continue;
            double adjacencyFactor = separation == 0 ? 1.0 : 0.35;
            penalty += radius * adjacencyFactor * Math.max(0.35, 1.25 - age * 0.18);
        }
        return penalty;
    }

    /**
     * Chooses a deterministic point on an arc around the patrol centre, with the direction derived
     * from the seed.
     */
    public static class_243 chooseHelicopterPatrolDestination(
            class_243 current,
            class_243 home,
            double configuredRadius,
            long seed
    ) {
        // The clockwise choice comes from its own mixed draw, with unit ≥ 0.5 meaning clockwise.
        long directionSeed = mix64(seed + 4354685564936845354L);
        return chooseHelicopterPatrolDestination(
                current,
                home,
                configuredRadius,
                seed,
                unit(directionSeed) >= 0.5
        );
    }

    /**
     * Rotates the current bearing around the centre by 80 to 120 degrees, adding when clockwise is
     * true, and places the point at 0.88 to 0.98 of SuperbHelicopterFlightPolicy.safePatrolRadius.
     * Returns null when a point is missing or the policy rejects the radius.
     */
    public static class_243 chooseHelicopterPatrolDestination(
            class_243 current,
            class_243 home,
            double configuredRadius,
            long seed,
            boolean clockwise
    ) {
        class_243 position = current == null ? home : current;
        class_243 center = home == null ? position : home;
        if (position == null || center == null
                || !SuperbHelicopterFlightPolicy.supportsPatrolTransit(configuredRadius)) {
            return null;
        }

        double safeRadius = SuperbHelicopterFlightPolicy.safePatrolRadius(configuredRadius);
        double homeDx = DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(center);
        double homeDz = DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(center);
        double homeDistance = Math.sqrt(homeDx * homeDx + homeDz * homeDz);
        // Chained draws: first sets the start heading near the centre, third sets the sweep, and a
        // fourth value mixed from third sets the radial factor; second only feeds third.
        long first = mix64(seed + GOLDEN_GAMMA);
        long second = mix64(first + GOLDEN_GAMMA);
        long third = mix64(second + GOLDEN_GAMMA);

        // Near the centre the current angle is unreliable, so start from a seeded heading.
        double currentAngle = homeDistance <= 2.0
                ? unit(first) * Math.PI * 2.0
                : Math.atan2(homeDz, homeDx);
        double direction = clockwise ? 1.0 : -1.0;
        double sweepDegrees = 80.0 + 40.0 * unit(third);
        double destinationAngle = currentAngle + direction * Math.toRadians(sweepDegrees);
        double radialFactor = 0.88 + 0.10 * unit(mix64(third + GOLDEN_GAMMA));
        double destinationRadius = safeRadius * radialFactor;
        return new class_243(
                DwEntityRuntimeAccess.x(center) + Math.cos(destinationAngle) * destinationRadius,
                DwEntityRuntimeAccess.y(position),
                DwEntityRuntimeAccess.z(center) + Math.sin(destinationAngle) * destinationRadius
        );
    }

    /** Shortens recovery destinations after repeated failures while preserving determinism. */
    static double adaptiveWanderTravelDistance(double configuredRadius, int consecutiveFailures) {
        // Example with radius 32: 0 failures give 18, 3 failures give 12, and 4 or more give the
        // floor of 10. With radius 8 both bounds are 8, and negative failure counts act as zero.
        double leashRadius = normalizedRadius(configuredRadius);
        double upper = Math.min(18.0, leashRadius);
        double lower = Math.min(10.0, leashRadius);
        double reduction = Math.min(8.0, Math.max(0, consecutiveFailures) * 2.0);
        return Math.max(lower, upper - reduction);
    }

    public static boolean outsideHomeLeash(class_243 position, class_243 home, double configuredRadius) {
        // Missing points count as inside, so insideHomeLeash returns true for them.
        if (position == null || home == null) return false;
        double radius = normalizedRadius(configuredRadius);
        return horizontalDistanceSquared(position, home) > radius * radius;
    }

    public static boolean insideHomeLeash(class_243 position, class_243 home, double configuredRadius) {
        return !outsideHomeLeash(position, home, configuredRadius);
    }

    /**
     * Returns true only when a requested recovery destination reduces the horizontal squared
     * distance to home by more than a small margin.
     */
    public static boolean advancesTowardHome(class_243 current, class_243 home, class_243 destination) {
        if (current == null || home == null || destination == null) return false;
        // The 0.25 margin on squared distances rejects destinations that gain almost nothing, such
        // as one that merely keeps the current distance.
        return horizontalDistanceSquared(destination, home) + 0.25
                < horizontalDistanceSquared(current, home);
    }

    public static boolean outsideHorizontalRadius(class_243 position, class_243 center, double radius) {
        if (position == null || center == null) return false;
        // A non-finite or negative radius becomes 0, so any horizontal offset at all counts as
        // outside.
        double cleanRadius = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        return horizontalDistanceSquared(position, center) > cleanRadius * cleanRadius;
    }

    /** Projects a position horizontally onto the given radius around the centre when outside it. */
    public static class_243 clampToHorizontalRadius(class_243 position, class_243 center, double radius) {
        if (position == null || center == null) return position;
        double cleanRadius = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        double dx = DwEntityRuntimeAccess.x(position) - DwEntityRuntimeAccess.x(center);
        double dz = DwEntityRuntimeAccess.z(position) - DwEntityRuntimeAccess.z(center);
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Positions inside the radius, or so close to the centre that no direction exists, are
        // returned unchanged; otherwise the result keeps the position's height.
        if (distance <= cleanRadius || distance <= 1.0e-6) return position;
        return new class_243(
                DwEntityRuntimeAccess.x(center) + dx / distance * cleanRadius,
                DwEntityRuntimeAccess.y(position),
                DwEntityRuntimeAccess.z(center) + dz / distance * cleanRadius
        );
    }

    public static boolean sameHorizontalDestination(class_243 left, class_243 right) {
        // A squared threshold of 0.25 means within 0.5 units horizontally; heights are ignored and
        // null never matches.
        return left != null && right != null
                && horizontalDistanceSquared(left, right) < 0.25;
    }

    public static long decisionSeed(int entityId, long gameTick, int sequence) {
        // Entity id fills the high 32 bits and the tick is XORed in, while the sequence number
        // separates several decisions in the same tick.
        long combined = ((long) entityId << 32) ^ gameTick
                ^ GOLDEN_GAMMA * (sequence + 1L);
        return mix64(combined);
    }

    public static long arrivalPauseTicks(long seed) {
        return arrivalPauseTicks(seed, 20, 80);
    }

    public static long arrivalPauseTicks(long seed, int configuredMinimum, int configuredMaximum) {
        // Both bounds are clamped to 0..1200 and maximum is raised to minimum, so swapped bounds
        // collapse to the minimum. The default 20..80 gives 61 possible values, and floorMod keeps
        // the offset non-negative although mix64 can return a negative long.
        int minimum = Math.max(0, Math.min(1_200, configuredMinimum));
        int maximum = Math.max(minimum, Math.min(1_200, configuredMaximum));
        long span = (long) maximum - minimum + 1L;
        return minimum + Math.floorMod(mix64(seed), span);
    }

    private static double normalizedRadius(double configuredRadius) {
        // Non-finite radii become 32; others are clamped to 8..256.
        if (!Double.isFinite(configuredRadius)) return 32.0;
        return Math.max(MIN_ROAM_RADIUS, Math.min(256.0, configuredRadius));
    }

    /**
     * Ignores y, so height differences never affect leash or travel checks.
     */
    private static double horizontalDistanceSquared(class_243 left, class_243 right) {
        double dx = DwEntityRuntimeAccess.x(left) - DwEntityRuntimeAccess.x(right);
        double dz = DwEntityRuntimeAccess.z(left) - DwEntityRuntimeAccess.z(right);
        return dx * dx + dz * dz;
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1).
        return (value >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Xor-shift and odd-constant multiply steps spread each input bit over the whole result, so
     * neighbouring seeds give unrelated outputs.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
