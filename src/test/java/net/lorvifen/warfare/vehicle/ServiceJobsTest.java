/*
 * Each test starts a fresh game in its own temporary run directory with GameSession.run and a
 * script of console and game commands that run in order, then checks the captured output.
 * game.after(command, n) gives the output that follows the n-th use of a repeated command,
 * counting from 0. GameSession.rows splits an entities listing into rows with an id, a type,
 * coordinates and the rest of the line. Entity ids follow spawn order, so in these scripts the
 * first summoned entity is #3. The j26 and j34 tests start the game twice on one directory to see
 * what the first run left on disk.
 */
package net.lorvifen.warfare.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The automatic, service and lifecycle jobs J23-J26, J29-J31 and J34-J37, driven through the game console: NPC crew,
 * component damage, clone feedback, the vehicle provider, schedule actions, the static bridge, profile migration,
 * server stop and logout.
 */
class ServiceJobsTest {
    private static final String BOARD = "lorvifen_warfare_vehicle:board";

    /**
     * JUnit injects a new empty directory for each test method, so every test gets its own world
     * and config tree, and files written by one test never reach another.
     */
    @TempDir
    Path runDir;

    /** The row of entity #id in an "entities" listing, or null. */
    private static GameSession.Row row(String listing, int id) {
        // Scans the parsed rows for the id and returns null instead of throwing, so a test can
        // assert that an entity has left the world, as j23 does for the crew of the tank whose
        // policy kills it.
        return GameSession.rows(listing).stream().filter(row -> row.id() == id).findFirst().orElse(null);
    }

    @Test
    void j23CrewLeavesDestroyedVehicleAsItsPolicySays() throws Exception {
        // Tanks #3 and #4, NPCs #5 and #6. Only #3's destruction policy is changed in its editor,
        // so #4 keeps the policy it starts with, which the checks below show to be evacuation. The
        // 40 ticks let both NPCs board before the damage. The zombie is summoned three blocks from
        // #4 just before it is destroyed, so it stands inside the blast.
        GameSession game = GameSession.run(runDir,
                "/give Player tacznpcfire:configurator",
                "/summon superbwarfare:m_1a_2 10 64 20",
                "/summon superbwarfare:m_1a_2 10 64 0",
                "/summon customnpcs:customnpc 4 64 20",
                "/summon customnpcs:customnpc 4 64 0",
                // tank #3: in its AI editor, Crew tab, destruction policy "Crew dies", save, close
                "use entity 3", "tick 1", "click 45 188", "tick 1", "click 360 130", "click 340 144",
                "click 144 26", "key escape",
                "bridge setMode 3 STATIONARY",
                "bridge setMode 4 STATIONARY",
                "schedule " + BOARD + " 5 vehicle=@3 seat=0",
                "schedule " + BOARD + " 6 vehicle=@4 seat=0",
                "tick 40",
                "entities",
                "/summon minecraft:zombie 10 64 -3",
                "damage 3 1000",
                "damage 4 1000",
                "tick 2",
                "entities");
        // The save message confirms that the click sequence ended on the editor's save button;
        // without it the later DIE check would be testing an unchanged policy.
        assertTrue(game.after("click 144 26").contains("Vehicle AI saved."), game.output());
        // Listing 0 is taken after boarding and before the damage, and listing 1 two ticks after
        // it.
        String crewed = game.after("entities", 0);
        assertTrue(row(crewed, 5).rest().contains("riding #3") && row(crewed, 6).rest().contains("riding #4"), crewed);
        String after = game.after("entities", 1);
        // 1000 damage takes both tanks to zero health, which is what sets off the crew policies.
        assertTrue(row(after, 3).rest().contains("health 0.0") && row(after, 4).rest().contains("health 0.0"), after);
        assertNull(row(after, 5), "policy DIE: the crew of #3 died with it: " + after);
        // The surviving NPC is measured against wreck #4, the vehicle it rode.
        GameSession.Row npc = row(after, 6);
        GameSession.Row wreck = row(after, 4);
        assertFalse(npc.rest().contains("riding"), "policy EVACUATE: the crew left the wreck: " + npc);
        assertTrue(npc.rest().contains("health 20.0/20.0"), "and lives through the wreck's explosion: " + npc);
        GameSession.Row zombie = GameSession.rows(after).stream().filter(row -> row.type().equals("minecraft:zombie"))
                .findFirst().orElseThrow();
        // A zombie still at full 20.0 health would mean no blast reached it; any lower value
        // passes.
        assertFalse(zombie.rest().contains("health 20.0/20.0"), "the explosion hurts what stands beside it: " + zombie);
        // the policy's safe exit is on the ground beside the hull, not the plain dismount spot on top of it
        assertEquals(64.0, npc.y(), 0.01, npc.toString());
        // This is the horizontal distance squared, so more than 4 means more than 2 blocks from
        // the wreck's position. An NPC at dx = 3, dz = 0 gives 9 and passes; one at dx = 1, dz = 1
        // gives 2 and fails.
        double dx = npc.x() - wreck.x();
        double dz = npc.z() - wreck.z();
        assertTrue(dx * dx + dz * dz > 4.0, "ejected clear of the vehicle: " + npc);
    }

