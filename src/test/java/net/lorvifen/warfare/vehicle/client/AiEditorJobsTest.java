package net.lorvifen.warfare.vehicle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.lorvifen.warfare.vehicle.GameSession;

/**
 * The vehicle AI editor jobs J13-J17, driven through the game console: clicks, keys and typing on the screens
 * (positions from "screen" dumps at the 960x540 window), results read where a player finds them.
 */
class AiEditorJobsTest {
    /** Gives the configurator, summons a tank (entity #3) and opens its AI editor by using the configurator on it. */
    private static final String[] OPEN_EDITOR = {
        "/give Player tacznpcfire:configurator",
        "/summon superbwarfare:m_1a_2 5 64 0",
        "use entity 3",
        "tick 1",
    };
    /** On the AI tab: mode picker, "Area patrol" (turns the AI on), acquisition range 80. */
    private static final String[] AREA_PATROL_80 = {
        "click 60 100",
        "click 300 119",
        "click 340 166",
        "click 350 258",
        "key a ctrl",
        "type 80",
    };
    private static final String EDITOR = "screen: net.lorvifen.warfare.vehicle.client.SuperbVehicleAiConfigScreen";
    private static final String HUB = "screen: net.lorvifen.warfare.vehicle.client.VehicleEditorsScreen";
    private static final String GIMMICK = "screen: net.lorvifen.warfare.vehicle.client.GimmickEditorScreen";

    @TempDir
    Path runDir;

    private static String[] lines(String[]... parts) {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
    }

    private static void contains(String text, String... parts) {
        GameSession.noRawKey(text);
        for (String part : parts) {
            assertTrue(text.contains(part), "expected \"" + part + "\" in:\n" + text);
        }
    }

    private String serverAiJson() throws Exception {
        return Files.readString(runDir.resolve("config/lorvifen_warfare/vehicle_ai/server-ai.json"));
    }

    @Test
    void j13AiEditorSavesEachTabAndExpiresAnUnansweredSave() throws Exception {
        Path factions = Files.createDirectories(runDir.resolve("config/lorvifen_warfare")).resolve("factions.txt");
        Files.writeString(factions, "faction 1 Blue\nfaction 2 Red\n");
        GameSession game = GameSession.run(runDir, lines(OPEN_EDITOR, new String[] {
            // nothing changed yet: Escape closes at once, without the unsaved-changes dialog
            "key escape", "tick 1", "screen", "use entity 3", "tick 1"}, AREA_PATROL_80, new String[] {
            // faction picker: Red
            "click 300 141", "click 340 162",
            // field of view: not a number, so the field keeps its value
            "click 680 258", "key a ctrl", "type abc",
            // Targets: priority NEAREST -> CUSTOM, select minecraft:pig
            "click 45 122", "click 200 140", "click 180 297",
            // Weapons: preference of the cannon rule 50 -> 75, ammunition Infinite -> Limited, then select the MachineGun
            "click 45 144", "click 630 193", "key a ctrl", "type 75", "click 640 399", "click 150 205",
            // Gimmicks: weapon cue on
            "click 45 166", "click 300 151",
            // Crew: destruction policy "Crew dies"
            "click 45 188", "tick 1", "click 360 130", "click 340 144",
            "click 144 26",
            "screen",
            // change the range again and save with ctrl+s
            "click 60 100", "click 350 258", "key a ctrl", "type 90",
            "key s ctrl",
            "screen",
            "look 5.5 65 0.5",
            "/dw vehicle_ai status",
            // close, reopen: the editor loads what the server stored
            "key escape",
            "use entity 3", "tick 1",
            "screen",
            "click 45 122", "screen",
            "click 45 144", "screen",
            "click 45 166", "screen",
            "click 45 188", "tick 1", "screen",
            // a save whose reply is held back (stalled connection) expires after ten seconds
            "click 60 100", "click 350 258", "key a ctrl", "type 70",
            "lag on",
            "click 144 26",
            "screen",
            "sleep 10100",
            "tick 1",
            "screen",
            "lag off",
            "tick 1",
            "screen",
            // Weapons: a magazine typed under "All weapons" stays there when the scope turns to "Per weapon"
            "click 45 144", "click 600 424", "key a ctrl", "type 30", "click 860 103", "screen",
        }));
        assertTrue(game.after("screen", 0).startsWith("screen: none"), game.after("screen", 0));
        assertTrue(game.after("click 144 26", 0).contains("Vehicle AI saved."), game.output());
        contains(game.after("screen", 1), EDITOR, "Saved.", "\"Crew dies\"");
        contains(game.after("key s ctrl"), "key s handled", "Vehicle AI saved.");
        contains(game.after("screen", 2), "Saved.", "text \"90\"");
        contains(game.after("/dw vehicle_ai status"), "vehicle #3 enabled=true mode=AREA_PATROL");
        contains(game.after("screen", 3), EDITOR, "Enabled: On", "Mode: Area patrol", "Red  [#2]",
                "Acquisition range: 90", "Field of view (degrees): 120", "Target entities: 1");
        contains(game.after("screen", 4), "Priority: CUSTOM", "1 selected");
        contains(game.after("screen", 5), "cannon", "On 75 · Limited");
        assertEquals(2, game.after("screen", 5).split("On 50 · Limited", -1).length - 1, "coax and MachineGun keep 50");
        contains(game.after("screen", 6), "> Weapon cue", "Cue: Visual and sound");
        contains(game.after("screen", 7), "\"Crew dies\"");
        contains(game.after("screen", 8), "Saving...");
        contains(game.after("screen", 9), "The server did not confirm the save.");
        String late = game.after("screen", 10);
        contains(late, "The server did not confirm the save.", "text \"70\"");
        assertFalse(late.contains("Saved."), late);
        contains(game.after("screen", 11), "\"Per weapon\"", "[558,420 168x10] text \"0\"");
    }

