/*
 * Holds a timeline of gimmick steps as immutable records; each step is scheduled at a tick and
 * carries exactly one action: a bombard run, a vehicle support group, a fire support pass or an
 * NPC move. Compact constructors normalise headings, validate disabled weapon keys and enforce the
 * one-action rule. Every construction path, including the copy helpers on Step, passes through
 * those checks. The document copies its step list and, when no origin is given, derives one from
 * the first step's target.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public record GimmickDocument(String title, List<Step> steps, Point origin) {
    public record Point(double x, double y, double z) {}
    public record Bombard(
            String aircraft,
            String payload,
            String shape,
            Point position,
            double heading,
            double length,
            double width,
            String attack,
            double altitude,
            int interval,
            double damageMultiplier,
            Double explosionDamage,
            Double directDamage,
            int bombCount
    ) {
        /**
         * Every Bombard constructor funnels here, so the stored heading always lies in [-180,
         * 180); for example, 540 is stored as -180.
         */
        public Bombard {
            heading = normalizeHeading(heading);
        }

        /**
         * Sets bombCount to 0.
         */
        public Bombard(String aircraft, String payload, String shape, Point position, double heading,
                       double length, double width, String attack, double altitude, int interval,
                       double damageMultiplier, Double explosionDamage, Double directDamage) {
            this(aircraft, payload, shape, position, heading, length, width, attack, altitude, interval,
                    damageMultiplier, explosionDamage, directDamage, 0);
        }

        /**
         * Leaves both damage overrides null, which the boxed Double components allow.
         */
        public Bombard(String aircraft, String payload, String shape, Point position, double heading,
                       double length, double width, String attack, double altitude, int interval,
                       double damageMultiplier) {
            this(aircraft, payload, shape, position, heading, length, width, attack, altitude, interval,
                    damageMultiplier, null, null);
        }

        /**
         * Adds a damage multiplier of 1.0 on top of the shorter chain.
         */
        public Bombard(String aircraft, String payload, String shape, Point position, double heading,
                       double length, double width, String attack, double altitude, int interval) {
            this(aircraft, payload, shape, position, heading, length, width, attack, altitude, interval, 1.0, null, null);
        }
    }
    public record VehicleSupport(
            String vehicle,
            int count,
            Point start,
            Point destination,
            double spacing,
            String faction,
            double guardRadius,
            Set<String> disabledWeapons
    ) {
        /**
         * Upper bound on distinct keys, counted after Set.copyOf has collapsed duplicates.
         */
        public static final int MAX_DISABLED_WEAPONS = 64;
        /**
         * The first character may be anything except '@' or a control character, followed by up to
         * 127 non-control characters, so accepted keys are 1 to 128 characters long.
         */
        private static final Pattern WEAPON_KEY = Pattern.compile("[^@\\p{Cntrl}][^\\p{Cntrl}]{0,127}");

        public VehicleSupport {
            // Set.copyOf takes an unmodifiable snapshot, drops duplicates and throws
            // NullPointerException for a null set or a null element, so the size check below
            // counts distinct keys only.
            disabledWeapons = Set.copyOf(disabledWeapons);
            if (disabledWeapons.size() > MAX_DISABLED_WEAPONS
                    || disabledWeapons.stream().anyMatch(key -> !validWeaponKey(key))) {
                throw new IllegalArgumentException("Invalid disabled support weapon keys");
            }
        }

        public VehicleSupport(String vehicle, int count, Point start, Point destination, double spacing,
                              String faction, double guardRadius) {
            this(vehicle, count, start, destination, spacing, faction, guardRadius, Set.of());
        }

        /**
         * Besides the pattern, a key must be non-null, not blank and free of leading or trailing
         * whitespace; " gun" fails the strip comparison even though the pattern alone would accept
         * it.
         */
        public static boolean validWeaponKey(String key) {
            return key != null && !key.isBlank() && key.equals(key.strip())
                    && WEAPON_KEY.matcher(key).matches();
        }

        /**
         * Removes the key if present and otherwise appends it, then rebuilds through the
         * validating constructor. Toggling in an invalid key or a 65th key throws
         * IllegalArgumentException, and a null key throws NullPointerException, while removing a
         * key from an already valid set always passes.
         */
        public VehicleSupport withWeaponToggled(String weapon) {
            var disabled = new LinkedHashSet<>(disabledWeapons);
            if (!disabled.remove(weapon)) disabled.add(weapon);
            return new VehicleSupport(vehicle, count, start, destination, spacing, faction, guardRadius, disabled);
        }
    }

    public record FireSupport(
            String vehicle,
            String weapon,
            boolean airborne,
            Point position,
            double heading,
            double distance,
            double altitude,
            double sweepLength,
            int fireTicks,
            int rounds
    ) {
        /**
         * Same normalisation as Bombard, so a heading of 370 is stored as 10.
         */
        public FireSupport {
            heading = normalizeHeading(heading);
        }
    }

    /**
     * Rejects NaN and infinities, then maps any finite angle into [-180, 180). Java's % keeps the
     * sign of the dividend, so -190 stays -190 and is lifted to 170, while 540 wraps to 180 and
     * drops to -180. The last test turns -0.0 into 0.0, because record equality compares doubles
     * by Double.compare and would otherwise treat the two as different.
     */
    static double normalizeHeading(double heading) {
        if (!Double.isFinite(heading)) throw new IllegalArgumentException("Heading must be finite");
        double wrapped = heading % 360.0;
        if (wrapped >= 180.0) return wrapped - 360.0;
        if (wrapped < -180.0) return wrapped + 360.0;
        return wrapped == 0.0 ? 0.0 : wrapped;
    }
    public record NpcMove(String source, String cloneId, int count, Point start, Point destination, double radius, double spacing, double speed, String faction) {
        /**
         * Uses an empty string as the faction.
         */
        public NpcMove(String source, String cloneId, int count, Point start, Point destination, double radius, double spacing, double speed) {
            this(source, cloneId, count, start, destination, radius, spacing, speed, "");
        }
    }
    public record Step(UUID id, int atTick, Bombard bombard, VehicleSupport support, int lifetimeTicks,
                       FireSupport fire, NpcMove npc) {
        /**
         * Counts the non-null actions; zero and more than one both throw, so no constructor can
         * produce a step without an action.
         */
        public Step {
            int actions = (bombard == null ? 0 : 1) + (support == null ? 0 : 1)
                    + (fire == null ? 0 : 1) + (npc == null ? 0 : 1);
            if (actions != 1) throw new IllegalArgumentException("Exactly one action is required");
        }
        public Step(UUID id, int atTick, Bombard bombard, VehicleSupport support, int lifetimeTicks, FireSupport fire) {
            this(id, atTick, bombard, support, lifetimeTicks, fire, null);
        }
        public Step(UUID id, int atTick, NpcMove npc, int lifetimeTicks) {
            this(id, atTick, null, null, lifetimeTicks, null, npc);
        }
        public Step(UUID id, int atTick, Bombard bombard, VehicleSupport support, int lifetimeTicks) {
            this(id, atTick, bombard, support, lifetimeTicks, null);
        }
        public Step(UUID id, int atTick, FireSupport fire, int lifetimeTicks) {
            this(id, atTick, null, null, lifetimeTicks, fire);
        }
        /**
         * This bombard-only form gives the step a lifetime of 0.
         */
        public Step(UUID id, int atTick, Bombard bombard) { this(id, atTick, bombard, null, 0); }
        public Step(UUID id, int atTick, VehicleSupport support, int lifetimeTicks) {
            this(id, atTick, null, support, lifetimeTicks);
        }
        public boolean isNpc() { return npc != null; }
        public boolean isFire() { return fire != null; }
        public boolean isSupport() { return support != null; }
        /**
         * Tests NPC, then fire, then support, and treats everything else as a bombard; the
         * one-action rule guarantees the bombard is non-null in that last branch.
         */
        public String type() {
            return isNpc() ? "npc_move" : isFire() ? "fire_support"
                    : isSupport() ? "vehicle_support" : "bombard";
        }
        /**
         * Returns the destination for the moving actions and the position for the fixed ones; the
         * document constructor uses this for its default origin.
         */
        public Point target() {
            return isNpc() ? npc.destination() : isFire() ? fire.position()
                    : isSupport() ? support.destination() : bombard.position();
        }
        public String vehicle() {
            // For NPC moves, a source equal to "clone" reports the clone id, and any other source
            // reports the literal "NPC". A null source throws NullPointerException here.
            return isNpc() ? (npc.source().equals("clone") ? npc.cloneId() : "NPC")
                    : isFire() ? fire.vehicle() : isSupport() ? support.vehicle() : bombard.aircraft();
        }
        public String shape() {
            return isNpc() ? "npc" : isFire() ? "fire"
                    : isSupport() ? "support" : bombard.shape();
        }
        /**
         * Keeps the id, so the result stands for the same step at a new tick; the tick is not
         * range-checked.
         */
        public Step at(int tick) { return new Step(id, tick, bombard, support, lifetimeTicks, fire, npc); }
        /**
         * Shares the immutable action records but gives the copy a fresh random UUID, so both
         * steps can live in one document.
         */
        public Step duplicate() {
            return new Step(UUID.randomUUID(), atTick, bombard, support, lifetimeTicks, fire, npc);
        }
        /**
         * Goes through the five-argument constructor, which passes null for support, fire and npc.
         * The step therefore becomes a bombard step whatever it was before; id, tick and lifetime
         * are kept.
         */
        public Step withBombard(Bombard value) { return new Step(id, atTick, value, null, lifetimeTicks); }
        public Step withLifetime(int ticks) { return new Step(id, atTick, bombard, support, ticks, fire, npc); }
    }
    public static final String SCHEMA = "lorvifen.warfare.gimmicks.v6",
            NPC_SCHEMA = "lorvifen.warfare.gimmicks.v5", FIRE_SCHEMA = "lorvifen.warfare.gimmicks.v4",
            ORIGIN_SCHEMA = "lorvifen.warfare.gimmicks.v3", PREVIOUS_SCHEMA = "lorvifen.warfare.gimmicks.v2",
            LEGACY_SCHEMA = "lorvifen.warfare.gimmicks.v1";
    /**
     * These are published limits; none of this record's constructors applies them.
     */
    public static final int MAX_STEPS = 4096, MAX_TICK = 72000;
    public static final double MAX_CORRIDOR_LENGTH = 4096;
    public static final int MIN_BOMBARD_ALTITUDE = 10, MAX_BOMBARD_ALTITUDE = 192;
    public static final int DEFAULT_BOMBARD_ALTITUDE = 120;

    public GimmickDocument {
        // List.copyOf makes the stored list unmodifiable and rejects null entries with
        // NullPointerException.
        steps = List.copyOf(steps);
        // The fallback reads the copied list, so a null origin becomes the first step's target, or
        // (0, 64, 0) for an empty timeline.
        if (origin == null) origin = steps.isEmpty() ? new Point(0, 64, 0) : steps.get(0).target();
    }
    public GimmickDocument(String title, List<Step> steps) {
        this(title, steps, null);
    }
    /**
     * Empty title and no steps; the constructor fallback supplies the origin (0, 64, 0).
     */
    public static GimmickDocument empty() { return new GimmickDocument("", List.of()); }
    public static Bombard defaultBombard() {
        // Uses the ten-argument constructor, so the damage multiplier is 1.0, both damage
        // overrides are null and bombCount is 0. The altitude of 120 equals
        // DEFAULT_BOMBARD_ALTITUDE.
        return new Bombard("superbwarfare:a_10a", "superbwarfare:mk_82", "point",
                new Point(0, 64, 0), 0, 96, 32, "LEVEL", 120, 10);
    }
}
