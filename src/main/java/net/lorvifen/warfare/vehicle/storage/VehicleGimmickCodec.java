/*
 * Encodes and decodes SuperbVehicleGimmickPolicy with Gson. Before binding, decoding merges the
 * default policy's JSON tree into the parsed object, so fields that are absent or null take their
 * default values. Null or blank input yields the defaults, while input longer than 64 KiB
 * characters, or JSON that is not an object, throws IllegalArgumentException.
 */
package net.lorvifen.warfare.vehicle.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;

/** Defaulted JSON codec for vehicle gimmick policies. */
public final class VehicleGimmickCodec {
    /**
     * 65,536, compared against String.length, which counts UTF-16 code units rather than bytes.
     */
    public static final int MAX_JSON_LENGTH = 64 * 1024;
    private static final Gson GSON = new Gson();

    private VehicleGimmickCodec() {
    }

    public static String encode(SuperbVehicleGimmickPolicy policy) {
        // A null policy is encoded as the defaults.
        return GSON.toJson(policy == null ? SuperbVehicleGimmickPolicy.defaults() : policy);
    }

    /** Fills missing or null fields from the defaults before decoding. */
    public static SuperbVehicleGimmickPolicy decode(String json) {
        if (json == null || json.isBlank()) {
            return SuperbVehicleGimmickPolicy.defaults();
        }
        if (json.length() > MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("Gimmick data too large");
        }
        // Malformed text makes Gson throw a JsonSyntaxException, which is a runtime exception.
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Gimmick policy must be an object");
        }
        JsonObject object = parsed.getAsJsonObject();
        // The defaults are rebuilt as a fresh tree on every call.
        mergeMissing(object, GSON.toJsonTree(SuperbVehicleGimmickPolicy.defaults()).getAsJsonObject());
        SuperbVehicleGimmickPolicy result = GSON.fromJson(object, SuperbVehicleGimmickPolicy.class);
        if (result == null) {
            throw new IllegalArgumentException("Missing gimmick policy");
        }
        return result;
    }

    /**
     * Recursive fill: for input {"a":{"x":1}} and defaults {"a":{"x":0,"y":2},"b":true}, the
     * result is {"a":{"x":1,"y":2},"b":true}. Keys that are not in the defaults stay as they are,
     * arrays are not merged, and a present value whose type differs from its default is left
     * unchanged.
     */
    static void mergeMissing(JsonObject object, JsonObject defaults) {
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            JsonElement value = object.get(entry.getKey());
            if (value == null || value.isJsonNull()) {
                // deepCopy keeps later changes to the object from reaching the defaults tree.
                object.add(entry.getKey(), entry.getValue().deepCopy());
            } else if (value.isJsonObject() && entry.getValue().isJsonObject()) {
                mergeMissing(value.getAsJsonObject(), entry.getValue().getAsJsonObject());
            }
        }
    }
}