    @Test
    void j14ServerSwitchSavedByOperatorLocksTheEditor() throws Exception {
        GameSession game = GameSession.run(runDir, lines(new String[] {
            "config",
            "tick 1",
            "screen",
            "click 350 50",
            "key s ctrl",
            "tick 1",
            "screen",
            "key escape",
        }, OPEN_EDITOR, new String[] {
            "screen",
            "click 60 100",
            "key s ctrl",
            "key escape",
            "config",
            "tick 1",
            "click 350 50",
            "click 580 520",
            "tick 1",
            "screen",
            "key escape",
            "use entity 3",
            "tick 1",
            "screen",
            // off again with the button; then the server refuses a save from a player who is no operator
            "key escape",
            "config",
            "tick 1",
            "click 350 50",
            "click 580 520",
            "tick 1",
            "key escape",
            "/deop Player",
            "config",
            "tick 1",
            "click 350 50",
            "click 580 520",
            "tick 1",
            "screen",
        }));
        contains(game.after("screen", 0), "VehicleSettingsScreen", "\"Vehicle AI: On\"");
        contains(game.after("screen", 1), "\"Vehicle AI: Off\"", "Saved.");
        String locked = game.after("screen", 2);
        contains(locked, EDITOR, "Vehicle AI is turned off on this server.", "\"AI\" inactive", "\"Save\" inactive");
        assertFalse(game.after("key s ctrl", 1).contains("Vehicle AI saved."), game.output());
        contains(game.after("screen", 3), "\"Vehicle AI: On\"", "Saved.");
        String open = game.after("screen", 4);
        contains(open, EDITOR, "\"AI\" active", "\"Save\" active");
        assertFalse(open.contains("turned off on this server"), open);
        contains(game.after("screen", 5), "Only operators may change this.");
        assertTrue(serverAiJson().contains("\"VEHICLE_AI\": false"), serverAiJson());

        // Anyone reads the switch: a player who is no operator sees the server's value, read-only.
        GameSession reader = GameSession.run(runDir.resolve("reader"), "/deop Player", "config", "tick 1",
                "screen");
        contains(reader.after("screen"), "\"Vehicle AI: On\" inactive", "Read only: operators only.");
    }

