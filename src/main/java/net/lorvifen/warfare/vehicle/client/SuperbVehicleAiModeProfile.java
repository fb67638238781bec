/*
 * Decides which AI settings a vehicle control screen should show for a given movement mode and
 * settings page. The mode string is normalized first, and "OFF" hides every setting. The page
 * picks a base list of Field entries. Toggle fields whose caller-supplied predicate reports them
 * as on add their dependent detail fields, and the two patrol modes add their own timing fields.
 * The same normalization also answers whether a mode shows the route editor and whether it appears
 * in the mode selector.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Defines which AI controls should be visible for each movement mode and page.
 */
final class SuperbVehicleAiModeProfile {
    /**
     * The settings pages a caller can ask fields for, each carrying a lowercase suffix string.
     */
    enum Page {
        AWARENESS("awareness"), SOUND("sound"), MOVEMENT("movement"), FIRE("fire");

        final String suffix;

        Page(String suffix) {
            this.suffix = suffix;
        }
    }

    enum Kind {
        DECIMAL, INTEGER, TOGGLE
    }

    /**
     * Every configurable AI setting, with a lowercase suffix string and a Kind that says whether
     * its value is a decimal, a whole number or an on/off toggle.
     */
    enum Field {
        AWARENESS_FOV("awareness_fov", Kind.DECIMAL),
        DETECTION_DELAY("detection_delay", Kind.INTEGER),
        CLOSE_DETECTION("close_detection", Kind.TOGGLE),
        CLOSE_DISTANCE("close_distance", Kind.DECIMAL),
        DAMAGE_ALERT("damage_alert", Kind.TOGGLE),
        FACTION_DEFENSE("faction_defense", Kind.TOGGLE),
        FACTION_DEFENSE_RADIUS("faction_defense_radius", Kind.DECIMAL),
        TARGET_RETENTION("target_retention", Kind.INTEGER),
        FRIENDLY_FIRE("friendly_fire", Kind.TOGGLE),
        SOUND_DETECTION("sound_detection", Kind.TOGGLE),
        SOUND_GUNSHOT_RANGE("sound_gunshot_range", Kind.DECIMAL),
        SOUND_RELOAD_RANGE("sound_reload_range", Kind.DECIMAL),
        SOUND_BLOCK_BREAK_RANGE("sound_block_break_range", Kind.DECIMAL),
        SOUND_BLOCK_PLACE_RANGE("sound_block_place_range", Kind.DECIMAL),
        GUARD_RADIUS("guard_radius", Kind.DECIMAL),
        ACQUISITION_RANGE("acquisition_range", Kind.DECIMAL),
        ENGAGEMENT_RANGE("engagement_range", Kind.DECIMAL),
        MOVEMENT_SPEED("movement_speed", Kind.DECIMAL),
        WANDER_PAUSE_MIN("wander_pause_min", Kind.INTEGER),
        WANDER_PAUSE_MAX("wander_pause_max", Kind.INTEGER),
        PATROL_WAIT("patrol_wait", Kind.INTEGER),
        APPROACH_DISTANCE("approach_distance", Kind.DECIMAL),
        RETREAT_DISTANCE("retreat_distance", Kind.DECIMAL),
        WEAPON_MINIMUM_RANGE_REPOSITION("weapon_minimum_range_reposition", Kind.TOGGLE),
        BURST_FIRE("burst_fire", Kind.TOGGLE),
        BURST_MIN_SHOTS("burst_min_shots", Kind.INTEGER),
        BURST_MAX_SHOTS("burst_max_shots", Kind.INTEGER),
        BURST_PAUSE("burst_pause", Kind.INTEGER);

        final String suffix;
        final Kind kind;

        Field(String suffix, Kind kind) {
            this.suffix = suffix;
            this.kind = kind;
        }
    }

    private SuperbVehicleAiModeProfile() {
    }

