/*
 * Checks the vehicle AI ammunition rules: how a policy is picked for each weapon by scope, when a
 * policy snapshot counts as changed, and how capacity and policy bounds are derived. It also
 * checks how maintain drives reloads on a tank in a temporary world. The reload tests set the
 * policy and the live reserve counter on an enabled state, empty a weapon, and call maintain at
 * chosen game ticks. They read the outcome from gateStatus, the weapon's ammo and the reserve
 * counter.
 */
package net.lorvifen.warfare.vehicle.runtime;

import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAmmoController.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAmmoStoragePolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAmmoPolicyResolver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmmoRulesTest {
    /**
     * LIMITED policy with the second component at 0, the value the constructor clamps negative
     * input to.
     */
    private static SuperbVehicleAmmoPolicy limited(int reserve, int reloadTicks) {
        return new SuperbVehicleAmmoPolicy("LIMITED", 0, reserve, reloadTicks);
    }

    /**
     * Scope is matched ignoring case, and weapon names are trimmed before matching. A null entry
     * in the list is tolerated, and lookup(...).forWeapon and resolve are expected to pick the
     * same policy.
     */
    @Test
    void perWeaponPoliciesApplyOnlyInPerWeaponScopeAndTheFirstEntryWins() {
        SuperbVehicleAmmoPolicy global = limited(50, 20);
        SuperbVehicleAmmoPolicy first = limited(10, 30);
        SuperbVehicleAmmoPolicy second = limited(99, 99);
        // Arrays.asList is used because List.of rejects null elements, and the null entry is part
        // of what is tested.
        List<SuperbVehicleWeaponAmmoPolicy> perWeapon = Arrays.asList(
                new SuperbVehicleWeaponAmmoPolicy(" cannon ", first), null,
                new SuperbVehicleWeaponAmmoPolicy("cannon", second));

        var lookup = lookup("per_weapon", global, perWeapon);
        assertSame(first, lookup.forWeapon("cannon"));
        assertSame(global, lookup.forWeapon("coax"));
        assertSame(first, resolve("PER_WEAPON", global, perWeapon, "cannon"));
        // GLOBAL, or an unknown scope, ignores the per-weapon list.
        assertSame(global, lookup("GLOBAL", global, perWeapon).forWeapon("cannon"));
        assertSame(global, resolve("bogus", global, perWeapon, "cannon"));
        // Without a global policy the defaults (infinite) apply.
        assertTrue(lookup("PER_WEAPON", null, List.of()).forWeapon("x").infinite());
    }

    /**
     * matches compares the global policy and each list element by identity, not by equals, but it
     * does not compare the list object: a new ArrayList holding the same elements still matches.
     */
    @Test
    void snapshotNoticesReplacedPoliciesByIdentity() {
        SuperbVehicleAmmoPolicy global = limited(50, 20);
        SuperbVehicleWeaponAmmoPolicy cannon = new SuperbVehicleWeaponAmmoPolicy("cannon", limited(10, 30));
        List<SuperbVehicleWeaponAmmoPolicy> list = new ArrayList<>(List.of(cannon));
        var snapshot = new SuperbVehicleAmmoPolicyResolver.Snapshot("PER_WEAPON", global, list);
        assertTrue(snapshot.matches("PER_WEAPON", global, new ArrayList<>(List.of(cannon))));
        // An equal but new element, a new global or an added element are changes.
        assertFalse(snapshot.matches("PER_WEAPON", global,
                List.of(new SuperbVehicleWeaponAmmoPolicy("cannon", limited(10, 30)))));
        assertFalse(snapshot.matches("PER_WEAPON", limited(50, 20), list));
        // Adding the same element again changes only the size, and that alone makes the snapshot
        // stale.
        list.add(cannon);
        assertFalse(snapshot.matches("PER_WEAPON", global, list));
        // In GLOBAL scope the list is not compared at all.
        var globalSnapshot = new SuperbVehicleAmmoPolicyResolver.Snapshot("GLOBAL", global, List.of(cannon));
        assertTrue(globalSnapshot.matches("GLOBAL", global, null));
    }

    /**
     * The three-argument capacity returns the first positive value of override, native magazine
     * and inferred buffer, in that order; zero and negative values fall through.
     */
    @Test
    void capacityPrefersOverrideThenNativeMagazineThenInferredBuffer() {
        assertEquals(30, capacity(30, 10, 5));
        assertEquals(10, capacity(0, 10, 5));
        assertEquals(5, capacity(-1, 0, 5));
        // Worked example: 600 rpm gives 20 shots of buffer, at cost 2 that is 40 rounds.
        assertEquals(40, capacity(0, 0, 3, 2, 600, false));
        // Explosive or slow weapons get no rapid-fire buffer.
        assertEquals(3, capacity(0, 0, 3, 2, 600, true));
        // With a rate of fire of 0 the result is 8, the fourth argument, rather than the inferred
        // 3.
        assertEquals(8, capacity(0, 0, 3, 8, 0, false));

        // Here loadedRounds returns its third argument, with a negative value clamped to 0.
        assertEquals(100, loadedRounds(true, 7, 100));
        assertEquals(0, loadedRounds(true, 7, -3));
    }

    /**
     * The constructor trims and upper-cases the mode and raises the second component to at least
     * 0. It caps the reserve at 999_999 and raises the reload time to at least 1 tick. Any
     * unrecognised mode becomes INFINITE.
     */
    @Test
    void ammoPolicyNormalisesModeAndBounds() {
        SuperbVehicleAmmoPolicy policy = new SuperbVehicleAmmoPolicy(" limited ", -5, 2_000_000, 0);
        assertEquals(new SuperbVehicleAmmoPolicy("LIMITED", 0, 999_999, 1), policy);
        assertEquals("INFINITE", new SuperbVehicleAmmoPolicy("bogus", 5000, -1, 5000).mode());
    }

    /**
     * Enabled state in AREA_PATROL mode; the last reload test shows that with mode OFF, maintain
     * changes nothing.
     */
    private static SuperbVehicleAiState runningState() {
        SuperbVehicleAiState state = new SuperbVehicleAiState();
        state.enabled = true;
        state.mode = SuperbVehicleAiMode.AREA_PATROL;
        return state;
    }

    @Test
    void emptyMagazineReloadsFromTheReserveAfterTheReloadTime(@TempDir Path run) {
        VehicleEntity tank = new StandInWorld(run).vehicle("m_1a_2", 0, 0);
        SuperbVehicleAiState state = runningState();
        state.globalAmmoPolicy = limited(12, 40);
        // The live reserve counter is set apart from the policy's reserve; maintain takes rounds
        // from this counter and refunds them to it.
        state.globalAmmoReserveRounds = 12;
        GunData coax = tank.getGunData("coax");
        coax.ammo.set(0);
        // Before maintain runs, an empty magazine with reserve left reports a pending reload, not
        // DW_NO_AMMO.
        assertEquals("DW_RELOAD_PENDING", gateStatus(state, "coax", coax, 100));

        // Worked example: capacity 500 (native) with reserve 12 loads 12 and leaves 0; charged at the start.
        maintain(tank, state, 100);
        assertEquals(0, state.globalAmmoReserveRounds);
        assertEquals("DW_RELOADING remainingTicks=30", gateStatus(state, "coax", coax, 110));
        assertFalse(canEngageNow(tank, state, "coax", coax));
        assertTrue(hasAmmunitionPotential(state, "coax", coax));
        // At tick 139 the magazine is still empty; the rounds arrive only on the end tick itself.
        maintain(tank, state, 139);
        assertEquals(0, coax.ammo.get());
        maintain(tank, state, 140);
        assertEquals(12, coax.ammo.get());
        assertNull(gateStatus(state, "coax", coax, 140));
        // Loaded weapons were left alone.
        assertEquals(1, tank.getGunData("cannon").ammo.get());

        // Reserve spent and magazine empty: no reload starts.
        coax.ammo.set(0);
        maintain(tank, state, 200);
        assertEquals(0, coax.ammo.get());
        assertEquals("DW_NO_AMMO", gateStatus(state, "coax", coax, 200));
        assertFalse(hasAmmunitionPotential(state, "coax", coax));

        // Infinite ammo fills the whole magazine.
        state.globalAmmoPolicy = SuperbVehicleAmmoPolicy.defaults();
        // The first call starts the reload, and the second, exactly the default reload time later,
        // completes it.
        maintain(tank, state, 300);
        maintain(tank, state, 300 + SuperbVehicleAmmoPolicy.DEFAULT_RELOAD_TICKS);
        assertEquals(500, coax.ammo.get());
    }

    /**
     * A 200-tick reload leaves time to change the policy, the ammo and the weapon rules while it
     * runs.
     */
    @Test
    void reloadsAreShortenedOrCancelledWithTheirRoundsRefunded(@TempDir Path run) {
        VehicleEntity tank = new StandInWorld(run).vehicle("m_1a_2", 0, 0);
        SuperbVehicleAiState state = runningState();
        state.globalAmmoPolicy = limited(100, 200);
        state.globalAmmoReserveRounds = 100;
        GunData coax = tank.getGunData("coax");
        coax.ammo.set(0);
        // With capacity 500, the whole reserve of 100 is charged at tick 0.
        maintain(tank, state, 0);
        assertEquals(0, state.globalAmmoReserveRounds);
        assertEquals("DW_RELOADING remainingTicks=200", gateStatus(state, "coax", coax, 0));
        // A shorter reload time pulls the running reload forward: end 200 becomes 100 + 40.
        state.globalAmmoPolicy = limited(100, 40);
        // The new end is 100 + 40 = 140, earlier than the old end of 200, so 40 ticks remain at
        // tick 100.
        maintain(tank, state, 100);
        assertEquals("DW_RELOADING remainingTicks=40", gateStatus(state, "coax", coax, 100));
        // Rounds appearing during the reload cancel it and refund the reserve.
        coax.ammo.set(5);
        // All 100 rounds charged at tick 0 come back, and the gate clears because the weapon now
        // holds rounds.
        maintain(tank, state, 110);
        assertEquals(100, state.globalAmmoReserveRounds);
        assertNull(gateStatus(state, "coax", coax, 110));

        // A weapon that loses its rule while reloading is cancelled and refunded too.
        coax.ammo.set(0);
        maintain(tank, state, 200);
        assertEquals(0, state.globalAmmoReserveRounds);
        // While the rule list is empty, coax is maintained. Once the list holds a rule naming only
        // cannon, coax's running reload is cancelled and refunded, and its status goes back to
        // pending.
        state.weaponRules.add(new SuperbVehicleWeaponRule("cannon", 50));
        maintain(tank, state, 210);
        assertEquals(100, state.globalAmmoReserveRounds);
        assertEquals("DW_RELOAD_PENDING", gateStatus(state, "coax", coax, 210));

        // suspend() refunds running reloads as well.
        state.weaponRules.clear();
        maintain(tank, state, 300);
        assertEquals(0, state.globalAmmoReserveRounds);
        suspend(tank, state);
        assertEquals(100, state.globalAmmoReserveRounds);

        // A vehicle whose AI is off is not maintained.
        state.mode = SuperbVehicleAiMode.OFF;
        // coax is still empty after suspend, yet with mode OFF this call neither starts a reload
        // nor takes the reserve.
        maintain(tank, state, 400);
        assertEquals(100, state.globalAmmoReserveRounds);
    }
}
