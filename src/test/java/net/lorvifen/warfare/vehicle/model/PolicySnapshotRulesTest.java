/*
 * Tests the normalisation applied to SuperbVehicleAiPolicySnapshot and the weapon rule types it
 * holds. Most cases rebuild the defaults through RecordCopy.with with one named component changed,
 * then read back the cleaned value. The cases cover numeric clamping, paired minimum and maximum
 * limits, trimming and capping of text, enum name parsing, deduplication and capping of weapon
 * lists, and the fallback from explicit weapon rules to the allowed weapons. The last test checks
 * the small helper types one by one.
 */
package net.lorvifen.warfare.vehicle.model;

import static net.lorvifen.warfare.vehicle.model.RecordCopy.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PolicySnapshotRulesTest {
    private static final SuperbVehicleAiPolicySnapshot DEFAULTS = SuperbVehicleAiPolicySnapshot.defaults();

    @Test
    void defaultsSurviveNormalisationUnchanged() {
        // Setting mode to OFF leaves the defaults equal to themselves, so the defaults already
        // hold OFF.
        assertEquals(DEFAULTS, with(DEFAULTS, "mode", "OFF"));
        // Nulling these three components gives back values equal to the defaults, so null is
        // replaced by the default value.
        assertEquals(DEFAULTS, with(with(with(DEFAULTS, "targetPolicy", null), "gimmicks", null), "globalAmmoPolicy", null));
    }

    @Test
    void numbersAreClampedAndPairedLimitsKeptInOrder() {
        // Worked example: NaN guard radius gives 32, 500 gives 256.
        assertEquals(32, with(DEFAULTS, "guardRadius", Double.NaN).guardRadius());
        assertEquals(256, with(DEFAULTS, "guardRadius", 500.0).guardRadius());

        // Worked example: wander pause min 50 and max 10 become 50 and 50.
        SuperbVehicleAiPolicySnapshot pause = with(with(DEFAULTS, "wanderPauseMinTicks", 50), "wanderPauseMaxTicks", 10);
        assertEquals(50, pause.wanderPauseMinTicks());
        assertEquals(50, pause.wanderPauseMaxTicks());
        // Worked example: approach 20 and retreat 30 leave both at 20; approach is clamped first.
        SuperbVehicleAiPolicySnapshot retreat = with(with(DEFAULTS, "approachDistance", 20.0), "retreatDistance", 30.0);
        assertEquals(20, retreat.retreatDistance());
        // Approach 1 with retreat 30 gives a retreat of 4, not 1.
        assertEquals(4, with(with(DEFAULTS, "approachDistance", 1.0), "retreatDistance", 30.0).retreatDistance());
        // Worked examples: burst min 5 and max 3 give exactly 5; min 0 becomes 1.
        SuperbVehicleAiPolicySnapshot burst = with(with(DEFAULTS, "burstFireMinShots", 5), "burstFireMaxShots", 3);
        assertEquals(5, burst.burstFireMaxShots());
        assertEquals(1, with(DEFAULTS, "burstFireMinShots", 0).burstFireMinShots());
        // 100 weapons per attack is capped at 64.
        assertEquals(64, with(DEFAULTS, "weaponsPerAttack", 100).weaponsPerAttack());
    }

    @Test
    void textAndEnumNamesAreCleaned() {
        // A blank mode falls back to OFF.
        assertEquals("OFF", with(DEFAULTS, "mode", "  ").mode());
        // A 40-character mode is cut to 32 characters.
        assertEquals(32, with(DEFAULTS, "mode", "X".repeat(40)).mode().length());
        // A blank doctrine becomes "default", while a null faction below becomes an empty string.
        assertEquals("default", with(DEFAULTS, "doctrineId", " ").doctrineId());
        assertEquals("", with(DEFAULTS, "factionId", null).factionId());
        // Enum names are read without regard to case, and the short form all maps to ALL_ELIGIBLE.
        assertEquals("ALL_ELIGIBLE", with(DEFAULTS, "weaponUseMode", "all").weaponUseMode());
        assertEquals("PER_WEAPON", with(DEFAULTS, "ammoPolicyScope", "per_weapon").ammoPolicyScope());
    }

    @Test
    void weaponListsAreDedupedCappedAndRulesFallBackToAllowedWeapons() {
        // Entries are trimmed, nulls and blanks are dropped, and the first occurrence of each key
        // is kept in order.
        SuperbVehicleAiPolicySnapshot allowed = with(DEFAULTS, "allowedWeapons", Arrays.asList(" a ", "a", null, " ", "b"));
        assertEquals(List.of("a", "b"), allowed.allowedWeapons());
        // No explicit rules: each allowed weapon becomes an enabled NORMAL rule.
        assertEquals(List.of(new SuperbVehicleWeaponRule("a", 50), new SuperbVehicleWeaponRule("b", 50)), allowed.weaponRules());
        // The cleaned list cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> allowed.allowedWeapons().add("c"));

        // Explicit rules win; the first rule per key is kept; nulls and blank keys are dropped.
        SuperbVehicleAiPolicySnapshot ruled = with(allowed, "weaponRules", Arrays.asList(
                new SuperbVehicleWeaponRule("x", 70), null, new SuperbVehicleWeaponRule(" ", 90),
                new SuperbVehicleWeaponRule("x", 10)));
        assertEquals(List.of(new SuperbVehicleWeaponRule("x", 70)), ruled.weaponRules());
        // Only unusable rules: the allowed list still provides the rules.
        assertEquals(2, with(allowed, "weaponRules", Arrays.asList(null, new SuperbVehicleWeaponRule("", 5))).weaponRules().size());

        // A blank entry placed first with 70 real names: the blank is dropped before the cap, so
        // the kept names run w0 to w63.
        List<String> many = new ArrayList<>(IntStream.range(0, 70).mapToObj(i -> "w" + i).toList());
        many.add(0, " ");
        SuperbVehicleAiPolicySnapshot capped = with(DEFAULTS, "allowedWeapons", many);
        assertEquals(64, capped.allowedWeapons().size());
        assertEquals("w63", capped.allowedWeapons().get(63));

        // Ammo policies are deduplicated by trimmed key and blank keys are dropped; the null
        // policy is replaced by the default ammo policy.
        SuperbVehicleAiPolicySnapshot ammo = with(DEFAULTS, "weaponAmmoPolicies", Arrays.asList(
                new SuperbVehicleWeaponAmmoPolicy("gun", null), null, new SuperbVehicleWeaponAmmoPolicy(" gun ", null),
                new SuperbVehicleWeaponAmmoPolicy("  ", null)));
        assertEquals(List.of(new SuperbVehicleWeaponAmmoPolicy("gun", SuperbVehicleAmmoPolicy.defaults())),
                ammo.weaponAmmoPolicies());
    }

    @Test
    void weaponRuleModelsNormaliseTheirInputs() {
        // A raw legacy priority becomes the weight, so priority 0 disables; the preference buckets it instead.
        assertFalse(SuperbVehicleWeaponRule.fromLegacy("x", true, 0).enabled());
        assertEquals(SuperbVehicleWeaponPreference.LOW, SuperbVehicleWeaponPreference.fromLegacy(true, 0));
        assertEquals(SuperbVehicleWeaponPreference.NORMAL, SuperbVehicleWeaponPreference.fromLegacy(true, 38));
        assertEquals(SuperbVehicleWeaponPreference.HIGHEST, SuperbVehicleWeaponPreference.fromLegacy(true, 88));
        // The key is trimmed and cut to 128 characters, the weight -5 rises to 0, and a fire wait
        // of 5000 is capped at 1200.
        SuperbVehicleWeaponRule rule = new SuperbVehicleWeaponRule(" " + "k".repeat(200), -5, 100, null, true, 5000);
        assertEquals(128, rule.weaponKey().length());
        assertEquals(0, rule.preferenceWeight());
        assertEquals(1200, rule.fireWaitTicks());
        assertEquals(SuperbVehicleWeaponRule.TargetKind.PERSONNEL, SuperbVehicleWeaponRule.TargetKind.parse("tank"));

        // Worked examples: COUNT 0 of 5 gives 1, 100 of 10 gives 10.
        assertEquals(1, SuperbVehicleWeaponUseMode.COUNT.selectionLimit(0, 5));
        assertEquals(10, SuperbVehicleWeaponUseMode.COUNT.selectionLimit(100, 10));

        // Worked example: NaN maximum with minimum 300 gives 300.
        assertEquals(300, new SuperbVehicleWeaponRangeProfile(300, Double.NaN).maximumRange());
        // A maximum below the minimum is raised to the minimum, so 50 and 10 give 50.
        assertEquals(50, new SuperbVehicleWeaponRangeProfile(50, 10).maximumRange());
        SuperbVehicleWeaponRangeProfile range = new SuperbVehicleWeaponRangeProfile(0, 100);
        // With range 0 to 100, a distance of -1 counts as inside while NaN never does.
        assertTrue(range.contains(-1));
        assertFalse(range.contains(Double.NaN));

        // Transform names are trimmed before matching, as " Vehicle " still gives BODY_FIXED.
        assertEquals(SuperbVehicleWeaponMount.PASSENGER_STATION, SuperbVehicleWeaponMount.fromTransform("MainWeaponStation"));
        assertEquals(SuperbVehicleWeaponMount.BODY_FIXED, SuperbVehicleWeaponMount.fromTransform(" Vehicle "));
        // With the same Vehicle transform, from on GunData gives SEAT_WEAPON rather than
        // BODY_FIXED, so it looks at more than the transform name.
        assertEquals(SuperbVehicleWeaponMount.SEAT_WEAPON, SuperbVehicleWeaponMount.from(new GunData(1, 1)
                .set(GunProp.SHOOT_POS, new ShootPos("Vehicle", List.of(new StringOrVec3("Barrel"), new StringOrVec3("Passenger"))))));
        assertFalse(SuperbVehicleWeaponMount.PASSENGER_STATION.usesPrimaryChannel());
    }
}
