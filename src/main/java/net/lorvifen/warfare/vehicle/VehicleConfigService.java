/*
 * Checks at startup that the vehicle library exposes the methods and hooks this code relies on,
 * then serves a player-facing AI editor for single vehicles. Loading turns the vehicle's stored AI
 * state into a snapshot with editor context, and saving clamps and filters an incoming policy and
 * movement snapshot before writing it into that state inside SuperbVehicleAiManager.mutate. Both
 * paths first pass through findEditableVehicle, which needs configurator permission and nearness
 * to the vehicle. Weapon lists are built from the vehicle's gun data map, sorted
 * case-insensitively and capped at 64, so editor rows and saved rules name only weapons the
 * vehicle has.
 */
package net.lorvifen.warfare.vehicle;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiRuntimeStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWaypoint;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRangeProfile;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiMode;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiState;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiStorage;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAmmoController;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCombatMovementMode;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleConditionCatalog;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCrewPolicy;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleFactionCatalog;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleNavigator;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehiclePatrolPolicy;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponRangeResolver;
import net.lorvifen.warfare.vehicle.runtime.VehicleBombingRuntime;
import net.lorvifen.warfare.vehicle.runtime.VehicleGimmickRuntime;
import net.lorvifen.warfare.vehicle.runtime.VehiclePassengerDeployRuntime;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class VehicleConfigService {
    /**
     * Each requireMethod call throws IllegalStateException naming owner#method when reflection
     * cannot find it, so an incompatible library stops startup here rather than failing during a
     * tick. The AI manager is initialized only after every method lookup and both hook checks
     * below have passed.
     */
    public void initialize() {
        requireMethod(VehicleEntity.class, "processInput", short.class);
        requireMethod(VehicleEntity.class, "isWreck");
        requireMethod(VehicleEntity.class, "maxUpStep");
        requireMethod(VehicleEntity.class, "computed");
        requireMethod(VehicleEntity.class, "getObb");
        requireMethod(OBBInfo.class, "getSize");
        requireMethod(OBBInfo.class, "getPosition");
        requireMethod(OBBInfo.class, "getTransform");
        requireMethod(OBBInfo.class, "getRotation");
        requireMethod(OBBInfo.class, "getPart");
        requireMethod(DefaultVehicleData.class, "getTerrainCompat");
        requireMethod(VehicleEntity.class, "baseTick");
        requireMethod(VehicleEngineUtils.class, "trackEngine", VehicleEntity.class, EngineInfo.Track.class);
        requireMethod(VehicleEngineUtils.class, "wheelEngine", VehicleEntity.class, EngineInfo.Wheel.class);
        requireMethod(VehicleEngineUtils.class, "shipEngine", VehicleEntity.class, EngineInfo.Ship.class);
        requireMethod(VehicleEntity.class, "getGunYRot");
        requireMethod(VehicleEntity.class, "getGunXRot");
        requireMethod(VehicleEntity.class, "getTurretMinPitch");
        requireMethod(VehicleEntity.class, "getTurretMaxPitch");
        requireMethod(VehicleEntity.class, "getPassengerWeaponMinPitch");
        requireMethod(VehicleEntity.class, "getPassengerWeaponMaxPitch");
        requireMethod(VehicleEntity.class, "getGunYRotO");
        requireMethod(VehicleEntity.class, "getGunXRotO");
        requireMethod(VehicleEntity.class, "setGunYRot", float.class);
        requireMethod(VehicleEntity.class, "setGunXRot", float.class);
        requireMethod(VehicleEntity.class, "setGunYRotO", float.class);
        requireMethod(VehicleEntity.class, "setGunXRotO", float.class);
        requireMethod(VehicleEntity.class, "setEngineStart", boolean.class);
        requireMethod(VehicleEntity.class, "hasEnergyStorage");
        requireMethod(VehicleEntity.class, "getEnergy");
        requireMethod(VehicleEntity.class, "getMaxEnergy");
        requireMethod(VehicleEntity.class, "setEnergy", int.class);
        // The hook status flags are checked after the method lookups, so the first problem found
        // decides which exception message is reported.
        if (!VehicleMixinStatus.vehicleTickHookVerified()) {
            throw new IllegalStateException("SuperbWarfare VehicleEntity baseTick hook did not apply exactly once");
        }
        if (!VehicleMixinStatus.groundEngineAbiVerified()) {
            throw new IllegalStateException("SuperbWarfare wheel/track/ship passenger redirects did not apply exactly once");
        }
        SuperbVehicleAiManager.initialize();
    }

    /**
     * Returns null when findEditableVehicle rejects the player or entity id, so callers must treat
     * null as "not permitted or not found". Otherwise it builds one snapshot from four parts:
     * policy values, editor context, runtime status and movement.
     */
    public SuperbVehicleAiConfigSnapshot loadVehicleAi(class_3222 player, int entityId) {
        VehicleEntity vehicle = findEditableVehicle(player, entityId);
        if (vehicle == null) {
            return null;
        }
        // The state is read directly and never modified here, so loading has no side effects on
        // the vehicle.
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        // Weapon rules for the editor are derived rather than read straight from state: every
        // weapon on the vehicle gets a row, including weapons with no stored rule.
        List<SuperbVehicleWeaponRule> editorWeaponRules = editorWeaponRules(vehicle, state);
        // List.copyOf gives the snapshot unmodifiable copies of the allowed-weapon and ammo-policy
        // lists, so later edits to the state lists do not show through a snapshot already sent
        // out.
        return new SuperbVehicleAiConfigSnapshot(
                new SuperbVehicleAiPolicySnapshot(
                        state.enabled,
                        state.mode.name(),
                        state.factionId,
                        state.doctrineId,
                        state.guardRadius,
                        state.acquisitionRange,
                        state.engagementRange,
                        state.movementSpeedPolicy,
                        state.friendlyFireProtection,
                        state.debug,
                        List.copyOf(state.allowedWeapons),
                        state.awarenessFovDegrees,
                        state.detectionDelayTicks,
                        state.closeDetectionEnabled,
                        state.closeDetectionDistance,
                        state.damageAlertEnabled,
                        state.factionDefenseEnabled,
                        state.factionDefenseRadius,
                        state.targetRetentionTicks,
                        state.soundDetectionEnabled,
                        state.soundGunshotRange,
                        state.soundReloadRange,
                        state.soundBlockBreakRange,
                        state.soundBlockPlaceRange,
                        state.wanderPauseMinTicks,
                        state.wanderPauseMaxTicks,
                        state.patrolWaitTicks,
                        state.approachDistance,
                        state.retreatDistance,
                        state.weaponMinimumRangeRepositionEnabled,
                        "",
                        state.burstFireEnabled,
                        state.burstFireMinShots,
                        state.burstFireMaxShots,
                        state.burstFirePauseTicks,
                        state.weaponUseMode.name(),
                        state.weaponsPerAttack,
                        state.targetPolicy,
                        editorWeaponRules,
                        state.targetPriorityPolicy,
                        state.ammoPolicyScope,
                        state.globalAmmoPolicy,
                        List.copyOf(state.weaponAmmoPolicies),
                        state.gimmicks),
                new SuperbVehicleAiEditorContext(
                        SuperbVehicleFactionCatalog.options(),
                        vehicleWeaponOptions(vehicle),
                        List.of(),
                        List.of(),
                        SuperbVehicleConditionCatalog.entityTypeOptions(vehicle),
                        SuperbVehicleNavigator.supportsGroundMovement(vehicle),
                        VehicleMixinStatus.vehicleTickHookVerified(),
                        VehicleMixinStatus.groundEngineAbiVerified(),
                        VehicleGimmickRuntime.groundSupported(vehicle),
                        VehicleGimmickRuntime.smokeSupported(vehicle),
                        VehicleGimmickRuntime.smokeReady(vehicle),
                        state.writable(),
                        VehiclePassengerDeployRuntime.supported(vehicle),
                        VehicleGimmickRuntime.editorContext(vehicle),
                        VehicleBombingRuntime.supported(vehicle)),
                new SuperbVehicleAiRuntimeStatus(state.patrolWaypoints.size(), state.lastFailureReason),
                movementSnapshot(vehicle, state));
    }

    /**
     * Returns false without touching state when the library ABI or tick hook is unverified, server
     * settings are disabled, the vehicle is not editable, or policy is null. Otherwise the result
     * comes from SuperbVehicleAiManager.mutate, and every write happens inside its callback.
     */
    public boolean saveVehicleAi(
            class_3222 player,
            int entityId,
            SuperbVehicleAiPolicySnapshot policy,
            SuperbVehicleMovementSnapshot movement) {
        // Both hook checks are repeated on every save, not only at startup, so saving is refused
        // while either check reports false.
        if (!VehicleMixinStatus.latestAbiVerified() || !VehicleMixinStatus.vehicleTickHookVerified()) {
            return false;
        }
        // Saving is refused while the server setting is off, even though loading stays available.
        if (!VehicleServerSettings.enabled()) {
            return false;
        }
        VehicleEntity vehicle = findEditableVehicle(player, entityId);
        if (vehicle == null || policy == null) {
            return false;
        }
        // The mode string is parsed once outside the mutate callback and turned into the stored
        // mode inside it.
        SuperbVehicleAiMode requestedMode = SuperbVehicleAiMode.parse(policy.mode());
        // A null movement snapshot behaves like an empty one, so the home and route rules below
        // still run with default values.
        SuperbVehicleMovementSnapshot requestedMovement =
                movement == null ? SuperbVehicleMovementSnapshot.empty() : movement;
        // Collects the target entity ids the condition catalog offers for this vehicle, for
        // filtering the incoming target list.
        Set<String> availableTargetEntityIds = new HashSet<>();
        for (TargetEntityOption option : SuperbVehicleConditionCatalog.entityTypeOptions(vehicle)) {
            availableTargetEntityIds.add(option.id());
        }
        CombatTargetPolicy incomingTargets = policy.targetPolicy();
        // Only entity ids the catalog offers are kept; the tag settings pass through unchanged.
        // For example, incoming ids [a, b] with only a offered store [a].
        var requestedTargetPolicy = new CombatTargetPolicy(
                incomingTargets.entityIds().stream().filter(availableTargetEntityIds::contains).toList(),
                incomingTargets.tagRulesEnabled(),
                incomingTargets.tagsAttackSameFaction(),
                incomingTargets.includeTags(),
                incomingTargets.excludeTags());
        // All state writes go through this callback; the order inside it matters because ammo and
        // gimmick suspension compare or act on state before new values overwrite it.
        return SuperbVehicleAiManager.mutate(vehicle, state -> {
            // Gimmicks are stored first so that suspend sees the new gimmick settings on the state
            // it receives.
            state.gimmicks = policy.gimmicks();
            VehicleGimmickRuntime.suspend(vehicle, state);
            state.enabled = policy.enabled();
            // The stored mode depends on both the enabled flag and the parsed mode. resumeMode
            // keeps a persistent mode and otherwise falls back to AREA_PATROL.
            state.mode = SuperbVehiclePatrolPolicy.configuredMode(state.enabled, requestedMode);
            state.resumeMode = state.mode.persistent() ? state.mode : SuperbVehicleAiMode.AREA_PATROL;
            state.combatMovementMode =
                    SuperbVehicleCombatMovementMode.parse(requestedMovement.combatMode());
            // An owner is recorded only the first time the AI is enabled with no owner set. Later
            // saves by other players leave ownerUuid unchanged.
            if (state.enabled && state.ownerUuid == null) {
                state.ownerUuid = player.method_5667();
            }
            // When the faction API is unavailable, the incoming faction id is ignored and the
            // previous state.factionId is kept.
            state.factionId = DwFactionApi.available()
                    ? SuperbVehicleFactionCatalog.canonicalId(policy.factionId()) : state.factionId;
            // A null doctrine becomes an empty string, and longer values are cut to 64 characters.
            state.doctrineId = limit(policy.doctrineId(), 64);
            // clamp bounds each range and swaps in a fallback for non-finite input. For example,
            // guardRadius 500 stores 256, 2 stores 8, and NaN stores 32.
            state.guardRadius = clamp(policy.guardRadius(), 8.0D, 256.0D, 32.0D);
            state.acquisitionRange = clamp(policy.acquisitionRange(), 8.0D, 256.0D, 64.0D);
            state.engagementRange = clamp(policy.engagementRange(), 4.0D, 256.0D, 48.0D);
            state.movementSpeedPolicy = clamp(policy.movementSpeedPolicy(), 0.25D, 1.5D, 1.0D);
            state.friendlyFireProtection = policy.friendlyFireProtection();
            // Debug is always switched off on save, whatever value the policy carries.
            state.debug = false;
            // The detection, sound, wander, distance and burst values from here on are copied as
            // given, with no clamping in this method.
            state.awarenessFovDegrees = policy.awarenessFovDegrees();
            state.detectionDelayTicks = policy.detectionDelayTicks();
            state.closeDetectionEnabled = policy.closeDetectionEnabled();
            state.closeDetectionDistance = policy.closeDetectionDistance();
            state.damageAlertEnabled = policy.damageAlertEnabled();
            state.factionDefenseEnabled = policy.factionDefenseEnabled();
            state.factionDefenseRadius = policy.factionDefenseRadius();
            state.targetRetentionTicks = policy.targetRetentionTicks();
            state.soundDetectionEnabled = policy.soundDetectionEnabled();
            state.soundGunshotRange = policy.soundGunshotRange();
            state.soundReloadRange = policy.soundReloadRange();
            state.soundBlockBreakRange = policy.soundBlockBreakRange();
            state.soundBlockPlaceRange = policy.soundBlockPlaceRange();
            state.wanderPauseMinTicks = policy.wanderPauseMinTicks();
            state.wanderPauseMaxTicks = policy.wanderPauseMaxTicks();
            state.patrolWaitTicks = policy.patrolWaitTicks();
            state.approachDistance = policy.approachDistance();
            state.retreatDistance = policy.retreatDistance();
            state.weaponMinimumRangeRepositionEnabled =
                    policy.weaponMinimumRangeRepositionEnabled();
            state.burstFireEnabled = policy.burstFireEnabled();
            state.burstFireMinShots = policy.burstFireMinShots();
            state.burstFireMaxShots = policy.burstFireMaxShots();
            state.burstFirePauseTicks = policy.burstFirePauseTicks();
            // The use-mode string is parsed into the enum rather than stored as text.
            state.weaponUseMode = SuperbVehicleWeaponUseMode.parse(policy.weaponUseMode());
            state.weaponsPerAttack = policy.weaponsPerAttack();
            state.targetPolicy = requestedTargetPolicy;
            state.targetPriorityPolicy = policy.targetPriorityPolicy();
            // Both weapon collections are cleared here and rebuilt below from the vehicle's actual
            // gun names, so stale weapon keys do not survive a save.
            state.allowedWeapons.clear();
            state.weaponRules.clear();
            // A null gun map gives an empty name set, which then drops every incoming weapon rule
            // and per-weapon ammo policy.
            Set<String> actualWeaponNames = vehicle.getGunDataMap() == null
                    ? Set.of() : new HashSet<>(vehicle.getGunDataMap().keySet());
            // The old per-weapon ammo policies are captured before the list is cleared, so reserve
            // rounds are reset only for weapons whose policy actually changed.
            Map<String, SuperbVehicleAmmoPolicy> previousAmmoPolicies =
                    new LinkedHashMap<>();
            for (SuperbVehicleWeaponAmmoPolicy value : state.weaponAmmoPolicies) {
                previousAmmoPolicies.put(value.weaponKey(), value.policy());
            }
            // The scope is normalized to its enum name so the comparison with the stored string
            // below is exact.
            String requestedAmmoScope =
                    SuperbVehicleAmmoPolicyScope.parse(policy.ammoPolicyScope()).name();
            SuperbVehicleAmmoPolicy requestedGlobalAmmo = policy.globalAmmoPolicy() == null
                    ? SuperbVehicleAmmoPolicy.defaults() : policy.globalAmmoPolicy();
            // Any difference in scope, global policy or the raw incoming per-weapon list suspends
            // the ammo controller while the state still holds the old values.
            if (!requestedAmmoScope.equals(state.ammoPolicyScope)
                    || !requestedGlobalAmmo.equals(state.globalAmmoPolicy)
                    || !policy.weaponAmmoPolicies().equals(state.weaponAmmoPolicies)) {
                SuperbVehicleAmmoController.suspend(vehicle, state);
            }
            // The global reserve is refilled only when scope or global policy changed, so
            // re-saving identical ammo settings keeps the current reserve count.
            if (!requestedAmmoScope.equals(state.ammoPolicyScope)
                    || !requestedGlobalAmmo.equals(state.globalAmmoPolicy)) {
                state.globalAmmoReserveRounds = requestedGlobalAmmo.reserveRounds();
            }
            state.ammoPolicyScope = requestedAmmoScope;
            state.globalAmmoPolicy = requestedGlobalAmmo;
            state.weaponAmmoPolicies.clear();
            // Null entries, weapons the vehicle lacks, and entries past the 64th are skipped. The
            // reserve for a weapon is reset only when its policy differs from the previous one: an
            // unchanged policy p keeps its count, while a new policy q sets the count to
            // q.reserveRounds().
            for (SuperbVehicleWeaponAmmoPolicy value : policy.weaponAmmoPolicies()) {
                if (value == null || !actualWeaponNames.contains(value.weaponKey())
                        || state.weaponAmmoPolicies.size() >= 64) {
                    continue;
                }
                state.weaponAmmoPolicies.add(value);
                SuperbVehicleAmmoPolicy previous = previousAmmoPolicies.get(value.weaponKey());
                if (!value.policy().equals(previous)) {
                    state.weaponAmmoReserveRounds.put(value.weaponKey(), value.policy().reserveRounds());
                }
            }
            // Reserve counters for weapons no longer on the vehicle are dropped. Counters for
            // weapons still present are kept even when the weapon has no policy entry anymore.
            state.weaponAmmoReserveRounds.keySet().retainAll(actualWeaponNames);
            List<SuperbVehicleWeaponRule> requestedRules = policy.weaponRules();
            // There are three cases. With no rules and no allowed names, every actual weapon is
            // enabled. With rules present, the rules are used and the allowed names are ignored.
            // Otherwise the legacy allowed-name list becomes unconditional enabled rules.
            if (requestedRules.isEmpty() && policy.allowedWeapons().isEmpty()) {
                List<String> names = new ArrayList<>(actualWeaponNames);
                // Sorting before applying the 64 cap makes the kept subset the same on every save,
                // whatever order the map's key set has.
                names.sort(String.CASE_INSENSITIVE_ORDER);
                for (String name : names) {
                    if (state.weaponRules.size() >= 64) {
                        break;
                    }
                    state.weaponRules.add(SuperbVehicleWeaponRule.unconditional(name, true));
                    state.allowedWeapons.add(name);
                }
            } else if (!requestedRules.isEmpty()) {
                for (SuperbVehicleWeaponRule rule : requestedRules) {
                    if (rule != null && actualWeaponNames.contains(rule.weaponKey())
                            && state.weaponRules.size() < 64) {
                        state.weaponRules.add(rule);
                        if (rule.enabled()) {
                            state.allowedWeapons.add(rule.weaponKey());
                        }
                    }
                }
            } else {
                for (String value : policy.allowedWeapons()) {
                    // Names are trimmed and cut to 128 characters before the existence check, so a
                    // padded name that matches after trimming is accepted.
                    String clean = limit(value.trim(), 128);
                    if (!clean.isBlank() && actualWeaponNames.contains(clean)
                            && state.weaponRules.size() < 64) {
                        state.weaponRules.add(SuperbVehicleWeaponRule.unconditional(clean, true));
                        state.allowedWeapons.add(clean);
                    }
                }
            }
            // The reference key and selected weapon are cleared because the weapon set may have
            // changed.
            state.weaponMinimumRangeReferenceKey = "";
            state.selectedWeaponName = "";
            // The home is chosen in priority order: the vehicle's own position when requested,
            // then an explicit home with finite coordinates, then the existing home. Only when
            // none is set does it fall back to the vehicle's position.
            if (requestedMovement.useCurrentVehicleAsHome()) {
                state.homeDimension = vehicle.method_37908().method_27983().method_29177().toString();
                state.homePosition = vehicle.method_19538();
            } else if (requestedMovement.homeDefined() && isFinitePosition(
                    requestedMovement.homeX(), requestedMovement.homeY(), requestedMovement.homeZ())) {
                // A blank requested dimension falls back to the dimension string derived from the
                // vehicle's current world.
                state.homeDimension = requestedMovement.homeDimension().isBlank()
                        ? vehicle.method_37908().method_27983().method_29177().toString()
                        : requestedMovement.homeDimension();
                state.homePosition = new class_243(
                        requestedMovement.homeX(),
                        requestedMovement.homeY(),
                        requestedMovement.homeZ());
            } else if (state.homePosition == null) {
                state.homeDimension = vehicle.method_37908().method_27983().method_29177().toString();
                state.homePosition = vehicle.method_19538();
            }
            // The route is replaced wholesale. Null or non-finite points are dropped without
            // error, and patrolIndex restarts at 0 so patrol begins from the first stored point.
            state.patrolWaypoints.clear();
            for (SuperbVehicleWaypoint point : requestedMovement.routePoints()) {
                if (point == null || !isFinitePosition(point.x(), point.y(), point.z())) {
                    continue;
                }
                state.patrolWaypoints.add(new class_243(point.x(), point.y(), point.z()));
            }
            state.patrolIndex = 0;
            // method_5808 receives the vehicle's own method_23317, method_23318, method_23321 and
            // method_36455 values, so only the yaw argument changes, and only when it is finite.
            if (requestedMovement.applyVehicleYaw()) {
                float yaw = (float) requestedMovement.vehicleYaw();
                if (Float.isFinite(yaw)) {
                    vehicle.method_5808(vehicle.method_23317(), vehicle.method_23318(),
                            vehicle.method_23321(), yaw, vehicle.method_36455());
                }
            }
            // The failure reason is set only when the patrol policy says the mode is still waiting
            // for a route. Otherwise any earlier lastFailureReason is left as it was.
            if (SuperbVehiclePatrolPolicy.awaitingRoute(state.mode, state.patrolWaypoints.size())) {
                state.lastFailureReason = "PATROL_REQUIRES_TWO_POINTS";
            }
        });
    }

    /**
     * With no home set, the home flag is false and the three home coordinates are reported as 0.0.
     * Route points are turned back into waypoint records with the same x/y/z accessors used for
     * the home.
     */
    private static SuperbVehicleMovementSnapshot movementSnapshot(
            VehicleEntity vehicle, SuperbVehicleAiState state) {
        class_243 home = state.homePosition;
        class_243 current = vehicle.method_19538();
        List<SuperbVehicleWaypoint> route = state.patrolWaypoints.stream()
                .map(point -> new SuperbVehicleWaypoint(
                        DwEntityRuntimeAccess.x(point), DwEntityRuntimeAccess.y(point), DwEntityRuntimeAccess.z(point)))
                .toList();
        return new SuperbVehicleMovementSnapshot(
                state.combatMovementMode.name(),
                state.homeDimension,
                home != null,
                home == null ? 0.0D : DwEntityRuntimeAccess.x(home),
                home == null ? 0.0D : DwEntityRuntimeAccess.y(home),
                home == null ? 0.0D : DwEntityRuntimeAccess.z(home),
                DwEntityRuntimeAccess.x(current),
                DwEntityRuntimeAccess.y(current),
                DwEntityRuntimeAccess.z(current),
                vehicle.method_36454(),
                true,
                false,
                route);
    }

    /**
     * Produces one editor rule per named gun on the vehicle, sorted case-insensitively and capped
     * at 64. A stored rule is reused when one exists, and later duplicates for a key replace
     * earlier ones. Other weapons get an unconditional rule, enabled when no rules or allowed
     * names are stored at all, or when the name is in allowedWeapons. For example, guns {B, a}
     * with allowed [B] give [a disabled, B enabled].
     */
    private static List<SuperbVehicleWeaponRule> editorWeaponRules(
            VehicleEntity vehicle, SuperbVehicleAiState state) {
        Map<String, GunData> gunDataMap = vehicle.getGunDataMap();
        if (gunDataMap == null || gunDataMap.isEmpty()) {
            return List.of();
        }
        Map<String, SuperbVehicleWeaponRule> configured = new LinkedHashMap<>();
        for (SuperbVehicleWeaponRule rule : state.weaponRules) {
            if (rule != null && gunDataMap.containsKey(rule.weaponKey())) {
                configured.put(rule.weaponKey(), rule);
            }
        }
        // The "enable everything" default applies only to a state with neither rules nor allowed
        // names, matching the first branch of saveVehicleAi.
        boolean enablesAllLegacy = configured.isEmpty() && state.allowedWeapons.isEmpty();
        List<String> names = new ArrayList<>(gunDataMap.keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        List<SuperbVehicleWeaponRule> result = new ArrayList<>();
        for (String name : names) {
            if (name == null || name.isBlank() || result.size() >= 64) {
                continue;
            }
            SuperbVehicleWeaponRule rule = configured.get(name);
            if (rule == null) {
                rule = SuperbVehicleWeaponRule.unconditional(
                        name, enablesAllLegacy || state.allowedWeapons.contains(name));
            }
            result.add(rule);
        }
        return List.copyOf(result);
    }

    /**
     * Lists the weapons the editor can configure. Null, blank and melee-only entries are skipped
     * before they count toward the 64 cap.
     */
    private static List<SuperbVehicleWeaponOption> vehicleWeaponOptions(VehicleEntity vehicle) {
        Map<String, GunData> gunDataMap = vehicle.getGunDataMap();
        if (gunDataMap == null || gunDataMap.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>(gunDataMap.keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        List<SuperbVehicleWeaponOption> result = new ArrayList<>();
        for (String name : names) {
            if (name == null || name.isBlank() || result.size() >= 64) {
                continue;
            }
            GunData data = gunDataMap.get(name);
            if (data == null || data.meleeOnly()) {
                continue;
            }
            SuperbVehicleWeaponMount mount = SuperbVehicleWeaponMount.from(data);
            // The seat index found in the computed seats wins, and the crew policy's linked index
            // is used only when the weapon is not found there.
            WeaponSeat seat = weaponSeat(vehicle, name);
            int linkedSeatIndex = seat.seatIndex() >= 0
                    ? seat.seatIndex()
                    : SuperbVehicleCrewPolicy.linkedWeaponSeatIndex(vehicle, name, data);
            // Passenger role wins for passenger-station or seat-weapon mounts, or any linked seat
            // above 0. Otherwise a weapon index above 0 in its seat makes it secondary. For
            // example, seat 0 slot 1 is SECONDARY and seat 2 is PASSENGER.
            SuperbVehicleWeaponOption.MountRole role =
                    mount == SuperbVehicleWeaponMount.PASSENGER_STATION
                    || mount == SuperbVehicleWeaponMount.SEAT_WEAPON || linkedSeatIndex > 0
                    ? SuperbVehicleWeaponOption.MountRole.PASSENGER
                    : seat.weaponIndex() > 0
                    ? SuperbVehicleWeaponOption.MountRole.SECONDARY
                    : SuperbVehicleWeaponOption.MountRole.PRIMARY;
            SuperbVehicleWeaponRangeProfile range = SuperbVehicleWeaponRangeResolver.resolve(data);
            // The same name fills both the id and display fields, cut to 128 and 256 characters
            // respectively.
            result.add(new SuperbVehicleWeaponOption(
                    limit(name, 128), limit(name, 256), nativeWeaponNameKey(data), role, mount,
                    linkedSeatIndex, range.minimumRange(), range.maximumRange(),
                    SuperbVehicleWeaponRangeResolver.nativeFireWaitTicks(data),
                    SuperbVehicleWeaponRangeResolver.usesEntityProjectile(data)));
        }
        return List.copyOf(result);
    }

    /**
     * Any Throwable from reading the NAME property yields an empty key, so one bad gun entry does
     * not abort the whole option list.
     */
    private static String nativeWeaponNameKey(GunData data) {
        if (data == null) {
            return "";
        }
        try {
            String value = data.get(GunProp.NAME);
            return limit(value == null ? "" : value, 256);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Scans seats in order, then each seat's weapon list, and returns the first exact name match.
     * It returns (-1, -1) when the name is absent or when any Throwable occurs, for example from
     * computed().
     */
    private static WeaponSeat weaponSeat(VehicleEntity vehicle, String weaponName) {
        try {
            List<SeatInfo> seats = vehicle.computed().seats();
            for (int seatIndex = 0; seatIndex < seats.size(); seatIndex++) {
                List<String> weapons = seats.get(seatIndex).weapons();
                for (int weaponIndex = 0; weaponIndex < weapons.size(); weaponIndex++) {
                    if (weaponName.equals(weapons.get(weaponIndex))) {
                        return new WeaponSeat(seatIndex, weaponIndex);
                    }
                }
            }
        } catch (Throwable ignored) {
            return new WeaponSeat(-1, -1);
        }
        return new WeaponSeat(-1, -1);
    }

    private record WeaponSeat(int seatIndex, int weaponIndex) {}

    /**
     * Returns null unless the player exists, may use the configurator, and the id names a
     * VehicleEntity in the player's world. The squared difference of the two
     * method_23317/method_23318/method_23321 triples is compared with 64*64 = 4096, which avoids a
     * square root; for example, offsets of 40, 0 and 50 give 4100 and are rejected.
     */
    private static VehicleEntity findEditableVehicle(class_3222 player, int entityId) {
        if (player == null || !TaczNpcFireMod.canUseConfigurator(player)) {
            return null;
        }
        class_1297 entity = player.method_51469().method_8469(entityId);
        if (!(entity instanceof VehicleEntity vehicle)) {
            return null;
        }
        double dx = player.method_23317() - vehicle.method_23317();
        double dy = player.method_23318() - vehicle.method_23318();
        double dz = player.method_23321() - vehicle.method_23321();
        return dx * dx + dy * dy + dz * dz <= 64.0D * 64.0D ? vehicle : null;
    }

    /**
     * Null becomes an empty string, and the length is cut by char count.
     */
    private static String limit(String value, int maxLength) {
        String clean = value == null ? "" : value;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static boolean isFinitePosition(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Non-finite input returns the fallback rather than a bound, so +Infinity gives the fallback,
     * not max.
     */
    private static double clamp(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /**
     * Only ReflectiveOperationException is wrapped into the IllegalStateException; any other
     * exception from the lookup propagates unchanged.
     */
    private static Method requireMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return WarfareReflection.getMethod(owner, name, parameters);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("unsupported SuperbWarfare ABI: missing "
                    + WarfareReflection.name(owner) + "#" + name, exception);
        }
    }
}
