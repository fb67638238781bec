/*
 * Holds a vehicle AI configuration as one immutable record and forces every incoming value into a
 * usable shape when an instance is built. Every constructor chains through this(...) until it
 * reaches the compact canonical constructor. That constructor trims and length-caps strings and
 * turns non-finite doubles into fallbacks. It clamps numbers into fixed ranges, swaps null policy
 * objects for their defaults, and deduplicates and caps the weapon and ammo lists. The shorter
 * overloads fill omitted fields with fixed values and hand off step by step toward the full form,
 * so callers with fewer arguments get the same normalization. defaults() supplies the baseline
 * instance, whose numeric values already sit inside every range enforced here.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.CombatTargetPolicy;

/**
 * Each component holds only its normalized value, so code reading an instance can rely on the
 * bounds set in the compact constructor. For example, guardRadius is always between 8 and 256,
 * retreatDistance never exceeds approachDistance, and the three lists are immutable, contain no
 * duplicate keys and have at most MAX_WEAPONS entries.
 */
public record SuperbVehicleAiPolicySnapshot(
        boolean enabled,
        String mode,
        String factionId,
        String doctrineId,
        double guardRadius,
        double acquisitionRange,
        double engagementRange,
        double movementSpeedPolicy,
        boolean friendlyFireProtection,
        boolean debug,
        List<String> allowedWeapons,
        double awarenessFovDegrees,
        int detectionDelayTicks,
        boolean closeDetectionEnabled,
        double closeDetectionDistance,
        boolean damageAlertEnabled,
        boolean factionDefenseEnabled,
        double factionDefenseRadius,
        int targetRetentionTicks,
        boolean soundDetectionEnabled,
        double soundGunshotRange,
        double soundReloadRange,
        double soundBlockBreakRange,
        double soundBlockPlaceRange,
        int wanderPauseMinTicks,
        int wanderPauseMaxTicks,
        int patrolWaitTicks,
        double approachDistance,
        double retreatDistance,
        boolean weaponMinimumRangeRepositionEnabled,
        String weaponMinimumRangeReferenceKey,
        boolean burstFireEnabled,
        int burstFireMinShots,
        int burstFireMaxShots,
        int burstFirePauseTicks,
        String weaponUseMode,
        int weaponsPerAttack,
        CombatTargetPolicy targetPolicy,
        List<SuperbVehicleWeaponRule> weaponRules,
        SuperbVehicleTargetPriorityPolicy targetPriorityPolicy,
        String ammoPolicyScope,
        SuperbVehicleAmmoPolicy globalAmmoPolicy,
        List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies,
        SuperbVehicleGimmickPolicy gimmicks
) {
    // Upper bound on the entries kept in allowedWeapons, weaponRules and weaponAmmoPolicies. Each
    // cleaning helper stops once its result holds this many, so the entries past the limit in an
    // oversized input are the ones dropped.
    private static final int MAX_WEAPONS = 64;

    // Compact canonical constructor, where every other constructor ends, so this is the single
    // place the record's invariants are established. The parameters reassigned here become the
    // fields when the body finishes. Order matters wherever a step reads another's already
    // normalized value: the weapon rule fallback, the wander pause maximum, the retreat cap and
    // the burst shot maximum.
    public SuperbVehicleAiPolicySnapshot {
        // A null or blank mode becomes "OFF", and anything longer than 32 characters after
        // trimming is cut. For example, "  guard " becomes "guard". Letter case is left as given.
        mode = clean(mode, 32, "OFF");
        // The fallback here is empty, so a null faction id becomes an empty string and a blank one
        // is kept as trimmed rather than replaced with a substitute.
        factionId = clean(factionId, 64, "");
        // doctrineId falls back to "default" when null or blank and is capped at 64 characters.
        doctrineId = clean(doctrineId, 64, "default");
        // This cleaning must run before the weapon rule fallback further down, which tests the
        // cleaned list. Entries are trimmed and capped at 128 characters, blanks are dropped,
        // repeats keep their first position, and the list stops at MAX_WEAPONS.
        allowedWeapons = cleanWeapons(allowedWeapons);
        // A null target policy is replaced with CombatTargetPolicy.defaults(); a non-null instance
        // is stored as passed.
        targetPolicy = targetPolicy == null ? CombatTargetPolicy.defaults() : targetPolicy;
        // A null priority policy falls back to SuperbVehicleTargetPriorityPolicy.defaults();
        // otherwise the given instance is kept.
        targetPriorityPolicy = targetPriorityPolicy == null ? SuperbVehicleTargetPriorityPolicy.defaults() : targetPriorityPolicy;
        // Round-trips the text through the scope enum so the stored string is a constant name. How
        // unknown or null text maps is decided by SuperbVehicleAmmoPolicyScope.parse.
        ammoPolicyScope = SuperbVehicleAmmoPolicyScope.parse(ammoPolicyScope).name();
        // A null global ammo policy becomes SuperbVehicleAmmoPolicy.defaults().
        globalAmmoPolicy = globalAmmoPolicy == null ? SuperbVehicleAmmoPolicy.defaults() : globalAmmoPolicy;
        // Per-weapon ammo policies are filtered and deduplicated by weaponKey, first entry
        // winning, and capped at MAX_WEAPONS.
        weaponAmmoPolicies = cleanWeaponAmmoPolicies(weaponAmmoPolicies);
        // A null gimmick policy becomes SuperbVehicleGimmickPolicy.defaults().
        gimmicks = gimmicks == null ? SuperbVehicleGimmickPolicy.defaults() : gimmicks;
        // The rules are cleaned before the emptiness test below, so an input holding only null,
        // blank-key or repeated rules counts as empty and can still trigger the fallback to
        // allowed weapons.
        weaponRules = cleanWeaponRules(weaponRules);
        // The reference key is trimmed and capped at 128 characters; null becomes an empty string.
        weaponMinimumRangeReferenceKey = clean(weaponMinimumRangeReferenceKey, 128, "");
        // Explicit rules take precedence. Only when none survive cleaning does the allowed weapon
        // list generate rules. For example, allowedWeapons ["a", "b"] with null weaponRules yields
        // two rules, built by unconditional("a", true) and unconditional("b", true).
        // allowedWeapons itself is kept alongside, unchanged.
        if (weaponRules.isEmpty() && !allowedWeapons.isEmpty()) {
            weaponRules = rulesFromAllowedWeapons(allowedWeapons);
        }
        // Each finite() call swaps NaN or an infinite input for the fallback and then clamps the
        // result into [minimum, maximum]. For example, guardRadius NaN becomes 32, 500 becomes 256
        // and 2 becomes 8. Every fallback used in this block lies inside its own range.
        guardRadius = finite(guardRadius, 8.0D, 256.0D, 32.0D);
        // The acquisition range shares guardRadius's 8 to 256 bounds but falls back to 64.
        acquisitionRange = finite(acquisitionRange, 8.0D, 256.0D, 64.0D);
        // The engagement range is clamped on its own to 4 to 256, with 48 on non-finite input.
        engagementRange = finite(engagementRange, 4.0D, 256.0D, 48.0D);
        // The speed multiplier is held between 0.25 and 1.5, so 3.0 becomes 1.5 and NaN becomes
        // 1.0.
        movementSpeedPolicy = finite(movementSpeedPolicy, 0.25D, 1.50D, 1.0D);
        // The field of view is bounded to 10 through 360 degrees; non-finite input gives 120.
        awarenessFovDegrees = finite(awarenessFovDegrees, 10.0D, 360.0D, 120.0D);
        // Integer clamps have no fallback because every int is usable; -5 becomes 0 and 1000
        // becomes 200.
        detectionDelayTicks = clamp(detectionDelayTicks, 0, 200);
        // Close detection distance is 1 to 64, falling back to 8.
        closeDetectionDistance = finite(closeDetectionDistance, 1.0D, 64.0D, 8.0D);
        // Faction defense radius is 1 to 128, falling back to 32.
        factionDefenseRadius = finite(factionDefenseRadius, 1.0D, 128.0D, 32.0D);
        // Target retention is bounded to 0 through 600 ticks.
        targetRetentionTicks = clamp(targetRetentionTicks, 0, 600);
        // The sound ranges accept 0 as a floor, unlike the other distances, and each has its own
        // fallback inside 0 to 256.
        soundGunshotRange = finite(soundGunshotRange, 0.0D, 256.0D, 96.0D);
        soundReloadRange = finite(soundReloadRange, 0.0D, 256.0D, 32.0D);
        soundBlockBreakRange = finite(soundBlockBreakRange, 0.0D, 256.0D, 24.0D);
        soundBlockPlaceRange = finite(soundBlockPlaceRange, 0.0D, 256.0D, 16.0D);
        // The minimum is clamped first because the next line uses its normalized value as the
        // lower bound of the maximum.
        wanderPauseMinTicks = clamp(wanderPauseMinTicks, 0, 1_200);
        // Flooring at the normalized minimum keeps max >= min. A minimum of 100 with a maximum of
        // 50 gives a maximum of 100, and a minimum of 2000 becomes 1200, which forces the maximum
        // to 1200 as well.
        wanderPauseMaxTicks = clamp(wanderPauseMaxTicks, wanderPauseMinTicks, 1_200);
        // Patrol wait is bounded to 0 through 1200 ticks.
        patrolWaitTicks = clamp(patrolWaitTicks, 0, 1_200);
        // approachDistance must be normalized before the retreat cap reads it; its range is 4 to
        // 256, with 32 as the fallback.
        approachDistance = finite(approachDistance, 4.0D, 256.0D, 32.0D);
        // Retreat distance is first clamped to 0 to 128, falling back to 12, before it is compared
        // with the approach distance.
        retreatDistance = finite(retreatDistance, 0.0D, 128.0D, 12.0D);
        // After both are clamped, retreat is capped at approach, so retreatDistance <=
        // approachDistance holds for every instance. For example, approach 20 and retreat 50 leave
        // retreat at 20.
        if (retreatDistance > approachDistance) {
            retreatDistance = approachDistance;
        }
        // The minimum burst is clamped first to 1 through 64, since the maximum below is floored
        // at it.
        burstFireMinShots = clamp(burstFireMinShots, 1, 64);
        // Keeps the burst maximum at or above the minimum: a minimum of 6 with a maximum of 3
        // gives 6 for both.
        burstFireMaxShots = clamp(burstFireMaxShots, burstFireMinShots, 64);
        // The pause between bursts is at least 1 tick, so zero or a negative value becomes 1.
        burstFirePauseTicks = clamp(burstFirePauseTicks, 1, 1_200);
        // Like the ammo scope, the weapon use mode is stored as the enum constant name that
        // SuperbVehicleWeaponUseMode.parse returns.
        weaponUseMode = SuperbVehicleWeaponUseMode.parse(weaponUseMode).name();
        // Weapons per attack is bounded to 1 through 64, the same ceiling as MAX_WEAPONS.
        weaponsPerAttack = clamp(weaponsPerAttack, 1, 64);
    }

    // Overload without the reference key and the ammo settings. It supplies an empty reference
    // key, GLOBAL scope, SuperbVehicleAmmoPolicy.defaults() and no per-weapon ammo policies. It
    // then hands off to the overload that accepts those, which adds default gimmicks. Several
    // shorter overloads route through this one.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean weaponMinimumRangeRepositionEnabled,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks,
                                         String weaponUseMode,
                                         int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy) {
        // The empty string passed here fills weaponMinimumRangeReferenceKey; the compact
        // constructor keeps it empty because that field's fallback is also empty.
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                weaponMinimumRangeRepositionEnabled,
                "",
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                weaponUseMode,
                weaponsPerAttack,
                targetPolicy,
                weaponRules,
                targetPriorityPolicy,
                SuperbVehicleAmmoPolicyScope.GLOBAL.name(),
                SuperbVehicleAmmoPolicy.defaults(),
                List.of()
        );
    }

    // Full argument list apart from gimmicks. It supplies SuperbVehicleGimmickPolicy.defaults()
    // and calls the canonical constructor, so every constructor path that omits gimmicks passes
    // through here, including defaults().
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean weaponMinimumRangeRepositionEnabled,
                                         String weaponMinimumRangeReferenceKey,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks,
                                         String weaponUseMode,
                                         int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy,
                                         String ammoPolicyScope,
                                         SuperbVehicleAmmoPolicy globalAmmoPolicy,
                                         List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies) {
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                weaponMinimumRangeRepositionEnabled,
                weaponMinimumRangeReferenceKey,
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                weaponUseMode,
                weaponsPerAttack,
                targetPolicy,
                weaponRules,
                targetPriorityPolicy,
                ammoPolicyScope,
                globalAmmoPolicy,
                weaponAmmoPolicies,
                SuperbVehicleGimmickPolicy.defaults()
        );
    }

    // Accepts the ammo settings but no reference key. Java tells it apart from the 39-argument
    // overload only by the three trailing ammo parameters. It passes an empty key and forwards
    // everything else unchanged.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean weaponMinimumRangeRepositionEnabled,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks,
                                         String weaponUseMode,
                                         int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy,
                                         String ammoPolicyScope,
                                         SuperbVehicleAmmoPolicy globalAmmoPolicy,
                                         List<SuperbVehicleWeaponAmmoPolicy> weaponAmmoPolicies) {
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                weaponMinimumRangeRepositionEnabled,
                "",
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                weaponUseMode,
                weaponsPerAttack,
                targetPolicy,
                weaponRules,
                targetPriorityPolicy,
                ammoPolicyScope,
                globalAmmoPolicy,
                weaponAmmoPolicies
        );
    }

    // Omits both the minimum-range reposition flag and the reference key. It passes true for the
    // flag, the same value defaults() uses, and continues through the 39-argument overload, so
    // ammo and gimmick settings also take their defaults.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks,
                                         String weaponUseMode,
                                         int weaponsPerAttack,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules,
                                         SuperbVehicleTargetPriorityPolicy targetPriorityPolicy) {
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                true,
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                weaponUseMode,
                weaponsPerAttack,
                targetPolicy,
                weaponRules,
                targetPriorityPolicy
        );
    }

    // Drops weaponUseMode, weaponsPerAttack and the target priority policy. It fills them with
    // ALL_ELIGIBLE, 2 and SuperbVehicleTargetPriorityPolicy.defaults(), matching defaults(), and
    // passes true for the reposition flag.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks,
                                         CombatTargetPolicy targetPolicy,
                                         List<SuperbVehicleWeaponRule> weaponRules) {
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                true,
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(),
                2,
                targetPolicy,
                weaponRules,
                SuperbVehicleTargetPriorityPolicy.defaults()
        );
    }

    // Like the overload above, but also without a target policy, which becomes
    // CombatTargetPolicy.defaults() before the call reaches the 39-argument form.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks,
                                         List<SuperbVehicleWeaponRule> weaponRules) {
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                true,
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(),
                2,
                CombatTargetPolicy.defaults(),
                weaponRules,
                SuperbVehicleTargetPriorityPolicy.defaults()
        );
    }

    // Without weapon rules; they are derived from allowedWeapons here. The canonical constructor
    // would build the same list from the same allowed weapons when handed empty rules, so the
    // result matches passing an empty rule list.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons,
                                         double awarenessFovDegrees,
                                         int detectionDelayTicks,
                                         boolean closeDetectionEnabled,
                                         double closeDetectionDistance,
                                         boolean damageAlertEnabled,
                                         boolean factionDefenseEnabled,
                                         double factionDefenseRadius,
                                         int targetRetentionTicks,
                                         boolean soundDetectionEnabled,
                                         double soundGunshotRange,
                                         double soundReloadRange,
                                         double soundBlockBreakRange,
                                         double soundBlockPlaceRange,
                                         int wanderPauseMinTicks,
                                         int wanderPauseMaxTicks,
                                         int patrolWaitTicks,
                                         double approachDistance,
                                         double retreatDistance,
                                         boolean burstFireEnabled,
                                         int burstFireMinShots,
                                         int burstFireMaxShots,
                                         int burstFirePauseTicks) {
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                awarenessFovDegrees,
                detectionDelayTicks,
                closeDetectionEnabled,
                closeDetectionDistance,
                damageAlertEnabled,
                factionDefenseEnabled,
                factionDefenseRadius,
                targetRetentionTicks,
                soundDetectionEnabled,
                soundGunshotRange,
                soundReloadRange,
                soundBlockBreakRange,
                soundBlockPlaceRange,
                wanderPauseMinTicks,
                wanderPauseMaxTicks,
                patrolWaitTicks,
                approachDistance,
                retreatDistance,
                true,
                burstFireEnabled,
                burstFireMinShots,
                burstFireMaxShots,
                burstFirePauseTicks,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(),
                2,
                CombatTargetPolicy.defaults(),
                rulesFromAllowedWeapons(allowedWeapons),
                SuperbVehicleTargetPriorityPolicy.defaults()
        );
    }

    // Minimal overload with only the eleven core settings. Every perception, sound, movement and
    // burst value is copied from defaults(), and weapon rules are derived from allowedWeapons. The
    // call lands on the overload that takes explicit rules, whose fixed values cover the remaining
    // fields.
    public SuperbVehicleAiPolicySnapshot(boolean enabled,
                                         String mode,
                                         String factionId,
                                         String doctrineId,
                                         double guardRadius,
                                         double acquisitionRange,
                                         double engagementRange,
                                         double movementSpeedPolicy,
                                         boolean friendlyFireProtection,
                                         boolean debug,
                                         List<String> allowedWeapons) {
        // Each defaults() call builds a complete snapshot through the canonical constructor. It
        // does not loop back into this overload, because defaults() uses the 43-argument form,
        // which avoids infinite recursion.
        this(
                enabled,
                mode,
                factionId,
                doctrineId,
                guardRadius,
                acquisitionRange,
                engagementRange,
                movementSpeedPolicy,
                friendlyFireProtection,
                debug,
                allowedWeapons,
                defaults().awarenessFovDegrees,
                defaults().detectionDelayTicks,
                defaults().closeDetectionEnabled,
                defaults().closeDetectionDistance,
                defaults().damageAlertEnabled,
                defaults().factionDefenseEnabled,
                defaults().factionDefenseRadius,
                defaults().targetRetentionTicks,
                defaults().soundDetectionEnabled,
                defaults().soundGunshotRange,
                defaults().soundReloadRange,
                defaults().soundBlockBreakRange,
                defaults().soundBlockPlaceRange,
                defaults().wanderPauseMinTicks,
                defaults().wanderPauseMaxTicks,
                defaults().patrolWaitTicks,
                defaults().approachDistance,
                defaults().retreatDistance,
                defaults().burstFireEnabled,
                defaults().burstFireMinShots,
                defaults().burstFireMaxShots,
                defaults().burstFirePauseTicks,
                rulesFromAllowedWeapons(allowedWeapons)
        );
    }

    // Baseline configuration: AI disabled, mode "OFF", doctrine "default", and burst fire off with
    // 3 to 5 shots and a 20 tick pause. It also sets reposition on and ALL_ELIGIBLE with 2 weapons
    // per attack. Every numeric value lies inside the compact constructor's ranges and retreat 12
    // is below approach 32, so normalization keeps them as written. Gimmicks come from the
    // 43-argument overload's default.
    public static SuperbVehicleAiPolicySnapshot defaults() {
        return new SuperbVehicleAiPolicySnapshot(
                false,
                "OFF",
                "",
                "default",
                32.0D,
                64.0D,
                48.0D,
                1.0D,
                true,
                false,
                List.of(),
                120.0D,
                10,
                true,
                8.0D,
                true,
                true,
                32.0D,
                60,
                true,
                96.0D,
                32.0D,
                24.0D,
                16.0D,
                20,
                80,
                40,
                32.0D,
                12.0D,
                true,
                "",
                false,
                3,
                5,
                20,
                SuperbVehicleWeaponUseMode.ALL_ELIGIBLE.name(),
                2,
                CombatTargetPolicy.defaults(),
                List.of(),
                SuperbVehicleTargetPriorityPolicy.defaults(),
                SuperbVehicleAmmoPolicyScope.GLOBAL.name(),
                SuperbVehicleAmmoPolicy.defaults(),
                List.of()
        );
    }

    // Trims each entry and cuts it to 128 characters, skips blank results and keeps the first
    // occurrence of each resulting string in input order, stopping at MAX_WEAPONS. Deduplication
    // runs after trimming, so " a" and "a" collapse into one entry. A null entry passes through
    // clean() as blank and is skipped. Null or empty input returns an empty immutable list.
    private static List<String> cleanWeapons(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        // LinkedHashSet both removes repeats and preserves first-seen order, so the output order
        // follows the input.
        Set<String> unique = new LinkedHashSet<>();
        for (String value : values) {
            String clean = clean(value, 128, "");
            if (!clean.isBlank()) {
                unique.add(clean);
            }
            // The size is checked after every element, including skipped blanks, so the loop ends
            // as soon as 64 distinct names are collected.
            if (unique.size() >= MAX_WEAPONS) {
                break;
            }
        }
        // Returns an immutable list, so the record's component cannot be changed through the
        // accessor.
        return List.copyOf(new ArrayList<>(unique));
    }

    // Keeps rules in input order, skipping null entries, blank keys and any later rule whose
    // weaponKey was already seen, so the first rule for a key wins. For example, rules for keys a,
    // b and a again keep the first two. Keys are compared exactly as stored, without trimming. The
    // result is capped at MAX_WEAPONS.
    private static List<SuperbVehicleWeaponRule> cleanWeaponRules(List<SuperbVehicleWeaponRule> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        Set<String> seen = new LinkedHashSet<>();
        List<SuperbVehicleWeaponRule> result = new ArrayList<>();
        for (SuperbVehicleWeaponRule value : values) {
            // The null test comes first so weaponKey() is never called on a null entry. seen.add
            // returns false for a repeated key, which both detects the repeat and records new keys
            // in one step.
            if (value == null || value.weaponKey().isBlank() || !seen.add(value.weaponKey())) {
                continue;
            }
            result.add(value);
            if (result.size() >= MAX_WEAPONS) {
                break;
            }
        }
        // Immutable copy, so later changes to the caller's list do not reach the record.
        return List.copyOf(result);
    }

    // Same filtering as for weapon rules, applied to per-weapon ammo policies. Null entries, blank
    // keys and repeated keys are dropped, the first policy per key is kept, and the list is capped
    // at MAX_WEAPONS.
    private static List<SuperbVehicleWeaponAmmoPolicy> cleanWeaponAmmoPolicies(List<SuperbVehicleWeaponAmmoPolicy> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        Set<String> seen = new LinkedHashSet<>();
        List<SuperbVehicleWeaponAmmoPolicy> result = new ArrayList<>();
        for (SuperbVehicleWeaponAmmoPolicy value : values) {
            // Short-circuit order keeps a null entry from reaching weaponKey(), and a failed
            // seen.add marks a repeat key.
            if (value == null || value.weaponKey().isBlank() || !seen.add(value.weaponKey())) {
                continue;
            }
            result.add(value);
            if (result.size() >= MAX_WEAPONS) {
                break;
            }
        }
        return List.copyOf(result);
    }

    // Builds one unconditional rule per cleaned weapon name, in cleaned order, passing true as the
    // second argument. Cleaning again is harmless when the names are already clean, as in the
    // canonical constructor, and needed when raw input arrives from the shorter overloads.
    private static List<SuperbVehicleWeaponRule> rulesFromAllowedWeapons(List<String> values) {
        List<String> clean = cleanWeapons(values);
        // No usable names means no rules. The canonical constructor then stores an empty rule
        // list.
        if (clean.isEmpty()) {
            return List.of();
        }
        List<SuperbVehicleWeaponRule> result = new ArrayList<>(clean.size());
        for (String value : clean) {
            result.add(SuperbVehicleWeaponRule.unconditional(value, true));
        }
        return List.copyOf(result);
    }

    // Null uses the fallback; any other value is trimmed. A blank result is replaced only by a
    // non-blank fallback; with an empty fallback it stays as trimmed. The result, fallback
    // included, is then cut to maxLength characters. For example, clean("  abcdef ", 4, "x") gives
    // "abcd" and clean("   ", 32, "OFF") gives "OFF".
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? fallback : value.trim();
        if (clean.isBlank() && fallback != null && !fallback.isBlank()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    // Applies Math.min first and then Math.max, so if minimum ever exceeded maximum the minimum
    // would win. Callers here pass minimums no greater than their maximums. For example, clamp(70,
    // 1, 64) gives 64 and clamp(0, 1, 64) gives 1.
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    // The finiteness check must precede clamping because Math.min and Math.max return NaN when
    // either argument is NaN, which would leak through. Infinities are also replaced by the
    // fallback instead of being pinned to a bound. For example, finite(+Infinity, 8, 256, 32)
    // gives 32, not 256.
    private static double finite(double value, double minimum, double maximum, double fallback) {
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(minimum, Math.min(maximum, clean));
    }
}
