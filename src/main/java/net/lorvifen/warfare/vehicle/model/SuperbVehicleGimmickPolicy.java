/*
 * Defines an immutable set of vehicle gimmick settings that normalizes itself: retreat, smoke,
 * per-weapon shot cues, low-health burst fire, passenger deployment, tactical movement, bombing
 * and crew fate on destruction. Each record's compact constructor clamps numbers into fixed
 * ranges, swaps non-finite doubles for fallbacks, turns strings into enum names with a fallback
 * constant, and replaces null nested records with their defaults(), so stored components are never
 * null or out of range. The shorter public constructors chain down one by one, each filling one
 * more trailing component with defaults, until the canonical constructor runs. Enum-valued
 * settings are stored as names and parsed again when read, as cue() does.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Vehicle gimmick policy. All values are clamped to bounded ranges on construction.
 */
public record SuperbVehicleGimmickPolicy(
        boolean retreatEnabled,
        double retreatDamagePercent,
        int retreatDurationTicks,
        double retreatStepDistance,
        int retreatCooldownTicks,
        boolean smokeEnabled,
        String smokeTrigger,
        double smokeThresholdPercent,
        int smokeCooldownTicks,
        Map<String, String> shotCues,
        LowHealthBurst lowHealthBurst,
        PassengerDeploy passengerDeploy,
        TacticalMovement tacticalMovement,
        Bombing bombing,
        String crewDestruction
) {
    /**
     * Supplies EVACUATE for crewDestruction; the canonical constructor parses the name again, so
     * this only sets the default.
     */
    public SuperbVehicleGimmickPolicy(
            boolean retreatEnabled,
            double retreatDamagePercent,
            int retreatDurationTicks,
            double retreatStepDistance,
            int retreatCooldownTicks,
            boolean smokeEnabled,
            String smokeTrigger,
            double smokeThresholdPercent,
            int smokeCooldownTicks,
            Map<String, String> shotCues,
            LowHealthBurst lowHealthBurst,
            PassengerDeploy passengerDeploy,
            TacticalMovement tacticalMovement,
            Bombing bombing
    ) {
        this(retreatEnabled, retreatDamagePercent, retreatDurationTicks, retreatStepDistance,
                retreatCooldownTicks, smokeEnabled, smokeTrigger, smokeThresholdPercent, smokeCooldownTicks,
                shotCues, lowHealthBurst, passengerDeploy, tacticalMovement, bombing,
                CrewDestruction.EVACUATE.name());
    }

    /**
     * Fills bombing with Bombing.defaults() and continues through the 14-argument form, which adds
     * the crew default.
     */
    public SuperbVehicleGimmickPolicy(
            boolean retreatEnabled, double retreatDamagePercent, int retreatDurationTicks, double retreatStepDistance,
            int retreatCooldownTicks, boolean smokeEnabled, String smokeTrigger, double smokeThresholdPercent,
            int smokeCooldownTicks, Map<String, String> shotCues, LowHealthBurst lowHealthBurst,
            PassengerDeploy passengerDeploy, TacticalMovement tacticalMovement
    ) {
        this(retreatEnabled, retreatDamagePercent, retreatDurationTicks, retreatStepDistance, retreatCooldownTicks,
                smokeEnabled, smokeTrigger, smokeThresholdPercent, smokeCooldownTicks, shotCues,
                lowHealthBurst, passengerDeploy, tacticalMovement, Bombing.defaults());
    }

    /**
     * Supplies TacticalMovement.defaults() and chains to the 13-argument form.
     */
    public SuperbVehicleGimmickPolicy(
            boolean retreatEnabled, double retreatDamagePercent, int retreatDurationTicks, double retreatStepDistance,
            int retreatCooldownTicks, boolean smokeEnabled, String smokeTrigger, double smokeThresholdPercent,
            int smokeCooldownTicks, Map<String, String> shotCues, LowHealthBurst lowHealthBurst,
            PassengerDeploy passengerDeploy
    ) {
        this(retreatEnabled, retreatDamagePercent, retreatDurationTicks, retreatStepDistance, retreatCooldownTicks,
                smokeEnabled, smokeTrigger, smokeThresholdPercent, smokeCooldownTicks, shotCues,
                lowHealthBurst, passengerDeploy, TacticalMovement.defaults());
    }

    /**
     * Shortest form: fills burst and passenger settings with defaults, then chains through the
     * longer forms; defaults() uses it.
     */
    public SuperbVehicleGimmickPolicy(
            boolean retreatEnabled, double retreatDamagePercent, int retreatDurationTicks, double retreatStepDistance,
            int retreatCooldownTicks, boolean smokeEnabled, String smokeTrigger, double smokeThresholdPercent,
            int smokeCooldownTicks, Map<String, String> shotCues
    ) {
        this(retreatEnabled, retreatDamagePercent, retreatDurationTicks, retreatStepDistance, retreatCooldownTicks,
                smokeEnabled, smokeTrigger, smokeThresholdPercent, smokeCooldownTicks, shotCues,
                LowHealthBurst.defaults(), PassengerDeploy.defaults());
    }


    /// Fate of the crew riding a vehicle when it is destroyed.
    public enum CrewDestruction {
        EVACUATE,
        DIE;

        /**
         * Lookup by exact constant name is case-sensitive; null or any unknown spelling, such as
         * "die", falls back to EVACUATE instead of throwing.
         */
        public static CrewDestruction parse(String value) {
            try {
                return value == null ? EVACUATE : valueOf(value);
            } catch (IllegalArgumentException unknown) {
                return EVACUATE;
            }
        }
    }

    /**
     * Normalizes each component before assignment; nested records are already normalized by their
     * own constructors, so only nulls need replacing here.
     */
    public SuperbVehicleGimmickPolicy {
        crewDestruction = CrewDestruction.parse(crewDestruction).name();
        bombing = bombing == null ? Bombing.defaults() : bombing;
        tacticalMovement = tacticalMovement == null ? TacticalMovement.defaults() : tacticalMovement;
        lowHealthBurst = lowHealthBurst == null ? LowHealthBurst.defaults() : lowHealthBurst;
        passengerDeploy = passengerDeploy == null ? PassengerDeploy.defaults() : passengerDeploy;
        // Example: 150 becomes 100, 0.5 becomes 1, and NaN or an infinity becomes the fallback 12
        // rather than being clamped.
        retreatDamagePercent = finite(retreatDamagePercent, 1, 100, 12);
        // Integer clamps have no fallback: a duration of 0 becomes 5 and 500 becomes 100.
        retreatDurationTicks = Math.max(5, Math.min(100, retreatDurationTicks));
        retreatStepDistance = finite(retreatStepDistance, 1, 16, 6);
        retreatCooldownTicks = Math.max(20, Math.min(1200, retreatCooldownTicks));
        // Stored as the enum name, so an unrecognised trigger such as "damage" is saved as
        // LOW_HEALTH.
        smokeTrigger = Trigger.parse(smokeTrigger).name();
        smokeThresholdPercent = finite(smokeThresholdPercent, 1, 100, 25);
        smokeCooldownTicks = Math.max(20, Math.min(2400, smokeCooldownTicks));
        // Insertion-ordered copy, so cues keep the caller map's iteration order.
        Map<String, String> clean = new LinkedHashMap<>();
        if (shotCues != null) {
            for (Map.Entry<String, String> entry : shotCues.entrySet()) {
                // Caps the map at 64 accepted entries; skipped keys do not count toward the cap,
                // and everything after the 64th accepted key is dropped.
                if (clean.size() >= 64) break;
                String key = entry.getKey();
                // Null, blank or over-128-character keys are silently dropped.
                if (key == null || key.isBlank() || key.length() > 128) continue;
                // Null or unknown cue values are stored as OFF rather than rejected.
                clean.put(key, Cue.parse(entry.getValue()).name());
            }
        }
        // Wrapped read-only, so the record's map cannot be changed through its accessor.
        shotCues = Collections.unmodifiableMap(clean);
    }

    /**
     * Retreat and smoke are off, no shot cues are set, and each nested section gets its own
     * defaults through the constructor chain; crew fate ends up EVACUATE.
     */
    public static SuperbVehicleGimmickPolicy defaults() {
        return new SuperbVehicleGimmickPolicy(false, 12, 30, 6, 160, false, Trigger.LOW_HEALTH.name(), 25, 400, Map.of());
    }

    /**
     * A weapon with no entry gives a null lookup, which parse turns into OFF.
     */
    public Cue cue(String weapon) {
        return Cue.parse(shotCues.get(weapon));
    }

    /**
     * Clamps value into [min, max], but NaN and infinities return the fallback unclamped, so
     * callers pass a fallback that is already in range.
     */
    private static double finite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /// Burst fire below a health threshold: between minShots and maxShots shots, then a pause of pauseTicks.
    public record LowHealthBurst(boolean enabled, double thresholdPercent, int minShots, int maxShots, int pauseTicks) {
        public LowHealthBurst {
            thresholdPercent = finite(thresholdPercent, 1, 95, 30);
            // minShots is clamped first because the next line uses it as the floor for maxShots:
            // minShots 10 with maxShots 3 gives maxShots 10.
            minShots = Math.max(1, Math.min(64, minShots));
            maxShots = Math.max(minShots, Math.min(64, maxShots));
            pauseTicks = Math.max(1, Math.min(1200, pauseTicks));
        }

        public static LowHealthBurst defaults() { return new LowHealthBurst(false, 30, 4, 8, 20); }
    }

    /// Passenger seats (1 to 63) that may deploy, with the enemy distance and vehicle speed limits.
    public record PassengerDeploy(boolean enabled, List<Integer> seats, double enemyDistance, double maxSpeed) {
        public PassengerDeploy {
            LinkedHashSet<Integer> clean = new LinkedHashSet<>();
            // Keeps only non-null seats from 1 to 63 and drops duplicates in first-seen order: [3,
            // 0, 3, 70, 5] becomes [3, 5].
            if (seats != null) for (Integer seat : seats) if (seat != null && seat >= 1 && seat < 64) clean.add(seat);
            // List.copyOf yields an unmodifiable list.
            seats = List.copyOf(clean);
            enemyDistance = finite(enemyDistance, 2, 64, 16);
            // The speed limit is capped at 0.15, and 0 is allowed.
            maxSpeed = finite(maxSpeed, 0, 0.15, 0.05);
        }

        public static PassengerDeploy defaults() { return new PassengerDeploy(false, List.of(), 16, 0.05); }
    }

    public record StepReaction(
            boolean enabled,
            double thresholdPercent,
            int durationTicks,
            double distance,
            int cooldownTicks
    ) {
        /**
         * Same duration and distance ranges as the top-level retreat fields, but the cooldown may
         * reach 2400 and the threshold stops at 95.
         */
        public StepReaction {
            thresholdPercent = finite(thresholdPercent, 1, 95, 25);
            durationTicks = Math.max(5, Math.min(100, durationTicks));
            distance = finite(distance, 1, 16, 6);
            cooldownTicks = Math.max(20, Math.min(2400, cooldownTicks));
        }

        public static StepReaction defaults() { return new StepReaction(false, 25, 40, 6, 200); }
    }

    public record ReloadRetreat(
            boolean enabled,
            double enemyDistance,
            int durationTicks,
            double distance,
            int cooldownTicks
    ) {
        public ReloadRetreat {
            // Enemy distance ranges from 2 to 128 and falls back to 48 when not finite.
            enemyDistance = finite(enemyDistance, 2, 128, 48);
            durationTicks = Math.max(5, Math.min(100, durationTicks));
            distance = finite(distance, 1, 16, 6);
            cooldownTicks = Math.max(20, Math.min(2400, cooldownTicks));
        }

        public static ReloadRetreat defaults() { return new ReloadRetreat(false, 48, 40, 6, 200); }
    }

    public record TacticalMovement(boolean allowStationary, boolean allowHold, boolean fireWhileMoving,
                                   StepReaction lowHealthRetreat, ReloadRetreat reloadRetreat,
                                   StepReaction damageDodge) {
        public TacticalMovement {
            lowHealthRetreat = lowHealthRetreat == null ? StepReaction.defaults() : lowHealthRetreat;
            reloadRetreat = reloadRetreat == null ? ReloadRetreat.defaults() : reloadRetreat;
            // A null dodge gets the same 8/30/4/160 settings that defaults() uses, not
            // StepReaction.defaults().
            damageDodge = damageDodge == null ? new StepReaction(false, 8, 30, 4, 160) : damageDodge;
        }
        public static TacticalMovement defaults() { return new TacticalMovement(true, true, true, StepReaction.defaults(), ReloadRetreat.defaults(), new StepReaction(false, 8, 30, 4, 160)); }
    }

    public enum BombingMode {
        LEVEL,
        DIVE,
        CARPET;
        public static BombingMode parse(String value) {
            // Null maps to LEVEL before the lookup, and unknown names also yield LEVEL.
            try { return valueOf(value == null ? "LEVEL" : value); }
            catch (IllegalArgumentException invalid) { return LEVEL; }
        }
    }

    public record Bombing(boolean enabled, String mode, double attackAltitude, double releaseRadius,
                          double egressDistance, int cooldownTicks, double diveAngle,
                          double minimumReleaseAltitude, double areaLength, int maxBombsPerPass,
                          int dropIntervalTicks) {
        public Bombing {
            // The mode is stored again as a valid BombingMode name.
            mode = BombingMode.parse(mode).name();
            attackAltitude = finite(attackAltitude, 48, 256, 80);
            releaseRadius = finite(releaseRadius, 2, 32, 10);
            egressDistance = finite(egressDistance, 64, 512, 160);
            // The bombing cooldown floor is 100 ticks, above the 20 used by the other cooldowns.
            cooldownTicks = Math.max(100, Math.min(2400, cooldownTicks));
            diveAngle = finite(diveAngle, 15, 60, 35);
            // Relies on attackAltitude being clamped first: since it is at least 48, the upper
            // bound is at least 32, above the floor of 24. Example: attackAltitude 60 allows 24 to
            // 44, and a non-finite value falls back to min(40, 44) = 40; with attackAltitude 48
            // the fallback is 32.
            minimumReleaseAltitude = finite(minimumReleaseAltitude, 24, attackAltitude - 16, Math.min(40, attackAltitude - 16));
            areaLength = finite(areaLength, 16, 256, 96);
            maxBombsPerPass = Math.max(1, Math.min(16, maxBombsPerPass));
            dropIntervalTicks = Math.max(4, Math.min(100, dropIntervalTicks));
        }
        public static Bombing defaults() {
            return new Bombing(false, BombingMode.LEVEL.name(), 80, 10, 160, 400, 35, 40, 96, 3, 12);
        }
    }

    public enum Trigger {
        DAMAGE,
        LOW_HEALTH,
        RETREAT;

        public static Trigger parse(String value) {
            try {
                // Null means LOW_HEALTH; unknown or differently cased names also fall back to
                // LOW_HEALTH.
                return valueOf(value == null ? "LOW_HEALTH" : value);
            } catch (IllegalArgumentException ignored) {
                return LOW_HEALTH;
            }
        }
    }

    public enum Cue {
        OFF,
        VISUAL,
        SOUND,
        BOTH;

        public static Cue parse(String value) {
            try {
                // Null and unknown names both resolve to OFF, so parse never returns null.
                return valueOf(value == null ? "OFF" : value);
            } catch (IllegalArgumentException ignored) {
                return OFF;
            }
        }
    }
}
