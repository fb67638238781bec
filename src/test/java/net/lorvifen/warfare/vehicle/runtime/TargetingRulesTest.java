package net.lorvifen.warfare.vehicle.runtime;

import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleTargetRelationPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleTargetSelectionPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleTargetSwitchPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleTargetClassifier.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule.TargetKind;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleTargetRelationPolicy.FactionRelation;
import net.minecraft.class_1299;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetingRulesTest {
    @Test
    void classifierSortsTargetsByVehicleType(@TempDir Path run) {
        StandInWorld stand = new StandInWorld(run);
        // A null entity is treated as personnel.
        assertEquals(TargetKind.PERSONNEL, classify(null));
        // A plain, non-vehicle entity type is classified as personnel.
        assertEquals(TargetKind.PERSONNEL, classify(class_1299.field_6093.method_5883(stand.world)));
        assertEquals(TargetKind.GROUND_VEHICLE, classify(stand.vehicle("m_1a_2", 0, 0)));
        // A howitzer is a DEFENSE type: not aerial, so ground.
        assertEquals(TargetKind.GROUND_VEHICLE, classify(stand.vehicle("fh_77bw", 10, 0)));
        // Both of these ids classify as aerial, whatever their other vehicle traits.
        assertEquals(TargetKind.AIR_VEHICLE, classify(stand.vehicle("a_10a", 20, 0)));
        assertEquals(TargetKind.AIR_VEHICLE, classify(stand.vehicle("ah_6", 30, 0)));
    }

    @Test
    void statedFactionRelationOverridesOwnerTeamAndTags() {
        // HOSTILE is never protected, even when everything else matches.
        assertFalse(isProtectedFriendly(FactionRelation.HOSTILE, true, true, true));
        // FRIENDLY is protected with no other match.
        assertTrue(isProtectedFriendly(FactionRelation.FRIENDLY, false, false, false));
        // Without a stated relation any single match protects, none does not.
        assertTrue(isProtectedFriendly(FactionRelation.UNSPECIFIED, true, false, false));
        // Each of the three match flags protects on its own.
        assertTrue(isProtectedFriendly(FactionRelation.UNSPECIFIED, false, true, false));
        assertTrue(isProtectedFriendly(FactionRelation.UNSPECIFIED, false, false, true));
        assertFalse(isProtectedFriendly(FactionRelation.UNSPECIFIED, false, false, false));
        // A null relation with no matches is not protected, the same as UNSPECIFIED.
        assertFalse(isProtectedFriendly(null, false, false, false));
    }

    @Test
    void reciprocalHostilityNeedsOneHostileSideAndDifferentFactions() {
        // Either of the last two flags is enough while the first is false.
        assertTrue(isReciprocalCombatHostile(false, true, false));
        assertTrue(isReciprocalCombatHostile(false, false, true));
        assertFalse(isReciprocalCombatHostile(false, false, false));
        // When the first flag is true, hostility is blocked even if both other flags are set.
        assertFalse(isReciprocalCombatHostile(true, true, true));
    }

    @Test
    void configuredSelectorsReplaceLegacyHostility() {
        // With selectors configured, legacy hostility alone admits nothing.
        assertFalse(allowsCandidate(true, false, false, false, true));
        // With selectors configured, any one of the second, third or fourth flags admits the
        // candidate.
        assertTrue(allowsCandidate(true, true, false, false, false));
        assertTrue(allowsCandidate(true, false, true, false, false));
        assertTrue(allowsCandidate(true, false, false, true, false));
        // Without selectors, a selector match or same-faction tag counts for nothing.
        assertFalse(allowsCandidate(false, true, false, true, false));
        assertTrue(allowsCandidate(false, false, false, false, true));
        // The third flag admits the candidate whether or not selectors are configured.
        assertTrue(allowsCandidate(false, false, true, false, false));
    }

    @Test
    void switchLockHoldsUntilItsTickUnlessTheCurrentTargetIsGone() {
        // Tick 99 is still before lock tick 100, so the switch is refused.
        assertFalse(maySwitch(true, false, 99, 100));
        // The lock ends at its own tick, not one tick after it.
        assertTrue(maySwitch(true, false, 100, 100));
        // An ineligible current target or re-picking the current one is always allowed.
        assertTrue(maySwitch(false, false, 0, 1000));
        assertTrue(maySwitch(true, true, 0, 1000));
        // A negative lock counts as 0.
        assertTrue(maySwitch(true, false, 0, -50));

        // The results fit now plus a duration clamped to 0..600, with a negative now taken as 0:
        // 1000 + 600 = 1600, 1000 + 0 = 1000, 0 + 60 = 60.
        assertEquals(1600, nextSwitchTick(1000, 900));
        assertEquals(1000, nextSwitchTick(1000, -5));
        assertEquals(60, nextSwitchTick(-20, 60));
    }
}
