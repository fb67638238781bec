/*
 * Lists, loads and saves vehicle AI profiles as JSON files in the directory that
 * VehicleConfigStorage.profileDirectory supplies. Loading and saving both pass the text through
 * SuperbVehicleAiProfileCodec.fromJson and toJson, so callers and disk only see the codec's
 * canonical form, and malformed input fails before anything is written. Every caller-supplied name
 * goes through cleanProfileName before it becomes a path, which rewrites separators and dot runs.
 */
package net.lorvifen.warfare.vehicle.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.storage.DwAddonStorage;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiProfileSnapshot;

/**
 * DW-owned custom vehicle AI profiles, stored as canonical JSON files in the shared profile directory.
 */
public final class SuperbVehicleAiProfileStorage {
    public static final int MAX_JSON_CHARS = 1_048_576;
    /**
     * Returned by cleanProfileName when cleaning leaves nothing; for example "..json" becomes "."
     * after the suffix is cut and then "" once leading dots are stripped, so it maps to
     * "vehicle_ai".
     */
    static final String DEFAULT_PROFILE = "vehicle_ai";

    private SuperbVehicleAiProfileStorage() {
    }

    public static List<String> listProfiles() {
        List<String> profiles = new ArrayList<>();
        Path directory = profileDirectory();
        // A missing directory yields an empty list rather than an exception.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .forEach(path -> {
                        String fileName = path.getFileName().toString();
                        // Cuts the five-character ".json" suffix and cleans the rest, so "My
                        // Tank.json" is listed as "My_Tank"; two files that clean to the same name
                        // appear only once.
                        String profile = cleanProfileName(fileName.substring(0, fileName.length() - 5));
                        if (!profiles.contains(profile)) {
                            profiles.add(profile);
                        }
                    });
        } catch (IOException exception) {
            // On a listing failure, whatever was collected so far is still sorted and returned.
            TaczNpcFireMod.warn("vehicle AI profile list failed: " + exception.getMessage());
        }
        profiles.sort(Comparator.naturalOrder());
        return List.copyOf(profiles);
    }

    public static String loadProfile(String profileName) throws IOException {
        // A missing file surfaces as an IOException from the read, and the codec round trip
        // normalizes whatever formatting is on disk.
        String json = Files.readString(profilePath(profileName), StandardCharsets.UTF_8);
        SuperbVehicleAiProfileSnapshot profile = SuperbVehicleAiProfileCodec.fromJson(json);
        return SuperbVehicleAiProfileCodec.toJson(profile);
    }

    public static void saveProfile(String profileName, String json) throws IOException {
        // Parsing comes first, so invalid JSON throws before the directory is created or the file
        // is touched.
        SuperbVehicleAiProfileSnapshot profile = SuperbVehicleAiProfileCodec.fromJson(json);
        String canonical = SuperbVehicleAiProfileCodec.toJson(profile);
        Path directory = profileDirectory();
        Files.createDirectories(directory);
        DwAddonStorage.writeUtf8Atomically(profilePath(profileName), canonical);
    }

    public static String displayRoot() {
        return LorvifenWarfareConfigPaths.displayPath(profileDirectory());
    }

    public static String displayProfilePath(String profileName) {
        return LorvifenWarfareConfigPaths.displayPath(profilePath(profileName));
    }

    /**
     * Worked example: " ../Evil Name.JSON " is trimmed, loses its suffix to give "../Evil Name",
     * becomes ".._Evil_Name" after character replacement, collapses to "._Evil_Name", and ends as
     * "_Evil_Name" once leading dots are stripped.
     */
    public static String cleanProfileName(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value.substring(0, value.length() - 5);
        }
        value = value.replaceAll("[^A-Za-z0-9_.-]", "_");
        // A single replace pass is not enough: "..." becomes ".." because the replacements do not
        // overlap, so the loop repeats until no pair is left.
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replaceAll("^\\.+", "").replaceAll("\\.+$", "");
        return value.isBlank() ? DEFAULT_PROFILE : value;
    }

    private static Path profilePath(String profileName) {
        return profileDirectory().resolve(cleanProfileName(profileName) + ".json").normalize();
    }

    private static Path profileDirectory() {
        return VehicleConfigStorage.profileDirectory();
    }
}
