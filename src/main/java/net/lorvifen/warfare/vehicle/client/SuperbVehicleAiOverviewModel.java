/*
 * Turns one AI policy snapshot into titled sections of label and value rows for a read-only
 * overview screen. build reads each policy setting in a fixed order and groups the rows into seven
 * sections. Labels are stored as translation keys for the screen to resolve, while values are
 * finished text. Booleans are translated through the caller's Localizer, and numbers are formatted
 * compactly. Unlike the mode profile, every row is present whatever the mode or toggle states are.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.List;
import java.util.Locale;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;

/**
 * Converts the policy snapshot into display-ready labels and ordered row groups.
 */
final class SuperbVehicleAiOverviewModel {
    /**
     * Translation lookup supplied by the caller, taking a translation key and optional format
     * arguments and returning display text.
     */
    @FunctionalInterface
    interface Localizer {
        String tr(String key, Object... args);
    }

    /**
     * labelKey is a full translation key, while value is already-formatted display text and is
     * never null.
     */
    record Row(String labelKey, String value) {
    }

    record Section(String titleKey, List<Row> rows) {
    }

    private SuperbVehicleAiOverviewModel() {
    }

    /**
     * Returns no sections when the policy or the localizer is null. The mode, faction and weapon
     * texts are expected already localized and are shown as given. The target rows show only the
     * sizes of the entity and tag lists, not their contents. The patrol point count is clamped so
     * a negative count reads "0".
     */
    static List<Section> build(SuperbVehicleAiPolicySnapshot policy, String modeLabel,
            String factionLabel, String weaponSummary, int patrolPointCount, double vehicleYaw,
            Localizer text) {
        if (policy == null || text == null) {
            return List.of();
        }
        return List.of(
                section("status",
                        row("enabled", onOff(policy.enabled(), text)),
                        row("mode", modeLabel),
                        row("faction", factionLabel),
                        row("doctrine", policy.doctrineId().isBlank()
                                ? text.tr("screen.tacznpcfire.vehicle_ai.not_set")
                                : policy.doctrineId())),
                section("perception",
                        row("acquisition_range", number(policy.acquisitionRange())),
                        row("awareness_fov", number(policy.awarenessFovDegrees())),
                        row("detection_delay", Integer.toString(policy.detectionDelayTicks())),
                        row("close_detection", onOff(policy.closeDetectionEnabled(), text)),
                        row("close_distance", number(policy.closeDetectionDistance())),
                        row("damage_alert", onOff(policy.damageAlertEnabled(), text)),
                        row("target_retention", Integer.toString(policy.targetRetentionTicks()))),
                section("targets",
                        row("target_entities", Integer.toString(policy.targetPolicy().entityIds().size())),
                        row("target_tag_rules", onOff(policy.targetPolicy().tagRulesEnabled(), text)),
                        row("target_include_tags", Integer.toString(policy.targetPolicy().includeTags().size())),
                        row("target_exclude_tags", Integer.toString(policy.targetPolicy().excludeTags().size())),
                        row("target_same_faction", onOff(policy.targetPolicy().tagsAttackSameFaction(), text))),
                section("defense",
                        row("friendly_fire", onOff(policy.friendlyFireProtection(), text)),
                        row("faction_defense", onOff(policy.factionDefenseEnabled(), text)),
                        row("faction_defense_radius", number(policy.factionDefenseRadius()))),
                section("movement",
                        row("guard_radius", number(policy.guardRadius())),
                        row("engagement_range", number(policy.engagementRange())),
                        row("movement_speed", number(policy.movementSpeedPolicy())),
                        row("vehicle_yaw", number(vehicleYaw)),
                        row("wander_pause_min", Integer.toString(policy.wanderPauseMinTicks())),
                        row("wander_pause_max", Integer.toString(policy.wanderPauseMaxTicks())),
                        row("patrol_wait", Integer.toString(policy.patrolWaitTicks())),
                        row("patrol_points", Integer.toString(Math.max(0, patrolPointCount))),
                        row("approach_distance", number(policy.approachDistance())),
                        row("retreat_distance", number(policy.retreatDistance()))),
                section("sound",
                        row("sound_detection", onOff(policy.soundDetectionEnabled(), text)),
                        row("sound_gunshot_range", number(policy.soundGunshotRange())),
                        row("sound_reload_range", number(policy.soundReloadRange())),
                        row("sound_block_break_range", number(policy.soundBlockBreakRange())),
                        row("sound_block_place_range", number(policy.soundBlockPlaceRange()))),
                section("weapons",
                        row("weapon_rules", weaponSummary),
                        row("burst_fire", onOff(policy.burstFireEnabled(), text)),
                        row("burst_min_shots", Integer.toString(policy.burstFireMinShots())),
                        row("burst_max_shots", Integer.toString(policy.burstFireMaxShots())),
                        row("burst_pause", Integer.toString(policy.burstFirePauseTicks()))));
    }

    /**
     * Prefixes the suffix to form the section title key. The rows keep the order in which they
     * were passed.
     */
    private static Section section(String suffix, Row... rows) {
        return new Section("screen.tacznpcfire.vehicle_ai.overview.section." + suffix, List.of(rows));
    }

    /**
     * A null value becomes an empty string, so screens can render every row without null checks.
     */
    private static Row row(String suffix, String value) {
        return new Row("screen.tacznpcfire.vehicle_ai." + suffix, value == null ? "" : value);
    }

    /**
     * Resolves the shared on or off translation key for a boolean setting.
     */
    private static String onOff(boolean value, Localizer text) {
        return text.tr(value ? "screen.tacznpcfire.vehicle_ai.on" : "screen.tacznpcfire.vehicle_ai.off");
    }

    /**
     * Formats with at most two decimals, trimming trailing zeros and then a dangling dot. For
     * example, 12.5 becomes "12.50" and then "12.5", while 3.0 goes from "3.00" through "3." to
     * "3". NaN and infinities print "0".
     */
    private static String number(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        // The root locale forces a dot as the decimal separator, which the trimming loop below
        // depends on. A comma would never be stripped.
        String raw = String.format(Locale.ROOT, "%.2f", value);
        while (raw.contains(".") && raw.endsWith("0")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw.endsWith(".") ? raw.substring(0, raw.length() - 1) : raw;
    }
}
