/*
 * Runs a vehicle's AI weapons for one game tick against one target. It filters the vehicle's gun
 * map into candidates and picks which of them may fire. It then turns the primary turret and the
 * passenger station toward the aim point, and takes each chosen weapon through aim, line-of-sight,
 * safe-distance, cooldown, burst, ammunition and fire-preparation gates before shooting through
 * the native gun data. Each weapon ends the tick with a status string in the AI state's
 * lastWeaponStatuses, and the joined statuses become lastFailureReason; stopAiming resets
 * channels, fire states and selection when nothing can engage. tick borrows a scratch Workspace
 * stored on the state, and package-level helpers let movement code ask whether any weapon is
 * usable and whether to close in or back away.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.runtime.DwCombatEffects;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRangeProfile;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.lorvifen.warfare.vehicle.network.SuperbVehicleAiPackets;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_6335;

import org.joml.Vector4d;

public final class SuperbVehicleWeaponController {
    /**
     * True only when a mod with the id "superbaddon" is loaded, and false when ModList.get()
     * returns null; it is read once at class load, and fireNativeWeapon then passes the vehicle as
     * the shooting entity for every shot, not just bombs.
     */
    private static final boolean SHELL_EJECTION_CONTEXT = ModList.get() != null
            && ModList.get().isLoaded("superbaddon");
    /**
     * The largest angle allowed between a weapon's actual shoot vector and the desired direction
     * before it may fire. It also drives the stable-tick counter in tickMount and is the margin
     * passed to the pitch envelope.
     */
    private static final double AIM_TOLERANCE_DEGREES = 4.0;
    /**
     * angle() returns radians, so comparisons use this form; 4 degrees is about 0.0698 rad.
     */
    private static final double AIM_TOLERANCE_RADIANS = Math.toRadians(AIM_TOLERANCE_DEGREES);
    /**
     * Muzzle-to-aim-point floor for weapons whose gun data reports no positive, finite explosion
     * radius.
     */
    private static final double NON_EXPLOSIVE_SAFE_DISTANCE = 0.5;
    /**
     * Floor for explosive weapons; minimumSafeDistance uses the explosion radius instead when it
     * is larger, so a radius of 6 gives 6 and a radius of 2 gives 4.
     */
    private static final double EXPLOSIVE_SAFE_DISTANCE = 4.0;
    /**
     * Character cap on the joined status strings, which keeps lastFailureReason and log lines
     * bounded when a vehicle carries many weapons.
     */
    private static final int MAX_STATUS_LENGTH = 512;

    private SuperbVehicleWeaponController() {
    }

    /**
     * Returns whatever finishWeaponFireControlTick reports. A null target with a non-null vehicle
     * passes no workspace at all, because tickWithWorkspace returns at its target check before it
     * touches one.
     */
    public static boolean tick(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long gameTick) {
        if (target == null && vehicle != null) {
            return tickWithWorkspace(vehicle, state, null, gameTick, null);
        }
        Workspace work = state.weaponWorkspace;
        if (work == null) {
            state.weaponWorkspace = work = new Workspace();
        }
        // A nested call on the same state finds the shared workspace marked in use and gets a
        // throwaway one, so the outer call's lists are not cleared under it.
        if (work.inUse) {
            work = new Workspace();
        }
        work.inUse = true;
        try {
            return tickWithWorkspace(vehicle, state, target, gameTick, work);
        } finally {
            work.clear();
            work.inUse = false;
        }
    }

    private static boolean tickWithWorkspace(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            long gameTick,
            Workspace work
    ) {
        // Every path below, including each early exit, ends with finishWeaponFireControlTick, so
        // the begin/finish pair on the state is always balanced.
        state.beginWeaponFireControlTick();
        // The early exits run in the order wreck, target, gun map, aim point. Each one stops
        // aiming, records a single reason and skips candidate collection entirely.
        if (vehicle.isWreck()) {
            stopAiming(vehicle, state, gameTick);
            state.lastFailureReason = "WRECKED";
            return state.finishWeaponFireControlTick(gameTick);
        }
        if (target == null) {
            stopAiming(vehicle, state, gameTick);
            state.lastFailureReason = "NO_TARGET";
            return state.finishWeaponFireControlTick(gameTick);
        }
        Map<String, GunData> gunMap = vehicle.getGunDataMap();
        if (gunMap == null || gunMap.isEmpty()) {
            stopAiming(vehicle, state, gameTick);
            state.lastFailureReason = "NO_SUPPORTED_WEAPON";
            return state.finishWeaponFireControlTick(gameTick);
        }
        class_243 aimPoint = SuperbVehicleTargeting.aimPoint(target);
        if (aimPoint == null) {
            stopAiming(vehicle, state, gameTick);
            state.lastFailureReason = "INVALID_AIM_POINT";
            return state.finishWeaponFireControlTick(gameTick);
        }
        // Straight-line distance from the vehicle position to the aim point. It goes only into the
        // gate log; per-weapon range checks measure from each muzzle instead.
        double distance = Math.sqrt(distanceSquared(vehicle.method_19538(), aimPoint));
        Map<String, String> excludedStatuses = work.excludedStatuses;
        List<WeaponCandidate> candidates = collectCandidates(vehicle, state, aimPoint, distance, gameTick, gunMap, excludedStatuses, work.candidates);
        if (candidates.isEmpty()) {
            stopAiming(vehicle, state, gameTick);
            // stopAiming has just cleared lastWeaponStatuses, so the exclusion statuses are copied
            // back after it to keep each excluded weapon's reason visible.
            state.lastWeaponStatuses.putAll(excludedStatuses);
            // Reasons are picked by priority: engine evacuation, crew evacuation, turret damage,
            // then missing crew. Otherwise TARGET_OUTSIDE_ALL_WEAPON_RANGES is reported when some
            // weapon passes the configuration, crew, component and ammunition checks (so only
            // geometry excluded it), and NO_SUPPORTED_WEAPON when none does.
            state.lastFailureReason = excludedStatuses.containsValue("ENGINE_FAILURE_EVACUATION") ? "ENGINE_FAILURE_EVACUATION"
                    : excludedStatuses.containsValue("CREW_EVACUATED") ? "CREW_EVACUATED"
                    : excludedStatuses.containsValue("TURRET_DAMAGED") ? "TURRET_DAMAGED"
                            : excludedStatuses.containsValue("CREW_REQUIRED") ? "CREW_REQUIRED"
                            : hasUsableWeaponForTarget(vehicle, state, target, SuperbVehicleTargetClassifier.classify(target), gameTick, gunMap)
                            ? "TARGET_OUTSIDE_ALL_WEAPON_RANGES"
                            : "NO_SUPPORTED_WEAPON";
            logWeaponGate(vehicle, state, target, distance, gameTick);
            return state.finishWeaponFireControlTick(gameTick);
        }
        // The number of names selectWeaponNames must return comes from the use mode, the
        // configured weapons per attack and how many candidates there are.
        int limit = state.weaponUseMode.selectionLimit(state.weaponsPerAttack, candidates.size());
        Map<String, WeaponCandidate> byName = work.candidatesByName;
        // Index from name back to candidate for the selection step; the gun map is keyed by name,
        // so each name appears once.
        for (WeaponCandidate candidate : candidates) {
            byName.put(candidate.name(), candidate);
        }
        List<String> allowed = selectWeaponNames(vehicle, state, target, candidates, byName, limit, gameTick, work);
        EnumMap<SuperbVehicleWeaponMount, List<WeaponCandidate>> byMount = work.byMount;
        // Selected names are grouped under their mount in selection order; a name with no matching
        // candidate is skipped.
        for (String name : allowed) {
            WeaponCandidate candidate = byName.get(name);
            if (candidate != null) {
                byMount.get(candidate.mount()).add(candidate);
            }
        }

        // Captured before the mounts are ticked, so syncSelectedMounts can still send one final
        // inactive update after every mount has gone idle this tick.
        boolean hadNativeSync = state.primaryWeaponChannel.syncActive
                || state.passengerWeaponChannel.syncActive
                || state.turretTransmission.active();
        EnumSet<SuperbVehicleWeaponMount> activeAimMounts = work.activeAimMounts;
        List<WeaponResult> results = work.results;
        // Statuses are rebuilt from scratch each tick: exclusions first, then per-weapon results,
        // which overwrite an entry with the same name.
        state.lastWeaponStatuses.clear();
        state.lastWeaponStatuses.putAll(excludedStatuses);
        for (SuperbVehicleWeaponMount mount : SuperbVehicleWeaponMount.values()) {
            SuperbVehicleWeaponChannelState channel = state.channelFor(mount);
            List<WeaponCandidate> mountCandidates = byMount.get(mount);
            // A mount with no selected weapon has its channel reset, so aim progress and weapon
            // names from an earlier tick don't carry over when the mount is used again.
            if (mountCandidates == null || mountCandidates.isEmpty()) {
                channel.reset();
                continue;
            }
            MountResult mountResult = tickMount(vehicle, state, target, aimPoint, gameTick, mount, channel, mountCandidates);
            results.addAll(mountResult.weaponResults());
            if (mountResult.nativeAimActive()) {
                activeAimMounts.add(mount);
            }
        }
        // Runs after every mount has been ticked, so the target ids and active flags it sends
        // match this tick's final set of aiming mounts.
        syncSelectedMounts(vehicle, state, target, activeAimMounts, hadNativeSync, gameTick);
        for (WeaponResult result : results) {
            state.lastWeaponStatuses.put(result.weaponName(), result.status());
        }
        state.syncLegacyPrimaryWeaponState();
        // Joined per-weapon results, for example "cannon=FIRED; mg=WEAPON_COOLDOWN", cut at
        // MAX_STATUS_LENGTH.
        state.lastFailureReason = combinedStatus(results);
        logWeaponGate(vehicle, state, target, distance, gameTick);
        return state.finishWeaponFireControlTick(gameTick);
    }

    /**
     * Decides which candidates get ticked this tick and stores the choice in selectedWeaponSet
     * together with the target identity and a 20-tick hold.
     */
    private static List<String> selectWeaponNames(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            List<WeaponCandidate> candidates,
            Map<String, WeaponCandidate> byName,
            int limit,
            long gameTick,
            Workspace work
    ) {
        // ALL_ELIGIBLE returns every candidate in collection order. The stored set is rewritten
        // only when its contents or order differ.
        if (state.weaponUseMode == SuperbVehicleWeaponUseMode.ALL_ELIGIBLE) {
            List<String> all = work.selectedNames;
            for (WeaponCandidate candidate : candidates) {
                all.add(candidate.name());
            }
            if (!sameSelection(state.selectedWeaponSet, all)) {
                state.selectedWeaponSet.clear();
                state.selectedWeaponSet.addAll(all);
            }
            state.weaponSelectionTargetUuid = target.method_5667();
            state.nextWeaponSelectionTick = gameTick + 20L;
            return all;
        }
        // Clamps the limit into 0..candidate count; for example, a limit of 5 with 3 candidates
        // needs 3, and a negative limit needs 0.
        int required = Math.min(Math.max(0, limit), candidates.size());
        LinkedHashSet<String> retained = work.retained;
        // Keeps earlier picks that are still candidates, in their earlier order, up to the
        // required count. For example, earlier {a, b} with candidates b and c and 2 required
        // retains only {b}; the size mismatch then forces a new pick.
        for (String name : state.selectedWeaponSet) {
            if (byName.containsKey(name) && retained.size() < required) {
                retained.add(name);
            }
        }
        boolean targetChanged = !target.method_5667().equals(state.weaponSelectionTargetUuid);
        boolean selectionInvalid = retained.size() != required;
        boolean anyReady = candidates.stream().anyMatch(WeaponCandidate::fireableNow);
        boolean selectedReady = retained.stream().map(byName::get).anyMatch(candidate -> candidate != null && candidate.fireableNow());
        // Forces a new pick when some candidate could fire now but none of the retained ones can,
        // so a blocked choice does not hold back a ready weapon.
        boolean readyFallbackRequired = anyReady && !selectedReady;
        // Otherwise the earlier choice stands until the 20-tick hold set at the last pick runs
        // out.
        if (!targetChanged && !selectionInvalid && !readyFallbackRequired && gameTick < state.nextWeaponSelectionTick) {
            work.selectedNames.addAll(retained);
            return work.selectedNames;
        }

        // The seed puts the vehicle id in the high bits, XORs in the target id times a fixed
        // 64-bit multiplier, and XORs a counter that grows on every new pick, so repeated picks
        // against the same pair can differ.
        long decisionSeed = ((long) vehicle.method_5628() << 32)
                ^ ((long) target.method_5628() * 0x9E3779B97F4A7C15L)
                ^ state.weaponSelectionSequence++;
        List<SuperbVehicleWeaponSelectionPolicy.Candidate> choices = new ArrayList<>(candidates.size());
        for (WeaponCandidate candidate : candidates) {
            choices.add(new SuperbVehicleWeaponSelectionPolicy.Candidate(
                    candidate.name(), candidate.priority(), candidate.fireableNow()));
        }
        // The weighted draw over priority and readiness is delegated to the policy. Its result
        // replaces the stored selection and restarts the 20-tick hold.
        List<String> selected = SuperbVehicleWeaponSelectionPolicy.selectWeighted(choices, required, decisionSeed);
        state.selectedWeaponSet.clear();
        state.selectedWeaponSet.addAll(selected);
        state.weaponSelectionTargetUuid = target.method_5667();
        state.nextWeaponSelectionTick = gameTick + 20L;
        return selected;
    }

    /**
     * Fills the passed-in list and returns it. The gates run in a fixed order and the first one
     * that fails records that weapon's single exclusion status. Null or blank names and melee-only
     * guns are dropped with no status at all.
     */
    private static List<WeaponCandidate> collectCandidates(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_243 aimPoint,
            double distance,
            long gameTick,
            Map<String, GunData> gunMap,
            Map<String, String> excludedStatuses,
            List<WeaponCandidate> candidates
    ) {
        SuperbVehicleWeaponRuleLookup rules = state.weaponRuleLookup();
        for (Map.Entry<String, GunData> entry : gunMap.entrySet()) {
            String name = entry.getKey();
            GunData data = entry.getValue();
            if (name == null || name.isBlank() || !eligible(data)) {
                continue;
            }
            String componentGate = VehicleComponentDamageRuntime.weaponGate(vehicle, data);
            if (componentGate != null) {
                excludedStatuses.put(name, componentGate);
                continue;
            }
            SuperbVehicleWeaponRule rule = rules.find(name);
            if (!allowed(state, name, rule)) {
                excludedStatuses.put(name, "DISABLED");
                continue;
            }
            if (!crewSatisfied(vehicle, name, data, rule)) {
                excludedStatuses.put(name, "CREW_REQUIRED");
                continue;
            }
            // While a bombing pass is active, only the weapon named by that pass stays a
            // candidate.
            if (VehicleBombingRuntime.active(state) && !name.equals(state.bombing.weapon)) {
                excludedStatuses.put(name, "BOMB_PASS_WEAPON_RESERVED");
                continue;
            }
            WeaponGeometry geometry = weaponGeometry(vehicle, name, data, aimPoint, distance);
            // With the bombing gimmick on, bombs skip the range, facing and pitch checks and need
            // only a muzzle position; their release timing is gated later in tickWeapon.
            boolean bombing = state.gimmicks.bombing().enabled() && VehicleBombingRuntime.isBomb(data);
            String exclusion = bombing
                    ? (geometry.muzzle() == null ? "INVALID_AIM_POINT" : null)
                    : geometryExclusionStatus(geometry);
            if (exclusion != null) {
                excludedStatuses.put(name, exclusion);
                continue;
            }
            // Weapons without a rule get priority 50 and accuracy 100. fireableNow is a snapshot
            // taken here and is used only by weapon selection.
            candidates.add(new WeaponCandidate(
                    name,
                    data,
                    geometry.mount(),
                    rule == null ? 50 : rule.priority(),
                    rule == null ? 100.0D : rule.accuracy(),
                    fireableNow(vehicle, state, name, data, gameTick)));
        }
        return candidates;
    }

    static boolean hasUsableWeaponForTarget(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            long gameTick
    ) {
        return hasUsableWeaponForTarget(vehicle, state, target, SuperbVehicleTargetClassifier.classify(target), gameTick);
    }

    /**
     * Null-safe entry point that reads the vehicle's gun map before delegating.
     */
    static boolean hasUsableWeaponForTarget(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            SuperbVehicleWeaponRule.TargetKind kind,
            long gameTick
    ) {
        if (vehicle == null || state == null || target == null) {
            return false;
        }
        Map<String, GunData> gunMap = vehicle.getGunDataMap();
        return hasUsableWeaponForTarget(vehicle, state, target, kind, gameTick, gunMap);
    }

    static boolean hasUsableWeaponForTarget(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            SuperbVehicleWeaponRule.TargetKind kind,
            long gameTick,
            Map<String, GunData> gunMap
    ) {
        if (vehicle == null || state == null || target == null) {
            return false;
        }
        // Usability depends only on configuration, crew, component damage and
        // ammunition; range and line of sight are not checked here.
        return hasUsableWeapon(vehicle, state, gunMap);
    }

    /**
     * Returns true at the first weapon that passes the name, melee, component-damage, allowance,
     * crew and ammunition-potential checks; a null or empty map gives false.
     */
    static boolean hasUsableWeapon(VehicleEntity vehicle, SuperbVehicleAiState state, Map<String, GunData> gunMap) {
        if (vehicle == null || state == null) {
            return false;
        }
        if (gunMap == null || gunMap.isEmpty()) {
            return false;
        }
        SuperbVehicleWeaponRuleLookup rules = state.weaponRuleLookup();
        for (Map.Entry<String, GunData> entry : gunMap.entrySet()) {
            String name = entry.getKey();
            GunData data = entry.getValue();
            if (name == null || name.isBlank() || !eligible(data)) {
                continue;
            }
            if (VehicleComponentDamageRuntime.weaponGate(vehicle, data) != null) {
                continue;
            }
            SuperbVehicleWeaponRule rule = rules.find(name);
            if (compatible(state, name, rule)
                    && crewSatisfied(vehicle, name, data, rule)
                    && SuperbVehicleAmmoController.hasAmmunitionPotential(state, name, data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assesses how each usable weapon relates to the target's range so that
     * movement can close in or back off.
     */
    static SuperbVehicleWeaponEngagementPolicy.Assessment assessMovementEngagement(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target
    ) {
        // Missing inputs still yield an assessment, built from an empty candidate list.
        if (vehicle == null || state == null || target == null) {
            return SuperbVehicleWeaponEngagementPolicy.assess(List.of());
        }
        Map<String, GunData> gunMap = vehicle.getGunDataMap();
        class_243 aimPoint = SuperbVehicleTargeting.aimPoint(target);
        if (gunMap == null || gunMap.isEmpty() || aimPoint == null) {
            return SuperbVehicleWeaponEngagementPolicy.assess(List.of());
        }
        // centerDistance is horizontal only, measured from the vehicle position to the aim point;
        // engagementCandidate builds its retreat distances on top of it.
        class_243 vehiclePosition = vehicle.method_19538();
        double centerDx = DwEntityRuntimeAccess.x(vehiclePosition) - DwEntityRuntimeAccess.x(aimPoint);
        double centerDz = DwEntityRuntimeAccess.z(vehiclePosition) - DwEntityRuntimeAccess.z(aimPoint);
        double centerDistance = Math.sqrt(centerDx * centerDx + centerDz * centerDz);
        List<SuperbVehicleWeaponEngagementPolicy.Candidate> candidates = new ArrayList<>();
        SuperbVehicleWeaponRuleLookup rules = state.weaponRuleLookup();
        for (Map.Entry<String, GunData> entry : gunMap.entrySet()) {
            String name = entry.getKey();
            GunData data = entry.getValue();
            if (name == null || name.isBlank() || !eligible(data)) {
                continue;
            }
            if (VehicleComponentDamageRuntime.weaponGate(vehicle, data) != null) {
                continue;
            }
            SuperbVehicleWeaponRule rule = rules.find(name);
            // Uses the same filters as hasUsableWeapon, plus the weapon's status from the last
            // fire-control tick, which must allow it as a movement candidate.
            if (!compatible(state, name, rule)
                    || !crewSatisfied(vehicle, name, data, rule)
                    || !SuperbVehicleAmmoController.hasAmmunitionPotential(state, name, data)
                    || !SuperbVehicleWeaponEngagementPolicy.statusAllowsMovementCandidate(state.lastWeaponStatuses.get(name))) {
                continue;
            }
            candidates.add(engagementCandidate(
                    vehicle,
                    name,
                    data,
                    aimPoint,
                    vehiclePosition,
                    centerDistance,
                    rule == null ? 50 : rule.priority()));
        }
        return SuperbVehicleWeaponEngagementPolicy.assess(candidates);
    }

    /**
     * Gives exactly the same assessment as assessMovementEngagement.
     */
    static SuperbVehicleWeaponEngagementPolicy.Assessment assessMinimumRangeRepositionEngagement(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target
    ) {
        return assessMovementEngagement(vehicle, state, target);
    }

    /**
     * Sorts one weapon into IN_RANGE, TOO_CLOSE or TOO_FAR and suggests a horizontal distance from
     * the target. IN_RANGE suggests 0 and TOO_FAR suggests the maximum range.
     */
    private static SuperbVehicleWeaponEngagementPolicy.Candidate engagementCandidate(
            VehicleEntity vehicle,
            String name,
            GunData data,
            class_243 aimPoint,
            class_243 vehiclePosition,
            double centerDistance,
            int preferenceWeight
    ) {
        WeaponGeometry geometry = weaponGeometry(vehicle, name, data, aimPoint,
                Math.sqrt(distanceSquared(vehiclePosition, aimPoint)));
        class_243 muzzle = geometry.muzzle();
        double weaponDistance = geometry.distance();
        SuperbVehicleWeaponRangeProfile range = geometry.range();
        boolean forward = geometry.forward();
        SuperbVehicleWeaponAimEnvelope.Assessment pitch = geometry.pitch();
        SuperbVehicleWeaponEngagementPolicy.Relation relation;
        double recommendedDistance;
        // IN_RANGE needs all three: a distance inside the profile, the target ahead of the muzzle,
        // and a reachable pitch.
        if (range.contains(weaponDistance) && forward && pitch.reachable()) {
            relation = SuperbVehicleWeaponEngagementPolicy.Relation.IN_RANGE;
            recommendedDistance = 0.0D;
        } else if (weaponDistance < range.minimumRange() || !forward && weaponDistance <= range.maximumRange()
                || !pitch.reachable() && weaponDistance <= range.maximumRange()) {
            relation = SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE;
            // Worked example: minimum 10, maximum 100, weapon distance 6, muzzle 2 horizontally
            // from the vehicle, centerDistance 5. The shortfall is 4 and the candidates are
            // 5+4+1.5=10.5 and 2+10+1.5=13.5, so 13.5 is suggested, under the cap of max(9,
            // 99)=99.
            double muzzleOffset = muzzle == null ? 0.0D : Math.sqrt(horizontalDistanceSquared(vehiclePosition, muzzle));
            double shortfall = Math.max(0.0D, range.minimumRange() - weaponDistance);
            double horizontalDistance = Math.sqrt(horizontalDistanceSquared(geometry.aimOrigin(), aimPoint));
            double pitchShortfall = pitch.reachable()
                    ? 0.0D
                    : Math.max(0.0D, pitch.requiredHorizontalDistance() - horizontalDistance);
            // Caps the retreat at the larger of the current distance plus 4 and one unit short of
            // maximum range, so backing off never aims past the weapon's reach.
            double maximumRetreatDistance = Math.max(centerDistance + 4.0D, range.maximumRange() - 1.0D);
            recommendedDistance = Math.max(
                    centerDistance + Math.max(shortfall, pitchShortfall) + 1.5D,
                    muzzleOffset + range.minimumRange() + 1.5D);
            recommendedDistance = Math.min(recommendedDistance, maximumRetreatDistance);
        } else {
            relation = SuperbVehicleWeaponEngagementPolicy.Relation.TOO_FAR;
            recommendedDistance = range.maximumRange();
        }
        return new SuperbVehicleWeaponEngagementPolicy.Candidate(relation, recommendedDistance, preferenceWeight);
    }

    /**
     * One representative weapon steers the whole mount. Every candidate on the mount is then gated
     * against that representative's desired direction and the shared stable-tick count.
     */
    private static MountResult tickMount(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            class_243 aimPoint,
            long gameTick,
            SuperbVehicleWeaponMount mount,
            SuperbVehicleWeaponChannelState channel,
            List<WeaponCandidate> candidates
    ) {
        // Preferring the weapon the channel used last avoids switching representative, which would
        // reset aim stability.
        WeaponCandidate representative = firstAimable(vehicle, aimPoint, candidates, channel.selectedWeaponName);
        if (representative == null) {
            channel.resetAim();
            List<WeaponResult> invalidResults = new ArrayList<>();
            for (WeaponCandidate candidate : candidates) {
                invalidResults.add(result(candidate.name(), "INVALID_AIM_POINT"));
            }
            return new MountResult(invalidResults, false);
        }
        boolean representativeChanged = !representative.name().equals(channel.aimStableWeaponName);
        channel.selectedWeaponName = representative.name();
        // Aim stability restarts when the target or the representative changes, so settling time
        // is not inherited from another aim.
        if (!target.method_5667().equals(channel.aimStableTargetUuid) || representativeChanged) {
            channel.resetAim();
            channel.aimStableTargetUuid = target.method_5667();
        }
        channel.aimStableWeaponName = representative.name();
        class_243 representativeMuzzle = vehicle.getShootPos(representative.name(), 1.0F);
        // The direction is taken from the mount's pivot rather than the muzzle for the turret and
        // passenger station; other mounts use the muzzle itself.
        class_243 aimOrigin = mountAimOrigin(vehicle, mount, representativeMuzzle);
        class_243 representativeDesired = DwEntityRuntimeAccess.direction(aimOrigin, aimPoint);
        // When the pivot sits on the aim point, the direction is zero length, and the mount keeps
        // its current barrel direction instead of failing.
        if (DwEntityRuntimeAccess.lengthSquared(representativeDesired) <= 0.000001D) {
            representativeDesired = currentMountDirection(vehicle, mount);
        }
        if (representativeDesired == null || DwEntityRuntimeAccess.lengthSquared(representativeDesired) <= 0.000001D) {
            channel.resetAim();
            List<WeaponResult> invalidResults = new ArrayList<>();
            for (WeaponCandidate candidate : candidates) {
                invalidResults.add(result(candidate.name(), "INVALID_AIM_VECTOR"));
            }
            return new MountResult(invalidResults, false);
        }
        // The turn request is issued first; the shoot vector read right after it shows how far the
        // mount actually is from the desired direction.
        aimMount(vehicle, mount, target, representativeDesired);
        class_243 representativeActual = shootVector(vehicle, representative, representativeDesired);
        // Each tick within tolerance advances the stable count through nextStableTicks, while a
        // missing or zero shoot vector resets it to 0.
        if (representativeActual != null && !(DwEntityRuntimeAccess.lengthSquared(representativeActual) <= 0.000001D)) {
            class_243 normalizedActual = normalize(representativeActual);
            double angle = angle(normalizedActual, representativeDesired);
            channel.aimStableTicks = SuperbVehicleAimPolicy.nextStableTicks(
                    channel.aimStableTicks,
                    angle <= AIM_TOLERANCE_RADIANS);
        } else {
            channel.aimStableTicks = 0;
        }

        List<WeaponResult> results = new ArrayList<>(candidates.size());
        for (WeaponCandidate candidate : candidates) {
            results.add(tickWeapon(vehicle, state, target, aimPoint, gameTick, mount, channel, candidate, representativeDesired));
        }
        // The turret and passenger station report native aim even when no weapon fires, so
        // syncSelectedMounts keeps their target ids set.
        boolean nativeAimActive = mount == SuperbVehicleWeaponMount.PRIMARY_TURRET
                || mount == SuperbVehicleWeaponMount.PASSENGER_STATION;
        return new MountResult(results, nativeAimActive);
    }

    /**
     * Returns the preferred weapon when it still has a usable aim vector, otherwise the first
     * candidate that has one, and null when none does.
     */
    private static WeaponCandidate firstAimable(
            VehicleEntity vehicle,
            class_243 aimPoint,
            List<WeaponCandidate> candidates,
            String preferredWeaponName
    ) {
        if (preferredWeaponName != null && !preferredWeaponName.isBlank()) {
            for (WeaponCandidate candidate : candidates) {
                if (preferredWeaponName.equals(candidate.name()) && hasAimVector(vehicle, aimPoint, candidate)) {
                    return candidate;
                }
            }
        }
        for (WeaponCandidate candidate : candidates) {
            if (hasAimVector(vehicle, aimPoint, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Fails when the muzzle is unknown or sits on the aim point.
     */
    private static boolean hasAimVector(VehicleEntity vehicle, class_243 aimPoint, WeaponCandidate candidate) {
        class_243 muzzle = vehicle.getShootPos(candidate.name(), 1.0F);
        return muzzle != null && DwEntityRuntimeAccess.lengthSquared(DwEntityRuntimeAccess.direction(muzzle, aimPoint)) > 0.000001D;
    }

    /**
     * Runs one weapon's fire gates in a fixed order and returns the first failing status, or fires
     * and returns FIRED. Firing updates the cooldown, the last-fired tick, the burst counters and
     * the movement hold.
     */
    private static WeaponResult tickWeapon(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            class_243 aimPoint,
            long gameTick,
            SuperbVehicleWeaponMount mount,
            SuperbVehicleWeaponChannelState channel,
            WeaponCandidate candidate,
            class_243 mountDesired
    ) {
        String weaponName = candidate.name();
        GunData data = candidate.data();
        String componentGate = VehicleComponentDamageRuntime.weaponGate(vehicle, data);
        if (componentGate != null) {
            return result(weaponName, componentGate);
        }
        SuperbVehicleWeaponFireState fireState = state.weaponFireState(weaponName);
        // With burst fire off, the burst counters are cleared every tick; with it on, a new target
        // restarts the burst.
        if (!state.burstFireEnabled) {
            fireState.resetBurst();
        } else if (!target.method_5667().equals(fireState.burstTargetUuid)) {
            fireState.resetBurst();
            fireState.burstTargetUuid = target.method_5667();
        }
        class_243 muzzle = vehicle.getShootPos(weaponName, 1.0F);
        if (muzzle == null) {
            return result(weaponName, "INVALID_AIM_POINT");
        }
        boolean bombing = state.gimmicks.bombing().enabled() && VehicleBombingRuntime.isBomb(data);
        // For bombs, releaseGate takes the place of the aim, settle and line-of-sight gates, and a
        // refusal also cancels any fire preparation in progress.
        if (bombing) {
            String gate = VehicleBombingRuntime.releaseGate(vehicle, state, target, weaponName, data, gameTick);
            if (gate != null) {
                fireState.cancelPreparation();
                return result(weaponName, gate);
            }
        }
        class_243 shotDirection = DwEntityRuntimeAccess.direction(muzzle, aimPoint);
        if (DwEntityRuntimeAccess.lengthSquared(shotDirection) <= 0.000001D) {
            return result(weaponName, "INVALID_AIM_VECTOR");
        }
        // Native turret and station weapons are judged against the mount's pivot-to-target
        // direction; other mounts use the muzzle-to-target direction.
        class_243 desired = usesNativeAimMount(mount) ? mountDesired : shotDirection;
        class_243 actual = shootVector(vehicle, candidate, desired);
        if (actual == null || DwEntityRuntimeAccess.lengthSquared(actual) <= 0.000001D) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, actual, Double.NaN,
                "INVALID_NATIVE_SHOOT_VECTOR", gameTick);
            return result(weaponName, "INVALID_NATIVE_SHOOT_VECTOR");
        }
        class_243 normalizedActual = normalize(actual);
        double angle = angle(normalizedActual, desired);
        // Example: an error of 0.1 rad, about 5.7 degrees, exceeds the 0.0698 rad tolerance and
        // yields TURRET_AIMING.
        if (!bombing && angle > AIM_TOLERANCE_RADIANS) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle,
                "TURRET_AIMING", gameTick);
            return result(weaponName, "TURRET_AIMING");
        }
        if (!bombing && !SuperbVehicleAimPolicy.settled(channel.aimStableTicks)) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle,
                "TURRET_SETTLING", gameTick);
            return result(weaponName, "TURRET_SETTLING");
        }
        // Line of sight is rechecked at most every 3 ticks and cached in lastSafeToFire, so the
        // ticks in between reuse the last answer. The muzzle is re-read because the mount has just
        // turned.
        if (!bombing && gameTick >= fireState.nextLineOfSightTick) {
            fireState.nextLineOfSightTick = gameTick + 3L;
            class_243 aimedMuzzle = vehicle.getShootPos(weaponName, 1.0F);
            if (aimedMuzzle != null) {
                muzzle = aimedMuzzle;
            }
            fireState.lastSafeToFire = SuperbVehicleTargeting.hasClearShot(vehicle, state, target, muzzle, aimPoint);
        }
        if (!bombing && !fireState.lastSafeToFire) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle,
                "UNSAFE_FIRE_CORRIDOR", gameTick);
            return result(weaponName, "UNSAFE_FIRE_CORRIDOR");
        }
        double safeDistance = minimumSafeDistance(data);
        // Compares squared values to avoid a square root. For example, an explosive with radius 6
        // refuses a target 5 units from the muzzle, since 25 < 36.
        if (distanceSquared(muzzle, aimPoint) < safeDistance * safeDistance) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle,
                "TARGET_INSIDE_WEAPON_SAFE_DISTANCE", gameTick);
            return result(weaponName, "TARGET_INSIDE_WEAPON_SAFE_DISTANCE");
        }
        // A weapon with no entry counts as tick 0, so a weapon that has never fired is off
        // cooldown.
        long nextFireTick = state.nextFireTickByWeapon.getOrDefault(weaponName, 0L);
        if (gameTick < nextFireTick) {
            return result(weaponName, "WEAPON_COOLDOWN");
        }
        if (state.burstFireEnabled && gameTick < fireState.burstPauseUntilTick) {
            return result(weaponName, "BURST_PAUSE");
        }
        // A new burst length is drawn only after the previous burst is spent and its pause has
        // passed; the pause length comes from the low-health burst settings.
        if (state.burstFireEnabled && fireState.burstShotsRemaining <= 0) {
            fireState.burstShotsRemaining = burstLength(
                    vehicle,
                    target,
                    gameTick,
                    VehicleLowHealthBurst.minShots(state),
                    VehicleLowHealthBurst.maxShots(state));
            fireState.burstPauseTicks = VehicleLowHealthBurst.pause(state);
        }
        // The ammunition policy gate runs before the native canShoot, and its status is returned
        // as it is.
        String ammoGate = SuperbVehicleAmmoController.gateStatus(state, weaponName, data, gameTick);
        if (ammoGate != null) {
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle,
                    ammoGate, gameTick);
            return result(weaponName, ammoGate);
        }
        boolean canShoot;
        try {
            // Native available rounds are synced before asking canShoot. Any throwable counts as
            // unable to shoot, and the status is then derived from the gun data.
            SuperbVehicleAmmoController.synchronizeNativeAvailableRounds(data);
            canShoot = data.canShoot(vehicle.getAmmoSupplier());
        } catch (Throwable ignored) {
            canShoot = false;
        }
        if (!canShoot) {
            String status = nativeGateStatus(vehicle, data);
            debugAim(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle,
                    status, gameTick);
            return result(weaponName, status);
        }
        // The rule comes from an exact match on weaponKey. Without a rule there is no movement
        // pause and only the native wait applies.
        SuperbVehicleWeaponRule rule = ruleFor(state, weaponName);
        boolean pauseMovement = rule != null && rule.pauseMovementBeforeFire();
        SuperbVehicleMovementKind resolvedMovementKind = SuperbVehicleMovementKind.resolve(vehicle.getEngineInfo());
        // Fixed-wing vehicles cannot stop to fire, so a weapon that needs a stop reports this
        // status instead of waiting.
        if (pauseMovement && resolvedMovementKind == SuperbVehicleMovementKind.FIXED_WING) {
            fireState.cancelPreparation();
            return result(weaponName, "FIRE_STOP_UNSUPPORTED_FIXED_WING");
        }
        if (pauseMovement && !state.weaponMovementPauseAllowed(gameTick)) {
            fireState.cancelPreparation();
            return result(weaponName, "FIRE_MOVEMENT_RESUMING");
        }
        int configuredWait = rule == null ? 0 : rule.fireWaitTicks();
        // The wait is the larger of the configured and native values; for example, configured 10
        // and native 5 waits 10 ticks.
        int effectiveWait = Math.max(configuredWait, SuperbVehicleWeaponRangeResolver.nativeFireWaitTicks(data));
        SuperbVehicleWeaponFireState.PreparationStatus preparation = fireState.prepareForFire(
                target.method_5667(),
                gameTick,
                effectiveWait,
                pauseMovement);
        // The cue plays once per preparation: the third argument is false for SOUND and the fourth
        // is false for VISUAL, and the emitted flag blocks repeats.
        if (preparation == SuperbVehicleWeaponFireState.PreparationStatus.WAITING && !fireState.preparationCueEmitted) {
            SuperbVehicleGimmickPolicy.Cue cue = state.gimmicks.cue(weaponName);
            if (cue != SuperbVehicleGimmickPolicy.Cue.OFF) {
                DwCombatEffects.preparationCue(
                        vehicle,
                        muzzle,
                        cue != SuperbVehicleGimmickPolicy.Cue.SOUND,
                        cue != SuperbVehicleGimmickPolicy.Cue.VISUAL);
            }
            fireState.preparationCueEmitted = true;
        }
        if (preparation == SuperbVehicleWeaponFireState.PreparationStatus.TIMED_OUT) {
            return result(weaponName, "FIRE_STOP_TIMEOUT");
        }
        if (preparation == SuperbVehicleWeaponFireState.PreparationStatus.RELEASING_MOVEMENT) {
            return result(weaponName, "FIRE_MOVEMENT_RESUMING");
        }
        // Weapons that pause movement hold fire until the vehicle's speed drops under the
        // stoppedForFire thresholds.
        if (pauseMovement && !stoppedForFire(vehicle, resolvedMovementKind)) {
            return result(weaponName, "FIRE_STOPPING");
        }
        if (preparation == SuperbVehicleWeaponFireState.PreparationStatus.WAITING) {
            return result(weaponName, "FIRE_WAIT");
        }
        fireNativeWeapon(vehicle, target, aimPoint, weaponName, data, muzzle, normalizedActual, candidate.accuracy());

        int rpm = Math.max(1, vehicle.vehicleWeaponRpm(weaponName));
        // 1200 divided by rpm gives ticks between shots: 600 rpm gives 2, 1000 rpm rounds 1.2 to
        // 1, and an rpm of 0 or less is treated as 1, giving 1200.
        long intervalTicks = Math.max(1L, Math.round(1200.0D / rpm));
        state.nextFireTickByWeapon.put(weaponName, gameTick + intervalTicks);
        state.lastFiredTickByWeapon.put(weaponName, gameTick);
        channel.lastFiredWeaponName = weaponName;
        if (bombing) {
            VehicleBombingRuntime.released(vehicle, state, gameTick);
        }
        // Preparation is cleared after a shot, so the next shot waits and cues again.
        fireState.cancelPreparation();
        if (pauseMovement) {
            state.holdAfterWeaponShot(gameTick);
        }
        if (state.burstFireEnabled) {
            // Counts the burst down; the shot that empties it starts a pause of at least one tick.
            fireState.burstShotsRemaining = Math.max(0, fireState.burstShotsRemaining - 1);
            if (fireState.burstShotsRemaining == 0) {
                fireState.burstPauseUntilTick = gameTick + Math.max(1, fireState.burstPauseTicks);
            }
        }
        debugShot(vehicle, state, channel, fireState, target, weaponName, mount, desired, normalizedActual, angle, rpm, intervalTicks, gameTick);
        return result(weaponName, "FIRED");
    }

    /**
     * Helicopters must also be nearly still vertically. Thresholds are 0.08 horizontally and
     * vertically for helicopters and 0.04 horizontally for everything else, compared here as
     * squares.
     */
    private static boolean stoppedForFire(VehicleEntity vehicle, SuperbVehicleMovementKind movementKind) {
        class_243 velocity = vehicle.method_18798();
        double horizontalSpeedSquared = DwEntityRuntimeAccess.x(velocity) * DwEntityRuntimeAccess.x(velocity) + DwEntityRuntimeAccess.z(velocity) * DwEntityRuntimeAccess.z(velocity);
        if (movementKind == SuperbVehicleMovementKind.HELICOPTER) {
            return horizontalSpeedSquared <= 0.0064D && Math.abs(DwEntityRuntimeAccess.y(velocity)) <= 0.08D;
        }
        return horizontalSpeedSquared <= 0.0016D;
    }

    /**
     * Seat weapons return the desired direction itself, so their aim error is 0 and the aim gates
     * pass for them.
     */
    private static class_243 shootVector(VehicleEntity vehicle, WeaponCandidate candidate, class_243 desired) {
        return candidate.mount() == SuperbVehicleWeaponMount.SEAT_WEAPON ? desired : vehicle.getShootVec(candidate.name(), 1.0F);
    }

    private static boolean usesNativeAimMount(SuperbVehicleWeaponMount mount) {
        return mount == SuperbVehicleWeaponMount.PRIMARY_TURRET
                || mount == SuperbVehicleWeaponMount.PASSENGER_STATION;
    }

    /**
     * Resolves the world-space pivot of the native turret or passenger station,
     * falling back to the given point for other mounts or on failure.
     */
    private static class_243 mountAimOrigin(VehicleEntity vehicle, SuperbVehicleWeaponMount mount, class_243 fallback) {
        // A non-finite or missing transformed origin, or any throwable, falls back to the given
        // point.
        try {
            Vector4d origin;
            if (mount == SuperbVehicleWeaponMount.PRIMARY_TURRET) {
                origin = vehicle.transformPosition(vehicle.getTurretTransform(1.0F), 0.0D, 0.0D, 0.0D);
            } else if (mount == SuperbVehicleWeaponMount.PASSENGER_STATION) {
                origin = vehicle.transformPosition(
                        vehicle.getPassengerWeaponStationBarrelTransform(1.0F), 0.0D, 0.0D, 0.0D);
            } else {
                return fallback;
            }
            if (origin == null
                    || !Double.isFinite(origin.x)
                    || !Double.isFinite(origin.y)
                    || !Double.isFinite(origin.z)) {
                return fallback;
            }
            return new class_243(origin.x, origin.y, origin.z);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean hasForwardShotGeometry(
            VehicleEntity vehicle,
            SuperbVehicleWeaponMount mount,
            String weaponName,
            class_243 aimPoint
    ) {
        class_243 muzzle = vehicle.getShootPos(weaponName, 1.0F);
        if (muzzle == null || aimPoint == null) {
            return false;
        }
        return targetAheadOfMuzzle(mountAimOrigin(vehicle, mount, muzzle), muzzle, aimPoint);
    }

    /**
     * Validates a placement/rotation sample against the SuperbWarfare turret's own
     * shot geometry without painting the target or firing.
     */
    static String supportPlacementGate(VehicleEntity vehicle, String weapon, class_243 target) {
        // Returns null when the sample passes, otherwise the first failing reason.
        GunData data = vehicle.getGunData(weapon);
        if (data == null) {
            return "INVALID_WEAPON";
        }
        // The fallback distance of 0 matters only without a muzzle, and that case returns
        // INVALID_AIM_POINT next.
        WeaponGeometry g = weaponGeometry(vehicle, weapon, data, target, 0.0);
        if (g.muzzle() == null) {
            return "INVALID_AIM_POINT";
        }
        if (g.distance() < g.range().minimumRange() || g.distance() > g.range().maximumRange()) {
            return "OUTSIDE_WEAPON_RANGE";
        }
        SuperbVehicleWeaponAimEnvelope.Assessment pitch = g.pitch();
        // Requires a 2-degree margin inside the pitch limits; with limits -10..30, the desired
        // pitch must lie within -8..28.
        if (!pitch.reachable()
                || pitch.desiredPitchDegrees() < pitch.minimumPitchDegrees() + 2.0
                || pitch.desiredPitchDegrees() > pitch.maximumPitchDegrees() - 2.0) {
            return "OUTSIDE_TURRET_PITCH";
        }
        return null;
    }

    /**
     * Builds mount, muzzle, pivot, distance, range profile, facing and pitch in one record.
     * Without a muzzle, the distance is the fallback, the pivot falls back to the vehicle position
     * and facing is false.
     */
    private static WeaponGeometry weaponGeometry(
            VehicleEntity vehicle,
            String weaponName,
            GunData data,
            class_243 aimPoint,
            double fallbackDistance
    ) {
        SuperbVehicleWeaponMount mount = SuperbVehicleWeaponMount.from(data);
        class_243 muzzle = vehicle.getShootPos(weaponName, 1.0F);
        double weaponDistance = muzzle == null ? fallbackDistance : Math.sqrt(distanceSquared(muzzle, aimPoint));
        SuperbVehicleWeaponRangeProfile range = SuperbVehicleWeaponRangeResolver.resolve(data);
        class_243 aimOrigin = mountAimOrigin(vehicle, mount, muzzle == null ? vehicle.method_19538() : muzzle);
        boolean forward = muzzle != null && targetAheadOfMuzzle(aimOrigin, muzzle, aimPoint);
        SuperbVehicleWeaponAimEnvelope.Assessment pitch = pitchAssessment(vehicle, mount, aimOrigin, aimPoint);
        return new WeaponGeometry(mount, muzzle, aimOrigin, weaponDistance, range, forward,
                pitch);
    }

    private static SuperbVehicleWeaponAimEnvelope.Assessment pitchAssessment(
            VehicleEntity vehicle,
            SuperbVehicleWeaponMount mount,
            class_243 aimOrigin,
            class_243 aimPoint
    ) {
        // Only the turret and passenger station have pitch limits; other mounts, and cases with no
        // pivot, target or barrel direction, get the unrestricted envelope.
        if (!usesNativeAimMount(mount) || aimOrigin == null || aimPoint == null) {
            return unrestrictedPitchAssessment();
        }
        class_243 currentDirection = currentMountDirection(vehicle, mount);
        if (currentDirection == null || DwEntityRuntimeAccess.lengthSquared(currentDirection) <= 0.000001D) {
            return unrestrictedPitchAssessment();
        }
        double horizontalDirection = Math.sqrt(DwEntityRuntimeAccess.x(currentDirection) * DwEntityRuntimeAccess.x(currentDirection) + DwEntityRuntimeAccess.z(currentDirection) * DwEntityRuntimeAccess.z(currentDirection));
        double currentWorldPitch = Math.toDegrees(Math.atan2(DwEntityRuntimeAccess.y(currentDirection), horizontalDirection));
        double currentNativePitch;
        double minimumPitch;
        double maximumPitch;
        try {
            if (mount == SuperbVehicleWeaponMount.PRIMARY_TURRET) {
                currentNativePitch = vehicle.getTurretXRot();
                minimumPitch = vehicle.getTurretMinPitch();
                maximumPitch = vehicle.getTurretMaxPitch();
            } else {
                currentNativePitch = vehicle.getGunXRot();
                minimumPitch = vehicle.getPassengerWeaponMinPitch();
                maximumPitch = vehicle.getPassengerWeaponMaxPitch();
            }
        } catch (Throwable ignored) {
            // Unreadable mount limits fall back to an unrestricted envelope.
            return unrestrictedPitchAssessment();
        }
        // World pitch of the barrel plus the mount's native pitch reading; for example, 12 degrees
        // in the world with a native reading of 5 gives 17.
        double baseWorldPitch = currentWorldPitch + currentNativePitch;
        double horizontalDistance = Math.sqrt(horizontalDistanceSquared(aimOrigin, aimPoint));
        return SuperbVehicleWeaponAimEnvelope.assess(
                DwEntityRuntimeAccess.y(aimPoint) - DwEntityRuntimeAccess.y(aimOrigin),
                horizontalDistance,
                baseWorldPitch,
                minimumPitch,
                maximumPitch,
                AIM_TOLERANCE_DEGREES);
    }

    /**
     * Describes a level shot, one unit forward with no height change, against limits of -90 to 90
     * degrees.
     */
    private static SuperbVehicleWeaponAimEnvelope.Assessment unrestrictedPitchAssessment() {
        return SuperbVehicleWeaponAimEnvelope.assess(0.0D, 1.0D, 0.0D, -90.0D, 90.0D, AIM_TOLERANCE_DEGREES);
    }

    /**
     * Checks run in the order muzzle, minimum range, maximum range, facing, pitch below the
     * limits, pitch above them. The formatted results, such as "TOO_CLOSE distance=3.20
     * minimum=5.00", still match the TOO_ and BEHIND_ prefixes that actionableGateStatus looks
     * for.
     */
    private static String geometryExclusionStatus(WeaponGeometry geometry) {
        if (geometry.muzzle() == null) {
            return "INVALID_AIM_POINT";
        }
        if (geometry.distance() < geometry.range().minimumRange()) {
            return String.format(Locale.ROOT, "TOO_CLOSE distance=%.2f minimum=%.2f",
                    geometry.distance(), geometry.range().minimumRange());
        }
        if (geometry.distance() > geometry.range().maximumRange()) {
            return String.format(Locale.ROOT, "TOO_FAR distance=%.2f maximum=%.2f",
                    geometry.distance(), geometry.range().maximumRange());
        }
        if (!geometry.forward()) {
            return String.format(Locale.ROOT, "BEHIND_MUZZLE distance=%.2f", geometry.distance());
        }
        SuperbVehicleWeaponAimEnvelope.Assessment pitch = geometry.pitch();
        if (pitch.relation() == SuperbVehicleWeaponAimEnvelope.Relation.BELOW_MINIMUM) {
            return String.format(Locale.ROOT,
                    "TOO_CLOSE_BY_PITCH desired=%.2f allowed=%.2f..%.2f requiredHorizontal=%.2f",
                    pitch.desiredPitchDegrees(),
                    pitch.minimumPitchDegrees(),
                    pitch.maximumPitchDegrees(),
                    pitch.requiredHorizontalDistance());
        }
        if (pitch.relation() == SuperbVehicleWeaponAimEnvelope.Relation.ABOVE_MAXIMUM) {
            return String.format(Locale.ROOT,
                    "TOO_HIGH_BY_PITCH desired=%.2f allowed=%.2f..%.2f requiredHorizontal=%.2f",
                    pitch.desiredPitchDegrees(),
                    pitch.minimumPitchDegrees(),
                    pitch.maximumPitchDegrees(),
                    pitch.requiredHorizontalDistance());
        }
        return null;
    }

    /**
     * True when the pivot and the muzzle see the target in the same general direction. For
     * example, with the pivot at x=0, the muzzle at x=2 and the target at x=1, the directions are
     * +x and -x, the dot product is negative, and the result is false.
     */
    static boolean targetAheadOfMuzzle(class_243 aimOrigin, class_243 muzzle, class_243 aimPoint) {
        if (aimOrigin == null || muzzle == null || aimPoint == null) {
            return false;
        }
        class_243 mountDirection = DwEntityRuntimeAccess.direction(aimOrigin, aimPoint);
        class_243 muzzleDirection = DwEntityRuntimeAccess.direction(muzzle, aimPoint);
        return DwEntityRuntimeAccess.lengthSquared(mountDirection) > 0.000001D && DwEntityRuntimeAccess.lengthSquared(muzzleDirection) > 0.000001D
                && DwEntityRuntimeAccess.dot(mountDirection, muzzleDirection) > 0.0D;
    }

    /**
     * Returns a normalized barrel or station direction; other mounts and any throwable give null.
     */
    private static class_243 currentMountDirection(VehicleEntity vehicle, SuperbVehicleWeaponMount mount) {
        try {
            class_243 current = switch (mount) {
                case PRIMARY_TURRET -> vehicle.getBarrelVector(1.0F);
                case PASSENGER_STATION -> vehicle.getPassengerWeaponStationVector(1.0F);
                default -> null;
            };
            return current == null ? null : normalize(current);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Takes the direction from the origin to the vector. angle() relies on both of its inputs
     * being unit length.
     */
    private static class_243 normalize(class_243 vector) {
        return DwEntityRuntimeAccess.direction(new class_243(0.0D, 0.0D, 0.0D), vector);
    }

    private static double angle(class_243 actual, class_243 desired) {
        // Clamping keeps rounding, such as a dot product of 1.0000000002, from turning acos into
        // NaN; the result lies in 0..π.
        return Math.acos(clamp(DwEntityRuntimeAccess.dot(actual, desired), -1.0D, 1.0D));
    }

    /**
     * An inactive turret update is sent only if a mount was syncing, so idle vehicles don't resend
     * it every tick. Fire states lose their cached line of sight, so the next engagement rechecks
     * at once.
     */
    public static void stopAiming(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTick) {
        boolean wasActive = state.primaryWeaponChannel.syncActive
                || state.passengerWeaponChannel.syncActive
                || state.turretTransmission.active();
        vehicle.setAiTurretTargetUUID("");
        vehicle.setAiPassengerWeaponTargetUUID("");
        if (wasActive) {
            sendTurretState(vehicle, state, -1, false, gameTick);
        }
        for (SuperbVehicleWeaponMount mount : SuperbVehicleWeaponMount.values()) {
            state.channelFor(mount).reset();
        }
        for (SuperbVehicleWeaponFireState fireState : state.weaponFireStates.values()) {
            fireState.lastSafeToFire = false;
            fireState.nextLineOfSightTick = 0L;
            fireState.resetBurst();
        }
        state.resetWeaponFireControl();
        state.lastWeaponStatuses.clear();
        state.resetWeaponSelection();
        state.syncLegacyPrimaryWeaponState();
    }

    /**
     * Targets that are class_6335 instances get an empty UUID string; only the direction steers
     * them. Other mounts are not turned here.
     */
    private static void aimMount(VehicleEntity vehicle, SuperbVehicleWeaponMount mount, class_1297 target, class_243 desired) {
        if (mount == SuperbVehicleWeaponMount.PASSENGER_STATION) {
            vehicle.setAiPassengerWeaponTargetUUID(target instanceof class_6335 ? "" : target.method_5667().toString());
            vehicle.passengerWeaponAutoAimFormVector(desired);
        } else if (mount == SuperbVehicleWeaponMount.PRIMARY_TURRET) {
            vehicle.setAiTurretTargetUUID(target instanceof class_6335 ? "" : target.method_5667().toString());
            vehicle.turretAutoAimFromVector(desired);
        }
    }

    private static void syncSelectedMounts(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 target,
            Set<SuperbVehicleWeaponMount> activeMounts,
            boolean hadNativeSync,
            long gameTick
    ) {
        boolean primaryActive = activeMounts.contains(SuperbVehicleWeaponMount.PRIMARY_TURRET);
        boolean passengerActive = activeMounts.contains(SuperbVehicleWeaponMount.PASSENGER_STATION);
        // Mounts not aiming this tick have their AI target UUID cleared, so the native side stops
        // tracking.
        if (!primaryActive) {
            vehicle.setAiTurretTargetUUID("");
        }
        if (!passengerActive) {
            vehicle.setAiPassengerWeaponTargetUUID("");
        }
        boolean active = primaryActive || passengerActive;
        // Sends while any mount is active, plus one more time on the tick all become inactive.
        if (active || hadNativeSync) {
            // The target id is -1 when no mount is active or the target is a class_6335.
            sendTurretState(vehicle, state, active && !(target instanceof class_6335) ? target.method_5628() : -1, active, gameTick);
        }
        state.primaryWeaponChannel.syncActive = primaryActive;
        state.passengerWeaponChannel.syncActive = passengerActive;
    }

    private static void sendTurretState(VehicleEntity vehicle, SuperbVehicleAiState state, int targetEntityId, boolean active, long gameTick) {
        float ty = vehicle.getTurretYRot();
        float tp = vehicle.getTurretXRot();
        float gy = vehicle.getGunYRot();
        float gp = vehicle.getGunXRot();
        // The transmission state decides whether this update differs enough, or is due, to send;
        // false means no packet goes out.
        if (!state.turretTransmission.update(targetEntityId, active, ty, tp, gy, gp, gameTick)) {
            return;
        }
        SuperbVehicleAiPackets.sendTurretState(vehicle, targetEntityId, ty, tp, gy, gp, active, gameTick);
    }

    /**
     * A reduced set of tickWeapon's gates with no aim, line-of-sight or range checks, used only to
     * weight selection; any throwable counts as not fireable.
     */
    private static boolean fireableNow(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            String weaponName,
            GunData data,
            long gameTick
    ) {
        if (!eligible(data)) {
            return false;
        }
        if (VehicleComponentDamageRuntime.weaponGate(vehicle, data) != null) {
            return false;
        }
        if (gameTick < state.nextFireTickByWeapon.getOrDefault(weaponName, 0L)) {
            return false;
        }
        SuperbVehicleWeaponFireState fireState = state.weaponFireState(weaponName);
        if (state.burstFireEnabled && gameTick < fireState.burstPauseUntilTick) {
            return false;
        }
        try {
            return SuperbVehicleAmmoController.canEngageNow(vehicle, state, weaponName, data);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean allowed(SuperbVehicleAiState state, String name, SuperbVehicleWeaponRule rule) {
        // A non-empty rule list allows only weapons with an enabled rule. Otherwise the
        // allowedWeapons list applies, and an empty list allows every weapon.
        if (!state.weaponRules.isEmpty()) {
            return rule != null && rule.enabled();
        }
        return state.allowedWeapons.isEmpty() || state.allowedWeapons.contains(name);
    }

    private static boolean compatible(SuperbVehicleAiState state, String name, SuperbVehicleWeaponRule rule) {
        return allowed(state, name, rule);
    }

    /**
     * The same eligibility checks as candidate collection, minus the bombing reservation, geometry
     * and ammunition.
     */
    static boolean reactionWeaponEligible(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            String name,
            GunData data,
            SuperbVehicleWeaponRule rule
    ) {
        return name != null
                && !name.isBlank()
                && eligible(data)
                && VehicleComponentDamageRuntime.weaponGate(vehicle, data) == null
                && allowed(state, name, rule)
                && crewSatisfied(vehicle, name, data, rule);
    }

    private static boolean crewSatisfied(
            VehicleEntity vehicle,
            String weaponName,
            GunData data,
            SuperbVehicleWeaponRule rule
    ) {
        return SuperbVehicleCrewPolicy.weaponCrewSatisfied(vehicle, weaponName, data,
                rule == null ? null : rule.crewRequirement());
    }

    /**
     * Linear scan over weaponRules by exact key; returns null when no rule matches.
     */
    private static SuperbVehicleWeaponRule ruleFor(SuperbVehicleAiState state, String weaponName) {
        for (SuperbVehicleWeaponRule rule : state.weaponRules) {
            if (rule.weaponKey().equals(weaponName)) {
                return rule;
            }
        }
        return null;
    }

    static void fireNativeWeapon(
            VehicleEntity vehicle,
            class_1297 target,
            class_243 aimPoint,
            String weaponName,
            GunData data,
            class_243 muzzle,
            class_243 desired,
            double accuracy
    ) {
        // Returns without firing when the level is not a class_3218.
        if (!(vehicle.method_37908() instanceof class_3218 level)) {
            return;
        }
        // The shot runs inside modifyGunData so the native shoot updates the vehicle's stored gun
        // data; that data is re-read afterwards.
        vehicle.modifyGunData(weaponName, current -> {
            Number spread = current.get(GunProp.SPREAD);
            double nativeSpread = spread == null ? 0.0D : spread.doubleValue();
            // A missing, NaN or negative native spread counts as 0. The accuracy policy then adds
            // its extra degrees, so native 2 plus 1.5 extra gives 3.5.
            double safeNativeSpread = Double.isFinite(nativeSpread) ? Math.max(0.0D, nativeSpread) : 0.0D;
            double configuredSpread = safeNativeSpread + SuperbVehicleAccuracyPolicy.additionalSpreadDegrees(accuracy);
            // The vehicle is passed as the shooting entity only for bombs or when
            // the shell-ejection addon is loaded; otherwise no entity is passed.
            current.shoot(new ShootParameters(
                    vehicle.getAmmoSupplier(),
                    !VehicleBombingRuntime.isBomb(current) && !SHELL_EJECTION_CONTEXT ? null : vehicle,
                    level,
                    muzzle,
                    desired,
                    current,
                    configuredSpread,
                    true,
                    target == null ? null : target.method_5667(),
                    aimPoint));
        });
        // The updated data is re-read to resync available rounds and run afterShoot with the
        // firing direction; the shot sound plays even when no data comes back.
        GunData updated = vehicle.getGunData(weaponName);
        if (updated != null) {
            SuperbVehicleAmmoController.synchronizeNativeAvailableRounds(updated);
            vehicle.afterShoot(updated, desired);
        }
        vehicle.playShootSound3p(null, weaponName);
    }

    static SuperbVehicleWeaponRule.TargetKind targetKind(class_1297 target) {
        return SuperbVehicleTargetClassifier.classify(target);
    }

    private static boolean eligible(GunData data) {
        return data != null && !data.meleeOnly();
    }

    /**
     * A null gun, a missing, non-finite or non-positive radius, or a read failure each give the
     * non-explosive distance.
     */
    static double minimumSafeDistance(GunData data) {
        if (data == null) {
            return NON_EXPLOSIVE_SAFE_DISTANCE;
        }
        try {
            Number radius = data.get(GunProp.EXPLOSION_RADIUS);
            return radius != null && Double.isFinite(radius.doubleValue()) && radius.doubleValue() > 0.0D
                    ? Math.max(EXPLOSIVE_SAFE_DISTANCE, radius.doubleValue())
                    : NON_EXPLOSIVE_SAFE_DISTANCE;
        } catch (Throwable ignored) {
            return NON_EXPLOSIVE_SAFE_DISTANCE;
        }
    }

    /**
     * Explains a refused canShoot by checking reloading, charging, overheat, bolt, projectile
     * count and ammunition in that order. NATIVE_GUN_GATE means ammunition suffices but the gun
     * still refused, or a read failed.
     */
    private static String nativeGateStatus(VehicleEntity vehicle, GunData data) {
        try {
            if (data.reloading()) {
                return "RELOADING";
            }
            if (data.charging()) {
                return "CHARGING";
            }
            // Overheat is either the native flag, or a heat above 100 on a weapon that gains heat
            // per shot.
            if (data.overHeat.get() || numeric(data.get(GunProp.HEAT_PER_SHOOT), 0.0D) > 0.0D && data.heat.get() > 100.0D) {
                return "OVERHEATED";
            }
            if (data.bolt.needed.get()) {
                return "BOLT_ACTION_REQUIRED";
            }
            if (numeric(data.get(GunProp.PROJECTILE_AMOUNT), 0.0D) <= 0.0D) {
                return "INVALID_PROJECTILE_AMOUNT";
            }
            // A missing cost counts as 1 and a negative one as 0, so NO_AMMO is reported only when
            // available rounds are below that cost.
            int ammoCost = Math.max(0, (int) numeric(data.get(GunProp.AMMO_COST_PER_SHOOT), 1.0D));
            return data.currentAvailableAmmo(vehicle.getAmmoSupplier()) >= ammoCost ? "NATIVE_GUN_GATE" : "NO_AMMO";
        } catch (Throwable ignored) {
            return "NATIVE_GUN_GATE";
        }
    }

    /**
     * Non-numbers and NaN or infinite values give the fallback.
     */
    private static double numeric(Object value, double fallback) {
        return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? number.doubleValue()
                : fallback;
    }

    private static WeaponResult result(String weaponName, String status) {
        return new WeaponResult(weaponName, status);
    }

    /**
     * Each entry is appended whole before the length check, so the last entry can be cut mid-text
     * at 512 characters and later entries are dropped.
     */
    private static String combinedStatus(List<WeaponResult> results) {
        if (results == null || results.isEmpty()) {
            return "NO_SUPPORTED_WEAPON";
        }
        StringBuilder builder = new StringBuilder();
        for (WeaponResult result : results) {
            if (!builder.isEmpty()) {
                builder.append("; ");
            }
            builder.append(result.weaponName()).append('=').append(result.status());
            if (builder.length() >= MAX_STATUS_LENGTH) {
                builder.setLength(MAX_STATUS_LENGTH);
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Same joining as the result version, over the stored status map; an empty map gives
     * NO_WEAPON_STATUS.
     */
    private static String combinedStatus(Map<String, String> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return "NO_WEAPON_STATUS";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            if (!builder.isEmpty()) {
                builder.append("; ");
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
            if (builder.length() >= MAX_STATUS_LENGTH) {
                builder.setLength(MAX_STATUS_LENGTH);
                break;
            }
        }
        return builder.toString();
    }

    private static void logWeaponGate(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, double distance, long gameTick) {
        // Any FIRED status, or no statuses at all, resets the throttle, so the next blocked state
        // logs at once.
        if (state.lastWeaponStatuses.isEmpty() || state.lastWeaponStatuses.values().stream().anyMatch(status -> "FIRED".equals(status))) {
            state.lastLoggedWeaponGateSummary = "";
            state.nextWeaponGateLogTick = 0L;
            return;
        }
        boolean actionable = state.lastWeaponStatuses.values().stream()
                .anyMatch(SuperbVehicleWeaponController::actionableGateStatus);
        if (!actionable) {
            return;
        }
        // The summary key pairs the target id with the joined statuses, so a new target or any
        // status change counts as changed.
        String statuses = combinedStatus(state.lastWeaponStatuses);
        String summaryKey = target.method_5628() + "|" + statuses;
        boolean changed = !summaryKey.equals(state.lastLoggedWeaponGateSummary);
        // Example: a log at tick 1000 sets the next tick to 1100. An unchanged summary waits until
        // 1100, while a changed one may log from 1020.
        long earliestChangedLogTick = Math.max(0L, state.nextWeaponGateLogTick - 80L);
        if ((!changed && gameTick < state.nextWeaponGateLogTick)
                || (changed && gameTick < earliestChangedLogTick)) {
            return;
        }
        state.lastLoggedWeaponGateSummary = summaryKey;
        state.nextWeaponGateLogTick = gameTick + 100L;
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "superbVehicleWeaponGate id=%d target=%d distance=%.2f reason=%s statuses=%s",
                vehicle.method_5628(),
                target.method_5628(),
                distance,
                state.lastFailureReason,
                statuses
        ));
    }

    /**
     * Matches the prefixes produced by the geometry checks; cooldown, settling, reloading, burst
     * pause, fire-preparation and DISABLED statuses never trigger the gate log.
     */
    private static boolean actionableGateStatus(String status) {
        if (status == null || status.isBlank() || status.equals("DISABLED")) {
            return false;
        }
        return status.startsWith("TOO_")
                || status.startsWith("BEHIND_")
                || status.startsWith("INVALID_")
                || status.startsWith("UNSAFE_")
                || status.equals("TURRET_AIMING")
                || status.equals("TARGET_INSIDE_WEAPON_SAFE_DISTANCE")
                || status.equals("CREW_REQUIRED")
                || status.equals("NO_AMMO")
                || status.equals("OVERHEATED")
                || status.equals("BOLT_ACTION_REQUIRED")
                || status.equals("INVALID_PROJECTILE_AMOUNT")
                || status.equals("NATIVE_GUN_GATE");
    }

    private static void debugAim(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            SuperbVehicleWeaponChannelState channel,
            SuperbVehicleWeaponFireState fireState,
            class_1297 target,
            String weaponName,
            SuperbVehicleWeaponMount mount,
            class_243 desired,
            class_243 actual,
            double angle,
            String status,
            long gameTick
    ) {
        // Logs only with state.debug set, at most once per 20 ticks per weapon.
        if (!state.debug || gameTick < fireState.nextDebugLogTick) {
            return;
        }
        fireState.nextDebugLogTick = gameTick + 20L;
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "superbVehicleAim id=%d mount=%s weapon=%s target=%d status=%s turretYaw=%.2f turretPitch=%.2f errorDeg=%.3f stable=%d/%d desired=%s actual=%s",
                vehicle.method_5628(),
                mount.name(),
                weaponName,
                target.method_5628(),
                status,
                vehicle.getTurretYRot(),
                vehicle.getTurretXRot(),
                Math.toDegrees(angle),
                channel.aimStableTicks,
                3,
                vectorText(desired),
                vectorText(actual)
        ));
    }

    private static void debugShot(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            SuperbVehicleWeaponChannelState channel,
            SuperbVehicleWeaponFireState fireState,
            class_1297 target,
            String weaponName,
            SuperbVehicleWeaponMount mount,
            class_243 desired,
            class_243 actual,
            double angle,
            int rpm,
            long intervalTicks,
            long gameTick
    ) {
        // Uses its own throttle field, so aim logs and shot logs don't suppress each other.
        if (!state.debug || gameTick < fireState.nextShotDebugLogTick) {
            return;
        }
        fireState.nextShotDebugLogTick = gameTick + 20L;
        TaczNpcFireMod.log(String.format(
                Locale.ROOT,
                "superbVehicleShot id=%d mount=%s weapon=%s target=%d status=FIRED turretYaw=%.2f turretPitch=%.2f errorDeg=%.3f stable=%d/%d rpm=%d nextTicks=%d desired=%s actual=%s",
                vehicle.method_5628(),
                mount.name(),
                weaponName,
                target.method_5628(),
                vehicle.getTurretYRot(),
                vehicle.getTurretXRot(),
                Math.toDegrees(angle),
                channel.aimStableTicks,
                3,
                rpm,
                intervalTicks,
                vectorText(desired),
                vectorText(actual)
        ));
    }

    private static String vectorText(class_243 vector) {
        if (vector == null) {
            return "(null)";
        }
        return String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)", DwEntityRuntimeAccess.x(vector), DwEntityRuntimeAccess.y(vector), DwEntityRuntimeAccess.z(vector));
    }

    private static double distanceSquared(class_243 left, class_243 right) {
        return DwEntityRuntimeAccess.distanceSquared(left, right);
    }

    /**
     * Ignores height; used for retreat distances and pitch geometry.
     */
    private static double horizontalDistanceSquared(class_243 left, class_243 right) {
        double dx = DwEntityRuntimeAccess.x(left) - DwEntityRuntimeAccess.x(right);
        double dz = DwEntityRuntimeAccess.z(left) - DwEntityRuntimeAccess.z(right);
        return dx * dx + dz * dz;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int burstLength(
            VehicleEntity vehicle,
            class_1297 target,
            long gameTick,
            int configuredMinimum,
            int configuredMaximum
    ) {
        // Both bounds are clamped to 1..64, with the maximum raised to at least the minimum.
        int minimum = Math.max(1, Math.min(64, configuredMinimum));
        int maximum = Math.max(minimum, Math.min(64, configuredMaximum));
        // Example: vehicle id 10, target id 20, tick 100 gives 310+340+100=750. With bounds 3..5
        // that is 3 + 750 mod 3 = 3 shots.
        long seed = vehicle.method_5628() * 31L + target.method_5628() * 17L + gameTick;
        return minimum + (int) Math.floorMod(seed, (long) maximum - minimum + 1L);
    }

    /**
     * One weapon that passed every collection gate. fireableNow is the readiness snapshot used for
     * selection weighting.
     */
    private record WeaponCandidate(
            String name,
            GunData data,
            SuperbVehicleWeaponMount mount,
            int priority,
            double accuracy,
            boolean fireableNow
    ) {
    }

    /**
     * Geometry from one muzzle and mount pivot to the aim point; a null muzzle means the weapon
     * cannot be aimed.
     */
    private record WeaponGeometry(
            SuperbVehicleWeaponMount mount,
            class_243 muzzle,
            class_243 aimOrigin,
            double distance,
            SuperbVehicleWeaponRangeProfile range,
            boolean forward,
            SuperbVehicleWeaponAimEnvelope.Assessment pitch
    ) {
    }

    private record WeaponResult(String weaponName, String status) {
    }

    /**
     * nativeAimActive marks mounts whose native target sync should stay on this tick.
     */
    private record MountResult(List<WeaponResult> weaponResults, boolean nativeAimActive) {
    }

    /**
     * Reusable scratch containers for one weapon tick. A reentrant call that finds
     * the state's workspace in use gets a fresh one instead of sharing it.
     */
    static final class Workspace {
        /**
         * Set by tick while a call owns this workspace, and cleared in its finally block.
         */
        boolean inUse;
        final Map<String, String> excludedStatuses = new LinkedHashMap<>();
        final Map<String, WeaponCandidate> candidatesByName = new LinkedHashMap<>();
        final List<WeaponCandidate> candidates = new ArrayList<>();
        /**
         * One list per mount, created in the constructor and only emptied by clear, so byMount.get
         * never returns null.
         */
        final EnumMap<SuperbVehicleWeaponMount, List<WeaponCandidate>> byMount = new EnumMap<>(SuperbVehicleWeaponMount.class);
        final EnumSet<SuperbVehicleWeaponMount> activeAimMounts = EnumSet.noneOf(SuperbVehicleWeaponMount.class);
        final List<WeaponResult> results = new ArrayList<>();
        final List<String> selectedNames = new ArrayList<>();
        final LinkedHashSet<String> retained = new LinkedHashSet<>();

        Workspace() {
            for (SuperbVehicleWeaponMount mount : SuperbVehicleWeaponMount.values()) {
                byMount.put(mount, new ArrayList<>());
            }
        }

        void clear() {
            excludedStatuses.clear();
            candidatesByName.clear();
            candidates.clear();
            for (List<WeaponCandidate> list : byMount.values()) {
                list.clear();
            }
            activeAimMounts.clear();
            results.clear();
            selectedNames.clear();
            retained.clear();
        }
    }

    /**
     * Order-sensitive comparison: {a, b} against [b, a] is false. Equal sizes guarantee that
     * iterator.next() never runs past the end of current.
     */
    static boolean sameSelection(Set<String> current, List<String> next) {
        if (current.size() != next.size()) {
            return false;
        }
        Iterator<String> iterator = current.iterator();
        for (String name : next) {
            if (!name.equals(iterator.next())) {
                return false;
            }
        }
        return true;
    }
}
