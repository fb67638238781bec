/*
 * Holds an editable copy of a SuperbVehicleGimmickPolicy as plain mutable fields. replace loads
 * every field from a policy, and policy() builds a new policy from the current values. Integer
 * settings are kept as doubles while editing and are cast back with (int) on the way out. enabled
 * and toggle map row indices 0 to 8 to on/off switches, with row 0 acting on a whole list of
 * shot-cue types at once. toggle and replace share the pausedCues map, so a replace also discards
 * any cues set aside by an earlier toggle.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;

final class VehicleGimmickDraft {
    boolean retreatEnabled, smokeEnabled, bombingEnabled;
    String bombingMode;
    double bombAltitude, bombRadius, bombEgress, bombCooldown, bombDive, bombMinAltitude,
            bombLength, bombCount, bombInterval;
    boolean allowStationary, allowHold, fireWhileMoving;

    /**
     * Editable form of one StepReaction, used for both the low-health retreat and the damage
     * dodge; its duration and cooldown are held as doubles like the outer draft's numbers.
     */
    static final class StepDraft {
        boolean enabled;
        double threshold, duration, distance, cooldown;

        void replace(SuperbVehicleGimmickPolicy.StepReaction value) {
            enabled = value.enabled();
            threshold = value.thresholdPercent();
            duration = value.durationTicks();
            distance = value.distance();
            cooldown = value.cooldownTicks();
        }

        /**
         * The (int) casts truncate toward zero, so an edited duration of 12.9 ticks comes back as
         * 12.
         */
        SuperbVehicleGimmickPolicy.StepReaction policy() {
            return new SuperbVehicleGimmickPolicy.StepReaction(enabled, threshold, (int) duration, distance,
                    (int) cooldown);
        }
    }

    final StepDraft lowRetreat = new StepDraft(), dodge = new StepDraft();
    boolean reloadRetreatEnabled;
    double reloadEnemyDistance, reloadDuration, reloadDistance, reloadCooldown;

    double damage, duration, distance, retreatCooldown;
    double threshold, smokeCooldown;
    String trigger;
    String crewDestruction;
    /**
     * Maps a cue type to a Cue name; cycleCue and the row-0 toggle remove the key instead of
     * storing OFF.
     */
    final Map<String, String> cues = new LinkedHashMap<>();
    // 種類ごとにトグルでOFFにする前のキュー状態を保持し、再度ONにしたときに復元する。
    private final Map<String, String> pausedCues = new LinkedHashMap<>();
    boolean lowBurstEnabled;
    double lowThreshold, lowMinShots, lowMaxShots, lowPause;
    boolean deployEnabled;
    double enemyDistance, deploySpeed;
    /**
     * A linked set drops duplicate seat numbers but keeps their insertion order, and List.copyOf
     * in policy() keeps that order.
     */
    final LinkedHashSet<Integer> deploySeats = new LinkedHashSet<>();

    VehicleGimmickDraft(SuperbVehicleGimmickPolicy policy) { replace(policy); }

    /**
     * Overwrites every field, including the cues map and the seat set, which are cleared before
     * refilling so that no entries survive from the previous policy.
     */
    void replace(SuperbVehicleGimmickPolicy policy) {
        var bombing = policy.bombing();
        bombingEnabled = bombing.enabled(); bombingMode = bombing.mode();
        bombAltitude = bombing.attackAltitude(); bombRadius = bombing.releaseRadius();
        bombEgress = bombing.egressDistance(); bombCooldown = bombing.cooldownTicks();
        bombDive = bombing.diveAngle(); bombMinAltitude = bombing.minimumReleaseAltitude();
        bombLength = bombing.areaLength(); bombCount = bombing.maxBombsPerPass();
        bombInterval = bombing.dropIntervalTicks();
        var tactical = policy.tacticalMovement();
        allowStationary = tactical.allowStationary(); allowHold = tactical.allowHold();
        fireWhileMoving = tactical.fireWhileMoving();
        lowRetreat.replace(tactical.lowHealthRetreat());
        dodge.replace(tactical.damageDodge());
        var reload = tactical.reloadRetreat();
        reloadRetreatEnabled = reload.enabled(); reloadEnemyDistance = reload.enemyDistance();
        reloadDuration = reload.durationTicks(); reloadDistance = reload.distance();
        reloadCooldown = reload.cooldownTicks();
        retreatEnabled = policy.retreatEnabled(); smokeEnabled = policy.smokeEnabled();
        damage = policy.retreatDamagePercent(); duration = policy.retreatDurationTicks();
        distance = policy.retreatStepDistance(); retreatCooldown = policy.retreatCooldownTicks();
        trigger = policy.smokeTrigger(); threshold = policy.smokeThresholdPercent();
        smokeCooldown = policy.smokeCooldownTicks(); crewDestruction = policy.crewDestruction();
        cues.clear(); cues.putAll(policy.shotCues());
        // Cues set aside by a row-0 toggle belong to the previous policy, so they are dropped here
        // and cannot be restored into this one.
        pausedCues.clear();
        var burst = policy.lowHealthBurst();
        lowBurstEnabled = burst.enabled(); lowThreshold = burst.thresholdPercent();
        lowMinShots = burst.minShots(); lowMaxShots = burst.maxShots();
        lowPause = burst.pauseTicks();
        var deploy = policy.passengerDeploy();
        deployEnabled = deploy.enabled(); enemyDistance = deploy.enemyDistance();
        deploySpeed = deploy.maxSpeed(); deploySeats.clear(); deploySeats.addAll(deploy.seats());
    }

    /**
     * Reverses replace field for field; each int field goes through an (int) cast that truncates
     * any fractional edit.
     */
    SuperbVehicleGimmickPolicy policy() {
        return new SuperbVehicleGimmickPolicy(retreatEnabled, damage, (int) duration, distance,
                (int) retreatCooldown, smokeEnabled, trigger, threshold, (int) smokeCooldown, cues,
                new SuperbVehicleGimmickPolicy.LowHealthBurst(lowBurstEnabled, lowThreshold,
                        (int) lowMinShots, (int) lowMaxShots, (int) lowPause),
                new SuperbVehicleGimmickPolicy.PassengerDeploy(deployEnabled, List.copyOf(deploySeats),
                        enemyDistance, deploySpeed),
                new SuperbVehicleGimmickPolicy.TacticalMovement(allowStationary, allowHold, fireWhileMoving,
                        lowRetreat.policy(), new SuperbVehicleGimmickPolicy.ReloadRetreat(
                                reloadRetreatEnabled, reloadEnemyDistance, (int) reloadDuration,
                                reloadDistance, (int) reloadCooldown), dodge.policy()),
                new SuperbVehicleGimmickPolicy.Bombing(bombingEnabled, bombingMode, bombAltitude,
                        bombRadius, bombEgress, (int) bombCooldown, bombDive, bombMinAltitude,
                        bombLength, (int) bombCount, (int) bombInterval), crewDestruction);
    }

    /**
     * Reports the parsed Cue name rather than the raw map value, so enabled compares against the
     * canonical OFF name.
     */
    String cue(String type) { return SuperbVehicleGimmickPolicy.Cue.parse(cues.get(type)).name(); }

    boolean enabled(int row, List<String> types) {
        return switch (row) {
            // Row 0 counts as on when at least one of the given types has a cue other than OFF.
            case 0 -> types.stream().anyMatch(type -> !cue(type).equals("OFF"));
            case 1 -> retreatEnabled;
            case 2 -> smokeEnabled;
            case 3 -> lowBurstEnabled;
            case 4 -> deployEnabled;
            case 5 -> lowRetreat.enabled;
            case 6 -> reloadRetreatEnabled;
            case 7 -> dodge.enabled;
            case 8 -> bombingEnabled;
            default -> false;
        };
    }

    void toggle(int row, List<String> types) {
        switch (row) {
            case 0 -> {
                // Turning row 0 off removes every listed type's cue and keeps the ones other than
                // OFF for later. Turning it on puts back each kept cue, or BOTH if none was kept.
                // With types [a, b], a=X and b absent: the first toggle removes a and keeps a=X.
                // The second toggle restores a=X and sets b=BOTH.
                if (enabled(0, types)) {
                    types.forEach(type -> {
                        String current = cues.remove(type);
                        if (current != null && !current.equals("OFF")) pausedCues.put(type, current);
                    });
                } else types.forEach(type -> cues.put(type, pausedCues.getOrDefault(type, "BOTH")));
            }
            case 1 -> retreatEnabled = !retreatEnabled;
            case 2 -> smokeEnabled = !smokeEnabled;
            case 3 -> lowBurstEnabled = !lowBurstEnabled;
            case 4 -> deployEnabled = !deployEnabled;
            case 5 -> lowRetreat.enabled = !lowRetreat.enabled;
            case 6 -> reloadRetreatEnabled = !reloadRetreatEnabled;
            case 7 -> dodge.enabled = !dodge.enabled;
            case 8 -> bombingEnabled = !bombingEnabled;
        }
    }

    void cycleCue(String type) {
        var cues = SuperbVehicleGimmickPolicy.Cue.values();
        // The modulo wraps the last Cue constant back to the first, so repeated calls step through
        // every constant in declaration order.
        var next = cues[(SuperbVehicleGimmickPolicy.Cue.parse(this.cues.get(type)).ordinal() + 1)
                % cues.length];
        // Choosing OFF removes the entry rather than storing OFF, which matches how the row-0
        // toggle leaves a type that is switched off.
        if (next == SuperbVehicleGimmickPolicy.Cue.OFF) this.cues.remove(type);
        else this.cues.put(type, next.name());
    }
}
