/*
 * Holds one tactical order as an immutable record and converts it to and from schema JSON text.
 * decode rejects input over 32 KiB, unknown keys at the root and in the appearance, targeting,
 * activation and limits objects, a wrong schema string, and out-of-range values. Absent fields
 * take defaults, and the nested sounds and hud objects go to their own decoders. encode writes
 * every field back and fixes targeting mode, heading and consume_self to the only values decode
 * accepts. The shorter constructors and defaults fill the trailing fields with defaults.
 */
package net.lorvifen.warfare.vehicle.tactical;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;

/**
 * Validated definition of a {@code lorvifen.warfare.tactical_order.v1} file.
 */
public record TacticalOrderDefinition(
        String id,
        boolean enabled,
        String name,
        String description,
        String gimmick,
        String defaultAppearance,
        List<String> appearances,
        double maxDistance,
        boolean requireLineOfSight,
        int holdTicks,
        String cooldownGroup,
        int cooldownTicks,
        int maxActivePerPlayer,
        List<String> dimensions,
        boolean allowMovement,
        TacticalSoundProfile sounds,
        TacticalHudStyle hud
) {
    /**
     * decode requires the schema field to equal SCHEMA exactly, and encode always writes it. RADIO
     * and TABLET are the only appearance values decode accepts.
     */
    public static final String SCHEMA = "lorvifen.warfare.tactical_order.v1";
    public static final String RADIO = "ww2_radio";
    public static final String TABLET = "rugged_tablet";
    /**
     * Measured on the UTF-8 encoding, so the limit is 32768 bytes: 20000 two-byte characters
     * (40000 bytes) are rejected even though the string length is below the limit.
     */
    public static final int MAX_BYTES = 32 * 1024;
    public static final int MAX_FILES = 256;
    public static final int MAX_STEPS = 64;
    /**
     * Pretty printing with HTML escaping disabled, so characters such as "<" or "=" appear as
     * written in encoded files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * List.copyOf stores unmodifiable copies and throws on a null list or a null element, and null
     * sounds or hud are rejected. No other field is range-checked here; those checks live in
     * decode.
     */
    public TacticalOrderDefinition {
        appearances = List.copyOf(appearances);
        dimensions = List.copyOf(dimensions);
        Objects.requireNonNull(sounds);
        Objects.requireNonNull(hud);
    }

    /** Uses the default HUD style. */
    public TacticalOrderDefinition(
            String id,
            boolean enabled,
            String name,
            String description,
            String gimmick,
            String defaultAppearance,
            List<String> appearances,
            double maxDistance,
            boolean requireLineOfSight,
            int holdTicks,
            String cooldownGroup,
            int cooldownTicks,
            int maxActivePerPlayer,
            List<String> dimensions,
            boolean allowMovement,
            TacticalSoundProfile sounds
    ) {
        this(id, enabled, name, description, gimmick, defaultAppearance, appearances, maxDistance,
                requireLineOfSight, holdTicks, cooldownGroup, cooldownTicks, maxActivePerPlayer,
                dimensions, allowMovement, sounds, TacticalHudStyle.defaults());
    }

    /** Uses the default sound profile and HUD style. */
    public TacticalOrderDefinition(
            String id,
            boolean enabled,
            String name,
            String description,
            String gimmick,
            String defaultAppearance,
            List<String> appearances,
            double maxDistance,
            boolean requireLineOfSight,
            int holdTicks,
            String cooldownGroup,
            int cooldownTicks,
            int maxActivePerPlayer,
            List<String> dimensions,
            boolean allowMovement
    ) {
        this(id, enabled, name, description, gimmick, defaultAppearance, appearances, maxDistance,
                requireLineOfSight, holdTicks, cooldownGroup, cooldownTicks, maxActivePerPlayer,
                dimensions, allowMovement, TacticalSoundProfile.defaults());
    }

    /** Allows movement and uses the default sound profile and HUD style. */
    public TacticalOrderDefinition(
            String id,
            boolean enabled,
            String name,
            String description,
            String gimmick,
            String defaultAppearance,
            List<String> appearances,
            double maxDistance,
            boolean requireLineOfSight,
            int holdTicks,
            String cooldownGroup,
            int cooldownTicks,
            int maxActivePerPlayer,
            List<String> dimensions
    ) {
        this(id, enabled, name, description, gimmick, defaultAppearance, appearances, maxDistance,
                requireLineOfSight, holdTicks, cooldownGroup, cooldownTicks, maxActivePerPlayer,
                dimensions, true);
    }

    public static TacticalOrderDefinition defaults(String id, String gimmick) {
        // Ids pass through GimmickStorage.id, and the values match decode's fallbacks: radio by
        // default, both appearances, 128 distance, line of sight, 20 hold ticks, 1200 cooldown
        // ticks, one active order, overworld only. The exception is the cooldown group, fixed here
        // to "air_support", whereas decode falls back to the id.
        return new TacticalOrderDefinition(
                GimmickStorage.id(id), true, "", "", GimmickStorage.id(gimmick),
                RADIO, List.of(RADIO, TABLET), 128.0D, true, 20,
                "air_support", 1_200, 1, List.of("minecraft:overworld")
        );
    }

    public static TacticalOrderDefinition decode(String json) {
        // Null or oversized input is rejected before any parsing.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Tactical JSON exceeds 32 KiB");
        }
        // Malformed JSON or a top level that is not an object throws from Gson itself, not through
        // the IllegalArgumentException checks below.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        keys(root, "schema", "id", "enabled", "name", "description", "gimmick", "appearance",
                "targeting", "activation", "limits", "sounds", "hud");
        // The schema falls back to the empty string, so a file without a schema field is rejected.
        if (!SCHEMA.equals(text(root, "schema", "", 64))) {
            throw new IllegalArgumentException("Unsupported tactical order schema; original file preserved");
        }
        String id = GimmickStorage.id(text(root, "id", "", 64));
        String gimmick = GimmickStorage.id(text(root, "gimmick", "", 64));
        // object returns an empty object for an absent section, so every lookup in it falls back
        // to its default.
        JsonObject appearance = object(root, "appearance");
        JsonObject targeting = object(root, "targeting");
        JsonObject use = object(root, "activation");
        JsonObject limits = object(root, "limits");
        keys(appearance, "default", "allowed");
        keys(targeting, "mode", "max_distance", "require_line_of_sight", "heading");
        keys(use, "hold_ticks", "consume_self", "allow_movement");
        keys(limits, "cooldown_group", "cooldown_ticks", "max_active_per_player", "allowed_dimensions");
        // Mode and heading may be absent or equal to their single supported value. The record has
        // no field for either, so anything else is rejected here.
        if (!"ground_point".equals(text(targeting, "mode", "ground_point", 32))
                || !"caller_yaw".equals(text(targeting, "heading", "caller_yaw", 32))) {
            throw new IllegalArgumentException("Only ground_point / caller_yaw targeting is supported");
        }
        // The 1..1 range makes integer itself throw for any value other than 1, so consume_self
        // may only be absent or exactly 1.
        if (integer(use, "consume_self", 1, 1, 1) != 1) {
            throw new IllegalArgumentException("Each accepted request consumes one order");
        }
        String defaultAppearance = text(appearance, "default", RADIO, 32);
        // At most two allowed entries, each up to 32 characters with no duplicates. The default
        // must be among them and each must be RADIO or TABLET. Allowed ["rugged_tablet"] with no
        // default fails, because the default falls back to ww2_radio, which is not listed.
        List<String> appearances = strings(appearance, "allowed", List.of(RADIO, TABLET), 2, 32);
        if (appearances.isEmpty() || !appearances.contains(defaultAppearance)
                || appearances.stream().anyMatch(one -> !RADIO.equals(one) && !TABLET.equals(one))) {
            throw new IllegalArgumentException("Invalid tactical appearance");
        }
        List<String> dimensions = strings(limits, "allowed_dimensions", List.of("minecraft:overworld"), 32, 128);
        // Each entry needs a lowercase namespace and a path joined by a colon:
        // "minecraft:the_nether" passes, "the_nether" fails. Up to 32 entries of at most 128
        // characters.
        if (dimensions.isEmpty() || dimensions.stream().anyMatch(one -> !one.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) {
            throw new IllegalArgumentException("Use explicit namespaced dimension IDs");
        }
        // Ranges are inclusive: distance 8..512, hold 1..200, cooldown 0..72000, active orders
        // 1..8, name up to 128 characters and description up to 512. With no cooldown_group, the
        // raw id text becomes the group before normalisation, so each such order gets a group of
        // its own.
        return new TacticalOrderDefinition(
                id, bool(root, "enabled", true), text(root, "name", "", 128), text(root, "description", "", 512),
                gimmick, defaultAppearance, appearances,
                number(targeting, "max_distance", 128.0D, 8.0D, 512.0D),
                bool(targeting, "require_line_of_sight", true),
                integer(use, "hold_ticks", 20, 1, 200),
                GimmickStorage.id(text(limits, "cooldown_group", id, 64)),
                integer(limits, "cooldown_ticks", 1_200, 0, 72_000),
                integer(limits, "max_active_per_player", 1, 1, 8),
                dimensions, bool(use, "allow_movement", true),
                TacticalSoundProfile.decode(object(root, "sounds")),
                TacticalHudStyle.decode(object(root, "hud"))
        );
    }

    /**
     * Values are written as stored without being revalidated, with the fixed targeting and
     * consume_self values, and the text ends with a newline.
     */
    public static String encode(TacticalOrderDefinition definition) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("id", definition.id);
        root.addProperty("enabled", definition.enabled);
        root.addProperty("name", definition.name);
        root.addProperty("description", definition.description);
        root.addProperty("gimmick", definition.gimmick);
        JsonObject appearance = new JsonObject();
        appearance.addProperty("default", definition.defaultAppearance);
        appearance.add("allowed", GSON.toJsonTree(definition.appearances));
        root.add("appearance", appearance);
        JsonObject targeting = new JsonObject();
        targeting.addProperty("mode", "ground_point");
        targeting.addProperty("max_distance", definition.maxDistance);
        targeting.addProperty("require_line_of_sight", definition.requireLineOfSight);
        targeting.addProperty("heading", "caller_yaw");
        root.add("targeting", targeting);
        JsonObject activation = new JsonObject();
        activation.addProperty("hold_ticks", definition.holdTicks);
        activation.addProperty("consume_self", 1);
        activation.addProperty("allow_movement", definition.allowMovement);
        root.add("activation", activation);
        JsonObject limits = new JsonObject();
        limits.addProperty("cooldown_group", definition.cooldownGroup);
        limits.addProperty("cooldown_ticks", definition.cooldownTicks);
        limits.addProperty("max_active_per_player", definition.maxActivePerPlayer);
        limits.add("allowed_dimensions", GSON.toJsonTree(definition.dimensions));
        root.add("limits", limits);
        root.add("sounds", TacticalSoundProfile.encode(definition.sounds));
        root.add("hud", TacticalHudStyle.encode(definition.hud));
        return GSON.toJson(root) + "\n";
    }

    private static JsonObject object(JsonObject root, String key) {
        // A key that is present but not a JSON object makes getAsJsonObject throw instead of
        // falling back.
        return root.has(key) ? root.getAsJsonObject(key) : new JsonObject();
    }

    private static void keys(JsonObject object, String... allowed) {
        // Names are matched exactly, so "Hold_ticks" inside activation is rejected as an unknown
        // field, and the message names it.
        Set<String> names = Set.of(allowed);
        for (String key : object.keySet()) {
            if (!names.contains(key)) {
                throw new IllegalArgumentException("Unknown field: " + key);
            }
        }
    }

    private static String text(JsonObject root, String key, String fallback, int max) {
        // The fallback is returned unchecked; only supplied values face the type, length and
        // character checks.
        if (!root.has(key)) {
            return fallback;
        }
        JsonElement element = root.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Expected text: " + key);
        }
        String value = element.getAsString();
        // The length is counted in UTF-16 chars, and any character below 32 is rejected, which
        // includes tab and newline.
        if (value.length() > max || value.chars().anyMatch(character -> character < 32)) {
            throw new IllegalArgumentException("Invalid text: " + key);
        }
        return value;
    }

    private static boolean bool(JsonObject root, String key, boolean fallback) {
        if (!root.has(key)) {
            return fallback;
        }
        JsonElement element = root.get(key);
        // Only real JSON booleans pass; the string "true" is rejected.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Expected boolean: " + key);
        }
        return element.getAsBoolean();
    }

    private static double number(JsonObject root, String key, double fallback, double min, double max) {
        if (!root.has(key)) {
            return fallback;
        }
        JsonElement element = root.get(key);
        // Only JSON numbers pass, so the string "5" is rejected. Bounds are inclusive, NaN and
        // infinities fail the finite check, and the fallback bypasses both checks.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected number: " + key);
        }
        double value = element.getAsDouble();
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(key + " must be " + min + ".." + max);
        }
        return value;
    }

    private static int integer(JsonObject root, String key, int fallback, int min, int max) {
        // The range check runs before the whole-number check: 20.0 becomes 20, while 20.5 is
        // rejected. A huge value such as 1e12 fails on range first, so the cast never overflows.
        double value = number(root, key, fallback, min, max);
        if (value != Math.rint(value)) {
            throw new IllegalArgumentException("Expected integer: " + key);
        }
        return (int) value;
    }

    private static List<String> strings(JsonObject root, String key, List<String> fallback, int maximum, int length) {
        // The count limit is checked before any element. Each element must be a string within the
        // length limit and not equal to an earlier one (case-sensitive). The returned list is
        // mutable, but the record constructor copies it.
        if (!root.has(key)) {
            return fallback;
        }
        JsonArray array = root.getAsJsonArray(key);
        if (array.size() > maximum) {
            throw new IllegalArgumentException("Too many values: " + key);
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                    || element.getAsString().length() > length || values.contains(element.getAsString())) {
                throw new IllegalArgumentException("Invalid/duplicate value: " + key);
            }
            values.add(element.getAsString());
        }
        return values;
    }
}