    @Test
    void j24ComponentDamageHoldsOrEvacuatesCrew() throws Exception {
        // Tank #3 at z=0 carries NPC #4, and tank #5 at z=20 carries NPC #6. After boarding, #3
        // loses a left wheel and #5 its main engine, each from 1 damage. Then #4 is ordered to
        // drive #3 to x=40. The final board order for #6 checks that a crew escaping a failed
        // engine is not put back in.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 10 64 0",
                "/summon customnpcs:customnpc 4 64 0",
                "/summon superbwarfare:m_1a_2 10 64 20",
                "/summon customnpcs:customnpc 4 64 20",
                "bridge setMode 3 STATIONARY",
                "bridge setMode 5 STATIONARY",
                "schedule " + BOARD + " 4 vehicle=@3 seat=0",
                "schedule " + BOARD + " 6 vehicle=@5 seat=0",
                "tick 40",
                "damage 3 1 left_wheel",
                "damage 5 1 main_engine",
                "schedule lorvifen_warfare_vehicle:drive 4 vehicle=@3 seat=0 x=40 y=64 z=0",
                "tick 30",
                "entities",
                "bridge status 3",
                "bridge status 5",
                "schedule " + BOARD + " 6 vehicle=@5 seat=0",
                "tick 1");
        String listing = game.after("entities");
        assertTrue(row(listing, 4).rest().contains("riding #3"), "running gear damage holds the crew: " + listing);
        // The tank was summoned at x 10 and stands on the block centre, 10.5, so this shows that
        // the 30 ticks of the drive order did not move it at all.
        assertEquals(10.5, row(listing, 3).x(), 0.01, "and the vehicle: " + listing);
        // The blocked drive shows up in the output of the ticks that follow the order, with the
        // damage as its reason.
        assertTrue(game.after("tick 30").contains("drive BLOCKED vehicle_running_gear_damaged"), game.output());
        assertTrue(game.after("bridge status 3").contains("failure=RUNNING_GEAR_DAMAGED"), game.output());
        // The engine failure took NPC #6 out of tank #5 within the same 30 ticks.
        assertFalse(row(listing, 6).rest().contains("riding"), "engine failure evacuates the crew: " + listing);
        assertTrue(game.after("bridge status 5").contains("failure=ENGINE_FAILURE_EVACUATION"), game.output());
        // "tick 1" runs only once in this script, so its output is the one that follows the last
        // board order.
        assertTrue(game.after("tick 1").contains("board BLOCKED crew_evacuating"), "no remount while escaping: "
                + game.output());
    }

    @Test
    void j25CloneSpawnFeedbackOnce() throws Exception {
        // Saves tank #3 as a clone named Tank, then spawns a copy of it, which becomes #4.
        // Listings of played sounds are taken 2 ticks after the save, 2 ticks after the spawn and
        // 20 ticks after that.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 10 64 20",
                "clone save 3 Tank",
                "tick 2",
                "sounds",
                "clone spawn vehicle/Tank 20 64 0",
                "tick 2",
                "sounds",
                "tick 20",
                "sounds");
        assertTrue(game.after("clone save 3 Tank").contains("Entity clone saved: Tank"), game.output());
        // The clone is stored in the shared config's clones folder, under the vehicle subfolder
        // that "clone spawn vehicle/Tank" names.
        assertTrue(Files.isRegularFile(runDir.resolve("config/lorvifen_warfare/clones/vehicle/Tank.nbt")));
        assertEquals("sounds: 0\n", game.after("sounds", 0), "the captured vehicle itself stays silent");
        assertTrue(game.after("clone spawn vehicle/Tank 20 64 0").contains("as #4 superbwarfare:m_1a_2"),
                game.output());
        String feedback = game.after("sounds", 1);
        // The single sound must be the experience orb pickup. The third listing, taken 20 ticks
        // later, must then be empty.
        assertTrue(feedback.startsWith("sounds: 1\n") && feedback.contains("minecraft:entity.experience_orb.pickup"),
                feedback);
        assertEquals("sounds: 0\n", game.after("sounds", 2), "only once");
    }

    @Test
    void j26SavedSupportEntitiesWithoutOwnerAreDroppedOnJoin() throws Exception {
        // First run: tank #3 is saved as a clone, an A-10 with a bomb is called in through
        // bombard, and then the clone is spawned. The world is saved with /save-all just before a
        // crash, so nothing that a normal stop would do gets to run. The saved entities therefore
        // hold both the support aircraft and the clone that never ticked.
        GameSession crashed = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 10 64 20",
                "clone save 3 Tank",
                "tick 2",
                "/dw bombard 0 64 40 a_10a mk_82",
                "tick 2",
                "clone spawn vehicle/Tank 20 64 0",
                "/save-all",
                "crash");
        // A crash line with no stopped line shows that the run ended without a clean stop.
        assertTrue(crashed.after("crash").startsWith("crash:") && !crashed.output().contains("[Game] stopped"),
                crashed.output());
        // The saved entity file is read back through class_2507.method_30613 and searched as text
        // for the aircraft's type and its support marker.
        String saved = class_2507.method_30613(runDir.resolve("world/entities.dat")).toString();
        assertTrue(saved.contains("superbwarfare:a_10a") && saved.contains("dwe_air_support"),
                "the flying support aircraft was saved with its marker: " + saved);
        assertTrue(saved.contains("clone_feedback_source"), "the clone was saved before its first tick: " + saved);

        // The second run on the same directory loads the crashed world. The 3 ticks give the
        // loaded clone time to play any feedback it would.
        GameSession game = GameSession.run(runDir, "entities", "tick 3", "sounds");
        String listing = game.after("entities");
        assertFalse(listing.contains("superbwarfare:a_10a"), "no live flight owns it, so it is dropped: " + listing);
        // Splitting on the type with limit -1 keeps trailing empty parts, so the piece count is
        // the number of occurrences plus one. The original tank and its clone give three pieces,
        // hence 2.
        assertEquals(2, listing.split("superbwarfare:m_1a_2", -1).length - 1, "the tanks come back: " + listing);
        assertEquals("sounds: 0\n", game.after("sounds"), "a clone loaded from disk gets no feedback");
    }

    @Test
    void j29VehicleProviderAnswers() throws Exception {
        // The factions file must exist before the run starts. It declares factions 1 Blue and 2
        // Red and makes 1 and 2 hostile to each other.
        Path factions = Files.createDirectories(runDir.resolve("config/lorvifen_warfare")).resolve("factions.txt");
        Files.writeString(factions, "faction 1 Blue\nfaction 2 Red\nhostile 1 2\n");
        // Tank #3 and NPC #4 are summoned, and the bombard call adds the support aircraft as #5.
        // Queries whose answer should change are asked twice: before and after STATIONARY mode
        // turns the AI on, before and after #4 boards seat 0, and before and after the tank joins
        // Blue and the NPC joins faction 2.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 10 64 20",
                "/summon customnpcs:customnpc 4 64 20",
                "provider available",
                "provider isVehicle 3",
                "provider isVehicle 4",
                "provider isAiEnabled 3",
                "provider crewAction 4",
                "bridge setMode 3 STATIONARY",
                "provider isAiEnabled 3",
                "provider aimPoint 3",
                "provider findHostileVehicle 4 64",
                "provider isHostileVehicleForNpc 4 3",
                "provider consumesHearing",
                "schedule " + BOARD + " 4 vehicle=@3 seat=0",
                "tick 40",
                "provider crewAction 4",
                "/dw bombard 0 64 40 a_10a mk_82",
                "provider prepareCloneCapture 5",
                "provider prepareCloneCapture 3",
                "bridge setFaction 3 Blue",
                "npc 4 faction=2",
                "provider findHostileVehicle 4 64",
                "provider isHostileVehicleForNpc 4 3");
        // Every provider answer is printed behind this prefix and the method name. The first check
        // matches the full prefix; the others match only the method and its result.
        String provider = "provider net.lorvifen.warfare.vehicle.VehicleProvider.";
        assertTrue(game.after("provider available").contains(provider + "available -> true"), game.output());
        assertTrue(game.after("provider isVehicle 3").contains("isVehicle -> true"), game.output());
        assertTrue(game.after("provider isVehicle 4").contains("isVehicle -> false"), game.output());
        // A freshly summoned tank has its AI off until a mode is set.
        assertTrue(game.after("provider isAiEnabled 3", 0).contains("isAiEnabled -> false"), game.output());
        assertTrue(game.after("provider isAiEnabled 3", 1).contains("isAiEnabled -> true"), game.output());
        // Before boarding the NPC has no crew role; boarding seat 0 makes it the driver.
        assertTrue(game.after("provider crewAction 4", 0).contains("crewAction -> NONE"), game.output());
        assertTrue(game.after("provider crewAction 4", 1).contains("crewAction -> DRIVER"), game.output());
        // the centre of the tank's box (3.6 x 2.6 at 10.5 64 20.5)
        assertTrue(game.after("provider aimPoint 3").contains("aimPoint -> (10.50, 65.30, 20.50)"), game.output());
        // neither the NPC nor the tank has a faction yet; then the tank is Blue and the NPC Red, hostile to Blue
        assertTrue(game.after("provider findHostileVehicle 4 64", 0).contains("findHostileVehicle -> null"),
                game.output());
        assertTrue(game.after("provider isHostileVehicleForNpc 4 3", 0).contains("-> false"), game.output());
        assertTrue(game.after("provider findHostileVehicle 4 64", 1).contains(
                "findHostileVehicle -> #3 superbwarfare:m_1a_2"), game.output());
        assertTrue(game.after("provider isHostileVehicleForNpc 4 3", 1).contains("-> true"), game.output());
        assertTrue(game.after("provider consumesHearing").contains("consumesHearing -> true"), game.output());
        // #5 is the aircraft from bombard and is refused with a message, while the ordinary tank
        // #3 gets null instead.
        assertTrue(game.after("provider prepareCloneCapture 5").contains(
                "Temporary support vehicles cannot be saved as clones"), game.output());
        assertTrue(game.after("provider prepareCloneCapture 3").contains("prepareCloneCapture -> null"),
                game.output());
    }

    @Test
    void j30ScheduleActionsBoardDriveReturnDismount() throws Exception {
        // Tank #3 has its home set to the spot where it stands. NPC #4 is ordered to drive it from
        // seat 0 to x=40, and NPC #5 is put on crew duty in seat 1. After 200 ticks #4 is switched
        // to standby, then return_vehicle brings the tank home, then come standby again and a
        // dismount. The last order names no valid vehicle.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 10 64 20",
                "/summon customnpcs:customnpc 4 64 20",
                "/summon customnpcs:customnpc 4 64 24",
                "bridge setMode 3 STATIONARY",
                "bridge setHome 3 10.5 64 20.5",
                "schedule lorvifen_warfare_vehicle:drive 4 vehicle=@3 seat=0 x=40 y=64 z=20",
                "schedule lorvifen_warfare_vehicle:crew_duty 5 vehicle=@3 seat=1",
                "tick 200",
                "entities",
                "schedule lorvifen_warfare_vehicle:vehicle_standby 4 vehicle=@3 seat=0",
                "tick 20",
                "schedule lorvifen_warfare_vehicle:return_vehicle 4 vehicle=@3 seat=0",
                "tick 200",
                "entities",
                "schedule lorvifen_warfare_vehicle:vehicle_standby 4 vehicle=@3 seat=0",
                "tick 40",
                "schedule lorvifen_warfare_vehicle:dismount 4",
                "tick 2",
                "entities",
                "schedule lorvifen_warfare_vehicle:drive 4 vehicle=nonsense x=0 y=64 z=0");
        // The drive action must report both its approach phase and its driving phase during the
        // first 200 ticks.
        String driving = game.after("tick 200", 0);
        assertTrue(driving.contains("#4 lorvifen_warfare_vehicle:drive RUNNING approaching_vehicle")
                && driving.contains("#4 lorvifen_warfare_vehicle:drive RUNNING drive"), driving);
        // Crew duty completes once #5 is seated, while the drive is still running.
        assertTrue(driving.contains("#5 lorvifen_warfare_vehicle:crew_duty COMPLETE crew_ready"), driving);
        String out = game.after("entities", 0);
        // The tank was summoned at x 10.5 and sent to 40, so anything past 30 means it covered
        // about two thirds of the way or more.
        assertTrue(row(out, 3).x() > 30, "the NPC drove the tank toward x=40: " + out);
        assertTrue(row(out, 4).rest().contains("riding #3") && row(out, 5).rest().contains("riding #3"), out);
        assertTrue(game.after("tick 20").contains("vehicle_standby RUNNING vehicle_standby"), game.output());
        String back = game.after("entities", 1);
        // The tank starts back from beyond x 30, so anything under 20 means it came most of the
        // way to its home at 10.5.
        assertTrue(row(back, 3).x() < 20, "returned toward home x=10.5: " + back);
        assertTrue(game.after("tick 2").contains("#4 lorvifen_warfare_vehicle:dismount COMPLETE dismounted"),
                game.output());
        GameSession.Row npc = row(game.after("entities", 2), 4);
        assertFalse(npc.rest().contains("riding"), npc.toString());
        // A y of 64 puts the dismounted NPC on the ground level used throughout these scripts, not
        // on the hull.
        assertEquals(64.0, npc.y(), 0.01, npc.toString());
        // A vehicle argument that is not an @id is refused when the order is given, before any
        // tick runs.
        assertTrue(game.after("schedule lorvifen_warfare_vehicle:drive 4 vehicle=nonsense x=0 y=64 z=0")
                .contains("refused"), game.output());
    }

    @Test
    void j31BridgeChangesVehicleAi() throws Exception {
        // One tank, #3, is taken through the bridge calls in turn. Entity #1 is not a vehicle, and
        // both calls on it must fail. The 400 ticks after moveTo give the tank time to finish a
        // move of about 45 blocks, from x 10.5 to x -35.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 10 64 20",
                "bridge status 3",
                "bridge setEnabled 3 true",
                "bridge status 3",
                "bridge setMode 3 OFF",
                "bridge setMode 3 GUARD",
                "bridge status 3",
                "bridge moveTo 3 -35 64 20",
                "bridge status 3",
                "tick 400",
                "bridge status 3",
                "bridge addPatrolPoint 3 20 64 40",
                "bridge status 3",
                "bridge setOwner 3 not-a-uuid",
                "bridge setOwner 3 5f3c1a2e-0b7d-4c55-9a43-2c1f0e6d7a10",
                "bridge setHome 3 NaN 64 0",
                "bridge setRanges 3 2 100 1000",
                "bridge setAllowedWeapons 3 cannon,coax",
                "bridge setMovementSpeedPolicy 3 2.0",
                "bridge setFriendlyFireProtection 3 false",
                "bridge setFaction 3 blue",
                "bridge setDoctrine 3 armor",
                "bridge setDebug 3 true",
                "bridge setEnabled 3 false",
                "bridge status 3",
                "bridge status 1",
                "bridge setEnabled 1 true");
        // A new tank starts disabled, with mode OFF.
        assertTrue(game.after("bridge status 3", 0).contains("-> enabled=false,mode=OFF"), game.output());
        assertTrue(game.after("bridge setEnabled 3 true").contains("-> true"), game.output());
        // Enabling without naming a mode gives WANDER.
        assertTrue(game.after("bridge status 3", 1).contains("-> enabled=true,mode=WANDER"), game.output());
        assertTrue(game.after("bridge setMode 3 OFF").contains("-> false"), "OFF goes through setEnabled");
        // GUARD, set right after the refused OFF, is what the next status reads back.
        assertTrue(game.after("bridge status 3", 2).contains("mode=GUARD"), game.output());
        assertTrue(game.after("bridge status 3", 3).contains("mode=MOVE_TO"), game.output());
        // Once the move completes the tank leaves MOVE_TO; the test does not fix which mode
        // follows.
        assertFalse(game.after("bridge status 3", 4).contains("mode=MOVE_TO"), "the 45-block move completed: "
                + game.after("bridge status 3", 4));
        // Adding a patrol point switches the mode to PATROL.
        assertTrue(game.after("bridge status 3", 5).contains("mode=PATROL"), game.output());
        // setOwner accepts only a UUID string: the malformed one is refused and the well-formed
        // one accepted.
        assertTrue(game.after("bridge setOwner 3 not-a-uuid").contains("-> false"), game.output());
        assertTrue(game.after("bridge setOwner 3 5f3c1a2e-0b7d-4c55-9a43-2c1f0e6d7a10").contains("-> true"));
        // A NaN coordinate is refused for a home position.
        assertTrue(game.after("bridge setHome 3 NaN 64 0").contains("-> false"), game.output());
        // Each remaining setter must accept valid values, including lower-case faction and
        // doctrine names.
        for (String setter : List.of("bridge setRanges 3 2 100 1000", "bridge setAllowedWeapons 3 cannon,coax",
                "bridge setMovementSpeedPolicy 3 2.0", "bridge setFriendlyFireProtection 3 false",
                "bridge setFaction 3 blue", "bridge setDoctrine 3 armor", "bridge setDebug 3 true")) {
            assertTrue(game.after(setter).contains("-> true"), setter + ": " + game.output());
        }
        // Disabling last sets the status back to mode OFF, whatever mode was set before.
        assertTrue(game.after("bridge status 3", 6).contains("-> enabled=false,mode=OFF"), game.output());
        assertTrue(game.after("bridge status 1").contains("-> NOT_A_SUPERBWARFARE_VEHICLE"), game.output());
        assertTrue(game.after("bridge setEnabled 1 true").contains("-> false"), game.output());
    }

    @Test
    void j34OldProfilesMigrateAtStart() throws Exception {
        // The old profiles sit in the lorvifen_warfare_vehicle config folder and are moved into
        // the shared lorvifen_warfare one. tank.json exists in both folders with different modes,
        // scout.json exists only in the old folder, and broken.json is not JSON.
        Path old = Files.createDirectories(runDir.resolve("config/lorvifen_warfare_vehicle/vehicle_ai/profiles"));
        Path shared = Files.createDirectories(runDir.resolve("config/lorvifen_warfare/vehicle_ai/profiles"));
        Files.writeString(old.resolve("tank.json"), "{\"policy\":{\"enabled\":true,\"mode\":\"GUARD\",\"guardRadius\":40}}");
        Files.writeString(old.resolve("scout.json"), "{}");
        Files.writeString(old.resolve("broken.json"), "not json");
        Files.writeString(shared.resolve("tank.json"), "{\"policy\":{\"enabled\":true,\"mode\":\"WANDER\"}}");

        String first = GameSession.run(runDir).startLog();
        // imported counts every profile written, so the renamed tank counts under both imported
        // and renamed. The renamed tank and scout make 2 imported, the tank makes 1 renamed, and
        // broken makes 1 rejected.
        assertTrue(first.contains("DWE profiles moved into DW config: imported=2, renamed=1, rejected=1"), first);
        assertTrue(first.contains("Rejected DWE profile import: ") && first.contains("broken.json"), first);
        assertTrue(Files.isRegularFile(shared.resolve("scout.json")));
        assertEquals("{\"policy\":{\"enabled\":true,\"mode\":\"WANDER\"}}", Files.readString(shared.resolve("tank.json")),
                "an existing profile is never replaced");
        Path renamed;
        try (Stream<Path> files = Files.list(shared)) {
            // The renamed copy takes the original name plus _dwe_ and 12 lower-case hex
            // characters.
            renamed = files.filter(file -> file.getFileName().toString().matches("tank_dwe_[0-9a-f]{12}\\.json"))
                    .findFirst().orElse(null);
        }
        assertNotNull(renamed, "the conflicting import is kept under another name");
        String imported = Files.readString(renamed);
        // The spaced JSON and the 40.0 show that the profile was parsed and written back out, not
        // copied byte for byte.
        assertTrue(imported.contains("\"mode\": \"GUARD\"") && imported.contains("\"guardRadius\": 40.0"), imported);
        try (Stream<Path> receipts = Files.list(runDir.resolve("config/lorvifen_warfare/vehicle_ai/.imports/dwe-profiles"))) {
            // There is one receipt per imported profile; the rejected file leaves none.
            assertEquals(2, receipts.count());
        }

        String second = GameSession.run(runDir).startLog();
        // The receipts keep both good profiles from being imported again. The broken file has no
        // receipt, so it is rejected on every start.
        assertTrue(second.contains("imported=0, renamed=0, rejected=1"), "receipts stop a second import: " + second);
    }

    @Test
    void j36StoppingTheServerInterruptsActiveOrders() throws Exception {
        // The order is issued and given 5 ticks. The script then ends, and the run's normal stop
        // comes while the support aircraft is still out.
        GameSession game = GameSession.run(runDir,
                "/dw tactical give @s light_bombardment",
                "look 0.5 64 20",
                "use 80",
                "tick 5",
                "entities");
        assertTrue(game.after("entities").contains("superbwarfare:a_10a"), "the order is running: " + game.output());
        assertTrue(game.output().contains("[Game] stopped"), game.output());
        // The tactical order ledger saved on stop is read back through class_2507.method_30613 and
        // checked as text.
        class_2487 saved = class_2507.method_30613(runDir.resolve("world/data/dwe_tactical_orders.dat"));
        String ledger = saved.toString();
        assertTrue(ledger.contains("light_bombardment") && ledger.contains("interrupted"),
                "the ledger marks the active order interrupted: " + ledger);
    }

    @Test
    void j37LogoutEndsTacticalSession() throws Exception {
        // The order item is held, not released, when the player logs out, and 80 ticks then pass.
        GameSession game = GameSession.run(runDir,
                "/dw tactical give @s light_bombardment",
                "look 0.5 64 20",
                "use 10 hold",
                "logout",
                "tick 80",
                "entities");
        assertTrue(game.after("logout").contains("logout: Player disconnected"), game.output());
        String after = game.after("tick 80") + game.after("entities");
        assertFalse(after.contains("DWE support spawned"), "the held order never fires: " + after);
        // An empty listing shows that nothing was spawned for the order.
        assertEquals("entities: 0\n", game.after("entities"), game.output());
        // Because of the &&, the file is read only if it exists. The check passes when the file is
        // absent or holds no light_bombardment order.
        assertFalse(Files.exists(runDir.resolve("world/data/dwe_tactical_orders.dat"))
                && class_2507.method_30613(runDir.resolve("world/data/dwe_tactical_orders.dat")).toString()
                        .contains("light_bombardment"), "no order reached the ledger");
    }
}
