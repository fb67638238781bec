package net.lorvifen.warfare.vehicle.runtime;

import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponSelectionPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponEngagementPolicy.*;
import static net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponRangeResolver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.SeekType;
import com.atsuishio.superbwarfare.data.gun.SeekWeaponInfo;

import java.util.List;
import java.util.Map;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRangeProfile;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponAimEnvelope.Relation;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponEngagementPolicy.Assessment;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleWeaponSelectionPolicy.Candidate;
import org.junit.jupiter.api.Test;

class WeaponRulesTest {
    private static final double EPS = 1.0e-6;

    @Test
    void selectPrefersReadyWeaponsThenKeepsTheCurrentOne() {
        List<Candidate> noneReady = List.of(new Candidate("A", 50, false), new Candidate("B", 80, false));
        // A ready weapon wins over any priority.
        assertEquals("C", select(
                List.of(new Candidate("A", 50, false), new Candidate("B", 80, false), new Candidate("C", 20, true)), "B", ""));
        // Nothing ready: the current weapon stays while it is still a candidate...
        assertEquals("A", select(noneReady, "A", ""));
        // ...otherwise the highest priority is taken.
        assertEquals("B", select(noneReady, "Z", null));
        // Equal priorities rotate away from the last fired weapon, then go by name ignoring case.
        List<Candidate> equal = List.of(new Candidate("beta", 50, true), new Candidate("Alpha", 50, true));
        assertEquals("Alpha", select(equal, "", ""));
        assertEquals("beta", select(equal, "", "Alpha"));
        assertNull(select(List.of(), "A", "A"));
    }

    @Test
    void selectManyOrdersReadinessPriorityThenOldestShot() {
        List<Candidate> candidates = List.of(
                new Candidate("a", 10, true), new Candidate("b", 90, false), new Candidate("c", 10, true),
                new Candidate("d", 50, true), new Candidate(" ", 100, true), new Candidate("d", 50, true),
                new Candidate("e", 10, true));
        Map<String, Long> lastFired = Map.of("a", 500L, "c", 100L);
        // e was never fired, so it sorts ahead of c and a; the blank name is dropped, d counts once.
        assertEquals(List.of("d", "e", "c", "a", "b"),
                selectMany(candidates, 10, lastFired));
        // With no shot history, equals go by name.
        assertEquals(List.of("d", "a"), selectMany(candidates, 2, null));
    }

    @Test
    void weightedDrawSkipsZeroPriorityFavoursWeightAndIsReproducible() {
        List<Candidate> mixed = List.of(new Candidate("ready", 1, true), new Candidate("reloading", 100, false),
                new Candidate("zero", 0, true));
        for (long seed = 0; seed < 20; seed++) {
            // Ready weapons fill the first slots; zero priority is never drawn.
            assertEquals(List.of("ready", "reloading"), selectWeighted(mixed, 3, seed));
        }
        List<Candidate> weighted = List.of(new Candidate("heavy", 2, true), new Candidate("light", 1, true));
        int heavyFirst = 0;
        int draws = 3000;
        for (long seed = 0; seed < draws; seed++) {
            List<String> picked = selectWeighted(weighted, 1, seed * 7919L);
            assertEquals(picked, selectWeighted(weighted, 1, seed * 7919L));
            if (picked.get(0).equals("heavy")) heavyFirst++;
        }
        // Priorities 2 and 1 give the first pick to the 2 about two times in three.
        double share = heavyFirst / (double) draws;
        assertTrue(share > 0.6 && share < 0.73, "share " + share);
    }

