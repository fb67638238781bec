/*
 * Turns per-weapon range checks against a target into one engagement verdict, then answers a few
 * movement questions from that verdict. Callers build one Candidate per weapon and pass the list
 * to assess. The resulting Assessment feeds shouldResumeAutonomy and
 * shouldContinueAreaPatrolAfterCombatHold, while statusAllowsMovementCandidate screens a status
 * string on its own. Every member is static and no state is kept between calls.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.List;

final class SuperbVehicleWeaponEngagementPolicy {
    private SuperbVehicleWeaponEngagementPolicy() {
    }

    enum Relation { IN_RANGE, TOO_CLOSE, TOO_FAR, NO_USABLE_WEAPON }

    /**
     * The compact constructor clamps bad input instead of rejecting it: a null relation becomes
     * NO_USABLE_WEAPON, a NaN, infinite or negative distance becomes 0, and the weight is clamped
     * to 0..100, so 150 becomes 100.
     */
    record Candidate(Relation relation, double recommendedDistance, int preferenceWeight) {
        Candidate {
            relation = relation == null ? Relation.NO_USABLE_WEAPON : relation;
            recommendedDistance = Double.isFinite(recommendedDistance) ? Math.max(0.0D, recommendedDistance) : 0.0D;
            preferenceWeight = Math.max(0, Math.min(100, preferenceWeight));
        }
    }

    record Assessment(Relation relation, double recommendedDistance, boolean allUsableWeaponsTooClose) {
        Assessment {
            relation = relation == null ? Relation.NO_USABLE_WEAPON : relation;
            recommendedDistance = Double.isFinite(recommendedDistance)
                    ? Math.max(0.0D, recommendedDistance) : 0.0D;
            // The all-too-close flag survives only with a TOO_CLOSE relation, so an IN_RANGE or
            // TOO_FAR assessment never carries it.
            allUsableWeaponsTooClose = allUsableWeaponsTooClose
                    && relation == Relation.TOO_CLOSE;
        }

        Assessment(Relation relation, double recommendedDistance) {
            this(relation, recommendedDistance, false);
        }
    }

    /**
     * The first pass returns IN_RANGE with distance 0 at the first usable in-range candidate,
     * without looking at later entries; otherwise the second pass picks among TOO_CLOSE and
     * TOO_FAR ones. A null list, an empty list or a list holding only nulls or unusable entries
     * gives NO_USABLE_WEAPON.
     */
    static Assessment assess(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return new Assessment(Relation.NO_USABLE_WEAPON, 0.0D);
        }
        boolean hasUsableWeapon = false;
        boolean allUsableWeaponsTooClose = true;
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.relation() == Relation.NO_USABLE_WEAPON) continue;
            hasUsableWeapon = true;
            if (candidate.relation() != Relation.TOO_CLOSE) {
                allUsableWeaponsTooClose = false;
            }
            if (candidate.relation() == Relation.IN_RANGE) {
                return new Assessment(Relation.IN_RANGE, 0.0D);
            }
        }
        // True only if at least one usable weapon exists and each usable one was TOO_CLOSE; in
        // that case the selection below is necessarily TOO_CLOSE too.
        allUsableWeaponsTooClose = hasUsableWeapon && allUsableWeaponsTooClose;
        // Prefer higher weight, then TOO_CLOSE over TOO_FAR, then the shorter recommended distance.
        Candidate selected = null;
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.relation() == Relation.IN_RANGE
                    || candidate.relation() == Relation.NO_USABLE_WEAPON) continue;
            // Example: a TOO_FAR weight 50 at 20 is replaced by a TOO_CLOSE weight 50 at 5, which
            // is then replaced by a TOO_FAR weight 60 at 30. At equal weight a TOO_FAR never
            // displaces a TOO_CLOSE, and a full tie keeps the earlier entry.
            if (selected == null
                    || candidate.preferenceWeight() > selected.preferenceWeight()
                    || candidate.preferenceWeight() == selected.preferenceWeight()
                    && candidate.relation() == Relation.TOO_CLOSE
                    && selected.relation() == Relation.TOO_FAR
                    || candidate.preferenceWeight() == selected.preferenceWeight()
                    && candidate.relation() == selected.relation()
                    && candidate.recommendedDistance() < selected.recommendedDistance()) {
                selected = candidate;
            }
        }
        return selected == null
                ? new Assessment(Relation.NO_USABLE_WEAPON, 0.0D)
                : new Assessment(
                        selected.relation(),
                        selected.recommendedDistance(),
                        allUsableWeaponsTooClose);
    }

    static boolean shouldResumeAutonomy(Assessment assessment) {
        // A null assessment is treated the same as having no usable weapon.
        return assessment == null || assessment.relation() == Relation.NO_USABLE_WEAPON;
    }

    static boolean shouldContinueAreaPatrolAfterCombatHold(
            SuperbVehicleAiMode mode, Assessment assessment) {
        return (mode == SuperbVehicleAiMode.AREA_PATROL
                || mode == SuperbVehicleAiMode.WANDER)
                && assessment != null
                && assessment.relation() == Relation.IN_RANGE;
    }

    static boolean statusAllowsMovementCandidate(String status) {
        if (status == null || status.isBlank()) return true;
        String normalized = status.trim();
        // Matching is exact and case-sensitive after trimming, so " NO_AMMO " blocks movement but
        // "no_ammo" does not; only these seven values block, and anything else, including null or
        // blank, allows it.
        return !(normalized.equals("TURRET_DAMAGED")
                || normalized.equals("ENGINE_FAILURE_EVACUATION")
                || normalized.equals("CREW_EVACUATED")
                || normalized.equals("DISABLED")
                || normalized.equals("CREW_REQUIRED")
                || normalized.equals("NO_AMMO")
                || normalized.equals("DW_NO_AMMO"));
    }
}
