/*
 * Turns AI profile snapshots into pretty-printed JSON and back through one shared Gson. On
 * reading, absent fields are filled from the serialised defaults before Gson binds the object.
 */
package net.lorvifen.warfare.vehicle.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;

/**
 * JSON codec for AI profiles: {"policy": {...}, "movement": {...}} with the snapshots' component
 * names, in component order, so equal profiles give equal text. Missing fields take the defaults,
 * and the gimmick part goes through VehicleGimmickCodec.
 */
public final class SuperbVehicleAiProfileCodec {
    /**
     * The adapter pair routes the gimmick policy through VehicleGimmickCodec both ways, embedding
     * its output as a parsed JSON tree rather than a quoted string; with HTML escaping off,
     * characters such as < and = stay literal.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(SuperbVehicleGimmickPolicy.class, (JsonSerializer<SuperbVehicleGimmickPolicy>)
                    (policy, type, context) -> JsonParser.parseString(VehicleGimmickCodec.encode(policy)))
            .registerTypeAdapter(SuperbVehicleGimmickPolicy.class, (JsonDeserializer<SuperbVehicleGimmickPolicy>)
                    (json, type, context) -> VehicleGimmickCodec.decode(json.toString()))
            .create();

    private SuperbVehicleAiProfileCodec() {
    }

    public static String toJson(SuperbVehicleAiProfileSnapshot profile) {
        // A null profile writes the defaults instead of JSON null.
        return GSON.toJson(profile == null ? SuperbVehicleAiProfileSnapshot.defaults() : profile);
    }

    /** Throws an IllegalArgumentException (or Gson's own runtime exception) on invalid input. */
    public static SuperbVehicleAiProfileSnapshot fromJson(String json) {
        if (json == null || json.isBlank()) throw new IllegalArgumentException("Empty vehicle AI profile");
        // The size cap counts characters and is checked before any parsing.
        if (json.length() > SuperbVehicleAiProfileStorage.MAX_JSON_CHARS) throw new IllegalArgumentException("Vehicle AI profile too large");
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Vehicle AI profile must be an object");
        JsonObject object = parsed.getAsJsonObject();
        // The defaults go through the same GSON, so their field names and the gimmick part's shape
        // match the input's.
        VehicleGimmickCodec.mergeMissing(object, GSON.toJsonTree(SuperbVehicleAiProfileSnapshot.defaults()).getAsJsonObject());
        SuperbVehicleAiProfileSnapshot profile = GSON.fromJson(object, SuperbVehicleAiProfileSnapshot.class);
        // Guards against a null result from Gson.
        if (profile == null) throw new IllegalArgumentException("Missing vehicle AI profile");
        return profile;
    }
}
