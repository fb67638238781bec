/*
 * Each test drives a game through a script of commands and then checks listings, chat and HUD
 * output. j8 uses the tactical order item against a far point, a wall and open ground. j9j10 and
 * j12 cover capture, release and boarding rules for AI-driven and support vehicles. j22 runs six
 * separate worlds in one test, each in its own subfolder of the temporary directory, for movement,
 * combat, factions and hearing.
 */
package net.lorvifen.warfare.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-world jobs J8 (tactical order item), J9-J10 (soulstone), J12 (mounting) and J22 (vehicle AI, factions). */
class WorldJobsTest {
    /** The radio reticle cell drawn by the tactical HUD: its u is the HUD mode times 32. */
    private static final String RETICLE = "texture lorvifen_warfare_vehicle:textures/gui/tactical/radio_reticle.png";

    /**
     * A new directory is made for each test. j22 resolves named subfolders under it so that its
     * worlds share no state.
     */
    @TempDir
    Path runDir;

    /**
     * Returns the first row of a type in listing order, so with two of a type the earlier one
     * wins. If there is none, the AssertionError carries the whole listing.
     */
    private static GameSession.Row first(List<GameSession.Row> rows, String type) {
        return rows.stream().filter(row -> row.type().equals(type)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type + " in " + rows));
    }

    @Test
    void j8TacticalOrderItem() throws Exception {
        // Two orders are given, and a zombie stands at 2 64 20. The first use aims out at z 300,
        // beyond range. Next, two stone blocks at z 10 stand between the player and the aim point
        // at z 20.5. The third use, with the wall removed, issues the order. The last use, after
        // 700 ticks, runs into the cooldown.
        GameSession game = GameSession.run(runDir,
                "/dw tactical give @s light_bombardment ww2_radio 2",
                "/summon minecraft:zombie 2 64 20",
                "look 0.5 64 300",
                "use 21",
                "hud",
                "/setblock 0 64 10 stone",
                "/setblock 0 65 10 stone",
                "look 0.5 64 20.5",
                "tick 1",
                "use 21",
                "/setblock 0 64 10 air",
                "/setblock 0 65 10 air",
                "tick 1",
                "use 21",
                "tick 1",
                "hud",
                "entities",
                "tick 700",
                "entities",
                "use 1");
        String far = game.after("use 21", 0);
        assertTrue(far.contains("Tactical request failed: No target in range."), far);
        // By the reticle's rule u = mode × 32, so u 128 is HUD mode 4, shown for the failed
        // request.
        assertTrue(game.after("hud", 0).contains(RETICLE + " at (821,365) uv (128,0)"), "error flash: " + game);
        // a wall in the way: the view ray meets its side, not the ground behind it ("tick 1" between two uses
        // lets the HUD see the button go up, as in the game)
        String walled = game.after("use 21", 1);
        assertTrue(walled.contains("Tactical request failed: Aim at the top of the ground."), walled);

        String issued = game.after("use 21", 2);
        assertFalse(issued.contains("Tactical request failed"), issued);
        // Here u 96 is HUD mode 3, shown when the order goes out.
        assertTrue(game.after("hud", 1).contains(RETICLE + " at (821,365) uv (96,0)"), "cast flash: " + game);
        List<GameSession.Row> listing = GameSession.rows(game.after("entities"));
        GameSession.Row aircraft = first(listing, "superbwarfare:a_10a");
        assertTrue(aircraft.y() > 150, "support aircraft flies in: " + aircraft);
        // Slot 0 now holds 1 of the 2 orders given.
        assertTrue(first(listing, "minecraft:player").rest().contains("[0: 1 tactical_order"),
                "one order consumed: " + game.after("entities"));
        assertTrue(game.output().contains("DWE support released:"), game.output());
        // Listing 1 comes after 700 ticks, time for the aircraft to bomb the zombie standing at
        // the aim point.
        assertFalse(GameSession.zombieUnhurt(game.after("entities", 1)), "the bomb lands on the aimed point: " + game);

        String again = game.after("use 1");
        assertTrue(again.contains("Tactical request failed: This order is cooling down."), again);
    }

    @Test
    void j9j10SoulstoneCaptureAndRelease() throws Exception {
        // Tanks #3 and #4 are summoned. #3 is set to guard, captured with the empty stone, and
        // released from slot 1 onto block 10 63 10. Later #4 is used once with slot 2 selected and
        // again with slot 0. The support aircraft from bombard becomes #7.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 6 64 0",
                "/summon superbwarfare:m_1a_2 -6 64 0",
                "look 6.5 65 0.5",
                "/dw vehicle_ai guard",
                "/give @s customnpcs:npcsoulstoneempty",
                "use entity 3",
                "entities",
                "slot 1",
                "use block 10 63 10",
                "entities",
                "look 11 65 11",
                "/dw vehicle_ai status",
                "slot 2",
                "use entity 4",
                "slot 0",
                "use entity 4",
                "entities",
                "/dw bombard 0 64 40 a_10a mk_82",
                "use entity 7");
        String captured = game.after("use entity 3");
        assertTrue(captured.contains("Captured M1A2 in the soulstone"), captured);
        List<GameSession.Row> afterCapture = GameSession.rows(game.after("entities", 0));
        assertEquals(0, afterCapture.stream().filter(row -> row.id() == 3).count(), "vehicle gone: " + afterCapture);
        assertTrue(first(afterCapture, "minecraft:player").rest().contains("[1: 1 npcsoulstonefilled"),
                "filled stone given: " + afterCapture);

        String released = game.after("use block 10 63 10");
        assertTrue(released.contains("Released M1A2 from the soulstone"), released);
        List<GameSession.Row> afterRelease = GameSession.rows(game.after("entities", 1));
        // The released vehicle is a new entity, so its id is above #4.
        GameSession.Row vehicle = afterRelease.stream().filter(row -> row.type().equals("superbwarfare:m_1a_2") && row.id() > 4)
                .findFirst().orElseThrow(() -> new AssertionError("not released: " + afterRelease));
        // Clicking block 10 63 10 must put the vehicle within 4 blocks of that block's centre,
        // 10.5, 10.5, and standing on top at y 64 or above.
        assertTrue(Math.abs(vehicle.x() - 10.5) < 4 && Math.abs(vehicle.z() - 10.5) < 4 && vehicle.y() >= 64,
                "released next to the clicked block: " + vehicle);
        String status = game.after("/dw vehicle_ai status");
        // The guard setting made before capture comes back with the released vehicle and reads as
        // STATIONARY.
        assertTrue(status.contains("vehicle #" + vehicle.id() + " enabled=true mode=STATIONARY"), status);

        // The second use on #4 is the capture attempt, which is refused while #4 carries someone.
        String refused = game.after("use entity 4", 1);
        assertTrue(refused.contains("Remove the passengers first."), refused);
        List<GameSession.Row> end = GameSession.rows(game.after("entities", 2));
        assertTrue(end.stream().anyMatch(row -> row.id() == 4), "the occupied vehicle stays: " + end);
        // The bombard output names the new aircraft's id, which the next use then targets.
        assertTrue(game.after("/dw bombard 0 64 40 a_10a mk_82").contains("entity=7 "), game.output());
        assertTrue(game.after("use entity 7").contains("A support vehicle cannot be captured."), game.after("use entity 7"));
    }

    @Test
    void j12MountGating() throws Exception {
        // Tank #3 is put on guard, and the player uses it around AI changes. Boarding is refused
        // while the AI drives, succeeds once the AI is disabled, and the rider is thrown off when
        // guard is set again. The aircraft from bombard becomes #4.
        GameSession game = GameSession.run(runDir,
                "/summon superbwarfare:m_1a_2 6 64 0",
                "look 6.5 65 0.5",
                "/dw vehicle_ai guard",
                "use entity 3",
                "entities",
                "/dw vehicle_ai disable",
                "use entity 3",
                "entities",
                "look 6.5 65 0.5",
                "/dw vehicle_ai guard",
                "tick 2",
                "entities",
                "/dw bombard 0 64 40 a_10a mk_82",
                "use entity 4",
                "entities");
        String blocked = game.after("use entity 3", 0);
        // The refusal is sent to the player's action bar.
        assertTrue(blocked.contains("[actionbar Player] The AI is driving this vehicle."), blocked);
        assertFalse(first(GameSession.rows(game.after("entities", 0)), "minecraft:player").rest().contains("riding"));
        assertTrue(first(GameSession.rows(game.after("entities", 1)), "minecraft:player").rest().contains("riding #3"),
                "boards once the AI is off: " + game.after("entities", 1));
        assertFalse(first(GameSession.rows(game.after("entities", 2)), "minecraft:player").rest().contains("riding"),
                "ejected when the AI takes over: " + game.after("entities", 2));
        String support = game.after("use entity 4");
        // The support aircraft turns the player away silently, with no action bar message and no
        // boarding.
        assertFalse(support.contains("actionbar"), support);
        assertFalse(first(GameSession.rows(game.after("entities", 3)), "minecraft:player").rest().contains("riding"),
                "a support aircraft takes no one: " + game.after("entities", 3));
    }

    @Test
    void j22VehicleAi() throws Exception {
        // Tank #3 patrols from x -12, tank #4 guards at x 12, and helicopter #5 and A-10 #6 are
        // enabled. The helicopter is sent to where the player first stands. The player then moves
        // to 0.5 64 20.5 and #4 is sent there. After 300 ticks #4 is told to return home and gets
        // 300 more.
        GameSession moving = GameSession.run(runDir.resolve("moving"),
                "/summon superbwarfare:m_1a_2 -12 64 0",
                "look entity 3",
                "/dw vehicle_ai enable",
                "/summon superbwarfare:m_1a_2 12 64 0",
                "look entity 4",
                "/dw vehicle_ai guard",
                "/summon superbwarfare:ah_6 8 64 -20",
                "look entity 5",
                "/dw vehicle_ai enable",
                "/summon superbwarfare:a_10a -10 64 -20",
                "look entity 6",
                "/dw vehicle_ai enable",
                "tick 10",
                "look entity 5",
                "/dw vehicle_ai status",
                "/dw vehicle_ai move_to_me",
                "/tp 0.5 64 20.5",
                "look entity 4",
                "/dw vehicle_ai move_to_me",
                "tick 300",
                "entities",
                "look entity 4",
                "/dw vehicle_ai return_home",
                "tick 300",
                "entities",
                "look entity 4",
                "/dw vehicle_ai status",
                "bridge status 5");
        // Enabling a ground vehicle with no mode picks AREA_PATROL.
        assertTrue(moving.after("/dw vehicle_ai enable", 0).contains("vehicle #3 enabled AREA_PATROL"),
                moving.output());
        assertTrue(moving.after("/dw vehicle_ai move_to_me", 1).contains("vehicle #4 set MOVE_TO destination"),
                moving.output());
        // This is the listing taken after the first 300 ticks.
        List<GameSession.Row> there = GameSession.rows(moving.after("entities", 0));
        // its patrol legs run through home, so one of the two listings finds it away
        assertTrue(java.util.stream.IntStream.of(0, 1).mapToObj(i -> GameSession.rows(moving.after("entities", i)))
                .flatMap(List::stream).anyMatch(row -> row.id() == 3 && Math.hypot(row.x() + 11.5, row.z() - 0.5) > 3),
                "patrols away from home: " + moving.output());
        GameSession.Row sent = there.stream().filter(row -> row.id() == 4).findFirst().orElseThrow();
        // #4 must end within 6 blocks of where the player stood when move_to_me was given to it.
        assertTrue(Math.hypot(sent.x() - 0.5, sent.z() - 20.5) < 6, "drove to the operator: " + sent);
        GameSession.Row helicopter = first(there, "superbwarfare:ah_6");
        // The helicopter was summoned at 8 64 -20, so its home centre is 8.5, -19.5. Being above y
        // 70 and more than 3 blocks away means it lifted off and left.
        assertTrue(helicopter.y() > 70 && Math.hypot(helicopter.x() - 8.5, helicopter.z() + 19.5) > 3,
                "the helicopter took off and flies: " + helicopter);
        GameSession.Row aircraft = first(there, "superbwarfare:a_10a");
        // The A-10 was summoned at -10 64 -20, so its home centre is -9.5, -19.5. It must be
        // airborne but still within 160 blocks of home.
        assertTrue(aircraft.y() > 75 && Math.hypot(aircraft.x() + 9.5, aircraft.z() + 19.5) < 160,
                "the aircraft took off and turns back toward home: " + aircraft);
        GameSession.Row later = first(GameSession.rows(moving.after("entities", 1)), "superbwarfare:a_10a");
        // Between the two listings, 300 ticks apart, it moved more than 20 blocks and stayed
        // within 160 blocks of home.
        assertTrue(Math.hypot(later.x() + 9.5, later.z() + 19.5) < 160 && Math.hypot(later.x() - aircraft.x(), later.z() - aircraft.z()) > 20,
                "and keeps flying its rounds: " + later);
        String flying = moving.after("/dw vehicle_ai status", 0);
        // This is the helicopter's status, taken 10 ticks after it was enabled.
        assertTrue(flying.matches("(?s).*vehicle #5 enabled=true mode=AREA_PATROL target=null .* input=4 .*"),
                "the helicopter's navigator asks for lift: " + flying);
        assertTrue(moving.after("/dw vehicle_ai return_home").contains("vehicle #4 set RETURN_HOME mode"),
                moving.output());
        GameSession.Row home = GameSession.rows(moving.after("entities", 1)).stream().filter(row -> row.id() == 4).findFirst().orElseThrow();
        // Tank #4 started at 12.5, 0.5, and after return_home it must be within 5 blocks of there.
        assertTrue(Math.hypot(home.x() - 12.5, home.z() - 0.5) < 5, "came back home: " + home);
        assertFalse(moving.after("bridge status 5").contains("mode=MOVE_TO"), "the helicopter arrived: " + moving.output());
        String back = moving.after("/dw vehicle_ai status", 1);
        // on arrival it goes back to its guard mode; the planner's time budget decides whether it is there yet
        assertTrue(back.matches("(?s).*vehicle #4 enabled=true mode=(RETURN_HOME|STATIONARY) .* input=\\d+ .*"), back);

        // Tank #3 guards at 12 64 0 with a zombie at 32 64 25, off to its side. It gets 20 ticks
        // to aim and then 60 more to fire.
        GameSession fighting = GameSession.run(runDir.resolve("fighting"),
                "/summon superbwarfare:m_1a_2 12 64 0",
                "look entity 3",
                "/dw vehicle_ai guard",
                "/summon minecraft:zombie 32 64 25",
                "tick 20",
                "entities",
                "look entity 3",
                "/dw vehicle_ai status",
                "tick 60",
                "entities");
        GameSession.Row aiming = GameSession.rows(fighting.after("entities", 0)).stream().filter(row -> row.id() == 3).findFirst()
                .orElseThrow();
        // Takes the number between "turret " and the slash in the row, which must be below -20.
        Matcher turret = Pattern.compile("turret (-?[\\d.]+)/").matcher(aiming.rest());
        assertTrue(turret.find() && Double.parseDouble(turret.group(1)) < -20, "turns the turret: " + aiming);
        String status = fighting.after("/dw vehicle_ai status");
        // The target is a 36-character UUID, and the chosen weapon is the cannon.
        assertTrue(status.matches("(?s).*vehicle #3 enabled=true mode=STATIONARY target=[0-9a-f-]{36} .*"
                + "weapon=cannon .* input=\\d+ .*"), status);
        assertFalse(GameSession.zombieUnhurt(fighting.after("entities", 1)), "the zombie was shot: " + fighting);

        // a hovering helicopter pitches its nose down onto a target on the ground and fires its fixed gun
        GameSession hovering = GameSession.run(runDir.resolve("hovering"),
                "/summon superbwarfare:ah_6 8 64 -10",
                "look entity 3",
                "/dw vehicle_ai guard",
                "tick 150",
                "/summon minecraft:zombie 8 64 34",
                "tick 200",
                "entities");
        // The helicopter gets 150 ticks to hover before the zombie appears 44 blocks away along z,
        // then 200 ticks to shoot it.
        assertFalse(GameSession.zombieUnhurt(hovering.after("entities")), "the helicopter shot the zombie: " + hovering);

        // an A-10 guarding its home makes gun runs on a zombie there; a helicopter backs up to a point behind its nose
        GameSession attacking = GameSession.run(runDir.resolve("attacking"),
                "/summon superbwarfare:a_10a 10 64 0",
                "look entity 3",
                "/dw vehicle_ai enable",
                "/summon minecraft:zombie 31 64 0",
                "/summon superbwarfare:ah_6 12 64 -100",
                "/tp 12 64 -90",
                "look entity 5",
                "/dw vehicle_ai guard",
                "tick 100",
                "/tp 2 64 -114",
                "look entity 5",
                "/dw vehicle_ai move_to_me",
                "tick 600",
                "bridge status 5",
                "tick 2300",
                "entities");
        // A-10 #3 is enabled with zombie #4 about 21 blocks from it, and helicopter #5 guards.
        // After 100 ticks the player moves to 2 64 -114 and sends #5 there. The zombie must be
        // hurt after about 3000 ticks in all.
        assertFalse(GameSession.zombieUnhurt(attacking.after("entities")), "the aircraft shot the zombie: " + attacking);
        // The helicopter reached the player's point within 600 ticks and then settled back to
        // STATIONARY.
        assertTrue(attacking.after("bridge status 5").contains("mode=STATIONARY"), "the helicopter arrived: " + attacking);

        // with factions, the NPC of a hostile faction is engaged and the one of a friendly faction spared
        Files.writeString(Files.createDirectories(runDir.resolve("factions/config/lorvifen_warfare")).resolve("factions.txt"),
                "faction 1 Blue\nfaction 2 Red\nfaction 3 Green\nhostile 1 2\nfriendly 1 3\n");
        // The factions file is written under the factions subfolder because this world runs there.
        // Tank #3 is Blue. NPC #4 at 32 64 25 is Red, which is hostile to Blue, and NPC #5 at -8
        // 64 25 is Green, which is friendly to Blue.
        GameSession sides = GameSession.run(runDir.resolve("factions"),
                "/summon superbwarfare:m_1a_2 12 64 0",
                "look entity 3",
                "/dw vehicle_ai guard",
                "bridge setFaction 3 Blue",
                "/summon customnpcs:customnpc 32 64 25",
                "/summon customnpcs:customnpc -8 64 25",
                "npc 4 faction=Red",
                "npc 5 faction=Green",
                "tick 80",
                "entities");
        List<GameSession.Row> standing = GameSession.rows(sides.after("entities"));
        // Full health of 20.0/20.0 on #4 would mean it was never shot.
        assertTrue(standing.stream().noneMatch(row -> row.id() == 4 && row.rest().contains("health 20.0/20.0")),
                "the hostile NPC was shot: " + standing);
        assertTrue(standing.stream().anyMatch(row -> row.id() == 5 && row.rest().contains("health 20.0/20.0")),
                "the friendly NPC was spared: " + standing);

        // a zombie behind the turret is not seen, but a gunshot it makes there is heard
        GameSession hearing = GameSession.run(runDir.resolve("hearing"),
                "/summon superbwarfare:m_1a_2 12 64 0",
                "look entity 3",
                "/dw vehicle_ai guard",
                "/summon minecraft:zombie 12 64 -30",
                "tick 40",
                "bridge status 3",
                "hear gunshot 4 12 64 -30",
                "tick 20",
                "bridge status 3");
        // The zombie 30 blocks behind the tank is not targeted after 40 ticks.
        assertTrue(hearing.after("bridge status 3", 0).contains("target=null"), hearing.output());
        // After a gunshot from #4 is reported at the zombie's position, the tank holds a UUID
        // target.
        assertTrue(hearing.after("bridge status 3", 1).matches("(?s).*target=[0-9a-f-]{36},.*"), hearing.output());
    }
}
