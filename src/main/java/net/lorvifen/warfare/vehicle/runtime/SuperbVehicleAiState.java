/*
 * Holds one vehicle's AI configuration together with the bookkeeping that its targeting,
 * navigation, driving and weapon code updates tick by tick, and writes the configuration part to a
 * flat tag. save writes a version number and indexed keys such as Patrol0 or WeaponRule0Key. load
 * reads them back according to that version, clamping numbers and migrating modes, and keeps an
 * unreadable tag unchanged so that save can return it. Target, path, drive and most tick fields
 * are not written and start fresh. Within a tick the fire-control methods run as begin, per-weapon
 * evaluation, then finish.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleTargetPriorityPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponPreference;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponUseMode;
import net.lorvifen.warfare.vehicle.storage.VehicleGimmickCodec;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2487;

public final class SuperbVehicleAiState {
    /**
     * Written as StateVersion on every save. load accepts only versions 0 through this value and
     * reads each newer field only when the stored version is high enough, so adding a saved field
     * means raising this number and guarding its read.
     */
    private static final int CURRENT_STATE_VERSION = 27;
    /**
     * Caps patrol waypoints on both save and load, so a list longer than 64 keeps only its first
     * 64 points in the tag.
     */
    private static final int MAX_PATROL_POINTS = 64;
    /**
     * Shared cap for weapon rules, per-weapon ammo policies and saved in-progress reloads. Entries
     * past index 63 are dropped on save and never read on load.
     */
    private static final int MAX_WEAPON_RULES = 64;
    static final long SURFACE_PROGRESS_SAMPLE_INTERVAL_TICKS = 15L;

    /**
     * Neither of these runtime objects is written by save, so a loaded state always starts them
     * fresh.
     */
    final transient VehicleComponentDamageRuntime.State componentDamage = new VehicleComponentDamageRuntime.State();
    final transient SuperbFixedWingAttackState fixedWingAttack = new SuperbFixedWingAttackState();
    public boolean enabled;
    public boolean suspendedForPassenger;
    /**
     * Stored as its string form, or an empty string when null; parseUuid turns an empty or
     * malformed string back into null on load.
     */
    public UUID ownerUuid;
    public String factionId = "";
    public String doctrineId = "default";
    public SuperbVehicleAiMode mode = SuperbVehicleAiMode.OFF;
    /**
     * While set, it overrides mode through effectiveMode. It is transient and never written, so
     * after a reload the saved mode applies again.
     */
    public transient SuperbVehicleAiMode scheduleMode;
    public transient class_243 scheduleDestination;
    public SuperbVehicleAiMode effectiveMode() { return scheduleMode == null ? mode : scheduleMode; }
    /**
     * Fallback mode: at the end of load, any non-persistent mode other than MOVE_TO and
     * RETURN_HOME is replaced by this value, and for tags below version 5 it is derived from the
     * saved mode.
     */
    public SuperbVehicleAiMode resumeMode = SuperbVehicleAiMode.AREA_PATROL;
    public SuperbVehicleCombatMovementMode combatMovementMode = SuperbVehicleCombatMovementMode.ADVANCE;
    public String homeDimension = "";
    public class_243 homePosition;
    public class_243 orderedDestination;
    /**
     * Saved as PatrolCount plus PatrolN vectors. load skips entries whose vector is absent or
     * non-finite, so indices can shift, and patrolIndex is clamped afterwards.
     */
    public final List<class_243> patrolWaypoints = new ArrayList<>();
    public int patrolIndex;
    public UUID targetUuid;
    public class_243 lastKnownTargetPosition;
    public String selectedWeaponName = "";
    public String selectedPassengerWeaponName = "";
    /**
     * Saved as one newline-joined string. load trims each line, cuts it to 128 characters and
     * drops blanks, and for tags below version 4 also turns each entry into an unconditional
     * weapon rule.
     */
    public final Set<String> allowedWeapons = new LinkedHashSet<>();
    public final List<SuperbVehicleWeaponRule> weaponRules = new ArrayList<>();
    /**
     * Its entity ids and its include and exclude tags are saved as newline-joined strings and read
     * back through splitLines, with at most 1024 ids and 256 tags in each list.
     */
    public CombatTargetPolicy targetPolicy = CombatTargetPolicy.defaults();
    public double guardRadius = 32.0;
    public double acquisitionRange = 64.0;
    public double engagementRange = 48.0;
    public double movementSpeedPolicy = 1.0;
    public boolean friendlyFireProtection = true;
    public boolean debug;
    public double awarenessFovDegrees = 120.0;
    public int detectionDelayTicks = 10;
    public boolean closeDetectionEnabled = true;
    public double closeDetectionDistance = 8.0;
    public boolean damageAlertEnabled = true;
    public boolean factionDefenseEnabled = true;
    public double factionDefenseRadius = 32.0;
    public int targetRetentionTicks = 60;
    public boolean soundDetectionEnabled = true;
    public double soundGunshotRange = 96.0;
    public double soundReloadRange = 32.0;
    public double soundBlockBreakRange = 24.0;
    public double soundBlockPlaceRange = 16.0;
    public int wanderPauseMinTicks = 20;
    public int wanderPauseMaxTicks = 80;
    public int patrolWaitTicks = 40;
    public double approachDistance = 32.0;
    public double retreatDistance = 12.0;
    public boolean weaponMinimumRangeRepositionEnabled = true;
    public String weaponMinimumRangeReferenceKey = "";
    public boolean burstFireEnabled;
    public int burstFireMinShots = 3;
    public int burstFireMaxShots = 5;
    public int burstFirePauseTicks = 20;
    public SuperbVehicleWeaponUseMode weaponUseMode = SuperbVehicleWeaponUseMode.ALL_ELIGIBLE;
    public int weaponsPerAttack = 2;
    public SuperbVehicleTargetPriorityPolicy targetPriorityPolicy = SuperbVehicleTargetPriorityPolicy.defaults();
    /**
     * Kept as an enum name string; globalAmmoPolicy() parses it on every call to decide whether
     * reserves are shared or kept per weapon.
     */
    public String ammoPolicyScope = SuperbVehicleAmmoPolicyScope.GLOBAL.name();
    public SuperbVehicleAmmoPolicy globalAmmoPolicy = SuperbVehicleAmmoPolicy.defaults();
    public final List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies = new ArrayList<>();
    /**
     * Current shared reserve, kept apart from the configured reserve inside globalAmmoPolicy; it
     * is read and written only while the scope parses as GLOBAL.
     */
    public int globalAmmoReserveRounds = 256;
    /**
     * Current per-weapon reserves by weapon key, used only when the scope is not GLOBAL;
     * ammoReserve fills in a missing key from the policy's configured reserve.
     */
    public final Map<String, Integer> weaponAmmoReserveRounds = new LinkedHashMap<>();
    public long nextTargetScanTick;
    public long nextPathReplanTick;
    public transient long nextShortReverseProbeTick;
    public transient class_243 shortReverseProbePosition;
    public transient float shortReverseProbeYaw;
    public transient boolean shortReverseClear;
    public long nextLineOfSightTick;
    public long targetRetentionUntilTick;
    public long resumeAfterTick;
    public long nextStuckSampleTick;
    public long reverseRecoveryUntilTick;
    public long reverseRecoveryCooldownUntilTick;
    public long recoveryBrakeUntilTick;
    public long nextNavigationFailureLogTick;
    public String lastLoggedNavigationFailureReason = "";
    public class_243 lastLoggedNavigationFailureDestination;
    public long nextSurfaceMovementTraceTick;
    public String lastMovementDecision = "NONE";
    public long nextDebugLogTick;
    public long nextShotDebugLogTick;
    public long nextWanderDecisionTick;
    public long nextPatrolMoveTick;
    public int wanderSequence;
    public final Map<String, Long> nextFireTickByWeapon = new LinkedHashMap<>();
    public final Map<String, Long> lastFiredTickByWeapon = new LinkedHashMap<>();
    public final Map<String, String> lastWeaponStatuses = new LinkedHashMap<>();
    public String lastLoggedWeaponGateSummary = "";
    public long nextWeaponGateLogTick;
    /**
     * Weapons chosen for the current target. resetWeaponSelection empties it together with the
     * target id and the next selection tick, so a new target forces a fresh choice.
     */
    final Set<String> selectedWeaponSet = new LinkedHashSet<>();
    UUID weaponSelectionTargetUuid;
    long nextWeaponSelectionTick;
    long weaponSelectionSequence;
    /**
     * One fire state per weapon name, created on first use by weaponFireState and never removed
     * here; finishWeaponFireControlTick walks all of them each tick.
     */
    final Map<String, SuperbVehicleWeaponFireState> weaponFireStates = new LinkedHashMap<>();
    /**
     * Start tick of the current movement pause, where 0 means no pause is being timed. It is
     * stored as at least 1, so a pause that starts at tick 0 still counts as started.
     */
    long weaponMovementPauseStartedTick;
    /**
     * Tick at which the watchdog in finishWeaponFireControlTick ends a pause that has run too
     * long: the start tick plus 1300.
     */
    long weaponMovementPauseDeadlineTick;
    /**
     * Until this tick, finishWeaponFireControlTick reports movement as paused whatever the weapons
     * request; holdAfterWeaponShot sets it two ticks past a shot.
     */
    long weaponMovementPostShotHoldUntilTick;
    /**
     * Until this tick, pauses are refused and weapon preparation is cancelled. It is set five
     * ticks after the post-shot hold, or 20 ticks after a watchdog timeout.
     */
    long weaponMovementForcedResumeUntilTick;
    /**
     * Per-weapon magazine and reload state, created lazily by weaponAmmoState. save keeps only
     * entries whose reload is in progress, with their end tick and reserved rounds.
     */
    final Map<String, SuperbVehicleWeaponAmmoState> weaponAmmoStates = new LinkedHashMap<>();
    /**
     * Replaced as a whole rather than edited here; invalidatePath resets it to the immutable empty
     * list and zeroes the waypoint index.
     */
    public List<class_243> coarsePath = List.of();
    public int pathWaypointIndex;
    public class_243 stuckSamplePosition;
    /**
     * NaN means no yaw sample has been taken yet; resetDriveRecovery restores NaN.
     */
    public float stuckSampleYaw = Float.NaN;
    public class_243 reverseRecoveryStartPosition;
    public class_243 plannedDestination;
    public class_243 wanderDestination;
    /**
     * Recently visited patrol sectors, oldest first, kept to six entries by
     * rememberAreaPatrolSector.
     */
    public final List<Integer> recentAreaPatrolSectors = new ArrayList<>();
    public boolean combatRetreatActive;
    public UUID combatRetreatTargetUuid;
    public class_243 combatRetreatThreatPosition;
    public int combatRetreatCandidateIndex;
    public int reverseRecoveryTurnBit;
    public int recoveryAttemptSequence;
    public int pathFailureStreak;
    public boolean lastPathReachedGoal;
    public int lastPathSearchVisitedNodes;
    public long lastPathSearchMicros;
    public String lastPathSearchDetail = "none";
    public String lastNavigationFailureReason = "";
    public float lastNavigationYawError = Float.NaN;
    public boolean lastSafeToFire;
    public boolean turretSyncActive;
    public int aimStableTicks;
    public UUID aimStableTargetUuid;
    public String aimStableWeaponName = "";
    public UUID pendingTargetUuid;
    public long pendingTargetSinceTick;
    public int burstShotsRemaining;
    public long burstPauseUntilTick;
    public UUID burstTargetUuid;
    public String burstWeaponName = "";
    public short lastInputMask;
    public String lastFailureReason = "";
    public double driveThrottle;
    public double driveInputLatch;
    public SuperbVehicleDrivePhase drivePhase = SuperbVehicleDrivePhase.IDLE;
    public long driveCommandHoldUntilTick;
    public double driveTargetSpeed;
    public double driveRemainingDistance;
    public double driveStoppingDistance;
    public double driveActualForwardSpeed;
    public boolean helicopterBrakingActive;
    public boolean helicopterGeofenceReturnActive;
    public boolean helicopterTurningActive;
    public boolean helicopterTakeoffActive;
    public double helicopterCommandedSpeed;
    public double helicopterDesiredPitch;
    public SuperbFixedWingFlightPolicy.FlightState fixedWingFlightState = SuperbFixedWingFlightPolicy.FlightState.STARTUP;
    public long fixedWingStateSinceTick;
    public boolean fixedWingGeofenceReturnActive;
    public boolean fixedWingUnloadedClimbHold;
    public double fixedWingDesiredPitch;
    public double fixedWingDesiredRoll;
    public boolean stuckDetourAttempted;
    public long nextWaterEscapeScanTick;
    public short waterEscapeInput;
    public UUID recentDamageAttackerUuid;
    public class_243 recentDamageAttackerPosition;
    public long recentDamageTick;
    public long targetSwitchLockUntilTick;
    /**
     * The four mount channels that channelFor returns. syncLegacyPrimaryWeaponState copies the
     * primary channel, plus the passenger channel's selected weapon, into the flat fields above.
     */
    final SuperbVehicleWeaponChannelState primaryWeaponChannel = new SuperbVehicleWeaponChannelState();
    final SuperbVehicleWeaponChannelState passengerWeaponChannel = new SuperbVehicleWeaponChannelState();
    final SuperbVehicleWeaponChannelState bodyWeaponChannel = new SuperbVehicleWeaponChannelState();
    final SuperbVehicleWeaponChannelState seatWeaponChannel = new SuperbVehicleWeaponChannelState();
    final VehicleBombingState bombing = new VehicleBombingState();
    public SuperbVehicleGimmickPolicy gimmicks = SuperbVehicleGimmickPolicy.defaults();
    final VehicleReactionState reactions = new VehicleReactionState();
    final VehiclePassengerDeploymentState passengerDeployment = new VehiclePassengerDeploymentState();
    final VehicleTurretTransmission turretTransmission = new VehicleTurretTransmission();
    SuperbVehicleWeaponController.Workspace weaponWorkspace;
    /**
     * Rebuilt by weaponRuleLookup whenever it no longer matches weaponRules.
     */
    private SuperbVehicleWeaponRuleLookup cachedWeaponRules;
    private SuperbVehicleAmmoPolicyResolver.Snapshot cachedAmmoPolicies;
    /**
     * The gimmick policy object that was last encoded. It is compared by reference with gimmicks
     * to decide whether encodedGimmicks is stale.
     */
    private SuperbVehicleGimmickPolicy encodedGimmicksSource;
    private String encodedGimmicks;
    // Copy of a tag that could not be read; saved back unchanged.
    private class_2487 unsupportedSource;
    /**
     * Set by quarantineRuntime and cleared by resumeRuntime. While it is set, runnable() is false,
     * but the state can still be saved.
     */
    public boolean runtimeQuarantined;
    public String runtimeFailure = "";
    public long nextRuntimeFailureLogTick;
    public boolean globalAiSuspended;
    public int enclosedFailureStreak;

    /**
     * Returns a lookup built from weaponRules, reusing the cached one unless its matches check
     * against the current list fails. Callers can therefore edit weaponRules directly and still
     * get a current lookup on the next call.
     */
    SuperbVehicleWeaponRuleLookup weaponRuleLookup() {
        if (cachedWeaponRules == null || !cachedWeaponRules.matches(weaponRules)) {
            cachedWeaponRules = SuperbVehicleWeaponRuleLookup.of(weaponRules);
        }
        return cachedWeaponRules;
    }

    /**
     * Caches the same way as weaponRuleLookup. The snapshot is rebuilt when the scope, the global
     * policy or the per-weapon list no longer match, and only its lookup is handed out.
     */
    SuperbVehicleAmmoPolicyResolver.Lookup ammoPolicyLookup() {
        if (cachedAmmoPolicies == null || !cachedAmmoPolicies.matches(
                ammoPolicyScope, globalAmmoPolicy, weaponAmmoPolicies)) {
            cachedAmmoPolicies = new SuperbVehicleAmmoPolicyResolver.Snapshot(
                    ammoPolicyScope, globalAmmoPolicy, weaponAmmoPolicies);
        }
        return cachedAmmoPolicies.lookup;
    }

    /**
     * Encodes gimmicks once per policy object. Because the check is by reference, assigning a new
     * policy causes re-encoding on the next call, while repeated saves with the same object reuse
     * the stored string.
     */
    String encodedGimmicks() {
        if (encodedGimmicksSource != gimmicks || encodedGimmicks == null) {
            encodedGimmicks = VehicleGimmickCodec.encode(
                    gimmicks);
            encodedGimmicksSource = gimmicks;
        }
        return encodedGimmicks;
    }

    /**
     * Writes each setting under a fixed key, with lists stored as a Count key plus indexed keys
     * and strings cut to the same limits load applies. A state loaded from an unreadable tag
     * returns its kept copy instead, so that data goes back unchanged.
     */
    public class_2487 save() {
        if (unsupportedSource != null) return unsupportedSource.method_10553();
        class_2487 tag = new class_2487();
        // Must match what load expects: load rejects anything above this value, and it decides
        // field by field which keys to read from it.
        tag.method_10569("StateVersion", CURRENT_STATE_VERSION);
        tag.method_10582("Gimmicks", encodedGimmicks());
        tag.method_10544("GimmickRetreatCooldown", reactions.retreatReadyTick);
        tag.method_10544("GimmickSmokeCooldown", reactions.smokeReadyTick);
        tag.method_10544("GimmickLowRetreatCooldown", reactions.lowRetreatReadyTick);
        tag.method_10544("GimmickReloadRetreatCooldown", reactions.reloadRetreatReadyTick);
        tag.method_10544("GimmickDodgeCooldown", reactions.dodgeReadyTick);
        tag.method_10544("GimmickBombingCooldown", bombing.readyTick);
        tag.method_10556("GimmickSmokeLowLatched", reactions.lowHealthLatched);
        tag.method_10556("GimmickLowRetreatLatched", reactions.lowRetreatLatched);
        tag.method_10556("GimmickReloadRetreatLatched", reactions.reloadRetreatLatched);
        // Passenger deployment writes its own keys into this same tag, so its key names share one
        // namespace with the keys written here.
        passengerDeployment.save(tag);
        tag.method_10556("Enabled", enabled);
        tag.method_10582("Mode", mode.name());
        tag.method_10582("ResumeMode", resumeMode.name());
        tag.method_10582("CombatMovement", combatMovementMode.name());
        // An absent owner is written as an empty string, which parseUuid reads back as null.
        tag.method_10582("Owner", ownerUuid == null ? "" : ownerUuid.toString());
        tag.method_10582("Faction", limit(factionId, 64));
        tag.method_10582("Doctrine", limit(doctrineId, 64));
        tag.method_10582("HomeDimension", limit(homeDimension, 128));
        putVec(tag, "Home", homePosition);
        putVec(tag, "Destination", orderedDestination);
        // The count and the loop bound use the same min, so with 70 waypoints PatrolCount is 64
        // and Patrol0 through Patrol63 are written.
        tag.method_10569("PatrolCount", Math.min(MAX_PATROL_POINTS, patrolWaypoints.size()));
        for (int i = 0; i < Math.min(MAX_PATROL_POINTS, patrolWaypoints.size()); i++) {
            putVec(tag, "Patrol" + i, patrolWaypoints.get(i));
        }
        tag.method_10569("PatrolIndex", patrolIndex);
        tag.method_10582("SelectedWeapon", limit(selectedWeaponName, 128));
        // Entries are separated by newlines, and load splits on those same newlines.
        tag.method_10582("AllowedWeapons", String.join("\n", allowedWeapons));
        tag.method_10582("TargetEntityIds", String.join("\n", targetPolicy.entityIds()));
        tag.method_10556("TargetTagRulesEnabled", targetPolicy.tagRulesEnabled());
        tag.method_10556("TargetTagsAttackSameFaction", targetPolicy.tagsAttackSameFaction());
        tag.method_10582("TargetIncludeTags", String.join("\n", targetPolicy.includeTags()));
        tag.method_10582("TargetExcludeTags", String.join("\n", targetPolicy.excludeTags()));
        // Each rule is flattened into six keys sharing the WeaponRuleN prefix; load picks which of
        // them to read from the stored version.
        tag.method_10569("WeaponRuleCount", Math.min(MAX_WEAPON_RULES, weaponRules.size()));
        for (int i = 0; i < Math.min(MAX_WEAPON_RULES, weaponRules.size()); i++) {
            SuperbVehicleWeaponRule rule = weaponRules.get(i);
            String key = "WeaponRule" + i;
            tag.method_10582(key + "Key", limit(rule.weaponKey(), 128));
            tag.method_10569(key + "PreferenceWeight", rule.preferenceWeight());
            tag.method_10549(key + "Accuracy", rule.accuracy());
            tag.method_10582(key + "CrewRequirement", rule.crewRequirement().name());
            tag.method_10556(key + "PauseMovementBeforeFire", rule.pauseMovementBeforeFire());
            tag.method_10569(key + "FireWaitTicks", rule.fireWaitTicks());
        }
        tag.method_10549("GuardRadius", guardRadius);
        tag.method_10549("AcquisitionRange", acquisitionRange);
        tag.method_10549("EngagementRange", engagementRange);
        tag.method_10549("MovementSpeedPolicy", movementSpeedPolicy);
        tag.method_10556("FriendlyFireProtection", friendlyFireProtection);
        tag.method_10556("Debug", debug);
        tag.method_10549("AwarenessFovDegrees", awarenessFovDegrees);
        tag.method_10569("DetectionDelayTicks", detectionDelayTicks);
        tag.method_10556("CloseDetectionEnabled", closeDetectionEnabled);
        tag.method_10549("CloseDetectionDistance", closeDetectionDistance);
        tag.method_10556("DamageAlertEnabled", damageAlertEnabled);
        tag.method_10556("FactionDefenseEnabled", factionDefenseEnabled);
        tag.method_10549("FactionDefenseRadius", factionDefenseRadius);
        tag.method_10569("TargetRetentionTicks", targetRetentionTicks);
        tag.method_10556("SoundDetectionEnabled", soundDetectionEnabled);
        tag.method_10549("SoundGunshotRange", soundGunshotRange);
        tag.method_10549("SoundReloadRange", soundReloadRange);
        tag.method_10549("SoundBlockBreakRange", soundBlockBreakRange);
        tag.method_10549("SoundBlockPlaceRange", soundBlockPlaceRange);
        tag.method_10569("WanderPauseMinTicks", wanderPauseMinTicks);
        tag.method_10569("WanderPauseMaxTicks", wanderPauseMaxTicks);
        tag.method_10569("PatrolWaitTicks", patrolWaitTicks);
        tag.method_10549("ApproachDistance", approachDistance);
        tag.method_10549("RetreatDistance", retreatDistance);
        tag.method_10556("WeaponMinimumRangeRepositionEnabled",
                weaponMinimumRangeRepositionEnabled);
        tag.method_10582("WeaponMinimumRangeReferenceKey",
                limit(weaponMinimumRangeReferenceKey, 128));
        tag.method_10556("BurstFireEnabled", burstFireEnabled);
        tag.method_10569("BurstFireMinShots", burstFireMinShots);
        tag.method_10569("BurstFireMaxShots", burstFireMaxShots);
        tag.method_10569("BurstFirePauseTicks", burstFirePauseTicks);
        tag.method_10582("WeaponUseMode", weaponUseMode.name());
        tag.method_10569("WeaponsPerAttack", weaponsPerAttack);
        tag.method_10582("AmmoPolicyScope", ammoPolicyScope);
        tag.method_10582("GlobalAmmoMode", globalAmmoPolicy.mode());
        tag.method_10569("GlobalAmmoMagazine", globalAmmoPolicy.magazineCapacity());
        tag.method_10569("GlobalAmmoConfiguredReserve", globalAmmoPolicy.reserveRounds());
        tag.method_10569("GlobalAmmoReloadTicks", globalAmmoPolicy.reloadTicks());
        // The current shared reserve is stored apart from GlobalAmmoConfiguredReserve, so rounds
        // already spent stay spent after the state is reloaded.
        tag.method_10569("GlobalAmmoCurrentReserve", globalAmmoReserveRounds);
        tag.method_10569("WeaponAmmoPolicyCount", Math.min(MAX_WEAPON_RULES, weaponAmmoPolicies.size()));
        for (int i = 0; i < Math.min(MAX_WEAPON_RULES, weaponAmmoPolicies.size()); i++) {
            SuperbVehicleWeaponAmmoPolicy policy = weaponAmmoPolicies.get(i);
            String key = "WeaponAmmoPolicy" + i;
            tag.method_10582(key + "Key", limit(policy.weaponKey(), 128));
            tag.method_10582(key + "Mode", policy.policy().mode());
            tag.method_10569(key + "Magazine", policy.policy().magazineCapacity());
            tag.method_10569(key + "ConfiguredReserve", policy.policy().reserveRounds());
            tag.method_10569(key + "ReloadTicks", policy.policy().reloadTicks());
            // Falls back to the configured reserve when the weapon has no tracked reserve yet, and
            // never writes a negative count.
            tag.method_10569(key + "CurrentReserve", Math.max(0,
                    weaponAmmoReserveRounds.getOrDefault(
                            policy.weaponKey(), policy.policy().reserveRounds())));
        }
        // Only weapons that are mid-reload are kept, at most 64 in map insertion order; idle
        // magazine state is not saved.
        List<Map.Entry<String, SuperbVehicleWeaponAmmoState>> activeReloads = weaponAmmoStates.entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().reloading())
                .limit(MAX_WEAPON_RULES)
                .toList();
        tag.method_10569("WeaponAmmoReloadCount", activeReloads.size());
        for (int i = 0; i < activeReloads.size(); i++) {
            Map.Entry<String, SuperbVehicleWeaponAmmoState> entry = activeReloads.get(i);
            String key = "WeaponAmmoReload" + i;
            tag.method_10582(key + "Key", limit(entry.getKey(), 128));
            tag.method_10544(key + "EndTick", entry.getValue().reloadEndTick);
            tag.method_10569(key + "Reserved", entry.getValue().reservedRounds);
        }
        tag.method_10582("TargetPriorityMode", targetPriorityPolicy.mode());
        tag.method_10569("PersonnelPriority", targetPriorityPolicy.personnelPriority());
        tag.method_10569("GroundVehiclePriority", targetPriorityPolicy.groundVehiclePriority());
        tag.method_10569("AirVehiclePriority", targetPriorityPolicy.airVehiclePriority());
        tag.method_10569("RetaliationPriorityBonus", targetPriorityPolicy.retaliationBonus());
        tag.method_10569("CurrentTargetPriorityBonus", targetPriorityPolicy.currentTargetBonus());
        tag.method_10569("TargetSwitchThreshold", targetPriorityPolicy.switchThreshold());
        return tag;
    }

    /**
     * Starts from a default state and overwrites only the fields the stored version knows, so keys
     * added in later versions keep their declared defaults for older tags. A null tag yields a
     * plain default state that is writable.
     */
    public static SuperbVehicleAiState load(class_2487 tag) {
        SuperbVehicleAiState state = new SuperbVehicleAiState();
        if (tag == null) {
            return state;
        }
        int stateVersion = tag.method_10550("StateVersion");
        // An out-of-range version, or a StateVersion key present with an unexpected type, makes
        // the state read-only. writable() turns false, save returns the kept copy, and
        // lastFailureReason records the version.
        if (!supportsStateVersion(stateVersion)
                || (tag.method_10545("StateVersion") && !tag.method_10573("StateVersion", 3))) {
            state.unsupportedSource = tag.method_10553();
            state.lastFailureReason = "UNSUPPORTED_STATE_VERSION:" + stateVersion;
            return state;
        }
        // From version 24 on, gimmick data is read inside one try block. Any type mismatch or
        // decode failure stops loading and keeps the tag as an unsupported copy, instead of
        // leaving the state half filled.
        if (stateVersion >= 24) {
            try {
                // Rejects a key that is present with a different type than expected; a missing key
                // is not rejected.
                if (tag.method_10545("Gimmicks") && !tag.method_10573("Gimmicks", 8)) {
                    throw new IllegalArgumentException("Invalid gimmick tag type");
                }
                state.gimmicks = VehicleGimmickCodec.decode(
                        tag.method_10558("Gimmicks"));
                // Passenger deployment data exists from version 25, and because it is read inside
                // the try, a failure there also marks the whole tag unsupported.
                if (stateVersion >= 25) state.passengerDeployment.load(tag);
                if (stateVersion >= 27) {
                    if (tag.method_10545("GimmickBombingCooldown")
                            && !tag.method_10573("GimmickBombingCooldown", 4)) {
                        throw new IllegalArgumentException("Invalid bombing cooldown tag");
                    }
                    // Negative stored cooldowns are raised to 0.
                    state.bombing.readyTick =
                            Math.max(0L, tag.method_10537("GimmickBombingCooldown"));
                }
                if (stateVersion >= 26) {
                    for (String key : new String[]{
                            "GimmickLowRetreatCooldown", "GimmickReloadRetreatCooldown",
                            "GimmickDodgeCooldown"
                    }) {
                        // Same present-but-wrong-type check for each cooldown and latch key added
                        // in version 26, done before any of them is assigned.
                        if (tag.method_10545(key) && !tag.method_10573(key, 4))
                            throw new IllegalArgumentException("Invalid reaction cooldown tag");
                    }
                    for (String key : new String[]{
                            "GimmickSmokeLowLatched", "GimmickLowRetreatLatched",
                            "GimmickReloadRetreatLatched"
                    }) {
                        if (tag.method_10545(key) && !tag.method_10573(key, 1))
                            throw new IllegalArgumentException("Invalid reaction latch tag");
                    }
                }
            } catch (RuntimeException invalid) {
                state.unsupportedSource = tag.method_10553();
                state.lastFailureReason = "INVALID_GIMMICK_DATA";
                return state;
            }
            // These two cooldowns are read for every version from 24 on, while the other reaction
            // cooldowns and latches are read only from 26.
            state.reactions.retreatReadyTick = Math.max(0L, tag.method_10537("GimmickRetreatCooldown"));
            state.reactions.smokeReadyTick = Math.max(0L, tag.method_10537("GimmickSmokeCooldown"));
            if (stateVersion >= 26) {
                state.reactions.lowRetreatReadyTick =
                        Math.max(0L, tag.method_10537("GimmickLowRetreatCooldown"));
                state.reactions.reloadRetreatReadyTick =
                        Math.max(0L, tag.method_10537("GimmickReloadRetreatCooldown"));
                state.reactions.dodgeReadyTick =
                        Math.max(0L, tag.method_10537("GimmickDodgeCooldown"));
                // Saved under GimmickSmokeLowLatched but loaded into lowHealthLatched; the key
                // must stay paired with the field exactly as save writes it.
                state.reactions.lowHealthLatched =
                        tag.method_10577("GimmickSmokeLowLatched");
                state.reactions.lowRetreatLatched =
                        tag.method_10577("GimmickLowRetreatLatched");
                state.reactions.reloadRetreatLatched =
                        tag.method_10577("GimmickReloadRetreatLatched");
            }
        }
        state.enabled = tag.method_10577("Enabled");
        state.mode = SuperbVehicleAiMode.parse(tag.method_10558("Mode"));
        if (stateVersion >= 5) {
            state.resumeMode = SuperbVehicleAiMode.migrateLegacy(tag.method_10558("ResumeMode"));
            state.combatMovementMode = SuperbVehicleCombatMovementMode.parse(tag.method_10558("CombatMovement"));
        }
        state.ownerUuid = parseUuid(tag.method_10558("Owner"));
        state.factionId = limit(tag.method_10558("Faction"), 64);
        state.doctrineId = limit(tag.method_10558("Doctrine"), 64);
        state.homeDimension = limit(tag.method_10558("HomeDimension"), 128);
        state.homePosition = readVec(tag, "Home");
        state.orderedDestination = readVec(tag, "Destination");
        // A negative or oversized stored count is clamped to 0 through 64 before the loop.
        int patrolCount = clamp(tag.method_10550("PatrolCount"), 0, MAX_PATROL_POINTS);
        for (int i = 0; i < patrolCount; i++) {
            class_243 point = readVec(tag, "Patrol" + i);
            if (point != null) {
                state.patrolWaypoints.add(point);
            }
        }
        // Clamped into the loaded list. With no waypoints the upper bound is max(0, -1) = 0, so
        // the index becomes 0.
        state.patrolIndex = clamp(tag.method_10550("PatrolIndex"), 0, Math.max(0, state.patrolWaypoints.size() - 1));
        state.selectedWeaponName = limit(tag.method_10558("SelectedWeapon"), 128);
        String allowed = tag.method_10558("AllowedWeapons");
        if (allowed != null && !allowed.isBlank()) {
            for (String value : allowed.split("\\n")) {
                String clean = limit(value.trim(), 128);
                if (!clean.isBlank()) {
                    state.allowedWeapons.add(clean);
                }
            }
        }
        if (stateVersion >= 7) {
            // Entity ids keep up to 1024 lines, and the include and exclude tags up to 256 each.
            state.targetPolicy = new CombatTargetPolicy(
                    splitLines(tag.method_10558("TargetEntityIds"), 1024),
                    tag.method_10577("TargetTagRulesEnabled"),
                    tag.method_10577("TargetTagsAttackSameFaction"),
                    splitLines(tag.method_10558("TargetIncludeTags"),
                            256),
                    splitLines(tag.method_10558("TargetExcludeTags"),
                            256));
        }
        if (stateVersion >= 4) {
            int ruleCount = clamp(tag.method_10550("WeaponRuleCount"), 0, MAX_WEAPON_RULES);
            for (int i = 0; i < ruleCount; i++) {
                String prefix = "WeaponRule" + i;
                // The constructor depends on the stored version. Version 23 and up reads six keys,
                // 18 to 22 reads four, 14 to 17 reads three, and 13 reads two. Version 12 turns a
                // Preference name into its weight, and older tags build the rule from Enabled and
                // Priority.
                SuperbVehicleWeaponRule rule = stateVersion >= 23
                        ? new SuperbVehicleWeaponRule(
                        tag.method_10558(prefix + "Key"),
                        tag.method_10550(prefix + "PreferenceWeight"),
                        tag.method_10574(prefix + "Accuracy"),
                        SuperbVehicleWeaponCrewRequirement.parse(
                                tag.method_10558(prefix + "CrewRequirement")),
                        tag.method_10577(prefix + "PauseMovementBeforeFire"),
                        tag.method_10550(prefix + "FireWaitTicks"))
                        : stateVersion >= 18
                        ? new SuperbVehicleWeaponRule(
                        tag.method_10558(prefix + "Key"),
                        tag.method_10550(prefix + "PreferenceWeight"),
                        tag.method_10574(prefix + "Accuracy"),
                        SuperbVehicleWeaponCrewRequirement.parse(
                                tag.method_10558(prefix + "CrewRequirement")))
                        : stateVersion >= 14
                        ? new SuperbVehicleWeaponRule(
                        tag.method_10558(prefix + "Key"),
                        tag.method_10550(prefix + "PreferenceWeight"),
                        tag.method_10574(prefix + "Accuracy"))
                        : stateVersion >= 13
                        ? new SuperbVehicleWeaponRule(
                        tag.method_10558(prefix + "Key"),
                        tag.method_10550(prefix + "PreferenceWeight"))
                        : stateVersion >= 12
                        ? new SuperbVehicleWeaponRule(
                        tag.method_10558(prefix + "Key"),
                        SuperbVehicleWeaponPreference.parse(tag.method_10558(prefix + "Preference")).weight())
                        : SuperbVehicleWeaponRule.fromLegacy(
                        tag.method_10558(prefix + "Key"),
                        tag.method_10577(prefix + "Enabled"),
                        tag.method_10550(prefix + "Priority"));
                // Rules with a blank key are dropped, so WeaponRuleCount can be larger than the
                // number of rules actually loaded.
                if (!rule.weaponKey().isBlank()) {
                    state.weaponRules.add(rule);
                }
            }
        } else {
            // Tags below version 4 store no rules, so every allowed weapon becomes an
            // unconditional rule instead.
            for (String weapon : state.allowedWeapons) {
                state.weaponRules.add(SuperbVehicleWeaponRule.unconditional(weapon, true));
            }
        }
        if (stateVersion >= 16) {
            // The stored name goes through parse before being kept as a name, so an unrecognised
            // scope is replaced by whatever parse returns.
            state.ammoPolicyScope =
                    SuperbVehicleAmmoPolicyScope.parse(tag.method_10558("AmmoPolicyScope"))
                            .name();
            state.globalAmmoPolicy = new SuperbVehicleAmmoPolicy(
                    tag.method_10558("GlobalAmmoMode"),
                    tag.method_10550("GlobalAmmoMagazine"),
                    tag.method_10550("GlobalAmmoConfiguredReserve"),
                    tag.method_10550("GlobalAmmoReloadTicks"));
            state.globalAmmoReserveRounds = Math.max(0, tag.method_10550("GlobalAmmoCurrentReserve"));
            int ammoPolicyCount = clamp(tag.method_10550("WeaponAmmoPolicyCount"), 0, MAX_WEAPON_RULES);
            for (int i = 0; i < ammoPolicyCount; i++) {
                String key = "WeaponAmmoPolicy" + i;
                SuperbVehicleWeaponAmmoPolicy policy = new SuperbVehicleWeaponAmmoPolicy(
                        tag.method_10558(key + "Key"), new SuperbVehicleAmmoPolicy(
                        tag.method_10558(key + "Mode"),
                        tag.method_10550(key + "Magazine"),
                        tag.method_10550(key + "ConfiguredReserve"),
                        tag.method_10550(key + "ReloadTicks")));
                if (!policy.weaponKey().isBlank()) {
                    state.weaponAmmoPolicies.add(policy);
                    // The current reserve is recorded only for policies with a non-blank key, and
                    // floored at 0.
                    state.weaponAmmoReserveRounds.put(policy.weaponKey(),
                            Math.max(0, tag.method_10550(key + "CurrentReserve")));
                }
            }
            int reloadCount = clamp(tag.method_10550("WeaponAmmoReloadCount"), 0, MAX_WEAPON_RULES);
            for (int i = 0; i < reloadCount; i++) {
                String key = "WeaponAmmoReload" + i;
                String weaponKey = limit(tag.method_10558(key + "Key"), 128);
                int reserved = Math.max(0, tag.method_10550(key + "Reserved"));
                long endTick = Math.max(0L, tag.method_10537(key + "EndTick"));
                // Only entries with a key, at least one reserved round and a positive end tick are
                // restored, as in-progress reloads started through begin.
                if (!weaponKey.isBlank() && reserved > 0 && endTick > 0L) {
                    SuperbVehicleWeaponAmmoState ammo = new SuperbVehicleWeaponAmmoState();
                    ammo.begin(endTick, reserved);
                    state.weaponAmmoStates.put(weaponKey, ammo);
                }
            }
        }
        // clampFinite treats a stored 0 as unset: a zero GuardRadius gives 32, and 300 is clamped
        // to 256.
        state.guardRadius = clampFinite(tag.method_10574("GuardRadius"), 8.0, 256.0, 32.0);
        state.acquisitionRange = clampFinite(tag.method_10574("AcquisitionRange"), 8.0, 256.0, 64.0);
        state.engagementRange = clampFinite(tag.method_10574("EngagementRange"), 4.0, 256.0, 48.0);
        state.movementSpeedPolicy = clampFinite(tag.method_10574("MovementSpeedPolicy"), 0.25, 1.5, 1.0);
        // Treated as true unless the key is stored with the expected boolean type, in which case
        // the stored value is used.
        state.friendlyFireProtection = !tag.method_10573("FriendlyFireProtection", 1)
                || tag.method_10577("FriendlyFireProtection");
        state.debug = tag.method_10577("Debug");
        if (stateVersion >= 3) {
            // These fields are read only from version 3; older tags keep the defaults declared on
            // the fields.
            state.awarenessFovDegrees = clampFinite(tag.method_10574("AwarenessFovDegrees"), 10.0, 360.0, 120.0);
            state.detectionDelayTicks = clamp(tag.method_10550("DetectionDelayTicks"), 0, 200);
            state.closeDetectionEnabled = tag.method_10577("CloseDetectionEnabled");
            state.closeDetectionDistance = clampFinite(tag.method_10574("CloseDetectionDistance"), 1.0, 64.0, 8.0);
            state.damageAlertEnabled = tag.method_10577("DamageAlertEnabled");
            state.factionDefenseEnabled = tag.method_10577("FactionDefenseEnabled");
            state.factionDefenseRadius = clampFinite(tag.method_10574("FactionDefenseRadius"), 1.0, 128.0, 32.0);
            state.targetRetentionTicks = clamp(tag.method_10550("TargetRetentionTicks"), 0, 600);
            state.soundDetectionEnabled = tag.method_10577("SoundDetectionEnabled");
            // Sound ranges accept 0 as a real value, so they use clampFiniteAllowZero and fall
            // back only on non-finite input.
            state.soundGunshotRange = clampFiniteAllowZero(
                    tag.method_10574("SoundGunshotRange"), 0.0, 256.0, 96.0);
            state.soundReloadRange = clampFiniteAllowZero(
                    tag.method_10574("SoundReloadRange"), 0.0, 256.0, 32.0);
            state.soundBlockBreakRange = clampFiniteAllowZero(
                    tag.method_10574("SoundBlockBreakRange"), 0.0, 256.0, 24.0);
            state.soundBlockPlaceRange = clampFiniteAllowZero(
                    tag.method_10574("SoundBlockPlaceRange"), 0.0, 256.0, 16.0);
            state.wanderPauseMinTicks = clamp(tag.method_10550("WanderPauseMinTicks"), 0, 1200);
            // The maximum is raised to at least the minimum: a stored min of 100 and max of 50
            // both load as 100.
            state.wanderPauseMaxTicks = clamp(tag.method_10550("WanderPauseMaxTicks"), state.wanderPauseMinTicks, 1200);
            state.patrolWaitTicks = clamp(tag.method_10550("PatrolWaitTicks"), 0, 1200);
            state.approachDistance = clampFinite(tag.method_10574("ApproachDistance"), 4.0, 256.0, 32.0);
            // Retreat distance never exceeds approach distance: approach 20 with retreat 30 loads
            // retreat as 20. A stored 0 stays 0.
            state.retreatDistance = Math.min(state.approachDistance,
                    clampFiniteAllowZero(tag.method_10574("RetreatDistance"), 0.0, 128.0, 12.0));
            state.burstFireEnabled = tag.method_10577("BurstFireEnabled");
            state.burstFireMinShots = clamp(tag.method_10550("BurstFireMinShots"), 1, 64);
            // As with the wander pause, the burst maximum is raised to the minimum, and a stored
            // minimum of 0 becomes 1.
            state.burstFireMaxShots = clamp(tag.method_10550("BurstFireMaxShots"), state.burstFireMinShots, 64);
            state.burstFirePauseTicks = clamp(tag.method_10550("BurstFirePauseTicks"), 1, 1200);
        }
        if (stateVersion >= 15) {
            state.weaponMinimumRangeRepositionEnabled =
                    tag.method_10577("WeaponMinimumRangeRepositionEnabled");
        }
        if (stateVersion >= 17) {
            state.weaponMinimumRangeReferenceKey =
                    limit(tag.method_10558("WeaponMinimumRangeReferenceKey"), 128);
        }
        if (stateVersion >= 8) {
            state.weaponUseMode = SuperbVehicleWeaponUseMode.parse(tag.method_10558("WeaponUseMode"));
            state.weaponsPerAttack = clamp(tag.method_10550("WeaponsPerAttack"), 1, 64);
        }
        if (stateVersion >= 9) {
            state.targetPriorityPolicy = new SuperbVehicleTargetPriorityPolicy(
                    tag.method_10558("TargetPriorityMode"),
                    tag.method_10550("PersonnelPriority"),
                    tag.method_10550("GroundVehiclePriority"),
                    tag.method_10550("AirVehiclePriority"),
                    tag.method_10550("RetaliationPriorityBonus"),
                    tag.method_10550("CurrentTargetPriorityBonus"),
                    tag.method_10550("TargetSwitchThreshold"));
        }
        // Tags below version 5 store only mode, so the resume mode and combat movement are derived
        // from it: GUARD and PATROL get HOLD, and all others get ADVANCE. The mode itself is
        // replaced by the resume mode unless it is MOVE_TO or RETURN_HOME.
        if (stateVersion < 5) {
            SuperbVehicleAiMode legacy = state.mode;
            state.resumeMode = SuperbVehicleAiMode.migrateLegacy(legacy.name());
            state.combatMovementMode = switch (legacy) {
                case GUARD, PATROL -> SuperbVehicleCombatMovementMode.HOLD;
                default -> SuperbVehicleCombatMovementMode.ADVANCE;
            };
            if (legacy != SuperbVehicleAiMode.MOVE_TO && legacy != SuperbVehicleAiMode.RETURN_HOME) {
                state.mode = state.resumeMode;
            }
        }
        // Final step for every version. A disabled AI always loads as OFF. WANDER, GUARD, ENGAGE
        // and PATROL are migrated and also become the resume mode, with GUARD and PATROL forcing
        // HOLD. Any other non-persistent mode except MOVE_TO and RETURN_HOME is replaced by
        // resumeMode.
        if (!state.enabled) {
            state.mode = SuperbVehicleAiMode.OFF;
        } else if (state.mode == SuperbVehicleAiMode.WANDER
                || state.mode == SuperbVehicleAiMode.GUARD
                || state.mode == SuperbVehicleAiMode.ENGAGE
                || state.mode == SuperbVehicleAiMode.PATROL) {
            SuperbVehicleAiMode legacy = state.mode;
            state.mode = SuperbVehicleAiMode.migrateLegacy(legacy.name());
            state.resumeMode = state.mode;
            if (legacy == SuperbVehicleAiMode.GUARD || legacy == SuperbVehicleAiMode.PATROL) {
                state.combatMovementMode = SuperbVehicleCombatMovementMode.HOLD;
            }
        } else if (!state.mode.persistent()
                && state.mode != SuperbVehicleAiMode.MOVE_TO
                && state.mode != SuperbVehicleAiMode.RETURN_HOME) {
            state.mode = state.resumeMode;
        }
        return state;
    }

    /**
     * Forgets the current target and everything tied to it: retention and switch-lock timers, fire
     * safety, the pending target, aim on all four channels and the weapon selection. Burst state
     * is left alone; resetBurstState clears it separately.
     */
    public void clearTransientTarget() {
        fixedWingAttack.clear();
        targetUuid = null;
        lastKnownTargetPosition = null;
        targetRetentionUntilTick = 0L;
        targetSwitchLockUntilTick = 0L;
        lastSafeToFire = false;
        clearPendingTarget();
        resetAimStability();
        resetWeaponSelection();
    }

    public void clearPendingTarget() {
        pendingTargetUuid = null;
        pendingTargetSinceTick = 0L;
    }

    /**
     * Records who hit the vehicle and from where, ignoring a null attacker and storing negative
     * ticks as 0. It also resets nextTargetScanTick to 0, so the scan schedule no longer holds the
     * next scan back.
     */
    public void recordDamageAttacker(class_1297 attacker, long gameTick) {
        if (attacker == null) return;
        recentDamageAttackerUuid = attacker.method_5667();
        recentDamageAttackerPosition = attacker.method_19538();
        recentDamageTick = Math.max(0L, gameTick);
        nextTargetScanTick = 0L;
    }

    public void clearDamageAttacker() {
        recentDamageAttackerUuid = null;
        recentDamageAttackerPosition = null;
        recentDamageTick = 0L;
    }

    /**
     * Clears aim on all four channels, plus the flat aim fields that syncLegacyPrimaryWeaponState
     * fills from the primary channel.
     */
    public void resetAimStability() {
        primaryWeaponChannel.resetAim();
        passengerWeaponChannel.resetAim();
        bodyWeaponChannel.resetAim();
        seatWeaponChannel.resetAim();
        aimStableTicks = 0;
        aimStableTargetUuid = null;
        aimStableWeaponName = "";
    }

    /**
     * Clears burst progress everywhere it is kept: the four channels, every per-weapon fire state
     * and the mirrored flat fields.
     */
    public void resetBurstState() {
        primaryWeaponChannel.resetBurst();
        passengerWeaponChannel.resetBurst();
        bodyWeaponChannel.resetBurst();
        seatWeaponChannel.resetBurst();
        weaponFireStates.values().forEach(SuperbVehicleWeaponFireState::resetBurst);
        burstShotsRemaining = 0;
        burstPauseUntilTick = 0L;
        burstTargetUuid = null;
        burstWeaponName = "";
    }

    void resetWeaponSelection() {
        selectedWeaponSet.clear();
        weaponSelectionTargetUuid = null;
        nextWeaponSelectionTick = 0L;
    }

    /**
     * True while either turret channel is syncing, or while any of the four channels holds an aim
     * target. The body and seat channels count only through their aim target.
     */
    boolean hasActiveWeaponChannel() {
        return primaryWeaponChannel.syncActive
                || passengerWeaponChannel.syncActive
                || primaryWeaponChannel.aimStableTargetUuid != null
                || passengerWeaponChannel.aimStableTargetUuid != null
                || bodyWeaponChannel.aimStableTargetUuid != null
                || seatWeaponChannel.aimStableTargetUuid != null;
    }

    /**
     * The switch covers every mount with no default branch, so each new mount value needs its own
     * channel case here.
     */
    SuperbVehicleWeaponChannelState channelFor(SuperbVehicleWeaponMount mount) {
        return switch (mount) {
            case PRIMARY_TURRET -> primaryWeaponChannel;
            case PASSENGER_STATION -> passengerWeaponChannel;
            case BODY_FIXED -> bodyWeaponChannel;
            case SEAT_WEAPON -> seatWeaponChannel;
        };
    }

    /**
     * A null name maps to the empty-string key, so all unnamed weapons share one fire state.
     */
    SuperbVehicleWeaponFireState weaponFireState(String weaponName) {
        String clean = weaponName == null ? "" : weaponName;
        return weaponFireStates.computeIfAbsent(
                clean, ignored -> new SuperbVehicleWeaponFireState());
    }

    /**
     * Starts the fire-control tick for every known weapon; finishWeaponFireControlTick closes the
     * same tick.
     */
    void beginWeaponFireControlTick() {
        weaponFireStates.values().forEach(SuperbVehicleWeaponFireState::beginTick);
    }

    /**
     * A movement pause is allowed only once both the post-shot hold window and the forced-resume
     * window have passed.
     */
    boolean weaponMovementPauseAllowed(long gameTick) {
        return gameTick >= weaponMovementPostShotHoldUntilTick
                && gameTick >= weaponMovementForcedResumeUntilTick;
    }

    /**
     * Only ever extends the windows. A shot at tick 100 holds until 102 and refuses new pauses
     * until 107; a second shot at 101 moves them to 103 and 108.
     */
    void holdAfterWeaponShot(long gameTick) {
        weaponMovementPostShotHoldUntilTick = Math.max(
                weaponMovementPostShotHoldUntilTick, gameTick + 2L);
        weaponMovementForcedResumeUntilTick = Math.max(
                weaponMovementForcedResumeUntilTick,
                weaponMovementPostShotHoldUntilTick + 5L);
    }

    /**
     * Decides whether movement stays paused for weapons this tick. With a shot at tick 100, ticks
     * 100 and 101 return true, 102 to 106 cancel all preparation and return false, and from 107
     * the answer depends on whether any evaluated weapon asked for a pause.
     */
    boolean finishWeaponFireControlTick(long gameTick) {
        if (gameTick < weaponMovementPostShotHoldUntilTick) return true;
        if (gameTick < weaponMovementForcedResumeUntilTick) {
            cancelWeaponFirePreparation();
            clearWeaponMovementPauseWatchdog();
            return false;
        }
        boolean paused = false;
        // Any weapon whose evaluatedThisTick flag is unset has its preparation cancelled, so only
        // weapons processed during this tick can keep the pause going.
        for (SuperbVehicleWeaponFireState state : weaponFireStates.values()) {
            if (!state.evaluatedThisTick) state.cancelPreparation();
            paused |= state.pauseRequestedThisTick;
        }
        if (!paused) {
            clearWeaponMovementPauseWatchdog();
            return false;
        }
        // The first paused tick starts the watchdog: a pause beginning at tick 500 gets a deadline
        // of 1800.
        if (weaponMovementPauseStartedTick <= 0L) {
            weaponMovementPauseStartedTick = Math.max(1L, gameTick);
            weaponMovementPauseDeadlineTick =
                    gameTick + 1200L + 100L;
        }
        // Watchdog: a pause that outlasts its deadline forces movement to resume.
        if (gameTick >= weaponMovementPauseDeadlineTick) {
            // After a timeout, pauses are refused for 20 ticks: a timeout at 1800 keeps movement
            // going until 1820.
            cancelWeaponFirePreparation();
            weaponMovementForcedResumeUntilTick = gameTick + 20L;
            clearWeaponMovementPauseWatchdog();
            return false;
        }
        return true;
    }

    /**
     * Clears every per-weapon pause and both hold windows, so the next finish call evaluates pause
     * requests from scratch.
     */
    void resetWeaponFireControl() {
        weaponFireStates.values()
                .forEach(SuperbVehicleWeaponFireState::resetFirePause);
        weaponMovementPostShotHoldUntilTick = 0L;
        weaponMovementForcedResumeUntilTick = 0L;
        clearWeaponMovementPauseWatchdog();
    }

    private void cancelWeaponFirePreparation() {
        weaponFireStates.values()
                .forEach(SuperbVehicleWeaponFireState::cancelPreparation);
    }

    private void clearWeaponMovementPauseWatchdog() {
        weaponMovementPauseStartedTick = 0L;
        weaponMovementPauseDeadlineTick = 0L;
    }

    /**
     * Resolves the effective policy for one weapon directly from the scope, the global policy and
     * the per-weapon list, without using the cached snapshot.
     */
    SuperbVehicleAmmoPolicy ammoPolicy(String weaponKey) {
        return SuperbVehicleAmmoPolicyResolver.resolve(
                ammoPolicyScope, globalAmmoPolicy, weaponAmmoPolicies, weaponKey);
    }

    /**
     * A null key maps to the empty-string key, so all unnamed weapons share one ammo state.
     */
    SuperbVehicleWeaponAmmoState weaponAmmoState(String weaponKey) {
        String clean = weaponKey == null ? "" : weaponKey;
        return weaponAmmoStates.computeIfAbsent(
                clean, ignored -> new SuperbVehicleWeaponAmmoState());
    }

    /**
     * Parses the stored scope name on every call, so a change to ammoPolicyScope takes effect at
     * once.
     */
    boolean globalAmmoPolicy() {
        return SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope)
                == SuperbVehicleAmmoPolicyScope.GLOBAL;
    }

    /**
     * In GLOBAL scope every weapon draws on the shared reserve. Otherwise, the first read for a
     * key stores the policy's configured reserve, or 0 with no policy, so reading also creates the
     * map entry. Negative values are reported as 0.
     */
    int ammoReserve(String weaponKey, SuperbVehicleAmmoPolicy policy) {
        if (globalAmmoPolicy()) return Math.max(0, globalAmmoReserveRounds);
        return Math.max(0, weaponAmmoReserveRounds.computeIfAbsent(weaponKey == null ? "" : weaponKey,
                ignored -> policy == null ? 0 : policy.reserveRounds()));
    }

    /**
     * Clamps to 0 through 999,999 and writes to the same pool ammoReserve reads, so a read right
     * after a set returns the stored value. Setting -5 stores 0, and 1,500,000 stores 999,999.
     */
    void setAmmoReserve(String weaponKey, int rounds) {
        int clean = Math.max(0, Math.min(999_999, rounds));
        if (globalAmmoPolicy()) {
            globalAmmoReserveRounds = clean;
        } else {
            weaponAmmoReserveRounds.put(weaponKey == null ? "" : weaponKey, clean);
        }
    }

    /**
     * Copies the primary channel's selection, sync, aim, line-of-sight, safety and burst values
     * into the flat fields, plus the passenger channel's selected weapon. The body and seat
     * channels are not mirrored.
     */
    void syncLegacyPrimaryWeaponState() {
        selectedWeaponName = primaryWeaponChannel.selectedWeaponName;
        selectedPassengerWeaponName = passengerWeaponChannel.selectedWeaponName;
        turretSyncActive = primaryWeaponChannel.syncActive;
        aimStableTicks = primaryWeaponChannel.aimStableTicks;
        aimStableTargetUuid = primaryWeaponChannel.aimStableTargetUuid;
        aimStableWeaponName = primaryWeaponChannel.aimStableWeaponName;
        nextLineOfSightTick = primaryWeaponChannel.nextLineOfSightTick;
        lastSafeToFire = primaryWeaponChannel.lastSafeToFire;
        burstShotsRemaining = primaryWeaponChannel.burstShotsRemaining;
        burstPauseUntilTick = primaryWeaponChannel.burstPauseUntilTick;
        burstTargetUuid = primaryWeaponChannel.burstTargetUuid;
        burstWeaponName = primaryWeaponChannel.burstWeaponName;
    }

    /**
     * Drops the current path and zeroes nextPathReplanTick, then records the reason through
     * setNavigationFailureReason.
     */
    public void invalidatePath(String reason) {
        coarsePath = List.of();
        pathWaypointIndex = 0;
        plannedDestination = null;
        nextPathReplanTick = 0L;
        setNavigationFailureReason(reason);
    }

    /**
     * A null reason becomes an empty string and is stored in both the navigation-specific and the
     * general failure field.
     */
    public void setNavigationFailureReason(String reason) {
        String clean = reason == null ? "" : reason;
        lastNavigationFailureReason = clean;
        lastFailureReason = clean;
    }

    /**
     * Clears the wander destination, its decision timer and the patrol sector history, so
     * autonomous movement chooses again from nothing.
     */
    public void resetAutonomousNavigation() {
        wanderDestination = null;
        nextWanderDecisionTick = 0L;
        recentAreaPatrolSectors.clear();
    }

    /**
     * Moves the sector to the newest end and keeps at most six, ignoring negative sectors. With
     * [1,2,3,4,5,6], remembering 3 gives [1,2,4,5,6,3], and remembering 7 then gives
     * [2,4,5,6,3,7].
     */
    void rememberAreaPatrolSector(int sector) {
        if (sector < 0) return;
        recentAreaPatrolSectors.remove(Integer.valueOf(sector));
        recentAreaPatrolSectors.add(Integer.valueOf(sector));
        while (recentAreaPatrolSectors.size() > 6) recentAreaPatrolSectors.remove(0);
    }

    /**
     * Ends any combat retreat and restarts its candidate search at index 0.
     */
    public void resetCombatRetreat() {
        combatRetreatActive = false;
        combatRetreatTargetUuid = null;
        combatRetreatThreatPosition = null;
        combatRetreatCandidateIndex = 0;
    }

    /**
     * Returns every stuck-detection, recovery, path-statistics, drive, helicopter, fixed-wing and
     * water-escape field to its idle value, then ends any combat retreat. The fixed-wing flight
     * state goes back to STARTUP.
     */
    public void resetDriveRecovery() {
        fixedWingAttack.clear();
        enclosedFailureStreak = 0;
        nextStuckSampleTick = 0L;
        reverseRecoveryUntilTick = 0L;
        reverseRecoveryCooldownUntilTick = 0L;
        recoveryBrakeUntilTick = 0L;
        nextNavigationFailureLogTick = 0L;
        lastLoggedNavigationFailureReason = "";
        lastLoggedNavigationFailureDestination = null;
        stuckSamplePosition = null;
        stuckSampleYaw = Float.NaN;
        reverseRecoveryStartPosition = null;
        reverseRecoveryTurnBit = 0;
        recoveryAttemptSequence = 0;
        pathFailureStreak = 0;
        lastPathReachedGoal = false;
        lastPathSearchVisitedNodes = 0;
        lastPathSearchMicros = 0L;
        lastPathSearchDetail = "none";
        lastNavigationFailureReason = "";
        lastNavigationYawError = Float.NaN;
        resetDriveControl();
        helicopterBrakingActive = false;
        helicopterGeofenceReturnActive = false;
        helicopterTurningActive = false;
        helicopterTakeoffActive = false;
        helicopterCommandedSpeed = 0.0;
        helicopterDesiredPitch = 0.0;
        fixedWingFlightState = SuperbFixedWingFlightPolicy.FlightState.STARTUP;
        fixedWingStateSinceTick = 0L;
        fixedWingGeofenceReturnActive = false;
        fixedWingUnloadedClimbHold = false;
        fixedWingDesiredPitch = 0.0;
        fixedWingDesiredRoll = 0.0;
        stuckDetourAttempted = false;
        nextWaterEscapeScanTick = 0L;
        waterEscapeInput = 0;
        resetCombatRetreat();
    }

    /**
     * Accepts 0 through CURRENT_STATE_VERSION; load treats anything else as unreadable.
     */
    public static boolean supportsStateVersion(int version) {
        return version >= 0 && version <= CURRENT_STATE_VERSION;
    }

    /**
     * False only for a state loaded from a tag that load could not read; save then returns that
     * tag instead of the current fields.
     */
    public boolean writable() {
        return unsupportedSource == null;
    }

    /**
     * Runnable requires both a readable tag and no active quarantine.
     */
    public boolean runnable() {
        return writable() && !runtimeQuarantined;
    }

    /**
     * Marks the runtime as failed, keeping at most 256 characters of the message, then clears the
     * input mask and target id and invalidates the path. runnable() stays false until
     * resumeRuntime, while writable() is unaffected.
     */
    public void quarantineRuntime(String failure) {
        fixedWingAttack.clear();
        runtimeQuarantined = true;
        runtimeFailure = limit(failure, 256);
        lastInputMask = 0;
        targetUuid = null;
        invalidatePath("RUNTIME_COMPATIBILITY_FAILURE");
    }

    /**
     * Lifts the quarantine and restarts navigation from scratch: reaction motion is cleared,
     * passenger deployment suspended, wander and drive recovery reset, and the path invalidated
     * with reason CONFIG_CHANGED.
     */
    public void resumeRuntime() {
        reactions.clearMotion();
        passengerDeployment.suspend();
        runtimeQuarantined = false;
        runtimeFailure = "";
        resetAutonomousNavigation();
        resetDriveRecovery();
        invalidatePath("CONFIG_CHANGED");
    }

    /**
     * Returns all drive fields to zero and the phase to IDLE; resetDriveRecovery also calls this.
     */
    public void resetDriveControl() {
        driveThrottle = 0.0;
        driveInputLatch = 0.0;
        drivePhase = SuperbVehicleDrivePhase.IDLE;
        driveCommandHoldUntilTick = 0L;
        driveTargetSpeed = 0.0;
        driveRemainingDistance = 0.0;
        driveStoppingDistance = 0.0;
        driveActualForwardSpeed = 0.0;
    }

    /**
     * Writes a Present flag for every vector, so a null vector is stored as absent instead of as
     * coordinates.
     */
    private static void putVec(class_2487 tag, String prefix, class_243 value) {
        tag.method_10556(prefix + "Present", value != null);
        if (value == null) return;
        tag.method_10549(prefix + "X", DwEntityRuntimeAccess.x(value));
        tag.method_10549(prefix + "Y", DwEntityRuntimeAccess.y(value));
        tag.method_10549(prefix + "Z", DwEntityRuntimeAccess.z(value));
    }

    /**
     * Returns null when the Present flag is false or any coordinate is NaN or infinite, so a
     * damaged vector loads as unset.
     */
    private static class_243 readVec(class_2487 tag, String prefix) {
        if (!tag.method_10577(prefix + "Present")) return null;
        double x = tag.method_10574(prefix + "X");
        double y = tag.method_10574(prefix + "Y");
        double z = tag.method_10574(prefix + "Z");
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                ? new class_243(x, y, z) : null;
    }

    private static List<String> splitLines(String value) {
        return splitLines(value, 32);
    }

    /**
     * Trims each line, cuts it to 128 characters, drops blanks and stops once maximum entries are
     * collected, returning an unmodifiable list. With a maximum of 0 or less, only the first line
     * can be kept, and only if it is non-blank.
     */
    private static List<String> splitLines(String value, int maximum) {
        if (value == null || value.isBlank()) return List.of();
        List<String> result = new ArrayList<>();
        for (String line : value.split("\\n")) {
            String clean = limit(line.trim(), 128);
            if (!clean.isBlank()) result.add(clean);
            if (result.size() >= Math.max(0, maximum)) break;
        }
        return List.copyOf(result);
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing.
     */
    private static UUID parseUuid(String value) {
        try {
            return value == null || value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Cuts to maxLength characters and turns null into an empty string, so callers always get a
     * non-null value.
     */
    private static String limit(String value, int maxLength) {
        String clean = value == null ? "" : value;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * When min exceeds max the result is min; load relies on this when it clamps a maximum field
     * against its own minimum.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Zero counts as "unset" and falls back to the default.
    private static double clampFinite(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value) || value == 0.0D) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same as clampFinite except that 0 is kept as a real value; only NaN and infinities use the
     * fallback.
     */
    private static double clampFiniteAllowZero(
            double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }
}
