/*
 * Holds the sound cues for two devices, written in JSON as ww2_radio and rugged_tablet, with one
 * cue each for the equip, use, cast and fail events. Cue and Device check their values in their
 * constructors, so every instance, whether decoded, default or built in code, has passed the id,
 * range and loop rules. decode reads JSON strictly and rejects unknown fields at every level. Any
 * device, event or cue field that is missing is filled from the built-in defaults. The constructor
 * serialises the profile once through encode and keeps the text for json.
 */
package net.lorvifen.warfare.vehicle.tactical;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class TacticalSoundProfile {
    /**
     * Equality and the hash use only the two devices; the cached json text is left out because it
     * is derived from them.
     */
    @Override public boolean equals(Object other) { return other instanceof TacticalSoundProfile profile && radio.equals(profile.radio) && tablet.equals(profile.tablet); }
    @Override public int hashCode() { return Objects.hash(radio, tablet); }
    public record Cue(String id, float volume, float pitch, boolean loop) {
        public Cue {
            // An empty id skips the pattern and path checks. Any other id needs a namespace and a
            // path made of lowercase letters, digits and the shown punctuation, joined by a colon,
            // and is at most 128 characters long.
            if (id == null || id.length() > 128 || (!id.isEmpty() && !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) throw new IllegalArgumentException("Invalid sound id");
            // The path is everything after the first colon. "a:x/../y" is rejected for its ".."
            // segment, and "a:/x" is rejected for its leading slash.
            if (!id.isEmpty()) { String path = id.substring(id.indexOf(':') + 1); if (path.startsWith("/") || Arrays.stream(path.split("/")).anyMatch(part -> part.equals("..") || part.equals("."))) throw new IllegalArgumentException("Invalid sound resource path"); }
            // isFinite runs before the range comparisons because NaN fails every comparison and
            // would otherwise pass. Both ranges include their ends.
            if (!Float.isFinite(volume) || volume < 0 || volume > 1 || !Float.isFinite(pitch) || pitch < 0.5F || pitch > 2) throw new IllegalArgumentException("Sound volume must be 0..1 and pitch 0.5..2");
        }
    }
    public record Device(Cue equip, Cue use, Cue cast, Cue fail) {
        /**
         * Only the use cue may loop; the default radio use cue does.
         */
        public Device { Objects.requireNonNull(equip); Objects.requireNonNull(use); Objects.requireNonNull(cast); Objects.requireNonNull(fail); if (equip.loop() || cast.loop() || fail.loop()) throw new IllegalArgumentException("Only use sounds may loop"); }
        /**
         * encode goes through this switch with its fixed event list, so any new event needs a case
         * here as well.
         */
        public Cue cue(String event) { return switch (event) { case "equip" -> equip; case "use" -> use; case "cast" -> cast; case "fail" -> fail; default -> throw new IllegalArgumentException("Unknown sound event"); }; }
    }
    private final Device radio;
    private final Device tablet;
    private final String json;
    /**
     * radio and tablet must be assigned before encode(this) runs, because encode reads both
     * fields.
     */
    public TacticalSoundProfile(Device radio, Device tablet) { this.radio = Objects.requireNonNull(radio); this.tablet = Objects.requireNonNull(tablet); this.json = encode(this).toString(); }
    public Device radio() { return radio; }
    public Device tablet() { return tablet; }
    /**
     * e.g. cue("radio", "use", ...) gives "lorvifen_warfare_vehicle:tactical.radio.use".
     */
    private static Cue cue(String device, String event, float volume, float pitch, boolean loop) { return new Cue("lorvifen_warfare_vehicle:tactical." + device + "." + event, volume, pitch, loop); }
    /**
     * decode uses these devices and cues as the fallback for any key the JSON leaves out.
     */
    private static final TacticalSoundProfile DEFAULT = new TacticalSoundProfile(
            new Device(cue("radio", "equip", 0.45F, 0.9F, false), cue("radio", "use", 0.16F, 1, true), cue("radio", "cast", 0.55F, 0.85F, false), cue("radio", "fail", 0.5F, 0.85F, false)),
            new Device(cue("tablet", "equip", 0.45F, 1, false), cue("tablet", "use", 0.45F, 1, false), cue("tablet", "cast", 0.55F, 1.1F, false), cue("tablet", "fail", 0.45F, 1, false)));
    public static TacticalSoundProfile defaults() { return DEFAULT; }
    /**
     * Any appearance other than "rugged_tablet", including unknown names, gets the radio device; a
     * null appearance throws on the equals call.
     */
    public Device device(String appearance) { return appearance.equals("rugged_tablet") ? tablet : radio; }
    /**
     * The top-level keys are checked first. An empty object gives a profile equal to the defaults.
     */
    public static TacticalSoundProfile decode(JsonObject object) { keys(object, "ww2_radio", "rugged_tablet"); return new TacticalSoundProfile(device(object, "ww2_radio", DEFAULT.radio), device(object, "rugged_tablet", DEFAULT.tablet)); }
    private static Device device(JsonObject root, String key, Device fallback) {
        // When the device key is absent, the whole fallback device is kept; otherwise each event
        // is read separately.
        if (!root.has(key)) return fallback; JsonObject object = root.getAsJsonObject(key); keys(object, "equip", "use", "cast", "fail");
        return new Device(read(object, "equip", fallback.equip), read(object, "use", fallback.use), read(object, "cast", fallback.cast), read(object, "fail", fallback.fail));
    }
    private static Cue read(JsonObject root, String key, Cue fallback) {
        if (!root.has(key)) return fallback; JsonObject object = root.getAsJsonObject(key); keys(object, "id", "volume", "pitch", "loop");
        // Each field starts from the fallback, so {"volume":0.3} changes only the volume and keeps
        // the default id, pitch and loop.
        String id = fallback.id; float volume = fallback.volume; float pitch = fallback.pitch; boolean loop = fallback.loop;
        // The string type is checked first because Gson's getAsString would also turn a number or
        // boolean primitive into text.
        if (object.has("id")) { JsonElement value = object.get("id"); if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("Sound id must be text"); id = value.getAsString(); }
        if (object.has("volume")) volume = number(object, "volume");
        if (object.has("pitch")) pitch = number(object, "pitch");
        if (object.has("loop")) { JsonElement value = object.get("loop"); if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Sound loop must be boolean"); loop = value.getAsBoolean(); }
        // The Cue constructor checks the merged values here, and Device then applies the loop
        // rule, so "loop": true on a cast cue fails there.
        return new Cue(id, volume, pitch, loop);
    }
    /**
     * Only JSON numbers are accepted. getAsFloat narrows the value, so 1e40 becomes Infinity,
     * which Cue then rejects.
     */
    private static float number(JsonObject object, String key) { JsonElement value = object.get(key); if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Sound " + key + " must be numeric"); return value.getAsFloat(); }
    /**
     * Listed keys may be missing; any other key aborts the whole decode.
     */
    private static void keys(JsonObject object, String... allowed) { Set<String> names = Set.of(allowed); for (String key : object.keySet()) if (!names.contains(key)) throw new IllegalArgumentException("Unknown sound field: " + key); }
    /**
     * The keys match the ones decode accepts, and floats are written unchanged, so decoding the
     * result gives an equal profile.
     */
    public static JsonObject encode(TacticalSoundProfile profile) { JsonObject root = new JsonObject(); root.add("ww2_radio", encode(profile.radio)); root.add("rugged_tablet", encode(profile.tablet)); return root; }
    private static JsonObject encode(Device device) {
        // All four events are written with all four fields each, in a fixed order.
        JsonObject root = new JsonObject(); for (String event : List.of("equip", "use", "cast", "fail")) {
            Cue cue = device.cue(event); JsonObject value = new JsonObject(); value.addProperty("id", cue.id); value.addProperty("volume", cue.volume); value.addProperty("pitch", cue.pitch); value.addProperty("loop", cue.loop); root.add(event, value);
        }
        return root;
    }
    public String json() { return json; }
}
