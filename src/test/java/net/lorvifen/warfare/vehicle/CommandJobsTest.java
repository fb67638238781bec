/*
 * Runs each operator command end to end. Every test starts the game in its own temporary run
 * directory through GameSession.run with a fixed list of console lines. It then reads the text
 * printed after a line's echo with after(line, n), where n counts repeats of the same line from 0,
 * and parses entities listings into rows.
 */
package net.lorvifen.warfare.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator command jobs J1-J7, driven through the game console. */
class CommandJobsTest {

    /**
     * JUnit gives each test a fresh directory, so configuration written in one test, as in the NPC
     * test, never reaches another.
     */
    @TempDir
    Path runDir;

    private static long count(List<GameSession.Row> rows, String type) {
        return rows.stream().filter(row -> row.type().equals(type)).count();
    }

    @Test
    void j1BombardPoint() throws Exception {
        // The zombie stands on the bombard target; listings are taken before any tick, after 20
        // ticks, and after 620 ticks in total.
        GameSession game = GameSession.run(runDir,
                "/summon minecraft:zombie 0 64 40",
                "/dw bombard 0 64 40 a_10a mk_82",
                "entities",
                "tick 20",
                "entities",
                "tick 600",
                "entities");
        String command = game.after("/dw bombard 0 64 40 a_10a mk_82");
        assertTrue(command.contains("DWE support spawned: aircraft=superbwarfare:a_10a"), command);
        // A point strike is scheduled with no delay, unlike the area order's 20 ticks.
        assertTrue(command.contains("Gimmick scheduled in 0 ticks"), command);
        // Searched in the whole output, since the release may print during either tick line.
        String drops = game.output();
        assertTrue(drops.contains("DWE support released:") && drops.contains("weapon=mk_82"), drops);
        List<GameSession.Row> flying = GameSession.rows(game.after("entities", 1));
        assertEquals(1, count(flying, "superbwarfare:a_10a"), game.after("entities", 1));
        GameSession.Row aircraft = flying.stream().filter(row -> row.type().equals("superbwarfare:a_10a")).findFirst().get();
        assertTrue(aircraft.y() > 100, "flies high: " + aircraft);
        assertEquals(0, count(GameSession.rows(game.after("entities", 2)), "superbwarfare:a_10a"), "the aircraft left");
        // False means no zombie row shows 20.0/20.0 health, so the zombie was hurt or is gone.
        assertFalse(GameSession.zombieUnhurt(game.after("entities", 2)), "the bombs land on the aimed point: " + game);
    }

    @Test
    void j1BombardArea() throws Exception {
        // The zombie stands 16 blocks off the area centre along x; the trailing 20 is the delay
        // echoed as scheduled ticks.
        GameSession game = GameSession.run(runDir,
                "/summon minecraft:zombie 16 64 60",
                "/dw bombard area 0 64 60 32 a_10a mk_82 20",
                "entities",
                "tick 60",
                "entities",
                "tick 900",
                "entities");
        String command = game.after("/dw bombard area 0 64 60 32 a_10a mk_82 20");
        assertTrue(command.contains("Gimmick scheduled in 20 ticks"), command);
        // The first listing comes before any tick line, yet at least one aircraft must already be
        // listed.
        long spawned = count(GameSession.rows(game.after("entities", 0)), "superbwarfare:a_10a");
        assertTrue(spawned >= 1, game.after("entities", 0));
        // Here the release must print within the 60 ticks of the first tick line.
        String bombing = game.after("tick 60");
        assertTrue(bombing.contains("DWE support released:") && bombing.contains("weapon=mk_82"), bombing);
        assertEquals(0, count(GameSession.rows(game.after("entities", 2)), "superbwarfare:a_10a"), game.after("entities", 2));
        assertFalse(GameSession.zombieUnhurt(game.after("entities", 2)), "the bombs land in the square: " + game);
    }

