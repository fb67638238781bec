/*
 * Installs each bundled example gimmick JSON from the classpath into the gimmick directory,
 * leaving any id whose file already exists untouched. install(Path) reads each resource as UTF-8
 * text and passes it to GimmickStorage.installMissing, counting how many files were written. The
 * no-argument install targets GimmickStorage.directory() and turns any failure into a warning log
 * instead of throwing.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;

/** Installs bundled examples without overwriting existing files. */
public final class GimmickSamples {
    /**
     * Each id names a resource under /data/lorvifen_warfare_vehicle/gimmicks/ with a .json suffix.
     * It must also pass GimmickStorage.id, because installMissing resolves the target file through
     * it.
     */
    public static final List<String> IDS = List.of(
            "sample_a10_point_strike", "sample_a10_line_four_bombs", "sample_a10_area_two_waves",
            "sample_m1a2_pair_reinforcement", "sample_t90a_three_tanks", "sample_a10_m1a2_combined_support");

    private GimmickSamples() {}

    public static int install(Path root) throws IOException {
        int installed = 0;
        // Each stream is closed per id. An IOException on one id ends the whole loop, so later ids
        // are skipped while files already written stay in place.
        for (String id : IDS) try (InputStream in = GimmickSamples.class
                .getResourceAsStream("/data/lorvifen_warfare_vehicle/gimmicks/" + id + ".json")) {
            if (in == null) throw new IOException("Missing bundled gimmick: " + id);
            if (GimmickStorage.installMissing(root, id, new String(in.readAllBytes(), StandardCharsets.UTF_8)))
                installed++;
        }
        return installed;
    }

    public static void install() {
        try {
            int count = install(GimmickStorage.directory());
            if (count > 0) TaczNpcFireMod.log("DWE installed " + count + " missing gimmick examples");
        } catch (IOException | RuntimeException bad) {
            TaczNpcFireMod.warn("DWE could not install gimmick examples: " + bad.getMessage());
        }
    }
}
