/*
 * Converts gimmick JSON documents to GimmickDocument records and back, enforcing a closed schema.
 * decode works in two passes. A streaming scan of the raw text rejects malformed JSON, duplicate
 * keys, trailing content, nesting deeper than 16 and more than 200000 values. A tree parse then
 * checks the schema version, the exact key set of each object and every numeric range. The version
 * gates step types: v1 and v2 allow only bombard, v3 adds vehicle_support, v4 fire_support, and v5
 * and v6 npc_move. encode always writes v6, and both directions pass through checkSize.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Schema decoder/encoder. Unknown fields and out-of-domain values are rejected. */
public final class GimmickCodec {
    /**
     * UTF-8 byte cap checked next to MAX_CHARS, because a text within the character limit can
     * still be larger in bytes. For example, 1 Mi characters that each take three UTF-8 bytes come
     * to 3 MiB and are refused.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public static final int MAX_CHARS = 1024 * 1024;
    /**
     * Pretty printing keeps saved files readable, and disabling HTML escaping writes characters
     * such as < and & in titles literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private GimmickCodec() {}

    /**
     * Every failure leaves this method as an IllegalArgumentException, and errors inside a step
     * carry a steps[i] prefix.
     */
    public static GimmickDocument decode(String json) {
        checkSize(json);
        // The first pass reads tokens instead of building a tree, because a JsonObject holds one
        // value per key and could no longer show that a key appeared twice.
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // Strict mode refuses lenient syntax such as comments, unquoted names or single quotes
            // before the tree parser ever sees the text.
            reader.setLenient(false);
            // The node counter sits in a one-element array so that every recursive scan call
            // increments the same shared total.
            scan(reader, 0, new int[]{0});
            // scan consumes exactly one top-level value, so any further value or garbage after it
            // is caught here.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Trailing JSON");
        } catch (Exception bad) {
            // This also rewraps scan's own limit and duplicate errors, so their messages gain the
            // "JSON: " prefix.
            throw new IllegalArgumentException("JSON: " + bad.getMessage(), bad);
        }
        try {
            // Second pass over text already known to be well formed. If the root is not an object,
            // getAsJsonObject throws a runtime exception that is reported by the catch at the end.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // An absent schema key makes string() fail with a NullPointerException, which ends as
            // the generic invalid-field error.
            String schema = string(root, "schema");
            if ("lorvifen.warfare.gimmicks.v1".equals(schema)) {
                // Only v1 carries a dimension. It is checked as namespace:path and not otherwise
                // kept.
                fields(root, "schema", "title", "dimension", "steps");
                if (!string(root, "dimension").matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    throw new IllegalArgumentException("Invalid legacy dimension");
                }
            } else if ("lorvifen.warfare.gimmicks.v2".equals(schema)) {
                fields(root, "schema", "title", "steps");
            } else if ("lorvifen.warfare.gimmicks.v6".equals(schema)
                || "lorvifen.warfare.gimmicks.v5".equals(schema)
                || "lorvifen.warfare.gimmicks.v4".equals(schema)
                || "lorvifen.warfare.gimmicks.v3".equals(schema)) {
                // Versions v3 through v6 replace the dimension with an origin point, which is read
                // when the document is built.
                fields(root, "schema", "title", "origin", "steps");
            } else {
                throw new IllegalArgumentException("Unsupported schema");
            }
            String title = string(root, "title");
            // The limit counts UTF-16 chars, not code points or bytes.
            if (title.length() > 128) throw new IllegalArgumentException("Invalid title");
            JsonArray rawSteps = root.getAsJsonArray("steps");
            if (rawSteps.size() > 4096) throw new IllegalArgumentException("Maximum 4096 steps");
            List<GimmickDocument.Step> steps = new ArrayList<>();
            Set<UUID> ids = new HashSet<>();
            // lastTick starts at -1 so that a first step at tick 0 opens a new group, and sameTick
            // counts the steps sharing the current tick.
            int lastTick = -1, sameTick = 0;
            for (int i = 0; i < rawSteps.size(); i += 1) {
                try {
                    JsonObject step = rawSteps.get(i).getAsJsonObject();
                    String type = string(step, "type");
                    boolean support = type.equals("vehicle_support");
                    boolean fire = type.equals("fire_support");
                    boolean npc = type.equals("npc_move");
                    if (!npc && !support && !fire && !type.equals("bombard")) {
                        throw new IllegalArgumentException("Unsupported action: " + type);
                    }
                    // True for the four versions that carry an origin; only vehicle support tests
                    // it.
                    boolean actionSchema = "lorvifen.warfare.gimmicks.v6".equals(schema)
                        || "lorvifen.warfare.gimmicks.v5".equals(schema)
                        || "lorvifen.warfare.gimmicks.v4".equals(schema)
                        || "lorvifen.warfare.gimmicks.v3".equals(schema);
                    if (support && !actionSchema) {
                        throw new IllegalArgumentException("Vehicle support requires v3");
                    }
                    if (fire && !"lorvifen.warfare.gimmicks.v6".equals(schema)
                        && !"lorvifen.warfare.gimmicks.v5".equals(schema)
                        && !"lorvifen.warfare.gimmicks.v4".equals(schema)) {
                        throw new IllegalArgumentException("Fire support requires v4");
                    }
                    if (npc && !"lorvifen.warfare.gimmicks.v6".equals(schema)
                        && !"lorvifen.warfare.gimmicks.v5".equals(schema)) {
                        throw new IllegalArgumentException("NPC movement requires v5");
                    }
                    // Default lifetimes are written into the step object before fields() runs, so
                    // an omitted key still passes the presence check. The defaults are npc 600,
                    // support 3600, fire 1200 and bombard 0.
                    if (!step.has("lifetime_ticks")) step.addProperty(
                        "lifetime_ticks", npc ? 600 : support ? 3600 : fire ? 1200 : 0);
                    // A step has exactly five keys, and the name of its payload object equals its
                    // type string.
                    fields(step, "id", "at_tick", "type", npc ? "npc_move"
                        : fire ? "fire_support" : support ? "vehicle_support" : "bombard", "lifetime_ticks");
                    int lifetime = integer(step, "lifetime_ticks", 0, 72000);
                    // Zero is accepted only for bombard. For example, bombard 0 passes, bombard 10
                    // fails, npc 0 fails and npc 20 passes.
                    if (lifetime < 20 && (npc || support || fire || lifetime != 0)) {
                        throw new IllegalArgumentException(
                            "Lifetime must be 20..72000 ticks (bombard 0 keeps legacy timeout)");
                    }
                    // UUID.fromString throws IllegalArgumentException on a malformed id, and the
                    // step loop prefixes it with the index.
                    UUID id = UUID.fromString(string(step, "id"));
                    if (!ids.add(id)) throw new IllegalArgumentException("Duplicate step ID");
                    int atTick = integer(step, "at_tick", 0, 72000);
                    // Ticks must not decrease, but equal ticks are allowed.
                    if (atTick < lastTick) throw new IllegalArgumentException("Steps must be ordered by at_tick");
                    // Trace for ticks 5, 5, 7: the first 5 follows -1 and sets 1, the second 5
                    // sets 2, and 7 resets to 1. A seventeenth step at one tick fails.
                    sameTick = atTick == lastTick ? sameTick + 1 : 1;
                    lastTick = atTick;
                    if (sameTick > 16) throw new IllegalArgumentException("Maximum 16 actions at one tick");
                    if (npc) {
                        JsonObject b = step.getAsJsonObject("npc_move");
                        // A missing faction means an empty one, which the check below accepts.
                        if (!b.has("faction")) b.addProperty("faction", "");
                        fields(b, "source", "clone", "count", "start", "destination", "radius", "spacing",
                            "speed", "faction");
                        String faction = string(b, "faction");
                        if (!faction.isEmpty() && !faction.matches("[0-9]{1,9}")) {
                            throw new IllegalArgumentException("NPC faction must be empty or a numeric faction ID");
                        }
                        String source = string(b, "source"), clone = string(b, "clone");
                        // The clone field is always required. It must name a valid library entry
                        // for clone sources and be empty for area sources.
                        if (!Set.of("clone", "area").contains(source)) {
                            throw new IllegalArgumentException("NPC source must be clone or area");
                        }
                        if (source.equals("clone") && !validCloneId(clone)) {
                            throw new IllegalArgumentException("Select an NPC clone from the library");
                        }
                        if (source.equals("area") && !clone.isEmpty()) {
                            throw new IllegalArgumentException("Area selection does not use a clone");
                        }
                        GimmickDocument.Point start = point(b, "start"), destination = point(b, "destination");
                        // Only horizontal distance counts, and y is ignored. For example, (0, 0)
                        // to (200, 160) gives about 256.1 and is rejected.
                        if (Math.hypot(start.x() - destination.x(), start.z() - destination.z()) > 256.0) {
                            throw new IllegalArgumentException("NPC route exceeds 256 blocks");
                        }
                        // Arguments are evaluated left to right, so the first out-of-range field
                        // in this order is the one reported.
                        steps.add(new GimmickDocument.Step(id, atTick, new GimmickDocument.NpcMove(
                            source, clone, integer(b, "count", 1, 16), start, destination,
                            number(b, "radius", 1, 64), number(b, "spacing", 1, 16),
                            number(b, "speed", 1, 10), faction), lifetime));
                    } else if (fire) {
                        JsonObject b = step.getAsJsonObject("fire_support");
                        fields(b, "vehicle", "weapon", "airborne", "position", "heading", "distance",
                            "altitude", "sweep_length", "fire_ticks", "rounds");
                        String vehicle = string(b, "vehicle"), weapon = string(b, "weapon");
                        // The vehicle must look like namespace:path, and the weapon key must be 1
                        // to 64 characters from the allowed set.
                        if (!vehicle.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                            || !weapon.matches("[A-Za-z0-9_.-]{1,64}")) {
                            throw new IllegalArgumentException("Invalid vehicle or native weapon key");
                        }
                        // An explicit type check is needed because getAsBoolean on a string
                        // primitive would parse it instead of failing, so "true" as text would
                        // slip through.
                        if (!b.get("airborne").isJsonPrimitive()
                            || !b.getAsJsonPrimitive("airborne").isBoolean()) {
                            throw new IllegalArgumentException("airborne must be boolean");
                        }
                        steps.add(new GimmickDocument.Step(id, atTick, new GimmickDocument.FireSupport(
                            vehicle, weapon, b.get("airborne").getAsBoolean(), point(b, "position"),
                            number(b, "heading", -180, 180), number(b, "distance", 24, 512),
                            number(b, "altitude", 24, 128), number(b, "sweep_length", 0, 128),
                            integer(b, "fire_ticks", 1, 1200), integer(b, "rounds", 1, 1200)), lifetime));
                    } else if (support) {
                        JsonObject b = step.getAsJsonObject("vehicle_support");
                        // A missing list becomes an empty array so that fields() sees every
                        // required key.
                        if (!b.has("disabled_weapons")) b.add("disabled_weapons", new JsonArray());
                        fields(b, "vehicle", "count", "start", "destination", "spacing", "faction", "guard_radius",
                            "disabled_weapons");
                        String vehicle = string(b, "vehicle"), faction = string(b, "faction");
                        if (!vehicle.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                            throw new IllegalArgumentException("Invalid vehicle ID");
                        }
                        // Unlike npc_move, vehicle support requires a faction; up to nine digits
                        // are allowed.
                        if (!faction.matches("[0-9]{1,9}")) throw new IllegalArgumentException(
                            "Faction must be a numeric faction ID");
                        GimmickDocument.Point start = point(b, "start"), destination = point(b, "destination");
                        // Same horizontal test as the NPC route, but with a 1024-block limit.
                        if (Math.hypot(start.x() - destination.x(), start.z() - destination.z()) > 1024.0) {
                            throw new IllegalArgumentException("Support route exceeds 1024 blocks");
                        }
                        // An absent list means no weapon is off. The record refuses bad keys.
                        Set<String> disabled = new HashSet<>();
                        // Duplicate keys in the array collapse into one entry of the set.
                        for (JsonElement key : b.getAsJsonArray("disabled_weapons")) {
                            if (!key.isJsonPrimitive() || !key.getAsJsonPrimitive().isString())
                                throw new IllegalArgumentException("disabled_weapons must hold strings");
                            disabled.add(key.getAsString());
                        }
                        steps.add(new GimmickDocument.Step(id, atTick, new GimmickDocument.VehicleSupport(
                            vehicle, integer(b, "count", 1, 8), start, destination,
                            number(b, "spacing", 8, 64), faction, number(b, "guard_radius", 8, 128),
                            disabled), lifetime));
                    } else {
                        JsonObject b = step.getAsJsonObject("bombard");
                        // Defaults are filled before fields(): bomb_count 0, multiplier 1, and
                        // null damages, which optionalDamage returns as null.
                        if (!b.has("bomb_count")) b.addProperty("bomb_count", 0);
                        if (!b.has("damage_multiplier")) b.addProperty("damage_multiplier", 1);
                        if (!b.has("explosion_damage")) b.add("explosion_damage", JsonNull.INSTANCE);
                        if (!b.has("direct_damage")) b.add("direct_damage", JsonNull.INSTANCE);
                        fields(b, "aircraft", "payload", "shape", "position", "heading", "length", "width",
                            "attack", "altitude", "interval", "damage_multiplier", "explosion_damage",
                            "direct_damage", "bomb_count");
                        String aircraft = string(b, "aircraft"), payloadName = string(b, "payload");
                        String shape = string(b, "shape"), attack = string(b, "attack");
                        // The aircraft and payload pair must be one that AirSupportCatalog
                        // accepts.
                        if (!AirSupportCatalog.allowedPair(aircraft, payloadName)) {
                            throw new IllegalArgumentException("Aircraft cannot carry payload");
                        }
                        if (!Set.of("point", "line", "area").contains(shape)
                            || !Set.of("LEVEL", "DIVE").contains(attack)) {
                            throw new IllegalArgumentException("Invalid shape/attack");
                        }
                        // Line and area strikes must use LEVEL, and DIVE is accepted only for a
                        // point.
                        if (!shape.equals("point") && !attack.equals("LEVEL")) {
                            throw new IllegalArgumentException("Dive is supported for point strikes only");
                        }
                        // Same bounds as point(): x and z within ±29999984, y within ±2048.
                        JsonArray pos = b.getAsJsonArray("position");
                        if (pos.size() != 3) {
                            throw new IllegalArgumentException("position needs x, y, z");
                        }
                        GimmickDocument.Point position = new GimmickDocument.Point(
                            finite(pos.get(0), -29999984, 29999984), finite(pos.get(1), -2048, 2048),
                            finite(pos.get(2), -29999984, 29999984));
                        // Bombard takes its lifetime through withLifetime, unlike the other types,
                        // which pass it to the Step constructor.
                        steps.add(new GimmickDocument.Step(id, atTick, new GimmickDocument.Bombard(
                            aircraft, payloadName, shape, position,
                            number(b, "heading", -180, 180), number(b, "length", 0, 4096),
                            number(b, "width", 8, 128), attack, number(b, "altitude", 64, 192),
                            integer(b, "interval", 4, 100), number(b, "damage_multiplier", 0, 100),
                            optionalDamage(b, "explosion_damage"), optionalDamage(b, "direct_damage"),
                            integer(b, "bomb_count", 0, 16))).withLifetime(lifetime));
                    }
                } catch (Exception bad) {
                    // Catches runtime failures such as a missing payload object as well, so every
                    // step error names its index, for example "steps[3]: Duplicate step ID".
                    throw new IllegalArgumentException("steps[" + i + "]: " + bad.getMessage(), bad);
                }
            }
            // v1 and v2 documents are built with a null origin.
            return new GimmickDocument(title, steps,
                "lorvifen.warfare.gimmicks.v6".equals(schema)
                    || "lorvifen.warfare.gimmicks.v5".equals(schema)
                    || "lorvifen.warfare.gimmicks.v4".equals(schema)
                    || "lorvifen.warfare.gimmicks.v3".equals(schema)
                    ? point(root, "origin") : null);
        } catch (IllegalArgumentException bad) {
            // Rethrown unchanged so that messages already built, including the step prefixes,
            // reach the caller intact.
            throw bad;
        } catch (RuntimeException bad) {
            // Covers null, class-cast or state exceptions from absent or wrongly typed elements
            // outside the step loop.
            throw new IllegalArgumentException("Missing or invalid document field", bad);
        }
    }

    /**
     * Builds the tree field by field in the same key names decode expects, then serializes it and
     * applies the size limit.
     */
    public static String encode(GimmickDocument document) {
        JsonObject root = new JsonObject();
        // Always written as v6, the version that accepts every step type, whatever version the
        // document was read from.
        root.addProperty("schema", "lorvifen.warfare.gimmicks.v6");
        root.addProperty("title", document.title());
        root.add("origin", point(document.origin()));
        JsonArray steps = new JsonArray();
        for (GimmickDocument.Step s : document.steps()) {
            JsonObject step = new JsonObject();
            step.addProperty("id", s.id().toString());
            step.addProperty("at_tick", s.atTick());
            step.addProperty("type", s.type());
            // A zero lifetime is left out, and decode reads an absent lifetime as 0 only for
            // bombard steps.
            if (s.lifetimeTicks() != 0) step.addProperty("lifetime_ticks", s.lifetimeTicks());
            // Branches are tried in the order npc, fire, support. Each one appends its step and
            // continues, and anything left is treated as bombard.
            if (s.isNpc()) {
                GimmickDocument.NpcMove v = s.npc();
                JsonObject b = new JsonObject();
                b.addProperty("source", v.source());
                b.addProperty("clone", v.cloneId());
                b.addProperty("count", v.count());
                b.add("start", point(v.start()));
                b.add("destination", point(v.destination()));
                b.addProperty("radius", v.radius());
                b.addProperty("spacing", v.spacing());
                b.addProperty("speed", v.speed());
                b.addProperty("faction", v.faction());
                step.add("npc_move", b);
                steps.add(step);
                continue;
            }
            if (s.isFire()) {
                GimmickDocument.FireSupport v = s.fire();
                JsonObject b = new JsonObject();
                b.addProperty("vehicle", v.vehicle());
                b.addProperty("weapon", v.weapon());
                b.addProperty("airborne", v.airborne());
                b.add("position", point(v.position()));
                b.addProperty("heading", v.heading());
                b.addProperty("distance", v.distance());
                b.addProperty("altitude", v.altitude());
                b.addProperty("sweep_length", v.sweepLength());
                b.addProperty("fire_ticks", v.fireTicks());
                b.addProperty("rounds", v.rounds());
                step.add("fire_support", b);
                steps.add(step);
                continue;
            }
            if (s.isSupport()) {
                GimmickDocument.VehicleSupport v = s.support();
                JsonObject b = new JsonObject();
                b.addProperty("vehicle", v.vehicle());
                b.addProperty("count", v.count());
                b.add("start", point(v.start()));
                b.add("destination", point(v.destination()));
                b.addProperty("spacing", v.spacing());
                b.addProperty("faction", v.faction());
                b.addProperty("guard_radius", v.guardRadius());
                if (!v.disabledWeapons().isEmpty()) {
                    JsonArray disabled = new JsonArray();
                    // Sorting gives the same output for the same set regardless of hash iteration
                    // order.
                    v.disabledWeapons().stream().sorted().forEach(disabled::add);
                    b.add("disabled_weapons", disabled);
                }
                step.add("vehicle_support", b);
                steps.add(step);
                continue;
            }
            GimmickDocument.Bombard v = s.bombard();
            JsonObject b = new JsonObject();
            b.addProperty("aircraft", v.aircraft());
            b.addProperty("payload", v.payload());
            b.addProperty("shape", v.shape());
            // Written in the same [x, y, z] form that point() produces.
            JsonArray p = new JsonArray();
            p.add(v.position().x());
            p.add(v.position().y());
            p.add(v.position().z());
            b.add("position", p);
            b.addProperty("heading", v.heading());
            b.addProperty("length", v.length());
            b.addProperty("width", v.width());
            b.addProperty("attack", v.attack());
            b.addProperty("altitude", v.altitude());
            b.addProperty("interval", v.interval());
            // These four fields are written only when they differ from the values decode fills in
            // for absent keys.
            if (v.bombCount() != 0) b.addProperty("bomb_count", v.bombCount());
            if (v.damageMultiplier() != 1.0) b.addProperty("damage_multiplier", v.damageMultiplier());
            if (v.explosionDamage() != null) b.addProperty("explosion_damage", v.explosionDamage());
            if (v.directDamage() != null) b.addProperty("direct_damage", v.directDamage());
            step.add("bombard", b);
            steps.add(step);
        }
        root.add("steps", steps);
        String json = GSON.toJson(root);
        // Fall back to compact output when pretty printing exceeds the limits
        if (json.length() > MAX_CHARS
            || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            // The compact fallback uses a default Gson, which does apply HTML escaping, so
            // characters such as < appear as unicode escapes in this form.
            json = new Gson().toJson(root);
        }
        // If even the compact form is too large, the same limit error as decode's is thrown.
        checkSize(json);
        return json;
    }

    /**
     * Accepts "npc/" followed by a 1 to 64 character name of Unicode letters, digits, underscore,
     * hyphen, space or dot. "npc/Rifle Squad" passes, while "npc/..", "npc/ x" and "npc/" fail.
     */
    public static boolean validCloneId(String id) {
        // Lengths are in UTF-16 chars, so the name part is 1 to 64 of them.
        if (id == null || !id.startsWith("npc/") || id.length() <= 4 || id.length() > 68) return false;
        String name = id.substring(4);
        // The strip comparison rejects leading or trailing whitespace, so a name like "npc/ x"
        // fails.
        return !name.equals(".") && !name.equals("..") && name.equals(name.strip())
            && name.codePoints().allMatch(c -> Character.isLetterOrDigit(c)
                || c == '_' || c == '-' || c == ' ' || c == '.');
    }

    private static GimmickDocument.Point point(JsonObject o, String key) {
        JsonArray p = o.getAsJsonArray(key);
        // An absent key or a non-array value throws earlier at getAsJsonArray, which the callers'
        // catch blocks turn into an IllegalArgumentException.
        if (p.size() != 3) throw new IllegalArgumentException(key + " needs x, y, z");
        return new GimmickDocument.Point(finite(p.get(0), -29999984, 29999984), finite(p.get(1), -2048, 2048),
            finite(p.get(2), -29999984, 29999984));
    }

    /**
     * Counterpart of the reader above, writing the coordinates in x, y, z order.
     */
    private static JsonArray point(GimmickDocument.Point p) {
        JsonArray a = new JsonArray(); a.add(p.x()); a.add(p.y()); a.add(p.z()); return a;
    }

    /**
     * Rejects null as well. The character test runs first, so a string that is already too long is
     * never encoded to bytes.
     */
    public static void checkSize(String json) {
        if (json == null || json.length() > MAX_CHARS
            || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Document limit: 1 Mi characters / 2 MiB UTF-8");
        }
    }

    /** Walks the raw token stream, rejecting duplicate keys and overly deep or large documents. */
    private static void scan(JsonReader r, int depth, int[] nodes) throws IOException {
        // The root is depth 0, so up to 17 nesting levels pass. Every value counts as a node,
        // including containers but not member names; for example {"a":[1,2]} counts 4.
        if (depth > 16 || ++nodes[0] > 200000) throw new IllegalArgumentException("JSON depth/node limit");
        switch (r.peek()) {
            // Each object gets its own key set, so the same name in sibling objects is allowed.
            case BEGIN_OBJECT -> { r.beginObject(); Set<String> keys = new HashSet<>();
                while (r.hasNext()) { String k = r.nextName(); if (!keys.add(k))
                    throw new IllegalArgumentException("Duplicate field: " + k); scan(r, depth + 1, nodes); }
                r.endObject(); }
            case BEGIN_ARRAY -> { r.beginArray(); while (r.hasNext()) scan(r, depth + 1, nodes); r.endArray(); }
            // Numbers are consumed as text, so no range is applied here; ranges are checked in the
            // second pass.
            case STRING, NUMBER -> r.nextString();
            case BOOLEAN -> r.nextBoolean();
            case NULL -> r.nextNull();
            // Reached for any token that cannot begin a value.
            default -> throw new IllegalArgumentException("Invalid JSON token");
        }
    }

    /**
     * Demands an exact key set. Unknown keys are checked before missing ones, so an object with
     * both errors reports the unknown key.
     */
    private static void fields(JsonObject o, String... names) {
        Set<String> allowed = Set.of(names);
        for (String k : o.keySet()) if (!allowed.contains(k)) throw new IllegalArgumentException("Unknown field: " + k);
        for (String k : names) if (!o.has(k)) throw new IllegalArgumentException("Missing field: " + k);
    }

    private static String string(JsonObject o, String k) {
        // An absent key yields null, and the call below then throws a NullPointerException, which
        // callers report as a generic invalid field.
        JsonElement e = o.get(k);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(k + " must be a string");
        return e.getAsString();
    }

    private static double finite(JsonElement e, double min, double max) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Expected number");
        double n = e.getAsDouble();
        // Strict parsing refuses NaN literals, but a large literal such as 1e400 parses to
        // infinity and is caught by the isFinite test.
        if (!Double.isFinite(n) || n < min || n > max)
            throw new IllegalArgumentException("Number outside " + min + ".." + max);
        return n;
    }

    private static double number(JsonObject o, String k, double min, double max) {
        try { return finite(o.get(k), min, max); } catch (IllegalArgumentException bad) {
            // Adds the key and its raw JSON text to the message, for example "heading = 200:
            // Number outside -180.0..180.0".
            throw new IllegalArgumentException(k + " = " + o.get(k) + ": " + bad.getMessage(), bad);
        }
    }

    private static Double optionalDamage(JsonObject o, String k) {
        // A JSON null means no override; any other value must be a number from 0 to 1000000.
        return o.get(k).isJsonNull() ? null : number(o, k, 0.0, 1_000_000.0);
    }

    private static int integer(JsonObject o, String k, int min, int max) {
        double n = number(o, k, min, max);
        // 20.0 passes and 20.5 fails. The range is checked before the cast, so the cast cannot
        // overflow.
        if (n != Math.rint(n)) throw new IllegalArgumentException(k + " needs integer ticks");
        return (int) n;
    }
}
