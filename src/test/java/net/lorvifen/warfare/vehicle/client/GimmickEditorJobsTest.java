/*
 * Checks the client-side editors and tactical displays by driving a real game process through its
 * console: clicks, keys and typed text on screens, then assertions on what each console line
 * printed. Most tests pass a fixed list of lines to GameSession.run and read each line's printout
 * with after, picking the n-th run of a repeated line such as "screen". The gimmick editor test
 * instead uses Live, which feeds lines to a running process in batches so the test can read or
 * rewrite gimmick JSON files between them; await must see the game's confirmation before a file is
 * touched. Live.after only works after finish, because the captured output is fixed there.
 */
package net.lorvifen.warfare.vehicle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.lorvifen.warfare.vehicle.GameSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client jobs J18 (gimmick editor), J19 (tactical order editor), J20-J21 and J28 (tactical HUD, cooldown
 * tooltip, support flights and turrets seen by the client) and J27 (simulation), driven through the game console.
 */
class GimmickEditorJobsTest {
    /**
     * Matches a whole row of an "entities" listing: two spaces, "#", the numeric id, the type id,
     * then " at " and the rest; group 2 is the type id, so a row "  #5 superbwarfare:m_1a_2 at 12
     * 64 0" yields "superbwarfare:m_1a_2".
     */
    private static final Pattern ENTITY = Pattern.compile("  #(\\d+) (\\S+) at .*");
    /** Opens the editors hub with the configurator, then the gimmick editor's file list, and loads the point strike. */
    private static final String[] LOAD_POINT_STRIKE = {
        "/give @s tacznpcfire:configurator", "use", "tick 2",
        "click 374 296", "sleep 300", "tick 2",       // hub: Load
        "click 320 246", "sleep 300", "tick 2",       // file list: sample_a10_point_strike
        "click 640 432", "sleep 300", "tick 2"};      // flyout: Load

    /**
     * JUnit makes a fresh directory per test; the game writes its config (gimmicks, tactical
     * orders, profiles) under it, so the test reads saved files from here. The second session in
     * j18 runs in the subdirectory "passes" and has its own config tree.
     */
    @TempDir
    Path runDir;

    /**
     * Path of a saved gimmick in this test's run directory; it does not cover the "passes"
     * session, whose file path is built by hand.
     */
    private Path gimmick(String id) {
        return runDir.resolve("config/lorvifen_warfare/vehicle_ai/gimmicks/" + id + ".json");
    }

    /**
     * Keeps only lines that match ENTITY in full, so the "entities: N" header and rows in other
     * formats are skipped; duplicates stay, which count relies on.
     */
    private static List<String> types(String listing) {
        List<String> types = new ArrayList<>();
        for (String line : listing.split("\n")) {
            Matcher row = ENTITY.matcher(line);
            if (row.matches()) {
                types.add(row.group(2));
            }
        }
        return types;
    }

    /**
     * Exact-match tally, e.g. three tank rows in the listing give 3.
     */
    private static long count(List<String> types, String type) {
        return types.stream().filter(type::equals).count();
    }

