/*
 * Defines the shared vehicle_ai layout under the config root and copies profiles and the server
 * policy over from the older lorvifen_warfare_vehicle directory. The profile pass walks the old
 * profiles directory in sorted order and canonicalizes each JSON file through the profile codec.
 * It writes the result into the shared profiles directory and leaves a receipt named by a SHA-256
 * of the file name and content, so later passes skip files already handled. A clash with a
 * different profile gets a derived name instead of overwriting it. Runtime failures on one file
 * count as rejected and the pass continues, while IOExceptions end it.
 */
package net.lorvifen.warfare.vehicle.storage;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.stream.Stream;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.storage.DwAddonStorage;

/** Shared DW vehicle directory layout and DWE-only import migration. */
public final class VehicleConfigStorage {
    public static final String DISPLAY_PROFILE_ROOT = "config/lorvifen_warfare/vehicle_ai/profiles";
    private static final String SHARED_DIRECTORY = "lorvifen_warfare/vehicle_ai";
    private static final String PREVIOUS_DIRECTORY = "lorvifen_warfare_vehicle";
    /**
     * 4 MiB, which is 4,194,304 bytes, checked with Files.size before any read.
     */
    private static final long MAX_IMPORT_BYTES = 4L * 1024L * 1024L;

    private VehicleConfigStorage() {}

    public static Path profileDirectory() {
        return LorvifenWarfareConfigPaths.directory("vehicle_ai/profiles");
    }

    public static Path serverPolicyFile() {
        return LorvifenWarfareConfigPaths.directory("vehicle_ai").resolve("server-ai.json");
    }

    public static void migrateProfiles() throws IOException {
        ImportResult result = migrateProfiles(LorvifenWarfareConfigPaths.configRoot());
        // A pass that only finds receipts or profiles already in place logs nothing.
        if (result.imported() > 0 || result.rejected() > 0) {
            TaczNpcFireMod.log("DWE profiles moved into DW config: imported=" + result.imported()
                    + ", renamed=" + result.renamed() + ", rejected=" + result.rejected());
        }
    }

    static ImportResult migrateProfiles(Path configRoot) throws IOException {
        Path source = configRoot.resolve(PREVIOUS_DIRECTORY + "/vehicle_ai/profiles");
        Path shared = configRoot.resolve(SHARED_DIRECTORY);
        Path target = shared.resolve("profiles");
        Path receipts = shared.resolve(".imports/dwe-profiles");
        int imported = 0, existing = 0, rejected = 0, renamed = 0;
        // With NOFOLLOW_LINKS, a symlinked old directory is treated as absent.
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            return new ImportResult(0, 0, 0, 0);
        }
        try (Stream<Path> paths = Files.list(source)) {
            // Sorting fixes the order, so when two old files clean to the same stem the earlier
            // one claims the plain name; for example "a b.json" sorts before "a_b.json", takes
            // a_b.json, and the other gets an alternate name if its content differs.
            for (Path original : paths.sorted().toList()) {
                String name = original.getFileName().toString();
                if (!Files.isRegularFile(original, LinkOption.NOFOLLOW_LINKS)
                        || !name.toLowerCase(Locale.ROOT).endsWith(".json")) {
                    continue;
                }
                try {
                    String raw = readImport(original);
                    // The digest covers both name and raw content, so a file edited in place gets
                    // a new receipt name and is imported again.
                    Path receipt = receipts.resolve(digest(name + '\n' + raw) + ".json");
                    if (Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS)) {
                        existing++;
                        continue;
                    }
                    // Invalid JSON throws here and is counted as rejected, and no receipt is
                    // written, so the file is retried on the next pass.
                    String canonical = canonicalProfile(raw);
                    String stem = SuperbVehicleAiProfileStorage.cleanProfileName(name);
                    Path destination = target.resolve(stem + ".json");
                    boolean conflict = false;
                    // A destination that already holds the same canonical profile is not a
                    // conflict; it is counted as existing below.
                    if (Files.exists(destination) && !sameProfile(destination, canonical)) {
                        conflict = true;
                        // Takes at most 80 characters of the stem and appends "_dwe_" plus the
                        // first 12 hex characters of the content digest, so "tank" becomes
                        // "tank_dwe_" followed by 12 hex digits.
                        String alternate = stem.substring(0, Math.min(stem.length(), 80))
                                + "_dwe_" + digest(canonical).substring(0, 12);
                        destination = target.resolve(alternate + ".json");
                        // Tries "_2", "_3" and so on until a name is free or already holds this
                        // exact profile.
                        for (int suffix = 2; Files.exists(destination)
                                && !sameProfile(destination, canonical); suffix++) {
                            destination = target.resolve(alternate + '_' + suffix + ".json");
                        }
                    }
                    // At this point the destination exists only if sameProfile matched it, so
                    // nothing is rewritten.
                    if (Files.exists(destination)) {
                        existing++;
                    } else {
                        DwAddonStorage.writeUtf8Atomically(destination, canonical);
                        imported++;
                        if (conflict) {
                            renamed++;
                            TaczNpcFireMod.log("DWE profile name conflict preserved as " + destination);
                        }
                    }
                    // The receipt is written after the profile, so a failure in between leaves no
                    // receipt; the next pass then finds identical content and counts it as
                    // existing.
                    JsonObject record = new JsonObject();
                    record.addProperty("source", name);
                    record.addProperty("destination", destination.getFileName().toString());
                    DwAddonStorage.writeUtf8Atomically(receipt, record.toString());
                } catch (RuntimeException invalid) {
                    rejected++;
                    TaczNpcFireMod.warn("Rejected DWE profile import: " + original + ": " + invalid.getMessage());
                }
            }
        }
        return new ImportResult(imported, existing, rejected, renamed);
    }

    static void migrateServerPolicy(Path configRoot) throws IOException {
        // An existing shared policy is never overwritten.
        Path destination = configRoot.resolve(SHARED_DIRECTORY + "/server-ai.json");
        if (Files.exists(destination)) {
            return;
        }
        Path original = configRoot.resolve(PREVIOUS_DIRECTORY + "/server-ai.json");
        if (!Files.exists(original, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isRegularFile(original, LinkOption.NOFOLLOW_LINKS)) {
            // Directories and symlinks at the old path are refused with an IOException rather than
            // being skipped.
            throw new IOException("DWE server policy is not a regular file: " + original);
        }
        String json = readImport(original);
        // Validates the old policy before it is copied.
        VehicleServerSettings.decode(json);
        // The text is copied exactly as read, not re-encoded.
        DwAddonStorage.writeUtf8Atomically(destination, json);
    }

    private static String readImport(Path path) throws IOException {
        // An oversized file throws IllegalArgumentException, which migrateProfiles counts as a
        // rejection instead of ending the pass.
        if (Files.size(path) > MAX_IMPORT_BYTES) {
            throw new IllegalArgumentException("Oversized vehicle JSON");
        }
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static String canonicalProfile(String json) {
        return SuperbVehicleAiProfileCodec.toJson(SuperbVehicleAiProfileCodec.fromJson(json));
    }

    /**
     * Missing, non-regular, oversized or unparseable destinations compare as different, so the
     * import routes to an alternate name instead of overwriting them.
     */
    private static boolean sameProfile(Path path, String canonical) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            return canonical.equals(canonicalProfile(readImport(path)));
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Produces 64 lowercase hex characters; SHA-256 is required on every Java platform, so the
     * catch branch is not expected to run.
     */
    private static String digest(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /** Result of the DWE import pass. */
    record ImportResult(int imported, int existing, int rejected, int renamed) {}
}