    @Test
    void j2CallGimmicksSpawnsItsVehicles() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw callgimmicks sample_t90a_three_tanks",
                "sleep 300",
                "tick 5",
                "tick 100",
                "entities");
        assertTrue(game.output().contains("Started gimmick sample_t90a_three_tanks"), game.output());
        // The sample gimmick must leave exactly three superbwarfare:t_90a rows.
        assertEquals(3, count(GameSession.rows(game.after("entities")), "superbwarfare:t_90a"), game.after("entities"));
    }

    @Test
    void j2NpcMoveStepsTakeManagedNpcsOfAFactionAndCloneThem() throws Exception {
        Path config = runDir.resolve("config/lorvifen_warfare");
        Files.createDirectories(config.resolve("vehicle_ai/gimmicks"));
        // Two factions, 1 Blue and 2 Red, plus a hostile line for 1 and 2.
        Files.writeString(config.resolve("factions.txt"), "faction 1 Blue\nfaction 2 Red\nhostile 1 2\n");
        // Format arguments in order are id suffix, source, clone template, start x, destination x
        // and faction; each step moves two NPCs at speed 1.
        String step = "{\"id\":\"00000000-0000-4000-8000-00000000000%d\",\"at_tick\":0,\"type\":\"npc_move\","
                + "\"npc_move\":{\"source\":\"%s\",\"clone\":\"%s\",\"count\":2,\"start\":[%s,64,5],"
                + "\"destination\":[%s,64,25],\"radius\":4,\"spacing\":2,\"speed\":1,\"faction\":\"%s\"}}";
        // Step 1 takes NPCs from an area with no clone, at x 5, into faction 2; step 2 clones
        // npc/red at x -5 into faction 1.
        Files.writeString(config.resolve("vehicle_ai/gimmicks/npcs.json"),
                "{\"schema\":\"lorvifen.warfare.gimmicks.v6\",\"title\":\"NPCs\",\"origin\":[0,64,0],\"steps\":["
                + String.format(step, 1, "area", "", 5, 5, 2) + ","
                + String.format(step, 2, "clone", "npc/red", -5, -5, 1) + "]}");
        // The summoned NPCs are addressed as #3 and #4; only #3 is made managed, given faction Red
        // and saved as clone template red.
        GameSession game = GameSession.run(runDir,
                "/summon customnpcs:customnpc 5 64 5",
                "/summon customnpcs:customnpc 6 64 6",
                "npc 3 tacznpcfire.taczFireNpc=true faction=Red",
                "clone save 3 red",
                "sleep 300",
                "tick 2",
                "/dw callgimmicks npcs",
                "sleep 300",
                "tick 5",
                "npc 5");
        String moved = game.after("tick 5");
        // #4 is neither managed nor Red; the clones of #3 join faction 1
        assertTrue(moved.contains("NPC movement: 1 / area") && moved.contains("NPC movement: 2 / npc/red"), moved);
        // Entity #5 is expected to be one of the clones, now managed and in faction 1 only.
        assertTrue(game.after("npc 5").contains("managed=true factions=[1]"), game.output());
    }

    @Test
    void j3TacticalReload() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw tactical reload",
                "sleep 300",
                "tick 2");
        // Both sections are joined because the reload message may print right after the command or
        // during the ticks.
        String reloaded = game.after("/dw tactical reload") + game.after("tick 2");
        assertTrue(reloaded.contains("Tactical orders reloaded: 4 / 4"), reloaded);
    }

    @Test
    void j4TacticalCooldownReset() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw tactical cooldown reset Player",
                "/dw tactical cooldown reset Player light_bombardment",
                "/dw tactical cooldown reset Player Bad!");
        // A fresh run has no cooldowns, so both valid resets report 0 cleared.
        assertTrue(game.after("/dw tactical cooldown reset Player")
                .contains("Reset all tactical cooldowns of Player (0 cleared)"), game.output());
        assertTrue(game.after("/dw tactical cooldown reset Player light_bombardment")
                .contains("Reset tactical cooldowns of Player (0 cleared) in group light_bombardment"), game.output());
        // A group name containing "!" gets no reset message at all.
        assertFalse(game.after("/dw tactical cooldown reset Player Bad!").contains("Reset"), game.output());
    }

    @Test
    void j5TacticalEditorOpensTheOrderScreen() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw tactical editor",
                "sleep 300",
                "tick 3",
                "screen");
        // noRawKey throws on any untranslated key, so the dump must be fully translated before the
        // order names are checked.
        String screen = GameSession.noRawKey(game.after("screen"));
        assertTrue(screen.contains("screen: net.lorvifen.warfare.vehicle.client.TacticalOrderScreen"), screen);
        assertTrue(screen.contains("light_bombardment"), screen);
        assertTrue(screen.contains("tank_reinforcement"), screen);
    }

    @Test
    void j6TacticalGivePutsTheItemInTheInventory() throws Exception {
        GameSession game = GameSession.run(runDir,
                "/dw tactical give @s light_bombardment",
                "/dw tactical give Player tank_reinforcement rugged_tablet 3",
                "entities");
        assertTrue(game.after("/dw tactical give @s light_bombardment")
                .contains("Gave tactical order light_bombardment x1 to 1 players"), game.output());
        // The player's row must show both stacks: the single order and the three given with
        // rugged_tablet.
        String player = game.after("entities").lines().filter(line -> line.contains("minecraft:player"))
                .findFirst().orElseThrow();
        assertTrue(player.contains("1 tactical_order"), player);
        assertTrue(player.contains("3 tactical_order"), player);
    }

    @Test
    void j7VehicleAiOrdersByLooking() throws Exception {
        // The look line aims just above the tank at 20 64 0; the id checks below show the
        // vehicle_ai commands act on that tank.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 20 64 0",
                "entities",
                "look 20 65 0",
                "/dw vehicle_ai enable",
                "/dw vehicle_ai move_to_me",
                "/dw vehicle_ai status",
                "tick 100",
                "entities",
                "tick 200",
                "bridge status 3");
        GameSession.Row tank = GameSession.rows(game.after("entities", 0)).stream()
                .filter(row -> row.type().equals("superbwarfare:m_1a_2")).findFirst().orElseThrow();
        String id = "vehicle #" + tank.id();
        assertTrue(game.after("/dw vehicle_ai enable").contains(id + " enabled"), game.output());
        assertTrue(game.after("/dw vehicle_ai move_to_me").contains(id + " set MOVE_TO"), game.output());
        String status = game.after("/dw vehicle_ai status");
        assertTrue(status.contains(id + " enabled=true mode=MOVE_TO"), status);
        GameSession.Row moved = GameSession.rows(game.after("entities", 1)).stream().filter(row -> row.id() == tank.id()).findFirst()
                .orElseThrow();
        // After 100 ticks the tank's x must have dropped by more than one block from its start.
        assertTrue(moved.x() < tank.x() - 1.0, String.format(Locale.ROOT, "drove toward the player: %s -> %s",
                tank, moved));
        // Once MOVE_TO is gone from the status after 200 more ticks, the tank counts as arrived.
        assertFalse(game.after("bridge status 3").contains("mode=MOVE_TO"), "arrived: " + game.after("bridge status 3"));
    }
}