    /**
     * Builds a new list, so the shared LOAD_POINT_STRIKE array is left unchanged; the extra lines
     * follow it in order.
     */
    private static String[] lines(String[] first, String... more) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    /**
     * Screens in this test are read by occurrence: 0 after loading, 1 after the edits, 2 after two
     * undos, 3 after two redos, 4 after ctrl+s, 5 after the NPC step is deleted, 6 after the stale
     * save, 7 the hub after discarding, 8 the new gimmick.
     */
    @Test
    void j18GimmickEditorEditsSavesAndRefusesAStaleRevision() throws Exception {
        // Closing kills the process only if it is still alive, so a failure inside the block does
        // not leave the game running; after finish it does nothing.
        try (Live game = Live.start(runDir)) {
            // Each "sleep" gives IO threads time to finish before the following "tick" lets the
            // client act on their result.
            game.send(LOAD_POINT_STRIKE);
            game.send("screen");
            // "key end" puts the cursor after the value so the backspaces erase it; five are
            // needed for the five characters of "120.0" before "150" is typed.
            game.send("click 880 270", "key end", "key backspace", "key backspace", "key backspace",
                    "key backspace", "key backspace", "type 150");                    // bombard altitude 120.0 -> 150
            // The count typed here is read back later as the npc_move step's count of 6.
            game.send("click 60 137", "click 420 250", "click 880 184", "key end", "key backspace", "type 6");
            // The count 2 and the coax switched off are checked later as vehicle_support's count
            // and its disabled_weapons array.
            game.send("click 60 157", "click 330 200", "click 880 184", "key end", "key backspace", "type 2",
                    "click 915 377");                                                 // support weapon coax: Off
            game.send("click 60 177", "click 500 300", "click 800 196", "tick 1", "click 300 182", "click 640 432",
                    "tick 1");                                                        // fire support weapon: coax
            // Two backspaces clear the two digits of 60; the file later must hold rounds 40.
            game.send("click 880 261", "key end", "key backspace", "key backspace", "type 40");  // rounds 60 -> 40
            // Four backspaces clear the whole current value before 32 is typed; the file later
            // must hold distance 32.0.
            game.send("click 880 309", "key end", "key backspace", "key backspace", "key backspace", "key backspace",
                    "type 32");                                                       // stand-off 64 -> 32, in range
            game.send("click 60 217", "click 400 330", "click 880 222", "type 3");  // line strike, 3 bombs
            game.send("tick 1", "screen");
            // Two undos then two redos; the screens after each pair show the line strike gone and
            // back while the fire step stays.
            game.send("key z ctrl", "key z ctrl", "tick 1", "screen");
            game.send("key y ctrl", "key y ctrl", "tick 1", "screen");
            // Waiting for the confirmation text ensures the game has written the file before
            // Files.readString reads it on the next line.
            game.send("key s ctrl", "sleep 500", "tick 2", "screen");
            game.await("Saved gimmick sample_a10_point_strike");
            // Kept as the text saved by the editor, so the stale write below can be derived from
            // it.
            String saved = Files.readString(gimmick("sample_a10_point_strike"));
            // Its printout is read as the first "tick 5" occurrence and must report the NPC-area
            // refusal.
            game.send("/dw callgimmicks sample_a10_point_strike", "sleep 300", "tick 5");
            // no DW NPC stands in the NPC step's area, so the whole plan is refused; without that step it runs
            game.send("click 100 337", "key delete", "key s ctrl", "sleep 500", "tick 2", "screen");
            // The await makes sure the listing is printed before the file on disk is rewritten, so
            // the spawn count reflects this run.
            game.send("/dw callgimmicks sample_a10_point_strike", "sleep 300", "tick 30", "entities");
            game.await("entities: ");
            // another writer changes the file on disk: the editor's revision is now stale
            Files.writeString(gimmick("sample_a10_point_strike"),
                    saved.replace("A-10 point strike", "Changed on disk"));
            // The editor still holds the revision it saved before the disk change, so this save
            // must fail and leave the other writer's text in the file.
            game.send("click 880 120", "key end", "type 1", "key s ctrl", "sleep 500", "tick 2", "screen");
            // Leaving with unsaved changes raises a dialog; its discard button returns to the hub,
            // which screen 7 must show.
            game.send("click 68 26", "tick 1", "click 540 236", "tick 1", "screen");        // Editors, discard
            // "Use default" opens an unsaved gimmick, so ctrl+s asks for a name; my_strike is
            // typed and confirmed.
            game.send("click 447 296", "tick 1", "key s ctrl", "sleep 300", "tick 2",       // Use default, save
                    "click 300 136", "type my_strike", "click 640 432", "sleep 500", "tick 2", "screen");
            // Must come before any after call; it ends the game and fixes the output that after
            // searches.
            game.finish();

            String loaded = game.after("screen", 0);
            assertTrue(loaded.contains("Gimmick editor / sample_a10_point_strike")
                    && loaded.contains("1s / Point / A-10A"),
                    loaded);
            String edited = game.after("screen", 1);
            for (String row : List.of("0s / NPC / NPC", "0s / Support / M-1A-2", "0s / Fire / M-1A-2",
                    "0s / Line / A-10A", "1s / Point / A-10A")) {
                assertTrue(edited.contains(row), row + " in:\n" + edited);
            }
            assertFalse(game.after("screen", 2).contains("Line / A-10A"), "undo removes the line strike");
            assertTrue(game.after("screen", 2).contains("Fire / M-1A-2"), "only two edits undone");
            assertTrue(game.after("screen", 3).contains("0s / Line / A-10A"), "redo brings it back");

            // Parsed from the file as it was before the NPC step was deleted; the switch reads the
            // nested object named after each step's type, and the default branch covers both
            // bombard steps, told apart by shape.
            JsonArray steps = JsonParser.parseString(saved).getAsJsonObject().getAsJsonArray("steps");
            assertEquals(5, steps.size(), saved);
            List<String> stepTypes = new ArrayList<>();
            for (JsonElement step : steps) {
                JsonObject object = step.getAsJsonObject();
                String type = object.get("type").getAsString();
                stepTypes.add(type);
                JsonObject body = object.getAsJsonObject(type);
                switch (type) {
                    case "npc_move" -> assertEquals(6, body.get("count").getAsInt(), saved);
                    case "vehicle_support" -> {
                        assertEquals(2, body.get("count").getAsInt(), saved);
                        assertEquals("[\"coax\"]", body.get("disabled_weapons").toString(), saved);
                    }
                    case "fire_support" -> {
                        assertEquals(40, body.get("rounds").getAsInt(), saved);
                        assertEquals(32.0, body.get("distance").getAsDouble(), saved);
                        assertEquals("coax", body.get("weapon").getAsString(), saved);
                    }
                    default -> {
                        if (body.get("shape").getAsString().equals("line")) {
                            assertEquals(3, body.get("bomb_count").getAsInt(), saved);
                        } else {
                            assertEquals(150.0, body.get("altitude").getAsDouble(), saved);
                        }
                    }
                }
            }
            // Sorting makes the check independent of the order in which the file lists its steps.
            assertEquals(List.of("bombard", "bombard", "fire_support", "npc_move", "vehicle_support"),
                    stepTypes.stream().sorted().toList(), saved);

            // the editor has no control that runs a saved gimmick (runSaved() has no caller); the command does
            assertTrue(game.after("tick 5", 0).contains("Step at 0: No enabled DW NPCs in the selected area"),
                    game.after("tick 5", 0));
            String deleted = game.after("screen", 5);
            assertFalse(deleted.contains("NPC / NPC"), deleted);
            assertTrue(deleted.contains("Saved gimmick sample_a10_point_strike"), deleted);
            // Taken from the listing printed 30 ticks after the second call, when the NPC step no
            // longer blocks the plan.
            List<String> spawned = types(game.after("entities"));
            // two support tanks and the fire-support tank, then the strike aircraft
            assertEquals(3, count(spawned, "superbwarfare:m_1a_2"), game.after("entities"));
            // Only a lower bound on aircraft is checked, while the tank count must be exact.
            assertTrue(count(spawned, "superbwarfare:a_10a") >= 1, game.after("tick 30") + game.after("entities"));

            // The save after the disk change must report the revision error.
            String stale = game.after("screen", 6);
            assertTrue(stale.contains("Error: File changed or already exists; load it before saving"), stale);
            assertTrue(Files.readString(gimmick("sample_a10_point_strike")).contains("Changed on disk"),
                    "the other writer's file stays");

            assertTrue(game.after("screen", 7)
                    .startsWith("screen: net.lorvifen.warfare.vehicle.client.VehicleEditorsScreen"),
                    game.after("screen", 7));
            String created = game.after("screen", 8);
            assertTrue(created.contains("Saved gimmick my_strike") && created.contains("Gimmick editor / my_strike"),
                    created);
            // The default gimmick saved as my_strike: its first step's bombard object must name
            // the aircraft and a point shape.
            JsonObject fresh = JsonParser.parseString(Files.readString(gimmick("my_strike"))).getAsJsonObject();
            JsonObject bombard = fresh.getAsJsonArray("steps").get(0).getAsJsonObject().getAsJsonObject("bombard");
            assertEquals("superbwarfare:a_10a", bombard.get("aircraft").getAsString(), fresh.toString());
            assertEquals("point", bombard.get("shape").getAsString(), fresh.toString());
        }

        // the editor's default gun passes, on the ground and from the air, each hurt a zombie on their target
        try (Live game = Live.start(runDir.resolve("passes"))) {
            // A separate game in its own run directory, so the edits of the first session do not
            // affect this one.
            game.send(LOAD_POINT_STRIKE);
            // After these edits only fire_support steps remain; the loop below reads each step's
            // fire_support object without checking the type.
            game.send("click 100 353", "key delete",                                    // the point strike goes
                    "click 60 177", "click 500 300", "tick 1",                           // ground fire
                    "click 60 177", "click 300 250", "tick 1", "click 740 235", "tick 1", "click 740 278",  // air pass
                    "key s ctrl", "sleep 500", "tick 2", "screen");
            game.await("Saved gimmick sample_a10_point_strike");
            // Moves the player to another spot before the strike is called.
            game.send("/tp 40 64 40");
            String saved = Files.readString(runDir.resolve("passes/config/lorvifen_warfare/vehicle_ai/gimmicks/"
                    + "sample_a10_point_strike.json"));
            // For each fire step, records weapon and distance and summons a zombie at its target
            // position; each JSON number prints as its plain text in the summon command.
            List<String> weapons = new ArrayList<>();
            for (JsonElement step : JsonParser.parseString(saved).getAsJsonObject().getAsJsonArray("steps")) {
                JsonObject fire = step.getAsJsonObject().getAsJsonObject("fire_support");
                JsonArray at = fire.getAsJsonArray("position");
                weapons.add(fire.get("weapon").getAsString() + " from " + fire.get("distance").getAsDouble());
                game.send("/summon minecraft:zombie " + at.get(0) + " " + at.get(1) + " " + at.get(2));
            }
            // 400 ticks give both passes time to fire before the final listing.
            game.send("/dw callgimmicks sample_a10_point_strike", "tick 400", "entities");
            game.finish();
            // The two default passes in file order: the machine gun on the ground and the cannon
            // from the air.
            assertEquals(List.of("MachineGun from 64.0", "Cannon from 320.0"), weapons, saved);
            // Passes only when GameSession.zombieUnhurt returns false for the final listing.
            assertFalse(GameSession.zombieUnhurt(game.after("entities")), game.after("tick 400"));
        }
    }