    /**
     * Builds the ordered list by appending fields for the chosen page. A detail field is appended
     * right after the toggle that unlocks it, so the returned order is the display order. Any mode
     * that normalizes to something other than "OFF" gets at least the page's base fields,
     * including modes that selectableMode rejects.
     */
    static List<Field> fields(String mode, Page page, Predicate<Field> enabledToggle) {
        String cleanMode = normalizeMode(mode);
        // A null mode normalizes to "OFF" as well, so it also yields an empty list.
        if ("OFF".equals(cleanMode)) {
            return List.of();
        }
        // Without a predicate, every toggle counts as off and only the toggles themselves are
        // listed, never their detail fields.
        Predicate<Field> toggle = enabledToggle == null ? field -> false : enabledToggle;
        List<Field> result = new ArrayList<>();
        // A null page falls back to the awareness page.
        switch (page == null ? Page.AWARENESS : page) {
            case AWARENESS -> {
                result.add(Field.ACQUISITION_RANGE);
                result.add(Field.AWARENESS_FOV);
                result.add(Field.DETECTION_DELAY);
                result.add(Field.CLOSE_DETECTION);
                if (toggle.test(Field.CLOSE_DETECTION)) {
                    result.add(Field.CLOSE_DISTANCE);
                }
                result.add(Field.DAMAGE_ALERT);
                result.add(Field.FACTION_DEFENSE);
                if (toggle.test(Field.FACTION_DEFENSE)) {
                    result.add(Field.FACTION_DEFENSE_RADIUS);
                }
                result.add(Field.TARGET_RETENTION);
                result.add(Field.FRIENDLY_FIRE);
            }
            case SOUND -> {
                result.add(Field.SOUND_DETECTION);
                if (toggle.test(Field.SOUND_DETECTION)) {
                    result.add(Field.SOUND_GUNSHOT_RANGE);
                    result.add(Field.SOUND_RELOAD_RANGE);
                    result.add(Field.SOUND_BLOCK_BREAK_RANGE);
                    result.add(Field.SOUND_BLOCK_PLACE_RANGE);
                }
            }
            case MOVEMENT -> {
                result.add(Field.ENGAGEMENT_RANGE);
                result.add(Field.GUARD_RADIUS);
                result.add(Field.MOVEMENT_SPEED);
                // Example: fields(" area_patrol ", MOVEMENT, null) normalizes to "AREA_PATROL" and
                // returns 8 fields: engagement range, guard radius, movement speed, both wander
                // pauses, approach distance, retreat distance and minimum-range reposition. For
                // "ROUTE_PATROL", patrol wait replaces the two wander pauses. Any other mode gets
                // neither.
                if ("AREA_PATROL".equals(cleanMode)) {
                    result.add(Field.WANDER_PAUSE_MIN);
                    result.add(Field.WANDER_PAUSE_MAX);
                }
                if ("ROUTE_PATROL".equals(cleanMode)) {
                    result.add(Field.PATROL_WAIT);
                }
                result.add(Field.APPROACH_DISTANCE);
                result.add(Field.RETREAT_DISTANCE);
                result.add(Field.WEAPON_MINIMUM_RANGE_REPOSITION);
            }
            case FIRE -> {
                result.add(Field.BURST_FIRE);
                if (toggle.test(Field.BURST_FIRE)) {
                    result.add(Field.BURST_MIN_SHOTS);
                    result.add(Field.BURST_MAX_SHOTS);
                    result.add(Field.BURST_PAUSE);
                }
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(result);
    }

    static boolean showsRouteEditor(String mode) {
        return "ROUTE_PATROL".equals(normalizeMode(mode));
    }

    /**
     * Unknown or blank names return false, while a null mode counts as "OFF" and returns true.
     */
    static boolean selectableMode(String mode) {
        return switch (normalizeMode(mode)) {
            case "OFF", "STATIONARY", "AREA_PATROL", "RETURN_ONLY", "ROUTE_PATROL", "WANDER", "GUARD", "ENGAGE", "PATROL" -> true;
            default -> false;
        };
    }

    /**
     * Trims the mode and upper-cases it with the root locale, so " route_patrol" and
     * "ROUTE_PATROL" compare equal whatever the system language is.
     */
    private static String normalizeMode(String mode) {
        return mode == null ? "OFF" : mode.trim().toUpperCase(Locale.ROOT);
    }
}
