/*
 * Ships four built-in tactical order JSON files as classpath resources and copies any missing ones
 * into a storage directory. bundled accepts only ids in IDS, reads at most 32 KiB, decodes
 * strictly as UTF-8 and checks that the decoded definition's id matches the file name. The path
 * form of install stops at the first failure. The no-argument form uses the default directory,
 * logs each failure and carries on with the remaining presets.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;

public final class TacticalOrderPresets {
    public static final List<String> IDS = List.of("light_bombardment", "line_bombardment", "tank_reinforcement", "combined_support");

    private TacticalOrderPresets() {}

    public static String bundled(String id) throws IOException {
        if (!IDS.contains(id)) throw new IllegalArgumentException("Unknown tactical preset: " + id);
        try (InputStream in = TacticalOrderPresets.class.getResourceAsStream("/data/lorvifen_warfare_vehicle/tactical_orders/" + id + ".json")) {
            if (in == null) throw new IOException("Missing bundled tactical preset: " + id);
            // Reading one byte past the limit shows a resource is oversized without reading all of
            // it.
            byte[] bytes = in.readNBytes(32769);
            if (bytes.length > 32768) throw new IOException("Bundled tactical preset exceeds 32 KiB: " + id);
            // With REPORT, bad bytes raise CharacterCodingException, an IOException, instead of
            // being replaced silently.
            String json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            if (!TacticalOrderDefinition.decode(json).id().equals(id)) throw new IOException("Bundled tactical preset id differs from filename: " + id);
            return json;
        }
    }

    public static int install(Path root) throws IOException {
        int installed = 0;
        // Counts only files newly written; presets already on disk are left untouched.
        for (String id : IDS) if (TacticalOrderStorage.installMissing(root, id, bundled(id))) installed++;
        return installed;
    }

    public static void install() {
        int installed = 0;
        for (String id : IDS) {
            try {
                if (TacticalOrderStorage.installMissing(TacticalOrderStorage.directory(), id, bundled(id))) installed++;
            } catch (IOException | RuntimeException bad) {
                // One bad or unwritable preset does not stop the others from being installed.
                TaczNpcFireMod.warn("DWE tactical preset preserved/not installed: " + id + ": " + bad.getMessage());
            }
        }
        if (installed > 0) TaczNpcFireMod.log("DWE installed " + installed + " missing tactical presets");
    }
}
