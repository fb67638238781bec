/*
 * Starts a game with no commands and checks its start log: the mixin probe result, the
 * initialization lines, and no contract or schedule errors. It then checks that every gimmick
 * sample and every tactical order preset has a JSON file under the vehicle_ai config, and that the
 * tactical catalog line lists every preset as ready.
 */
package net.lorvifen.warfare.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.warfare.vehicle.gimmick.GimmickSamples;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderPresets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game starts with the mod: mixins verified, mod initialized, bundled data installed and loaded. */
class StartTest {
    @TempDir
    Path runDir;

    @Test
    void startsWithVerifiedMixinsAndInstalledData() throws Exception {
        GameSession game = GameSession.run(runDir);
        String log = game.startLog();

        assertTrue(log.contains("[Game] probe supported: SUPPORTED_0_8_9"), log);
        assertTrue(log.contains("VehicleMixinStatus ground=verified tracked=verified helicopter=verified "
                + "fixed-wing=verified tick=verified"), log);
        assertTrue(log.contains("GimmickSimulationGuards.ready()=true"), log);
        assertTrue(log.contains("required issues 0[], duty issues 0[]"), log);
        assertFalse(log.contains("DW API contract"), log);
        assertFalse(log.contains("schedule integration is unavailable"), log);
        assertTrue(log.contains("0.3.5 initialized; DW addon API 1"), log);
        assertTrue(log.contains("DWE vehicle runtime active"), log);

        Path installed = runDir.resolve("config/lorvifen_warfare/vehicle_ai");
        // The counts pin the size of each id list. A new id changes them here, and the loops that
        // follow then expect a file for it.
        assertEquals(6, GimmickSamples.IDS.size());
        for (String id : GimmickSamples.IDS) {
            assertTrue(Files.isRegularFile(installed.resolve("gimmicks/" + id + ".json")), id);
            assertTrue(log.contains(id), id);
        }
        assertEquals(4, TacticalOrderPresets.IDS.size());
        for (String id : TacticalOrderPresets.IDS) {
            assertTrue(Files.isRegularFile(installed.resolve("tactical_orders/" + id + ".json")), id);
        }
        // Cuts the single catalog line out of the log, from its prefix up to the next newline, so
        // that ids printed elsewhere in the log cannot satisfy the checks.
        String catalog = log.substring(log.indexOf("[Game] tactical catalog "));
        catalog = catalog.substring(0, catalog.indexOf('\n'));
        assertTrue(catalog.contains("\"ready\":4"), catalog);
        for (String id : TacticalOrderPresets.IDS) {
            assertTrue(catalog.contains("\"" + id + "\""), catalog);
        }
        // A run with no commands still ends with a clean stop.
        assertTrue(game.output().contains("[Game] stopped"), game.output());
    }
}