    /**
     * Screens: 0 the order list, 1 the loaded order, 2 after save, 3 after give, 4 after reload, 5
     * after the refused save, 6 after reset and discard.
     */
    @Test
    void j19TacticalOrderEditorLoadsEditsSavesGivesAndReloads() throws Exception {
        // "type  II" has two spaces, which yields the name "Light Bombardment II" checked in the
        // file; four backspaces clear the old cooldown before 600 is typed.
        GameSession game = GameSession.run(runDir,
                "/give @s tacznpcfire:configurator", "use", "tick 2",
                "click 206 190", "click 420 296", "sleep 300", "tick 2", "screen",         // hub: Tactical, Open
                "click 60 164", "sleep 300", "tick 2", "screen",                           // list: light_bombardment
                "click 700 187", "key end", "type  II",                                   // name
                "click 300 163", "click 700 187", "key end", "key backspace", "key backspace", "key backspace",
                "key backspace", "type 600",                                              // Limits: cooldown
                "click 144 26", "sleep 500", "tick 2", "sleep 300", "tick 2", "screen",   // Save
                "click 508 508", "tick 2", "screen", "entities",                          // Give
                "click 566 508", "sleep 500", "tick 2", "screen",                         // Reload
                "click 300 107", "click 500 231", "key end", "type _missing",             // General: gimmick
                "click 144 26", "sleep 500", "tick 2", "screen",
                "click 196 26", "tick 1", "click 690 338", "sleep 300", "tick 2", "screen");  // Reset, Discard
        String opened = game.after("screen", 0);
        assertTrue(opened.startsWith("screen: net.lorvifen.warfare.vehicle.client.TacticalOrderScreen"), opened);
        for (String id : List.of("combined_support", "light_bombardment", "line_bombardment", "tank_reinforcement")) {
            assertTrue(opened.contains(") " + id + "\n"), id + " listed:\n" + opened);
        }
        String loaded = game.after("screen", 1);
        assertTrue(loaded.contains("text \"Light Bombardment\"") && loaded.contains("Loaded."), loaded);
        assertTrue(game.after("screen", 2).contains("Saved."), game.after("screen", 2));
        // The order's file under this run directory, read once after the save and again after the
        // refused save.
        Path order = runDir.resolve("config/lorvifen_warfare/vehicle_ai/tactical_orders/light_bombardment.json");
        JsonObject file = JsonParser.parseString(Files.readString(order)).getAsJsonObject();
        assertEquals("Light Bombardment II", file.get("name").getAsString(), file.toString());
        assertEquals(600, file.getAsJsonObject("limits").get("cooldown_ticks").getAsInt(), file.toString());
        // the catalog reloaded after the save: the order given now carries the new name
        assertTrue(game.after("screen", 3).contains("Tactical order issued.\n"), game.after("screen", 3));
        // The given item's listing must carry the new name, which shows the catalog was reloaded
        // after the save.
        assertTrue(game.after("entities").contains("tactical_order \"Light Bombardment II\""), game.after("entities"));
        assertTrue(game.after("screen", 4).contains("Tactical orders reloaded: 4 / 4"), game.after("screen", 4));
        String refused = game.after("screen", 5);
        assertTrue(refused.contains("Failed: File not found") && refused.contains("sample_a10_point_strike_missing"),
                refused);
        // The refused save with the missing gimmick must leave the earlier definition in place.
        assertTrue(Files.readString(order).contains("\"gimmick\": \"sample_a10_point_strike\""),
                "the refused definition is not written");
        String discarded = game.after("screen", 6);
        assertTrue(discarded.contains("text \"sample_a10_point_strike\" active") && !discarded.contains("\"Discard\""),
                discarded);
    }

