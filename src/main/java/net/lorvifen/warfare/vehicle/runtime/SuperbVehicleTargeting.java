/*
 * Picks and keeps a combat target for an AI-driven vehicle and answers the firing-side question of
 * whether a shot is clear. updateTarget is the per-tick entry point: it reads and writes the
 * target fields of the shared SuperbVehicleAiState (targetUuid, pending target and its start tick,
 * retention and switch-lock ticks, next scan tick, last known position). Depending on
 * targetPriorityPolicy it runs either a fixed-order search (retaliation, current target, faction
 * defense, hearing, sight) or a scored search over all of those sources at once. Both paths share
 * the same validity, hostility, perception and line-of-sight checks. hasClearShot, the NPC-facing
 * vehicle lookups and aimPoint are used from outside this selection loop.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_7923;

public final class SuperbVehicleTargeting {
    /**
     * A candidate carrying this tag is reported to the selection policy the same way as an
     * instance of class_1569, through the last argument of allowsCandidate.
     */
    public static final String EXPLICIT_TARGET_TAG = "lorvifen_warfare_vehicle_target";
    /**
     * Joined with state.factionId to form the faction tag that isProtectedFriendly checks as its
     * legacy tag match.
     */
    public static final String FACTION_TAG_PREFIX = "lorvifen_faction:";

    /**
     * Maximum age of the recorded attacker, measured from recentDamageTick. With damage at tick
     * 1000, the attacker is still used at tick 1060 (age 60), while at tick 1061 the memory is
     * cleared.
     */
    private static final long DAMAGE_RETALIATION_MEMORY_TICKS = 60L;

    private SuperbVehicleTargeting() {
    }

    /**
     * Returns this tick's target or null. Fixed-wing retention is tried first, then the
     * custom-priority path. Otherwise the order is: damage retaliation, keep the valid current
     * target, keep a retained target, and finally a throttled scan whose pick must survive the
     * confirmation delay.
     */
    public static class_1297 updateTarget(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTick) {
        // Without a server level no UUID can be resolved, so only the transient target is cleared
        // and nothing is returned.
        if (!(vehicle.method_37908() instanceof class_3218 level)) {
            state.clearTransientTarget();
            return null;
        }
        // During an active attack run the fixed-wing controller decides whether the target stays.
        // If it refuses, the target is cleared and normal selection continues in this same tick.
        if (state.fixedWingAttack.active()) {
            class_1297 retained = resolveTarget(level, state);
            if (SuperbFixedWingAttackController.retain(vehicle, state, retained, gameTick)) {
                state.lastKnownTargetPosition = aimPoint(retained);
                return retained;
            }
            clearCurrentTarget(state);
        }
        if (state.targetPriorityPolicy.custom()) {
            return updateCustomPriorityTarget(vehicle, state, level, gameTick);
        }
        class_1297 current = resolveTarget(level, state);
        // Gives the current target 35% slack over engagementRange, so one drifting just outside is
        // not dropped. For example, an engagementRange of 40 keeps it out to 54.
        boolean currentValid = isValidTarget(vehicle, state, current, state.engagementRange * 1.35D);
        // Floor of 8 so that a zero or tiny acquisitionRange still lets a recent attacker be
        // found.
        double retaliationRange = Math.max(8.0D, state.acquisitionRange);
        TargetCandidate retaliation = retaliationCandidate(vehicle, state, retaliationRange, gameTick);
        if (retaliation != null) {
            class_1297 attacker = retaliation.entity();
            // Compares by identity first and then by UUID. The null check on current keeps the
            // UUID comparison from running on a missing target.
            boolean sameTarget = attacker == current || current != null && attacker.method_5667().equals(current.method_5667());
            if (SuperbVehicleTargetSwitchPolicy.maySwitch(
                    currentValid,
                    sameTarget,
                    gameTick,
                    state.targetSwitchLockUntilTick
            )) {
                state.targetUuid = attacker.method_5667();
                state.lastKnownTargetPosition = aimPoint(attacker);
                state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
                // Re-confirming the same valid attacker refreshes retention but does not extend
                // the switch lock. Only a real switch, or a replacement for an invalid target,
                // starts a new lock.
                if (!currentValid || !sameTarget) {
                    lockTargetSwitch(state, gameTick);
                }
                state.clearPendingTarget();
                // Recorded even though a target is returned, so the state shows that this pick
                // came from retaliation.
                state.lastFailureReason = "DAMAGE_RETALIATION";
                return attacker;
            }
        }
        if (currentValid) {
            state.lastKnownTargetPosition = aimPoint(current);
            state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
            state.clearPendingTarget();
            return current;
        }
        // An out-of-range or invalid target may still be kept within its retention window.
        // Retention is not refreshed here, so the target lapses once targetRetentionUntilTick
        // passes.
        if (retainedTargetAllowed(vehicle, state, current, gameTick)) {
            return current;
        }
        // Also resets the switch lock and the aim state, so the next acquisition starts fresh.
        clearCurrentTarget(state);
        if (gameTick < state.nextTargetScanTick) {
            return null;
        }
        // Scans run every 5 to 10 ticks, staggered per vehicle by method_5628. floorMod keeps the
        // offset in 0..5 even for a negative value: a value of 13 gives 1, so the next scan is 6
        // ticks later.
        state.nextTargetScanTick = gameTick + 5L + Math.floorMod(vehicle.method_5628(), 6);

        double range = Math.max(8.0D, state.acquisitionRange);
        // Sources are tried in a fixed order and the first hit wins: an attacker of a nearby ally,
        // then a heard source, then the nearest visible hostile.
        TargetCandidate selected = factionDefenseCandidate(vehicle, state, range);
        if (selected == null) {
            selected = hearingCandidate(level, vehicle, state, range, System.currentTimeMillis());
        }
        if (selected == null) {
            selected = visualCandidate(level, vehicle, state, range);
        }
        if (selected == null) {
            state.clearPendingTarget();
            return null;
        }
        UUID selectedId = selected.entity().method_5667();
        // A new candidate restarts the confirmation clock. The same candidate seen again keeps its
        // start tick, so the delay builds up across scans.
        if (!selectedId.equals(state.pendingTargetUuid)) {
            state.pendingTargetUuid = selectedId;
            state.pendingTargetSinceTick = gameTick;
        }
        // Passes the candidate's immediate flag together with the pending start tick and
        // detectionDelayTicks. Until this returns true, nothing is acquired.
        if (!SuperbVehiclePerceptionPolicy.confirmed(
                state.pendingTargetSinceTick,
                gameTick,
                state.detectionDelayTicks,
                selected.immediate()
        )) {
            state.lastFailureReason = "TARGET_CONFIRMING";
            return null;
        }
        state.targetUuid = selectedId;
        state.lastKnownTargetPosition = aimPoint(selected.entity());
        state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
        // A fresh acquisition always starts a switch lock, so a rival candidate cannot take over
        // on the next scan.
        lockTargetSwitch(state, gameTick);
        state.clearPendingTarget();
        return selected.entity();
    }

    /**
     * Scored selection. Every source adds evidence for its entity into a map keyed by UUID.
     * Candidates that pass the filters are scored by the policy, and a different winner must beat
     * the current target through policy.shouldSwitch as well as pass the switch lock and
     * confirmation.
     */
    private static class_1297 updateCustomPriorityTarget(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_3218 level,
            long gameTick
    ) {
        double range = Math.max(8.0D, state.acquisitionRange);
        class_1297 current = resolveTarget(level, state);
        // The current target is kept only within 1.5 times the acquisition range, while still
        // hostile, and while some weapon can engage it. Otherwise current becomes null for the
        // rest of the method.
        boolean currentValid = isValidTarget(vehicle, state, current, range * 1.50D)
                && isHostileCandidate(vehicle, state, current)
                && SuperbVehicleWeaponController.hasUsableWeaponForTarget(vehicle, state, current, gameTick);
        if (!currentValid) {
            current = null;
            clearCurrentTarget(state);
        }
        // Between scans the current target (possibly null) is returned without re-scoring.
        if (gameTick < state.nextTargetScanTick) {
            return current;
        }
        state.nextTargetScanTick = gameTick + 5L + Math.floorMod(vehicle.method_5628(), 6);

        // Keying by UUID merges an entity reported by several sources into one entry.
        // LinkedHashMap keeps the order in which entries were added.
        Map<UUID, TargetEvidence> candidates = new LinkedHashMap<>();
        if (current != null) {
            // The kept current target enters with immediate and current set.
            addEvidence(candidates, current, true, false, true);
        }
        // The retaliation flag set here lets this entry skip the hostility test in the filter
        // below.
        class_1297 retaliation = state.damageAlertEnabled ? retaliationTarget(vehicle, state, range, gameTick) : null;
        if (retaliation != null) {
            addEvidence(candidates, retaliation, true, true, retaliation == current);
        }
        TargetCandidate defense = factionDefenseCandidate(vehicle, state, range);
        if (defense != null) {
            addEvidence(candidates, defense.entity(), true, false, defense.entity() == current);
        }
        TargetCandidate heard = hearingCandidate(level, vehicle, state, range, System.currentTimeMillis());
        if (heard != null) {
            addEvidence(candidates, heard.entity(), heard.immediate(), false, heard.entity() == current);
        }
        for (class_1297 visible : visualCandidates(level, vehicle, state, range)) {
            // Only a visible candidate within closeDetectionDistance counts as immediate. Farther
            // visible ones must wait out the confirmation delay.
            boolean close = state.closeDetectionEnabled
                    && distanceSquared(vehicle, visible)
                    <= state.closeDetectionDistance * state.closeDetectionDistance;
            addEvidence(candidates, visible, close, false, visible == current);
        }

        SuperbVehicleTargetPriorityPolicy policy = state.targetPriorityPolicy;
        // Memoized, so the weapon map and the usable-weapon check run at most once per scan, and
        // only if some candidate passes the earlier filter terms. The result does not depend on
        // the candidate, so it keeps either all or none of them.
        Supplier<Map<String, GunData>> weaponMap = Suppliers.memoize(vehicle::getGunDataMap);
        Supplier<Boolean> usableWeapons = Suppliers.memoize(() -> SuperbVehicleWeaponController.hasUsableWeapon(vehicle, state, weaponMap.get()));
        // min over a reversed score comparator yields the highest score. Ties go to the smaller
        // squared distance, then to the smaller method_5628 value.
        ScoredTargetCandidate selected = candidates.values().stream()
                .filter(candidate -> isValidTarget(vehicle, state, candidate.entity(), range)
                        && (candidate.retaliation() || isHostileCandidate(vehicle, state, candidate.entity()))
                        && usableWeapons.get())
                .map(candidate -> scoreCandidate(vehicle, policy, candidate, range))
                .min(Comparator
                        .comparingDouble(ScoredTargetCandidate::score).reversed()
                        .thenComparingDouble(ScoredTargetCandidate::distanceSquared)
                        .thenComparingInt(candidate -> candidate.entity().method_5628()))
                .orElse(null);
        if (selected == null) {
            state.clearPendingTarget();
            // With nothing selectable the retention rule decides. A current target nulled above
            // cannot be retained.
            return retainedTargetAllowed(vehicle, state, current, gameTick) ? current : null;
        }
        if (current != null && selected.entity() != current) {
            // While the switch lock runs, the current target stays and its retention is refreshed.
            if (!SuperbVehicleTargetSwitchPolicy.maySwitch(true, false, gameTick, state.targetSwitchLockUntilTick)) {
                state.clearPendingTarget();
                state.lastKnownTargetPosition = aimPoint(current);
                state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
                return current;
            }
            // The current target's score is recomputed from its merged evidence. Missing evidence
            // counts as negative infinity.
            TargetEvidence currentEvidence = candidates.get(current.method_5667());
            double currentScore = currentEvidence == null
                    ? Double.NEGATIVE_INFINITY
                    : scoreCandidate(vehicle, policy, currentEvidence, range).score();
            // The policy decides whether the gain is enough to switch. If not, the current target
            // is kept as in the lock case.
            if (!policy.shouldSwitch(currentScore, selected.score())) {
                state.clearPendingTarget();
                state.lastKnownTargetPosition = aimPoint(current);
                state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
                return current;
            }
        }
        // The winner is already the target, so only position and retention are refreshed. No new
        // lock is started.
        if (selected.entity() == current) {
            state.clearPendingTarget();
            state.lastKnownTargetPosition = aimPoint(current);
            state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
            return current;
        }
        UUID selectedId = selected.entity().method_5667();
        if (!selectedId.equals(state.pendingTargetUuid)) {
            state.pendingTargetUuid = selectedId;
            state.pendingTargetSinceTick = gameTick;
        }
        if (!SuperbVehiclePerceptionPolicy.confirmed(
                state.pendingTargetSinceTick,
                gameTick,
                state.detectionDelayTicks,
                selected.immediate()
        )) {
            state.lastFailureReason = "TARGET_CONFIRMING";
            // Unlike the default path, an unconfirmed challenger leaves the existing target in
            // place instead of returning null.
            return current;
        }
        state.targetUuid = selectedId;
        state.lastKnownTargetPosition = aimPoint(selected.entity());
        state.targetRetentionUntilTick = gameTick + state.targetRetentionTicks;
        lockTargetSwitch(state, gameTick);
        state.clearPendingTarget();
        return selected.entity();
    }

    /**
     * Returns an unmodifiable copy of every valid, hostile and visually perceived entity in the
     * inflated box, in no particular order.
     */
    private static List<class_1297> visualCandidates(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            double range
    ) {
        return List.copyOf(DwEntityRuntimeAccess.entitiesOfClass(
                level,
                class_1297.class,
                DwEntityRuntimeAccess.inflate(vehicle.method_5829(), range),
                candidate -> isValidTarget(vehicle, state, candidate, range)
                        && isHostileCandidate(vehicle, state, candidate)
                        && visuallyPerceived(vehicle, state, candidate)
        ));
    }

    /**
     * Null entities are ignored. When an entry merges, the immediate, retaliation and current
     * flags are ORed, while the entity and kind of the first entry are kept. classify still runs
     * on every call.
     */
    private static void addEvidence(
            Map<UUID, TargetEvidence> candidates,
            class_1297 entity,
            boolean immediate,
            boolean retaliation,
            boolean current
    ) {
        if (entity == null) {
            return;
        }
        candidates.merge(
                entity.method_5667(),
                new TargetEvidence(
                        entity,
                        immediate,
                        retaliation,
                        current,
                        SuperbVehicleTargetClassifier.classify(entity)
                ),
                (left, right) -> new TargetEvidence(
                        left.entity(),
                        left.immediate() || right.immediate(),
                        left.retaliation() || right.retaliation(),
                        left.current() || right.current(),
                        left.kind()
                )
        );
    }

    /**
     * The policy receives the real distance, computed with sqrt. The squared distance is kept only
     * for tie-breaking.
     */
    private static ScoredTargetCandidate scoreCandidate(
            VehicleEntity vehicle,
            SuperbVehicleTargetPriorityPolicy policy,
            TargetEvidence candidate,
            double range
    ) {
        double distanceSquared = distanceSquared(vehicle, candidate.entity());
        double score = policy.score(
                candidate.kind(),
                Math.sqrt(distanceSquared),
                range,
                candidate.retaliation(),
                candidate.current()
        );
        return new ScoredTargetCandidate(candidate.entity(), candidate.immediate(), score, distanceSquared);
    }

    /**
     * Returns the nearest perceived hostile. It is immediate only inside close detection: with
     * closeDetectionDistance 6, a candidate at 5 gives 25 <= 36, so it is immediate.
     */
    private static TargetCandidate visualCandidate(class_3218 level, VehicleEntity vehicle, SuperbVehicleAiState state, double range) {
        class_238 search = DwEntityRuntimeAccess.inflate(vehicle.method_5829(), range);
        class_1297 selected = DwEntityRuntimeAccess.entitiesOfClass(
                        level,
                        class_1297.class,
                        search,
                        candidate -> isValidTarget(vehicle, state, candidate, range)
                                && isHostileCandidate(vehicle, state, candidate)
                                && visuallyPerceived(vehicle, state, candidate)
                ).stream()
                .min(Comparator.comparingDouble(candidate -> distanceSquared(vehicle, candidate)))
                .orElse(null);
        if (selected == null) {
            return null;
        }
        boolean close = state.closeDetectionEnabled
                && distanceSquared(vehicle, selected)
                <= state.closeDetectionDistance * state.closeDetectionDistance;
        return new TargetCandidate(selected, close);
    }

    /**
     * A recent attacker, when damage alerts are on, is always immediate, so it never waits on the
     * confirmation delay.
     */
    private static TargetCandidate retaliationCandidate(VehicleEntity vehicle, SuperbVehicleAiState state, double range, long gameTick) {
        if (!state.damageAlertEnabled) {
            return null;
        }
        class_1297 retaliatory = retaliationTarget(vehicle, state, range, gameTick);
        return retaliatory == null ? null : new TargetCandidate(retaliatory, true);
    }

    /**
     * Requires faction defense to be enabled and either a faction id or a DNPC crew. The radius is
     * clamped to at least 1 and at most acquisitionRange: a radius of 0 becomes 1, and a radius of
     * 100 with an acquisition range of 48 becomes 48.
     */
    private static TargetCandidate factionDefenseCandidate(VehicleEntity vehicle, SuperbVehicleAiState state, double acquisitionRange) {
        if (!state.factionDefenseEnabled
                || (state.factionId.isBlank() && !SuperbVehicleFactionCatalog.hasDnpcCrew(vehicle))
                || !(vehicle.method_37908() instanceof class_3218 level)) {
            return null;
        }
        double radius = Math.min(acquisitionRange, Math.max(1.0D, state.factionDefenseRadius));
        class_238 search = DwEntityRuntimeAccess.inflate(vehicle.method_5829(), radius);
        // Looks at friendly entities other than the vehicle itself and maps each through
        // method_6065. Null results are dropped by isValidTarget, and the nearest remaining
        // hostile is returned as immediate.
        return DwEntityRuntimeAccess.entitiesOfClass(
                        level,
                        class_1309.class,
                        search,
                        ally -> !ally.method_5667().equals(vehicle.method_5667())
                                && SuperbVehicleFactionCatalog.isFriendly(vehicle, state, ally)
                )
                .stream()
                .map(class_1309::method_6065)
                .filter(attacker -> isValidTarget(vehicle, state, attacker, acquisitionRange)
                        && isHostileCandidate(vehicle, state, attacker))
                .min(Comparator.comparingDouble(attacker -> distanceSquared(vehicle, attacker)))
                .map(attacker -> new TargetCandidate(attacker, true))
                .orElse(null);
    }

    /**
     * Chooses the best-scoring heard source among recent stimuli. Nothing is heard when sound
     * detection is off or every sound range is zero or less.
     */
    private static TargetCandidate hearingCandidate(
            class_3218 level,
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            double acquisitionRange,
            long now
    ) {
        if (!state.soundDetectionEnabled) {
            return null;
        }
        // The query radius is the largest of the four sound ranges, capped by acquisitionRange.
        double maximumRange = Math.min(acquisitionRange, Math.max(
                Math.max(state.soundGunshotRange, state.soundReloadRange),
                Math.max(state.soundBlockBreakRange, state.soundBlockPlaceRange)
        ));
        if (maximumRange <= 0.0D) {
            return null;
        }
        TargetCandidate best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (TaczNpcFireMod.VehicleHearingStimulus stimulus : TaczNpcFireMod.vehicleHearingStimuli(
                level,
                vehicle.method_23317(),
                vehicle.method_23318(),
                vehicle.method_23321(),
                maximumRange,
                now
        )) {
            // Skips stimuli the vehicle produced itself.
            if (stimulus.sourceEntityId() == vehicle.method_5628()) {
                continue;
            }
            class_1297 source = level.method_8469(stimulus.sourceEntityId());
            if (!supportedCombatTarget(source)
                    || !isValidTarget(vehicle, state, source, acquisitionRange)
                    || !isHostileCandidate(vehicle, state, source)) {
                continue;
            }
            // Looks up the allowed range for this stimulus type from the four configured ranges,
            // using the type codes 0, 1 and 2 passed in order. A range of zero or less, or a
            // source beyond it, is skipped.
            double allowedRange = SuperbVehiclePerceptionPolicy.hearingRange(
                    stimulus.type(),
                    0,
                    1,
                    2,
                    state.soundGunshotRange,
                    state.soundReloadRange,
                    state.soundBlockBreakRange,
                    state.soundBlockPlaceRange
            );
            double distanceSquared = distanceSquared(vehicle, source);
            if (allowedRange <= 0.0D || distanceSquared > allowedRange * allowedRange) {
                continue;
            }
            // Type 0 is a gunshot: it weighs more and is confirmed immediately.
            double score = 1.0D - Math.sqrt(distanceSquared) / allowedRange
                    + (stimulus.type() == 0 ? 2.0D : 0.0D)
                    + Math.max(0.0D, 1.0D - (now - stimulus.createdAtMs()) / 3000.0D);
            // The score adds nearness as a 0..1 fraction, the type bonus, and a freshness term
            // that decays to 0 over 3000 ms. For a gunshot at 10 of an allowed 40 that is 1500 ms
            // old: 0.75 + 2 + 0.5 = 3.25. Strict > keeps the first of equal scores.
            if (score > bestScore) {
                bestScore = score;
                best = new TargetCandidate(source, stimulus.type() == 0);
            }
        }
        return best;
    }

    /**
     * Both the facing-angle test and a line of sight are required.
     */
    private static boolean visuallyPerceived(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        double deltaX = candidate.method_23317() - vehicle.method_23317();
        double deltaZ = candidate.method_23321() - vehicle.method_23321();
        double distanceSquared = distanceSquared(vehicle, candidate);
        return SuperbVehiclePerceptionPolicy.visibleByAngle(
                vehicle.method_36454(),
                deltaX,
                deltaZ,
                distanceSquared,
                state.awarenessFovDegrees,
                state.closeDetectionEnabled,
                state.closeDetectionDistance
        ) && hasVisualLine(vehicle, candidate);
    }

    /**
     * Casts a ray from the vehicle's box center to the candidate's center. The line counts as
     * clear when the hit type is field_1333, or when the hit lies within 0.5 of the end point
     * (0.25 squared).
     */
    private static boolean hasVisualLine(VehicleEntity vehicle, class_1297 candidate) {
        if (!(vehicle.method_37908() instanceof class_3218 level)) {
            return false;
        }
        class_243 start = DwEntityRuntimeAccess.center(vehicle.method_5829());
        class_243 end = aimPoint(candidate);
        class_239 result = level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, vehicle));
        return DwEntityRuntimeAccess.hitType(result) == class_239.class_240.field_1333
                || DwEntityRuntimeAccess.distanceSquared(DwEntityRuntimeAccess.hitLocation(result), end) <= 0.25D;
    }

    /**
     * Retention requires the retention window to still be open and the target to be within 1.5
     * times acquisitionRange. The 2.25 factor is 1.5 squared, so an acquisition range of 40 gives
     * 60, or 3600 squared.
     */
    private static boolean retainedTargetAllowed(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 current, long gameTick) {
        return current != null
                && isValidTarget(vehicle, state, current, state.acquisitionRange * 1.50D)
                && isHostileCandidate(vehicle, state, current)
                && gameTick <= state.targetRetentionUntilTick
                && distanceSquared(vehicle, current) <= state.acquisitionRange * state.acquisitionRange * 2.25D;
    }

    /**
     * Clearing lastSafeToFire and aim stability with the target keeps firing state from carrying
     * over to the next target.
     */
    private static void clearCurrentTarget(SuperbVehicleAiState state) {
        state.targetUuid = null;
        state.lastKnownTargetPosition = null;
        state.targetRetentionUntilTick = 0L;
        state.targetSwitchLockUntilTick = 0L;
        state.lastSafeToFire = false;
        state.resetAimStability();
    }

    /**
     * The lock end tick is derived by the switch policy from the current tick and
     * targetRetentionTicks.
     */
    private static void lockTargetSwitch(SuperbVehicleAiState state, long gameTick) {
        state.targetSwitchLockUntilTick = SuperbVehicleTargetSwitchPolicy.nextSwitchTick(
                gameTick,
                state.targetRetentionTicks
        );
    }

    /**
     * Returns false when blocks stand between muzzle and aim point. With friendly-fire protection
     * on, it also returns false when a protected friendly lies close to the line. Missing inputs
     * or a non-server level give false.
     */
    public static boolean hasClearShot(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            class_243 muzzle,
            class_243 aimPoint
    ) {
        if (!(vehicle.method_37908() instanceof class_3218 level) || target == null || muzzle == null || aimPoint == null) {
            return false;
        }
        class_239 blockHit = level.method_17742(new class_3959(muzzle, aimPoint, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, vehicle));
        // Blocks only when the hit is more than 0.25 nearer than the aim point. With the aim point
        // at 20, a hit at 19.8 gives 20.05, which is not < 20, so the shot is allowed; a hit at 10
        // blocks it.
        if (DwEntityRuntimeAccess.hitType(blockHit) != class_239.class_240.field_1333
                && Math.sqrt(DwEntityRuntimeAccess.distanceSquared(DwEntityRuntimeAccess.hitLocation(blockHit), muzzle)) + 0.25D
                < Math.sqrt(DwEntityRuntimeAccess.distanceSquared(aimPoint, muzzle))) {
            return false;
        }
        if (!state.friendlyFireProtection) {
            return true;
        }
        int segments = VehicleFireCorridor.segmentCount(muzzle, aimPoint);
        // An identity set makes an entity seen in several overlapping segment boxes be examined
        // only once.
        Set<class_1297> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int segment = 0; segment < segments; segment++) {
            class_238 corridor = VehicleFireCorridor.segmentBounds(muzzle, aimPoint, segment, segments);
            List<class_1297> nearby = DwEntityRuntimeAccess.entitiesOfClass(level, class_1297.class, corridor, entity ->
                    entity != vehicle
                            && entity != target
                            && entity.method_5805()
                            && supportedCombatTarget(entity)
                            && checked.add(entity)
                            && isProtectedFriendly(vehicle, state, entity));
            for (class_1297 friendly : nearby) {
                // 1.5625 is 1.25 squared, so a friendly whose center is within 1.25 of the firing
                // line blocks the shot.
                if (distanceSquaredToSegment(aimPoint(friendly), muzzle, aimPoint) < 1.5625D) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The cast selects the class_1297 overload, so both share one implementation.
     */
    public static class_243 aimPoint(class_1309 entity) {
        return aimPoint((class_1297) entity);
    }

    /**
     * Uses the center of the entity's method_5829 box. A null entity gives null.
     */
    public static class_243 aimPoint(class_1297 entity) {
        return entity == null ? null : DwEntityRuntimeAccess.center(entity.method_5829());
    }

    /**
     * Returns the nearest vehicle that is hostile to the NPC. The range is clamped to 4..256, so a
     * range of 1000 searches 256. The box query is followed by an exact squared-distance check.
     */
    public static class_1297 findHostileVehicleForNpc(class_1309 npc, double range) {
        if (npc == null || !(npc.method_37908() instanceof class_3218 level)) {
            return null;
        }
        double cleanRange = Math.max(4.0D, Math.min(256.0D, range));
        class_238 search = DwEntityRuntimeAccess.inflate(npc.method_5829(), cleanRange);
        return DwEntityRuntimeAccess.entitiesOfClass(level, VehicleEntity.class, search, vehicle ->
                        isHostileVehicleForNpc(npc, vehicle)
                                && distanceSquared(npc, vehicle) <= cleanRange * cleanRange)
                .stream()
                .min(Comparator.comparingDouble(vehicle -> distanceSquared(npc, vehicle)))
                .orElse(null);
    }

    /**
     * A vehicle counts only when it is not a wreck, is in the same level, has its AI enabled with
     * a mode other than OFF, and its faction is hostile to the NPC.
     */
    public static boolean isHostileVehicleForNpc(class_1309 npc, class_1297 candidate) {
        if (npc == null || !(candidate instanceof VehicleEntity vehicle) || vehicle.isWreck()
                || vehicle.method_37908() != npc.method_37908()) {
            return false;
        }
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        return state.enabled
                && state.mode != SuperbVehicleAiMode.OFF
                && SuperbVehicleFactionCatalog.isNpcHostileToVehicle(npc, state.factionId);
    }

    /**
     * Null and the vehicle itself count as protected, so they can never be chosen. A same-faction
     * entity matched by include tags loses protection unless it is the owner or shares the
     * vehicle's scoreboard team.
     */
    public static boolean isProtectedFriendly(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        if (candidate == null || candidate == vehicle) {
            return true;
        }
        SuperbVehicleTargetRelationPolicy.FactionRelation factionRelation =
                SuperbVehicleFactionCatalog.relation(vehicle, state, candidate);
        boolean ownerMatch = state.ownerUuid != null && state.ownerUuid.equals(candidate.method_5667());
        boolean sameScoreboardTeam = vehicle.method_5722(candidate);
        boolean legacyFactionTagMatch = !state.factionId.isBlank()
                && candidate.method_5752().contains(FACTION_TAG_PREFIX + state.factionId);
        if (!ownerMatch && !sameScoreboardTeam && isSameFactionTaggedTarget(vehicle, state, candidate)) {
            return false;
        }
        return SuperbVehicleTargetRelationPolicy.isProtectedFriendly(
                factionRelation,
                ownerMatch,
                sameScoreboardTeam,
                legacyFactionTagMatch
        );
    }

    /**
     * A null UUID, or an entity of a type outside supportedCombatTarget, resolves to null.
     */
    private static class_1297 resolveTarget(class_3218 level, SuperbVehicleAiState state) {
        if (state.targetUuid == null) {
            return null;
        }
        class_1297 entity = level.method_14190(state.targetUuid);
        return supportedCombatTarget(entity) ? entity : null;
    }

    /**
     * Stale memory is cleared as a side effect. The age is clamped at 0 when recentDamageTick lies
     * ahead of gameTick. Only validity is checked here, not hostility.
     */
    private static class_1297 retaliationTarget(VehicleEntity vehicle, SuperbVehicleAiState state, double range, long gameTick) {
        if (!(vehicle.method_37908() instanceof class_3218 level) || state.recentDamageAttackerUuid == null) {
            return null;
        }
        long age = Math.max(0L, gameTick - state.recentDamageTick);
        if (age > DAMAGE_RETALIATION_MEMORY_TICKS) {
            state.clearDamageAttacker();
            return null;
        }
        class_1297 attacker = level.method_14190(state.recentDamageAttackerUuid);
        if (!isValidTarget(vehicle, state, attacker, range)) {
            return null;
        }
        return attacker;
    }

    /**
     * Package-level access to the combined validity and hostility test for other controllers.
     */
    static boolean validAttackTarget(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, double range) {
        return isValidTarget(vehicle, state, target, range) && isHostileCandidate(vehicle, state, target);
    }

    /**
     * Package-level access to the same line-of-sight test used for perception.
     */
    static boolean attackVisualLine(VehicleEntity vehicle, class_1297 target) {
        return hasVisualLine(vehicle, target);
    }

    /**
     * The null check comes first so the later checks can dereference the candidate. The range test
     * runs last. Any protected friendly fails, whatever its distance.
     */
    private static boolean isValidTarget(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate, double range) {
        return candidate != null
                && GimmickSimulationRuntime.sameRun(vehicle, candidate)
                && candidate != vehicle
                && supportedCombatTarget(candidate)
                && candidate.method_5805()
                && !candidate.method_7325()
                && candidate.method_37908() == vehicle.method_37908()
                && !state.targetPolicy.hasRejectedTag(candidate.method_5752())
                && !isProtectedFriendly(vehicle, state, candidate)
                && distanceSquared(vehicle, candidate) <= range * range;
    }

    /**
     * The selection policy gets whether selectors are configured, whether this candidate matches
     * them, faction hostility, the same-faction tag case, and whether it is a class_1569 instance
     * or carries EXPLICIT_TARGET_TAG. Rejected tags fail before any of that.
     */
    private static boolean isHostileCandidate(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        if (candidate == null || state.targetPolicy.hasRejectedTag(candidate.method_5752())) {
            return false;
        }
        boolean factionHostile = SuperbVehicleFactionCatalog.isHostile(vehicle, state, candidate);
        boolean selectorMatches = state.targetPolicy.matchesSelector(entityTypeId(candidate), candidate.method_5752());
        return SuperbVehicleTargetSelectionPolicy.allowsCandidate(
                state.targetPolicy.selectorsConfigured(),
                selectorMatches,
                factionHostile,
                isSameFactionTaggedTarget(vehicle, state, candidate),
                candidate instanceof class_1569 || candidate.method_5752().contains(EXPLICIT_TARGET_TAG)
        );
    }

    /**
     * All of the following must hold: the policy allows attacking the same faction by tag, an
     * include tag matches, and the catalog reports the same faction.
     */
    private static boolean isSameFactionTaggedTarget(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        return state != null
                && candidate != null
                && state.targetPolicy.tagsAttackSameFaction()
                && state.targetPolicy.matchesIncludeTag(candidate.method_5752())
                && SuperbVehicleFactionCatalog.isSameFaction(vehicle, state, candidate);
    }

    /**
     * Registry id string of the entity's type, or an empty string when there is no candidate or no
     * key.
     */
    private static String entityTypeId(class_1297 candidate) {
        if (candidate == null) {
            return "";
        }
        class_2960 key = class_7923.field_41177.method_10221(candidate.method_5864());
        return key == null ? "" : key.toString();
    }

    /**
     * Only class_1309 instances and vehicles that are not wrecks count as combat targets.
     */
    private static boolean supportedCombatTarget(class_1297 candidate) {
        return candidate instanceof class_1309 || candidate instanceof VehicleEntity vehicle && !vehicle.isWreck();
    }

    /**
     * Squared distance between entity positions (method_23317, method_23318, method_23321), not
     * box centers. It avoids sqrt for range comparisons.
     */
    private static double distanceSquared(class_1297 left, class_1297 right) {
        double x = left.method_23317() - right.method_23317();
        double y = left.method_23318() - right.method_23318();
        double z = left.method_23321() - right.method_23321();
        return x * x + y * y + z * z;
    }

    /**
     * Projects the point onto the segment and clamps t to [0, 1]. A degenerate segment (length
     * squared ≤ 1e-9) uses the start point. For a start of (0,0,0), an end of (10,0,0) and a point
     * of (5,1,0), t is 0.5 and the result is 1.
     */
    private static double distanceSquaredToSegment(class_243 point, class_243 start, class_243 end) {
        double abX = DwEntityRuntimeAccess.x(end) - DwEntityRuntimeAccess.x(start);
        double abY = DwEntityRuntimeAccess.y(end) - DwEntityRuntimeAccess.y(start);
        double abZ = DwEntityRuntimeAccess.z(end) - DwEntityRuntimeAccess.z(start);
        double apX = DwEntityRuntimeAccess.x(point) - DwEntityRuntimeAccess.x(start);
        double apY = DwEntityRuntimeAccess.y(point) - DwEntityRuntimeAccess.y(start);
        double apZ = DwEntityRuntimeAccess.z(point) - DwEntityRuntimeAccess.z(start);
        double denominator = abX * abX + abY * abY + abZ * abZ;
        double t = denominator <= 1.0E-9D
                ? 0.0D
                : (apX * abX + apY * abY + apZ * abZ) / denominator;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double dx = DwEntityRuntimeAccess.x(point) - (DwEntityRuntimeAccess.x(start) + abX * t);
        double dy = DwEntityRuntimeAccess.y(point) - (DwEntityRuntimeAccess.y(start) + abY * t);
        double dz = DwEntityRuntimeAccess.z(point) - (DwEntityRuntimeAccess.z(start) + abZ * t);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A candidate plus whether it may skip the confirmation delay.
     */
    private record TargetCandidate(class_1297 entity, boolean immediate) {
    }

    /**
     * Merged evidence for one entity from all sources, with its classified kind used in scoring.
     */
    private record TargetEvidence(
            class_1297 entity,
            boolean immediate,
            boolean retaliation,
            boolean current,
            SuperbVehicleWeaponRule.TargetKind kind
    ) {
    }

    /**
     * A candidate with its policy score and squared distance, used for ranking and tie-breaks.
     */
    private record ScoredTargetCandidate(
            class_1297 entity,
            boolean immediate,
            double score,
            double distanceSquared
    ) {
    }
}
