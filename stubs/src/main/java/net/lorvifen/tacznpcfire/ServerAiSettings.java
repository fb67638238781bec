// Stand-in for the maker's ServerAiSettings: which AI features the server allows (all unless turned off).
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads config/lorvifen_warfare/server-ai-features.json, e.g. {"VEHICLE_AI": false}. A missing file or
 * feature means allowed.
 */
public class ServerAiSettings {
    private static final Map<ServerAiPolicy.Feature, Boolean> ALLOWED = new EnumMap<>(ServerAiPolicy.Feature.class);

    private ServerAiSettings() {
    }

    public static Path file() {
        return LorvifenWarfareConfigPaths.configRoot().resolve("lorvifen_warfare").resolve("server-ai-features.json");
    }

    public static synchronized void load() {
        ALLOWED.clear();
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return;
            JsonObject object = root.getAsJsonObject();
            for (ServerAiPolicy.Feature feature : ServerAiPolicy.Feature.values()) {
                JsonElement value = object.get(feature.name());
                if (value != null && value.isJsonPrimitive()) ALLOWED.put(feature, value.getAsBoolean());
            }
        } catch (IOException | RuntimeException bad) {
            TaczNpcFireMod.warn("Server AI settings unreadable, all features allowed: " + bad.getMessage());
        }
    }

    public static synchronized boolean allows(ServerAiPolicy.Feature feature) {
        return ALLOWED.getOrDefault(feature, true);
    }
}
