/*
 * Checks the crew rules for vehicle AI on vehicles placed in a temporary world. It covers which
 * seat controls each weapon, whether a required NPC crew is present, when a vehicle counts as
 * autonomous or blocks player boarding, and when passengers may deploy. It also covers which exit
 * spots are safe and what happens to NPC crew when a vehicle is destroyed. Riders are put in
 * chosen seats through the seat helper, and stored state is cleared after each test.
 */
package net.lorvifen.warfare.vehicle.runtime;

import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCrewPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.VehiclePassengerDeployRules.*;
import static net.lorvifen.warfare.vehicle.runtime.VehiclePassengerExitSafety.*;
import static net.lorvifen.warfare.vehicle.runtime.VehicleCrewDestruction.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.nio.file.Path;
import java.util.List;

import net.lorvifen.warfare.vehicle.model.RecordCopy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrewRulesTest {
    /**
     * A destroyed vehicle is remembered, so a second beforeDestroy on it does nothing, and AI
     * state is stored per vehicle. Both are dropped here so one test's vehicles and gimmick
     * settings do not carry into the next.
     */
    @AfterEach
    void forgetHandledVehicles() {
        clear();
        SuperbVehicleAiStorage.reset();
    }

    /**
     * The transform name is what linkedWeaponSeatIndex reads as the mount. A direction of
     * passenger marks a weapon aimed by its seat's rider, which has no controller seat.
     */
    private static GunData mounted(String transform, String direction) {
        return new GunData(1, 1).set(GunProp.SHOOT_POS, new ShootPos(transform, List.of(new StringOrVec3(direction))));
    }

    /** Seats an entity in the given seat of the vehicle. */
    private static <T extends class_1297> T seat(StandInWorld stand, VehicleEntity vehicle, T rider, int seat) {
        // The rider is moved to the vehicle at ground height and added to the world before it is
        // seated.
        rider.method_5814(vehicle.method_23317(), class_1937.GROUND_TOP, vehicle.method_23321());
        stand.world.method_8649(rider);
        // The override returns the requested seat for any entity; it is reset to null right after
        // so it affects only this one seating.
        vehicle.setEntityIndexOverride(entity -> seat);
        assertTrue(rider.method_5873(vehicle, true));
        vehicle.setEntityIndexOverride(null);
        return rider;
    }

    /**
     * On m_1a_2 a weapon listed by a seat maps to that seat whatever its mount, so coax maps to 1
     * even with a Vehicle mount. An unlisted weapon maps by mount name, trimmed and compared
     * ignoring case: a Vehicle mount gives seat 0 and a weapon-station mount gives seat 2.
     */
    @Test
    void weaponsMapToTheSeatThatListsThemOrTheirMountsController(@TempDir Path run) {
        StandInWorld stand = new StandInWorld(run);
        // m_1a_2: seat 1 lists cannon and coax (turret controller), seat 2 lists MachineGun (weapon station).
        VehicleEntity tank = stand.vehicle("m_1a_2", 0, 0);
        assertEquals(1, linkedWeaponSeatIndex(tank, "coax", mounted("Vehicle", "Barrel")));
        assertEquals(2, linkedWeaponSeatIndex(tank, "MachineGun", null));
        assertEquals(2, linkedWeaponSeatIndex(tank, "extra", mounted("PassengerWeaponStation", "Barrel")));
        assertEquals(0, linkedWeaponSeatIndex(tank, "extra", mounted(" vehicle ", "Barrel")));
        // A body weapon aimed along the passenger's direction is a seat weapon: no controller seat.
        assertEquals(-1, linkedWeaponSeatIndex(tank, "extra", mounted("Vehicle", "passenger")));
        // lav_150 has no weapon station (-1).
        VehicleEntity carrier = stand.vehicle("lav_150", 20, 0);
        // A weapon-station mount on a vehicle without a weapon station gives -1, the same result
        // as a seat weapon.
        assertEquals(-1, linkedWeaponSeatIndex(carrier, "extra", mounted("WeaponStation", "Barrel")));

        // Crew requirement: ALWAYS (or none) passes; REQUIRE_NPC needs an NPC in the linked seat.
        var requireNpc = SuperbVehicleWeaponCrewRequirement.REQUIRE_NPC;
        // A null requirement passes even with nobody aboard, while REQUIRE_NPC fails on the empty
        // seat 2.
        assertTrue(weaponCrewSatisfied(tank, "MachineGun", null, null));
        assertFalse(weaponCrewSatisfied(tank, "MachineGun", null, requireNpc));
        // A rider that is not an EntityCustomNpc in the linked seat still does not satisfy
        // REQUIRE_NPC.
        seat(stand, tank, class_1299.field_6093.method_5883(stand.world), 2);
        assertFalse(weaponCrewSatisfied(tank, "MachineGun", null, requireNpc));
        seat(stand, tank, stand.npc(), 1);
        assertTrue(weaponCrewSatisfied(tank, "cannon", null, requireNpc));
        // A seat weapon has no linked seat, so REQUIRE_NPC fails for it even though an NPC is
        // aboard.
        assertFalse(weaponCrewSatisfied(tank, "extra", mounted("Vehicle", "passenger"), requireNpc));
    }

    /**
     * An unmanned vehicle and one with an NPC driver both count as autonomous.
     * isAutonomousCrewController is false here because the driver sits in the other vehicle.
     */
    @Test
    void autonomyNeedsNoControllerOrNpcCrewAtTheControls(@TempDir Path run) {
        StandInWorld stand = new StandInWorld(run);
        VehicleEntity empty = stand.vehicle("m_1a_2", 0, 0);
        assertTrue(hasAutonomousController(empty));
        VehicleEntity crewed = stand.vehicle("m_1a_2", 20, 0);
        EntityCustomNpc driver = seat(stand, crewed, stand.npc(), 0);
        assertTrue(hasAutonomousController(crewed));
        assertFalse(isAutonomousCrewController(empty, driver));

        // Boarding by players is refused only while the vehicle AI is on, and only when mounting.
        assertTrue(SuperbVehicleBoardingPolicy.blocksPlayerBoarding(true, true, true));
        assertFalse(SuperbVehicleBoardingPolicy.blocksPlayerBoarding(false, true, true));
        assertFalse(SuperbVehicleBoardingPolicy.blocksPlayerBoarding(true, true, false));
    }

    /**
     * transportSeat refuses seat 0 and seat 64, and refuses when its last flag is set. stopped
     * compares the squared speed with the square of the limit, inclusive, and fails when its last
     * flag is set, even at speed 0.
     */
    @Test
    void passengersDeployOnlyFromPlainSeatsOfAStoppedVehicle() {
        assertTrue(transportSeat(1, true, false, false, false, false));
        assertFalse(transportSeat(0, true, false, false, false, false));
        assertFalse(transportSeat(64, true, false, false, false, false));
        assertFalse(transportSeat(1, true, false, false, false, true));

        // Worked example: max speed 0.1 allows a squared speed up to 0.01.
        assertTrue(stopped(0.01, 0.1, true, false));
        assertFalse(stopped(0.0101, 0.1, true, false));
        assertFalse(stopped(0.0, 0.1, true, true));
    }

    /**
     * supportedDrop allows a drop of 0.5 but not 1.2 from the feet to the floor. A floor 0.0005
     * above the feet still counts as support.
     */
    @Test
    void exitSpotsMustBeNearSupportedClearAndSafe(@TempDir Path run) {
        // Worked examples: feet 64.0 over a floor at 63.5 pass, a floor at 62.8 fails.
        assertTrue(supportedDrop(64.0, 63.5));
        assertFalse(supportedDrop(64.0, 62.8));
        assertTrue(supportedDrop(64.0, 64.0005));

        StandInWorld stand = new StandInWorld(run);
        VehicleEntity tank = stand.vehicle("m_1a_2", 0.5, 0.5);
        EntityCustomNpc npc = seat(stand, tank, stand.npc(), 2);
        int ground = class_1937.GROUND_TOP;
        // Five blocks from the vehicle at ground level is the reference safe spot; each failing
        // case below changes one thing from it.
        assertTrue(safePosition(stand.world, tank, npc, new class_243(5.5, ground, 0.5)));
        // Inside the vehicle, floating two blocks up, or more than 32 blocks away.
        assertFalse(safePosition(stand.world, tank, npc, new class_243(0.5, ground, 0.5)));
        assertFalse(safePosition(stand.world, tank, npc, new class_243(5.5, ground + 2, 0.5)));
        assertFalse(safePosition(stand.world, tank, npc, new class_243(40.5, ground, 0.5)));
        // A block in the way, or water at the feet.
        stand.world.method_8501(new class_2338(5, ground, 0), class_2246.field_10340.method_9564());
        assertFalse(safePosition(stand.world, tank, npc, new class_243(5.5, ground, 0.5)));
        stand.world.method_8501(new class_2338(-5, ground, 0), class_2246.field_10382.method_9564());
        assertFalse(safePosition(stand.world, tank, npc, new class_243(-4.5, ground, 0.5)));

        class_243 exit = findExit(stand.world, tank, npc);
        assertNotNull(exit);
        assertTrue(safePosition(stand.world, tank, npc, exit));
        // The escape spot lies away from the threat, 12 blocks out when that is clear.
        class_243 escape = findEscape(stand.world, tank, npc, exit, exit.method_1031(-1, 0, 0));
        assertNotNull(escape);
        assertEquals(Math.floor(exit.field_1352 + 12) + 0.5, escape.field_1352, 1e-9);
    }

    /**
     * Advances the world by the given number of entity ticks; the protection windows below are
     * counted in these ticks.
     */
    private static void tick(StandInWorld stand, int ticks) {
        for (int i = 0; i < ticks; i++) stand.world.tickEntities();
    }

    /**
     * Three riders share the tank: two NPCs, and a non-NPC in seat 2 that stays aboard and is
     * never protected.
     */
    @Test
    void destroyedVehiclesEjectNpcCrewAndBrieflyShieldThem(@TempDir Path run) {
        StandInWorld stand = new StandInWorld(run);
        VehicleEntity tank = stand.vehicle("m_1a_2", 0.5, 0.5);
        EntityCustomNpc driver = seat(stand, tank, stand.npc(), 0);
        EntityCustomNpc gunner = seat(stand, tank, stand.npc(), 1);
        class_1309 pig = seat(stand, tank, class_1299.field_6093.method_5883(stand.world), 2);

        // A healthy vehicle keeps its crew.
        VehicleCrewDestruction.tick(tank);
        assertSame(tank, driver.method_5854());

        // beforeDestroy ejects the NPCs alive onto spots that safePosition accepts for this
        // vehicle.
        beforeDestroy(tank);
        for (EntityCustomNpc npc : List.of(driver, gunner)) {
            assertNull(npc.method_5854());
            assertTrue(npc.method_5805());
            assertTrue(safePosition(stand.world, tank, npc, npc.method_19538()));
        }
        // Only NPCs are ejected.
        assertSame(tank, pig.method_5854());

        // Each source is built from a type name and the entities given. Only damage caused by the
        // other rider goes unshielded at first.
        class_1282 explosion = new class_1282("vehicle_explosion", tank, tank);
        class_1282 generic = new class_1282("generic", tank, tank);
        class_1282 indirectCrash = new class_1282("air_crash", null, tank.getLastAttacker());
        assertTrue(protects(driver, explosion));
        assertTrue(protects(driver, generic));
        assertTrue(protects(driver, indirectCrash));
        assertFalse(protects(driver, new class_1282("generic", pig, pig)));
        assertFalse(protects(pig, explosion));
        // After 3 ticks only the vehicle's own explosion and crash damage are cancelled...
        tick(stand, 4);
        assertTrue(protects(driver, explosion));
        assertFalse(protects(driver, generic));
        assertFalse(protects(driver, indirectCrash));
        // ...and after 40 ticks nothing is.
        tick(stand, 40);
        assertFalse(protects(driver, explosion));

        // Under DIE the ejected NPCs are killed; a second call does nothing more.
        VehicleEntity doomed = stand.vehicle("m_1a_2", 40.5, 0.5);
        // RecordCopy changes only crewDestruction, to DIE, on the default gimmick policy stored
        // for this vehicle; the other gimmick settings stay at their defaults.
        SuperbVehicleAiStorage.get(doomed).gimmicks = RecordCopy.with(SuperbVehicleGimmickPolicy.defaults(),
                "crewDestruction", "DIE");
        EntityCustomNpc crew = seat(stand, doomed, stand.npc(), 0);
        beforeDestroy(doomed);
        assertNull(crew.method_5854());
        assertFalse(crew.method_5805());
        // doomed is already handled, so the second beforeDestroy leaves this newly seated NPC
        // aboard. forgetHandledVehicles clears that record between tests.
        EntityCustomNpc late = seat(stand, doomed, stand.npc(), 1);
        beforeDestroy(doomed);
        assertSame(doomed, late.method_5854());
    }
}