    /**
     * The tooltip and hud are read in turn: idle, while holding, after the cast, then the
     * cooldown. Minecraft runs 20 ticks per second, so 100 ticks are 5 s and the cooldown shown
     * falls from 1:00 to 0:55.
     */
    @Test
    void j20TacticalHudAndCooldownTooltipWhileAnOrderIsUsed() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw tactical give @s light_bombardment ww2_radio 2",
                "look 0.5 64 20.5",
                "tooltip", "hud",
                "use 10 hold", "hud",
                "tick 15", "hud",
                "release", "tick 2", "tooltip", "sounds",
                "tick 100", "tooltip",
                "use 30", "tick 2", "sounds");
        // Drawn only while the radio is in use; its uv offset tells the holding cell (32,0) from
        // the cast cell (96,0).
        String reticle = "texture lorvifen_warfare_vehicle:textures/gui/tactical/radio_reticle.png at (821,365)";
        assertTrue(game.after("tooltip", 0).contains("Hold: 1 s"), game.after("tooltip", 0));
        assertFalse(game.after("tooltip", 0).contains("Cooldown"), game.after("tooltip", 0));
        assertTrue(game.after("hud", 0).contains("fills 0") && !game.after("hud", 0).contains(reticle),
                game.after("hud", 0));
        // Passes the text through GameSession.noRawKey before using its return value.
        String holding = GameSession.noRawKey(game.after("hud", 1));
        assertTrue(holding.contains(reticle + " uv (32,0)"), "holding cell:\n" + holding);
        // the mod draws the held radio in first person, with the arm that holds it
        assertTrue(holding.contains("model item lorvifen_warfare_vehicle:tactical_order right hand at (0.46,")
                && holding.contains("model right arm at"), holding);
        String cast = GameSession.noRawKey(game.after("hud", 2));
        assertTrue(cast.contains(reticle + " uv (96,0)"), "cast cell:\n" + cast);
        // The gauge is above zero while holding and higher once cast.
        assertTrue(fills(holding) > 0 && fills(cast) > fills(holding), "the gauge fills up:\n" + holding + cast);
        assertTrue(game.after("tooltip", 1).contains("Cooldown: 1:00"), game.after("tooltip", 1));
        assertTrue(game.after("tooltip", 2).contains("Cooldown: 0:55"), game.after("tooltip", 2));
        for (String cue : List.of("equip", "use", "cast")) {
            assertTrue(game.after("sounds", 0).contains("tactical.radio." + cue + " on the client"), game.after("sounds", 0));
        }
        // The second use comes while the cooldown runs and must play the fail cue.
        assertTrue(game.after("sounds", 1).contains("tactical.radio.fail on the client"), game.after("sounds", 1));
    }

    /**
     * Reads the first "fills N" in a hud printout and fails the test if there is none.
     */
    private static int fills(String hud) {
        Matcher fills = Pattern.compile("fills (\\d+)").matcher(hud);
        assertTrue(fills.find(), hud);
        return Integer.parseInt(fills.group(1));
    }

    /**
     * Entity ids follow spawn order: #3 the aircraft and #4 the bomb from the bombard command, #5
     * the summoned tank.
     */
    @Test
    void j21j28ClientMarksSupportFlightsAndFollowsTurrets() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw bombard 0 64 40 a_10a mk_82", "tick 2", "entities client",
                "/summon superbwarfare:m_1a_2 12 64 0", "look entity 5", "/dw vehicle_ai guard",
                "/summon minecraft:zombie 32 64 25", "tick 20", "entities client");
        String seen = game.after("entities client", 0);
        Matcher aircraft = Pattern.compile(
                "#3 superbwarfare:a_10a at .* support-flight (\\d+) blocks away, renders yes").matcher(seen);
        // The aircraft is over 128 blocks away and still drawn, while the bomb at a far distance
        // is not.
        assertTrue(aircraft.find() && Integer.parseInt(aircraft.group(1)) > 128,
                "the support aircraft is marked and drawn far away:\n" + seen);
        assertTrue(Pattern.compile("#4 superbwarfare:mk_82 .* blocks away, renders no").matcher(seen).find(),
                "an unmarked entity as far away is not drawn:\n" + seen);
        // Groups 1 and 2 are the client's two turret angles, groups 3 and 4 the server's.
        Matcher turret = Pattern.compile("#5 superbwarfare:m_1a_2 .* turret (-?[\\d.]+)/(-?[\\d.]+) .*"
                + "\\(server turret (-?[\\d.]+)/(-?[\\d.]+)\\)").matcher(game.after("entities client", 1));
        assertTrue(turret.find(), game.after("entities client", 1));
        // A first server angle below -20 shows the guard AI turned the turret toward the zombie.
        assertTrue(Double.parseDouble(turret.group(3)) < -20, "the server's vehicle aims: " + turret.group());
        // The client's angles must be within 1.0 of the server's.
        assertEquals(Double.parseDouble(turret.group(3)), Double.parseDouble(turret.group(1)), 1.0, turret.group());
        assertEquals(Double.parseDouble(turret.group(4)), Double.parseDouble(turret.group(2)), 1.0, turret.group());
    }

    /**
     * "tick 2" occurrence 4 is the one after the first Simulate, since LOAD_POINT_STRIKE already
     * holds four. Entities 0 to 4 follow: running, after 60 ticks, stopped, running again, after
     * logout.
     */
    @Test
    void j27SimulationFromTheGimmickEditor() throws Exception {
        GameSession game = GameSession.run(runDir, lines(LOAD_POINT_STRIKE,
                "click 313 62", "sleep 500", "tick 2", "screen", "entities",               // Simulate
                "tick 60", "blocks", "entities",
                "click 313 62", "tick 2", "sleep 300", "tick 2", "screen", "entities",     // Stop simulation
                "click 313 62", "sleep 500", "tick 2", "entities",                          // again, then log out
                "logout", "tick 2", "entities"));
        // Screen 0 is read right after Simulate; screen 1 after Stop.
        String running = game.after("screen", 0);
        assertTrue(running.contains("Simulation running") && running.contains("\"Stop simulation\" active"), running);
        assertTrue(game.after("tick 2", 4).contains("DWE support spawned: aircraft=superbwarfare:a_10a"),
                game.after("tick 2", 4));
        assertTrue(game.after("entities", 0).contains("superbwarfare:a_10a") && game.after("entities", 0)
                .contains("tags dwe_simulation"), game.after("entities", 0));
        assertTrue(game.after("tick 60").contains("DWE support released:"), game.after("tick 60"));
        // The simulated strike must leave the world's blocks unchanged.
        assertEquals("blocks changed: 0\n", game.after("blocks"));
        // The player keeps full health, so the simulated strike harms no one.
        assertTrue(game.after("entities", 1).contains("minecraft:player at 0.50 64.00 0.50 health 20.0/20.0"),
                game.after("entities", 1));
        String stopped = game.after("screen", 1);
        assertTrue(stopped.contains("Simulation stopped") && stopped.contains("\"Simulate\" active"), stopped);
        assertFalse(game.after("entities", 2).contains("superbwarfare:a_10a"), game.after("entities", 2));
        // A second simulation spawns tagged entities again, which logging out must remove.
        assertTrue(game.after("entities", 3).contains("tags dwe_simulation"), game.after("entities", 3));
        assertEquals("entities: 0\n", game.after("entities", 4), "logging out ends the simulation");
    }

    /** A console session fed line by line, so that the test can act on the files between lines. */
    private static final class Live implements AutoCloseable {
        /**
         * The game process; its stdin takes console lines, its stdout is captured into printed.
         */
        private final Process process;
        private final OutputStream in;
        /**
         * Written by the reader thread and read by the test thread, so both lock on it.
         */
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        /**
         * Copies the process output until the stream ends; finish waits on it.
         */
        private final Thread reader;
        /**
         * Null until finish sets it; after reads only this.
         */
        private String output;

        /**
         * The reader starts at once so the game's output is drained while the test sends lines.
         */
        private Live(Process process) {
            this.process = process;
            this.in = process.getOutputStream();
            this.reader = new Thread(() -> copy(process.getInputStream(), printed), "game-output");
            reader.start();
        }

        /**
         * Starts the game in the given run directory and wraps its process.
         */
        static Live start(Path runDir) throws IOException {
            return new Live(GameSession.start(runDir));
        }

        /**
         * The loop ends when read returns -1 at the end of the stream; an IOException when the
         * stream closes also ends copying.
         */
        private static void copy(InputStream from, ByteArrayOutputStream to) {
            byte[] buffer = new byte[8192];
            try {
                for (int read; (read = from.read(buffer)) >= 0; ) {
                    synchronized (to) {
                        to.write(buffer, 0, read);
                    }
                }
            } catch (IOException closed) {
                // process ended
            }
        }

        /**
         * Takes a full snapshot under the same lock the reader writes with.
         */
        private String text() {
            synchronized (printed) {
                return printed.toString(StandardCharsets.UTF_8);
            }
        }

        /**
         * Each line ends with a newline; one flush at the end sends the whole batch.
         */
        void send(String... lines) throws IOException {
            for (String line : lines) {
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            in.flush();
        }

        /** Waits until the game has printed this text (after the last line sent). */
        void await(String text) throws InterruptedException {
            // Polls every 20 ms over all output captured so far, for up to 120 s; a process that
            // has exited fails at once rather than waiting out the deadline.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            while (!text().contains(text)) {
                if (System.nanoTime() > end || !process.isAlive()) {
                    throw new AssertionError("never printed '" + text + "':\n" + text());
                }
                Thread.sleep(20);
            }
        }

        /**
         * Sends quit, then closes stdin so the game sees end of input; after 240 s the process is
         * killed and the test fails. The reader join lets the last output arrive, and the exit
         * code must be 0.
         */
        void finish() throws Exception {
            send("quit");
            in.close();
            if (!process.waitFor(240, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("game did not stop:\n" + text());
            }
            reader.join(10000);
            output = text();
            assertEquals(0, process.exitValue(), output);
        }

        /** What the n-th run of a console line printed, as {@link GameSession#after(String, int)}. */
        String after(String line, int occurrence) {
            // The game echoes each line as "> line"; the "\n" prefix lets an echo on the first
            // output line match too.
            String echo = "\n> " + line + "\n";
            int at = ("\n" + output).indexOf(echo);
            for (int i = 0; i < occurrence && at >= 0; i++) {
                at = ("\n" + output).indexOf(echo, at + 1);
            }
            if (at < 0) {
                throw new AssertionError("console line '" + line + "' ran fewer than " + (occurrence + 1) + " times:\n"
                        + output);
            }
            // Indices in the prefixed string are one ahead, so start is the first character after
            // the echo in output. E.g. output "> tick 2\nA\nB\n> screen\n" with "tick 2": at 0,
            // echo length 10, start 9 ("A"), end 12, result "A\nB\n". With no printout, end is
            // start-1 and the result is empty.
            int start = at + echo.length() - 1;
            int end = output.indexOf("\n> ", start - 1);
            return output.substring(start, end < 0 ? output.length() : end + 1);
        }

        String after(String line) {
            return after(line, 0);
        }

        /**
         * Kills the process only if finish did not already end it.
         */
        @Override
        public void close() {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }
}