    @Test
    void engagementAssessmentPicksOneMovementDecision() {
        var inRange = SuperbVehicleWeaponEngagementPolicy.Relation.IN_RANGE;
        var tooClose = SuperbVehicleWeaponEngagementPolicy.Relation.TOO_CLOSE;
        var tooFar = SuperbVehicleWeaponEngagementPolicy.Relation.TOO_FAR;
        var none = SuperbVehicleWeaponEngagementPolicy.Relation.NO_USABLE_WEAPON;
        Assessment any = assess(List.of(
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooClose, 30, 100),
                new SuperbVehicleWeaponEngagementPolicy.Candidate(inRange, 40, 10)));
        assertEquals(new Assessment(inRange, 0.0, false), any);
        // Equal weight: TOO_CLOSE beats TOO_FAR, and not every weapon is too close.
        assertEquals(new Assessment(tooClose, 10.0, false), assess(List.of(
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooFar, 30, 50),
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooClose, 10, 50))));
        // All usable weapons too close: the shorter distance and the flag; unusable entries are ignored.
        assertEquals(new Assessment(tooClose, 12.0, true), assess(java.util.Arrays.asList(
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooClose, 20, 50), null,
                new SuperbVehicleWeaponEngagementPolicy.Candidate(none, 1, 100),
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooClose, 12, 50))));
        // A higher weight wins over the relation order; weight 250 is clamped to 100 and ties with 100.
        assertEquals(new Assessment(tooFar, 60.0, false), assess(List.of(
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooClose, 5, 40),
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooFar, 60, 250),
                new SuperbVehicleWeaponEngagementPolicy.Candidate(tooFar, 70, 100))));
        Assessment nothing = assess(List.of(
                new SuperbVehicleWeaponEngagementPolicy.Candidate(null, Double.NaN, 50)));
        assertEquals(new Assessment(none, 0.0, false), nothing);

        assertTrue(shouldResumeAutonomy(nothing));
        assertFalse(shouldResumeAutonomy(new Assessment(tooFar, 5)));
        assertTrue(shouldContinueAreaPatrolAfterCombatHold(SuperbVehicleAiMode.WANDER, any));
        assertFalse(shouldContinueAreaPatrolAfterCombatHold(
                SuperbVehicleAiMode.AREA_PATROL, new Assessment(tooFar, 5)));
    }

    @Test
    void blockingStatusesStopMovementCandidates() {
        assertTrue(statusAllowsMovementCandidate(null));
        assertTrue(statusAllowsMovementCandidate("DW_RELOADING remainingTicks=4"));
        for (String blocked : List.of("TURRET_DAMAGED", "ENGINE_FAILURE_EVACUATION", "CREW_EVACUATED", "DISABLED",
                "CREW_REQUIRED", " NO_AMMO ", "DW_NO_AMMO")) {
            assertFalse(statusAllowsMovementCandidate(blocked), blocked);
        }
        // Case-sensitive.
        assertTrue(statusAllowsMovementCandidate("no_ammo"));
    }

    private static GunData gun(String projectileItem) {
        return new GunData(10, 10).set(GunProp.PROJECTILE, new ProjectileInfo("superbwarfare:x", projectileItem));
    }

    @Test
    void rangeResolverUsesRayGuidedOrBallisticRange() {
        assertEquals(new SuperbVehicleWeaponRangeProfile(0.5, 300), resolve(
                gun(" RAY ").set(GunProp.RANGE, 300.0)));
        assertEquals(new SuperbVehicleWeaponRangeProfile(0.5, 8192), resolve(
                gun("ray").set(GunProp.RANGE, 20000.0)));

        // Guided: the seek info's range wins, then the gun's, then 256. Explosives keep at least 4 blocks.
        GunData guided = gun("superbwarfare:missile").set(GunProp.SEEK_TYPE, SeekType.LOCK_ON)
                .set(GunProp.MAX_GUIDED_RANGE, 500.0).set(GunProp.EXPLOSION_RADIUS, 2.0);
        assertEquals(new SuperbVehicleWeaponRangeProfile(4, 700),
                resolve(guided.set(GunProp.SEEK_WEAPON_INFO, new SeekWeaponInfo(700))));
        assertEquals(new SuperbVehicleWeaponRangeProfile(4, 500),
                resolve(guided.set(GunProp.SEEK_WEAPON_INFO, new SeekWeaponInfo(0))));
        assertEquals(new SuperbVehicleWeaponRangeProfile(6, 256), resolve(
                guided.set(GunProp.MAX_GUIDED_RANGE, 0.0).set(GunProp.EXPLOSION_RADIUS, 6.0)));
        // Seek type without seek info falls through to the ballistic estimate.
        assertEquals(new SuperbVehicleWeaponRangeProfile(0.5, 48), resolve(
                gun("superbwarfare:missile").set(GunProp.SEEK_TYPE, SeekType.LOCK_ON).set(GunProp.VELOCITY, 12.0)));

        // Ballistic: explosive 12 -> 120, direct 12 -> 48, zero velocity 192.
        assertEquals(120, resolve(gun("shell").set(GunProp.VELOCITY, 12.0)
                .set(GunProp.EXPLOSION_RADIUS, 3.0)).maximumRange(), EPS);
        assertEquals(192, resolve(gun("bomb").set(GunProp.VELOCITY, 0.0)
                .set(GunProp.EXPLOSION_RADIUS, 3.0)).maximumRange(), EPS);
        assertEquals(new SuperbVehicleWeaponRangeProfile(0.5, 128), resolve(null));

        assertEquals(1200, nativeFireWaitTicks(gun("x").set(GunProp.SHOOT_DELAY, 5000)));
        assertEquals(0, nativeFireWaitTicks(gun("x").set(GunProp.SHOOT_DELAY, -3)));

        assertTrue(usesEntityProjectile(gun("superbwarfare:cannon_shell")));
        assertFalse(usesEntityProjectile(gun("Ray")));
    }

    @Test
    void aimEnvelopeReportsReachOrTheDistanceThatRestoresIt() {
        // Worked example: vertical 10, horizontal 10, base pitch 5 gives 40 degrees.
        var reachable = SuperbVehicleWeaponAimEnvelope.assess(10, 10, 5, -10, 60, 0);
        assertEquals(Relation.REACHABLE, reachable.relation());
        assertEquals(40, reachable.desiredPitchDegrees(), EPS);
        // Worked example: vertical -20 with limit -10 needs 20 / tan(10) = about 113.4 blocks.
        var below = SuperbVehicleWeaponAimEnvelope.assess(-20, 10, 0, -10, 30, 0);
        assertEquals(Relation.BELOW_MINIMUM, below.relation());
        assertEquals(20 / Math.tan(Math.toRadians(10)), below.requiredHorizontalDistance(), 1e-9);
        // Reversed limits are swapped; above the maximum uses the maximum.
        var above = SuperbVehicleWeaponAimEnvelope.assess(30, 10, 0, 30, -10, 0);
        assertEquals(Relation.ABOVE_MAXIMUM, above.relation());
        assertEquals(30 / Math.tan(Math.toRadians(30)), above.requiredHorizontalDistance(), 1e-9);
        // Tolerance widens the limits: desired -11 against minimum -10.
        assertTrue(SuperbVehicleWeaponAimEnvelope.assess(0, 10, 11, -10, 30, 2).reachable());
        assertEquals(Relation.BELOW_MINIMUM, SuperbVehicleWeaponAimEnvelope.assess(0, 10, 11, -10, 30, 0.5).relation());
        // A limit of 0 degrees cannot be reached by backing off: the cap.
        assertEquals(8192, SuperbVehicleWeaponAimEnvelope.assess(5, 10, 0, -10, 0, 0).requiredHorizontalDistance(), EPS);
        // Non-finite inputs take defaults: horizontal 0 puts a target above at 90 degrees, limits -90..90.
        var straightUp = SuperbVehicleWeaponAimEnvelope.assess(5, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        assertEquals(90, straightUp.desiredPitchDegrees(), 1e-3);
    }
}