    @Test
    void j15EditorsHubOpensEachEditor() throws Exception {
        GameSession game = GameSession.run(runDir, lines(OPEN_EDITOR, new String[] {
            "click 68 26", "screen",
            // Gimmicks: load existing (its file list opens first), use default, create new
            "click 370 296", "tick 1", "screen",
            "key escape", "key escape", "screen",
            "click 440 296", "tick 1", "screen",
            "key escape", "screen",
            "click 530 296", "tick 1", "screen",
            "key escape", "screen",
            // Tactical: open the tactical order editor (its catalog is read on an IO thread)
            "click 200 190", "click 420 296", "sleep 300", "tick 2", "screen",
            "key escape", "screen",
            // the hub's close button returns to the AI editor it was opened from
            "click 860 96", "screen",
        }));
        contains(game.after("screen", 0), HUB, "\"Load\"", "\"Use default\"", "\"Create new\"");
        for (int gimmick : new int[] {1, 3, 5}) {
            contains(game.after("screen", gimmick), GIMMICK);
            contains(game.after("screen", gimmick + 1), HUB);
        }
        contains(game.after("screen", 7), "TacticalOrderScreen", "light_bombardment");
        contains(game.after("screen", 8), HUB);
        contains(game.after("screen", 9), EDITOR);
    }

    @Test
    void j16ProfilesSaveListAndLoad() throws Exception {
        GameSession game = GameSession.run(runDir, lines(OPEN_EDITOR, AREA_PATROL_80, new String[] {
            "click 168 26",
            "key a ctrl",
            "type Patrol Alpha",
            "click 630 390",
            "tick 1",
            "screen",
            "click 96 26",
            "screen",
            // Targets: priority NEAREST -> CUSTOM, then the profile is loaded with its NEAREST
            "click 45 122",
            "click 200 140",
            "click 60 100",
            "click 120 26",
            "tick 1",
            "screen",
            "click 300 162",
            "click 640 432",
            "tick 1",
            "screen",
            "click 45 122",
            "screen",
        }));
        contains(game.after("screen", 0),
                "Saved profile: config/lorvifen_warfare/vehicle_ai/profiles/Patrol_Alpha.json");
        String profile = Files.readString(runDir.resolve(
                "config/lorvifen_warfare/vehicle_ai/profiles/Patrol_Alpha.json"));
        contains(profile, "\"mode\": \"AREA_PATROL\"", "\"acquisitionRange\": 80.0");
        contains(game.after("screen", 1), "[238,110 244x18] \"Off\"");
        contains(game.after("screen", 2), "Load profile", "Patrol_Alpha");
        contains(game.after("screen", 3),
                "Loaded profile: config/lorvifen_warfare/vehicle_ai/profiles/Patrol_Alpha.json",
                "\"Area patrol\"", "[344,254 74x10] text \"80\"");
        contains(game.after("screen", 4), "Priority: NEAREST");
    }

    @Test
    void j17CrewSeatsAnNpcFromTheCloneLibraryAndDismountsIt() throws Exception {
        GameSession game = GameSession.run(runDir, new String[] {
            // a managed NPC (#3) saved into the clone library as "Gunner", then the editor opened on a tank (#4)
            "/summon customnpcs:customnpc 10 64 10", "npc 3 tacznpcfire.taczFireNpc=true", "clone save 3 Gunner",
            "sleep 300", "tick 2",
            "/give Player tacznpcfire:configurator", "/summon superbwarfare:m_1a_2 5 64 0", "use entity 4", "tick 1",
            "click 45 188",
            "tick 1",
            "screen",
            "click 345 343",
            "click 700 482",
            "screen",
            "click 200 191",
            "tick 1",
            "screen",
            "entities",
            "sleep 300",
            "click 700 482",
            "tick 1",
            "screen",
            "entities",
        });
        contains(game.after("screen", 0), "Select a seat on the map.", ") 1\n", ") 2\n", ") 3\n");
        contains(game.after("screen", 1), "Crew for seat 2", "Gunner  ·  customnpcs:customnpc  ·  npc/Gunner");
        contains(game.after("screen", 2), "Crew member assigned.", "Occupant: Custom NPC", "\"Dismount\"");
        String seated = game.after("entities", 0);
        contains(seated, "customnpcs:customnpc", "riding #4");
        contains(game.after("screen", 3), "State: Empty", "\"Seat an NPC\"");
        String left = game.after("entities", 1);
        contains(left, "customnpcs:customnpc");
        assertFalse(left.contains("riding #4"), left);
    }
}
