/*
 * Plans and gates bomb passes by fixed-wing vehicles against ground targets, with all run data
 * kept in the shared state.bombing record. prepare is called with the current tick and moves a
 * pass through ALIGN (fly to a run-in point behind the target), ATTACK (fly across it) and EGRESS
 * (fly clear) before returning to IDLE. flightPitch records whether flight is currently safe and
 * may override pitch for dive passes or coordinate-mission recovery. releaseGate reads that
 * record, which must be at most two ticks old, and returns null only when a drop is allowed,
 * leaving the checked impact in safeImpact. released then counts the drop and may start egress.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Map;
import java.util.Set;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;

/** Owns only SBW's independent lock-on bomb passes; never writes SBW gun/fire IDs. */
public final class VehicleBombingRuntime {
    /**
     * Projectile IDs that isBomb accepts as bombs; any other projectile disqualifies a gun.
     */
    private static final Set<String> PROJECTILES = Set.of(
            "superbwarfare:mk_82", "superbwarfare:mk_84", "superbwarfare:sc_250",
            "superbwarfare:sc_50", "superbwarfare:mortar_shell",
            "ashvehicle:gbu57");

    /**
     * Only static members; never instantiated.
     */
    private VehicleBombingRuntime() {
    }

    /**
     * A gun counts as a bomb only if every test passes: its projectile ID is in PROJECTILES, its
     * shoot position uses the "Vehicle" transform, its HUD fire direction reads "Bomb", every
     * listed shoot direction is "DeltaMovement" with at least one present, and gravity is
     * positive. A missing gravity reads as 0 through number() and so fails.
     */
    public static boolean isBomb(GunData data) {
        if (data == null) {
            return false;
        }
        ProjectileInfo projectile = data.get(GunProp.PROJECTILE);
        ShootPos pos = data.get(GunProp.SHOOT_POS);
        return projectile != null && PROJECTILES.contains(projectile.getId())
                && pos != null && "Vehicle".equalsIgnoreCase(pos.getTransform())
                && data.fireDirectionForHud() != null
                && "Bomb".equalsIgnoreCase(data.fireDirectionForHud().getString())
                && pos.getDirections() != null && !pos.getDirections().isEmpty()
                && pos.getDirections().stream().allMatch(v -> v != null
                && "DeltaMovement".equalsIgnoreCase(v.getString()))
                && number(data.get(GunProp.GRAVITY)) > 0.0D;
    }

    /**
     * Needs the FIXED_WING movement kind, a verified fixed-wing engine mixin status, and at least
     * one gun in the map that passes isBomb.
     */
    public static boolean supported(VehicleEntity vehicle) {
        return vehicle != null && SuperbVehicleMovementKind.resolve(
                        vehicle.getEngineInfo(), vehicle.getVehicleType())
                == SuperbVehicleMovementKind.FIXED_WING
                && VehicleMixinStatus.fixedWingEngineAbiVerified()
                && vehicle.getGunDataMap() != null
                && vehicle.getGunDataMap().values().stream()
                .anyMatch(VehicleBombingRuntime::isBomb);
    }

    /**
     * Any phase other than IDLE, including EGRESS, counts as an active pass.
     */
    static boolean active(SuperbVehicleAiState state) {
        return state.bombing.phase != VehicleBombingState.Phase.IDLE;
    }

    static void suspend(SuperbVehicleAiState state) {
        state.bombing.clear();
    }

    /**
     * Runs once per AI tick and advances the pass state machine. It either clears the run, keeps
     * waiting, starts a pass (IDLE to ALIGN), switches ALIGN to ATTACK, or moves the run into
     * EGRESS.
     */
    static void prepare(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long tick) {
        VehicleBombingState run = state.bombing;
        SuperbVehicleGimmickPolicy.Bombing policy = state.gimmicks.bombing();
        // When the bombing policy changes during a pass, the run is dropped and no new pass can
        // start for at least 100 ticks.
        if (active(state) && !policy.equals(run.authoredPolicy)) {
            run.clear();
            run.readyTick = Math.max(run.readyTick, tick + 100L);
        }
        boolean combatMode = SuperbFixedWingAttackController.combatOrder(state);
        // Any of these conditions ends bombing at once: the policy is disabled, there is no combat
        // order, the vehicle is unsupported, method_24828() is true, the vehicle is in RETREAT, or
        // it is a wreck. No egress leg is planned here.
        if (!policy.enabled() || !combatMode || !supported(vehicle) || vehicle.method_24828()
                || state.combatMovementMode == SuperbVehicleCombatMovementMode.RETREAT
                || vehicle.isWreck()) {
            run.clear();
            return;
        }
        // Egress lasts until the vehicle is within 28 blocks horizontally of the egress point, or
        // 240 ticks have passed. A null destination gives an infinite distance, so only the
        // 240-tick timeout ends it.
        if (run.phase == VehicleBombingState.Phase.EGRESS) {
            if (horizontalDistance(vehicle.method_19538(), run.destination) > 28.0D
                    && tick - run.phaseSinceTick < 240L) {
                return;
            }
            run.clear();
            return;
        }
        // Air-vehicle targets are never bombed, and a missing target clears the run.
        if (target == null || SuperbVehicleTargetClassifier.classify(target)
                == SuperbVehicleWeaponRule.TargetKind.AIR_VEHICLE) {
            run.clear();
            return;
        }
        // A running pass breaks off when the target changes or the pass takes too long.
        if (active(state) && (!target.method_5667().equals(run.target)
                || tick - run.phaseSinceTick > 600L)) {
            egress(vehicle, state, tick);
            return;
        }
        // A new pass starts only after readyTick, which is set by cooldowns and delays.
        if (!active(state)) {
            if (tick < run.readyTick) {
                return;
            }
            // Picks the eligible bomb weapon with the highest rule priority; a weapon with no rule
            // ranks 50. The comparison is strict, so on a tie the first entry in map order wins.
            // For example, entries ranked 50 and 70 choose the 70 one. If no weapon qualifies,
            // chosen stays empty and the pass does not start.
            String chosen = "";
            int priority = Integer.MIN_VALUE;
            for (Map.Entry<String, GunData> entry : vehicle.getGunDataMap().entrySet()) {
                SuperbVehicleWeaponRule rule = state.weaponRuleLookup().find(entry.getKey());
                if (!isBomb(entry.getValue()) || !SuperbVehicleWeaponController
                        .reactionWeaponEligible(vehicle, state, entry.getKey(),
                                entry.getValue(), rule)
                        || !SuperbVehicleAmmoController.hasAmmunitionPotential(
                        state, entry.getKey(), entry.getValue())) {
                    continue;
                }
                int rank = rule == null ? 50 : rule.priority();
                if (rank > priority) {
                    chosen = entry.getKey();
                    priority = rank;
                }
            }
            if (chosen.isEmpty()) {
                return;
            }
            class_243 origin = vehicle.method_19538();
            class_243 center = target.method_19538();
            double dx = DwEntityRuntimeAccess.x(center) - DwEntityRuntimeAccess.x(origin);
            double dz = DwEntityRuntimeAccess.z(center) - DwEntityRuntimeAccess.z(origin);
            double length = Math.hypot(dx, dz);
            if (length < 1.0D) {
                // Target directly below: the current yaw becomes the pass axis.
                dx = -Math.sin(Math.toRadians(vehicle.method_36454()));
                dz = Math.cos(Math.toRadians(vehicle.method_36454()));
                length = 1.0D;
            }
            // The pass axis is the unit horizontal vector from vehicle to target. For a vehicle at
            // x=0,z=0 and a target at x=30,z=40, the length is 50 and the direction is (0.6, 0,
            // 0.8). The run-in point is 160 blocks back along that axis, at x=-66, z=-88, and
            // attackAltitude above the target's y.
            run.direction = new class_243(dx / length, 0.0D, dz / length);
            run.center = center;
            run.destination = new class_243(DwEntityRuntimeAccess.x(center)
                    - DwEntityRuntimeAccess.x(run.direction) * 160.0D,
                    DwEntityRuntimeAccess.y(center) + policy.attackAltitude(),
                    DwEntityRuntimeAccess.z(center)
                            - DwEntityRuntimeAccess.z(run.direction) * 160.0D);
            // A target outside the attack area delays the next attempt by 100 ticks instead of
            // starting a pass.
            if (!SuperbFixedWingAttackController.inTargetArea(state, center)) {
                run.readyTick = tick + 100L;
                run.clear();
                return;
            }
            // Records the policy, weapon, target and phase start time that later ticks compare
            // against.
            run.authoredPolicy = policy;
            run.weapon = chosen;
            run.target = target.method_5667();
            run.phase = VehicleBombingState.Phase.ALIGN;
            run.phaseSinceTick = tick;
        }
        // Checks the chosen weapon again on every tick. If it stops being a bomb, becomes
        // ineligible or loses its ammunition potential, the run moves into egress.
        GunData selected = vehicle.getGunData(run.weapon);
        SuperbVehicleWeaponRule selectedRule = state.weaponRuleLookup().find(run.weapon);
        if (!isBomb(selected) || !SuperbVehicleWeaponController.reactionWeaponEligible(
                vehicle, state, run.weapon, selected, selectedRule)
                || !SuperbVehicleAmmoController.hasAmmunitionPotential(
                state, run.weapon, selected)) {
            egress(vehicle, state, tick);
            return;
        }
        // ALIGN switches to ATTACK once the vehicle is within 40 blocks horizontally of the run-in
        // point and within 24 blocks of its y.
        if (run.phase == VehicleBombingState.Phase.ALIGN
                && horizontalDistance(vehicle.method_19538(), run.destination) < 40.0D
                && Math.abs(vehicle.method_23318() - DwEntityRuntimeAccess.y(run.destination)) < 24.0D) {
            run.phase = VehicleBombingState.Phase.ATTACK;
            run.phaseSinceTick = tick;
        }
        if (run.phase == VehicleBombingState.Phase.ATTACK) {
            // Carpet bombing keeps the center fixed at the start of the pass; other modes
            // follow the target's current position.
            if (!policy.mode().equals("CARPET")) {
                run.center = target.method_19538();
            }
            // During ATTACK the steering point sits 64 blocks past the center. CARPET adds half of
            // areaLength, so areaLength 80 gives 104.
            double length = 64.0D
                    + (policy.mode().equals("CARPET") ? policy.areaLength() * 0.5D : 0.0D);
            run.destination = new class_243(DwEntityRuntimeAccess.x(run.center)
                    + DwEntityRuntimeAccess.x(run.direction) * length,
                    DwEntityRuntimeAccess.y(run.center) + policy.attackAltitude(),
                    DwEntityRuntimeAccess.z(run.center)
                            + DwEntityRuntimeAccess.z(run.direction) * length);
            // along is the vehicle's horizontal offset from the center, projected onto the pass
            // axis. Egress begins once the vehicle is more than 64 + areaLength/2 blocks past the
            // center; this threshold applies in every mode.
            double along = (vehicle.method_23317() - DwEntityRuntimeAccess.x(run.center))
                    * DwEntityRuntimeAccess.x(run.direction)
                    + (vehicle.method_23321() - DwEntityRuntimeAccess.z(run.center))
                    * DwEntityRuntimeAccess.z(run.direction);
            if (along > 64.0D + policy.areaLength() * 0.5D) {
                egress(vehicle, state, tick);
            }
        }
    }

    /**
     * Steering target for the flight controller; null when no pass is active.
     */
    static class_243 destination(SuperbVehicleAiState state) {
        return active(state) ? state.bombing.destination : null;
    }

    /**
     * Must run every tick before releaseGate, because it stamps flightTick and flightSafe, which
     * the gate requires to be at most 2 ticks old. It returns basePitch unless a
     * coordinate-mission descent recovery or a DIVE attack applies.
     */
    static double flightPitch(VehicleEntity vehicle, SuperbVehicleAiState state,
            SuperbFixedWingFlightPolicy.FlightState flight, boolean terrainKnown,
            boolean geofence, double clearance, double predicted, double speedY,
            double basePitch, long tick) {
        VehicleBombingState run = state.bombing;
        run.flightTick = tick;
        // Flight counts as unsafe when method_24828() is true, terrain is unknown, the geofence is
        // hit, or the flight state is STARTUP, GROUND_ROLL, TAKEOFF or EMERGENCY_CLIMB.
        run.flightSafe = !vehicle.method_24828() && terrainKnown && !geofence
                && flight != SuperbFixedWingFlightPolicy.FlightState.STARTUP
                && flight != SuperbFixedWingFlightPolicy.FlightState.GROUND_ROLL
                && flight != SuperbFixedWingFlightPolicy.FlightState.TAKEOFF
                && flight != SuperbFixedWingFlightPolicy.FlightState.EMERGENCY_CLIMB;
        if (!active(state)) {
            return basePitch;
        }
        state.lastMovementDecision = "BOMB_" + run.phase + "_"
                + state.gimmicks.bombing().mode();
        if (!run.flightSafe) {
            return basePitch;
        }
        // After at least one drop on a coordinate mission, an egress that is descending far above
        // coordinateFlightY gets a pitch floor. The margin is 32 plus 32 per unit of sink rate:
        // speedY -0.5 gives 48. With 60 blocks of excess height, recoveryPitch is min(24, 12 + 6 -
        // 4) = 14.
        if (run.coordinateMission
                && run.phase == VehicleBombingState.Phase.EGRESS
                && run.drops > 0
                && flight == SuperbFixedWingFlightPolicy.FlightState.DESCENT) {
            double excessHeight = vehicle.method_23318() - run.coordinateFlightY;
            double descentMargin = 32.0D + Math.max(0.0D, -speedY) * 32.0D;
            if (excessHeight > 32.0D && clearance > descentMargin
                    && predicted > descentMargin) {
                double recoveryPitch = Math.min(24.0D,
                        12.0D + excessHeight * 0.1D + speedY * 8.0D);
                return Math.max(basePitch, recoveryPitch);
            }
        }
        if (run.phase != VehicleBombingState.Phase.ATTACK
                || !state.gimmicks.bombing().mode().equals("DIVE")) {
            return basePitch;
        }
        GunData data = vehicle.getGunData(run.weapon);
        // Dive run-in radius is max(48, attackAltitude·0.75/tan(diveAngle) + releaseRadius). With
        // altitude 80, a 45° dive and releaseRadius 10, that is 60 + 10 = 70. The dive pitch
        // applies only within this horizontal distance of the center.
        double runIn = Math.max(48.0D,
                state.gimmicks.bombing().attackAltitude() * 0.75D
                        / Math.tan(Math.toRadians(state.gimmicks.bombing().diveAngle()))
                        + state.gimmicks.bombing().releaseRadius());
        if (horizontalDistance(vehicle.method_19538(), run.center) > runIn) {
            return basePitch;
        }
        // When the flight policy refuses the dive, for example for lack of clearance against the
        // explosion radius, the run moves into egress. The pitch returned is basePitch or -12,
        // whichever is lower.
        if (data == null || !VehicleBombingFlightPolicy.diveAllowed(
                state.gimmicks.bombing(), clearance, predicted, speedY,
                number(data.get(GunProp.EXPLOSION_RADIUS)))) {
            egress(vehicle, state, tick);
            return Math.min(basePitch, -12.0D);
        }
        return state.gimmicks.bombing().diveAngle();
    }

    /**
     * Returns null when a bomb may be released now; otherwise it returns a reason code. It resets
     * safeImpact and trajectoryDetail first, so values from an earlier call never survive a
     * refusal.
     */
    static String releaseGate(VehicleEntity vehicle, SuperbVehicleAiState state,
            class_1297 target, String weapon, GunData data, long tick) {
        VehicleBombingState run = state.bombing;
        SuperbVehicleGimmickPolicy.Bombing p = state.gimmicks.bombing();
        run.safeImpact = null;
        run.trajectoryDetail = "";
        if (!p.enabled()) {
            return "BOMBING_DISABLED";
        }
        if (!supported(vehicle)) {
            return "BOMBING_UNSUPPORTED";
        }
        // Release needs the ATTACK phase, the pass's weapon, and the pass's target. A null target
        // is accepted only on a coordinate mission.
        if (run.phase != VehicleBombingState.Phase.ATTACK
                || (target == null
                ? !run.coordinateMission : !target.method_5667().equals(run.target))
                || !weapon.equals(run.weapon)) {
            return "BOMB_" + run.phase;
        }
        // The drop interval applies only after the first drop. The first release is limited only
        // by flight safety and the freshness of flightTick.
        if (!run.flightSafe || tick - run.flightTick > 2L
                || (tick < run.lastDropTick + p.dropIntervalTicks() && run.drops > 0)) {
            return "BOMB_FLIGHT_OR_INTERVAL";
        }
        class_243 muzzle = vehicle.getShootPos(weapon, 1.0F);
        class_243 direction = vehicle.getShootVec(weapon, 1.0F);
        if (muzzle == null || direction == null || DwEntityRuntimeAccess.lengthSquared(direction) < 1.0e-8D) {
            return "INVALID_BOMB_VECTOR";
        }
        double directionLength = Math.sqrt(DwEntityRuntimeAccess.lengthSquared(direction));
        // The shoot vector is normalised so that velocity alone sets the launch speed.
        direction = new class_243(DwEntityRuntimeAccess.x(direction) / directionLength,
                DwEntityRuntimeAccess.y(direction) / directionLength,
                DwEntityRuntimeAccess.z(direction) / directionLength);
        double velocity = vehicle.getProjectileVelocity(data);
        double gravity = (float) number(data.get(GunProp.GRAVITY));
        double vx = DwEntityRuntimeAccess.x(direction) * velocity, vy = DwEntityRuntimeAccess.y(direction) * velocity,
                vz = DwEntityRuntimeAccess.z(direction) * velocity;
        // Height is measured from the muzzle to the pass center's y, not to the terrain below.
        double height = DwEntityRuntimeAccess.y(muzzle) - DwEntityRuntimeAccess.y(run.center);
        double radius = number(data.get(GunProp.EXPLOSION_RADIUS));
        if (height < VehicleBombingFlightPolicy.safeAltitude(p, radius)) {
            return "BOMB_MINIMUM_ALTITUDE";
        }
        int life = (int) number(data.get(GunProp.PROJECTILE_LIFE));
        VehicleBombingFlightPolicy.Impact impact = VehicleBombingFlightPolicy.impact(
                DwEntityRuntimeAccess.x(muzzle), DwEntityRuntimeAccess.y(muzzle), DwEntityRuntimeAccess.z(muzzle), vx, vy, vz,
                DwEntityRuntimeAccess.y(run.center), gravity, life);
        if (impact == null) {
            return "BOMB_IMPACT_UNAVAILABLE";
        }
        // Outside CARPET mode the aim point leads a moving target by its velocity times the fall
        // time, capped at ±32 blocks per axis. A speed of 0.5 per tick over 80 ticks would give
        // 40, which is clamped to 32.
        double tx = DwEntityRuntimeAccess.x(run.center), tz = DwEntityRuntimeAccess.z(run.center);
        if (!p.mode().equals("CARPET") && target != null) {
            class_243 targetVelocity = target.method_18798();
            tx += Math.max(-32.0D, Math.min(32.0D, DwEntityRuntimeAccess.x(targetVelocity) * impact.ticks()));
            tz += Math.max(-32.0D, Math.min(32.0D, DwEntityRuntimeAccess.z(targetVelocity) * impact.ticks()));
        }
        double dx = impact.x() - tx, dz = impact.z() - tz;
        // along is the miss distance along the pass axis and cross is the miss across it. With
        // direction (0.6, 0, 0.8) and a miss of dx=10, dz=0, along is 6 and cross is 8.
        double along = dx * DwEntityRuntimeAccess.x(run.direction)
                + dz * DwEntityRuntimeAccess.z(run.direction);
        double cross = dx * DwEntityRuntimeAccess.z(run.direction)
                - dz * DwEntityRuntimeAccess.x(run.direction);
        run.impactError = Math.hypot(dx, dz);
        // Timed CARPET coordinate runs refuse a release in three cases: maxBombsPerPass is
        // reached, an uncounted run lands beyond half the corridor length plus releaseRadius along
        // the axis, or the miss across the axis exceeds releaseRadius. Other coordinate missions
        // use coordinateReleaseWindow, falling back to areaLength when coordinateLength is not
        // finite. Ordinary passes use releaseWindow.
        if (run.coordinateTimed && p.mode().equals("CARPET")
                ? run.drops >= p.maxBombsPerPass() || !run.coordinateCounted
                && !(Math.abs(along) <= run.coordinateLength * 0.5D
                + p.releaseRadius())
                || !(Math.abs(cross) <= p.releaseRadius())
                : run.coordinateMission ? !VehicleBombingFlightPolicy.coordinateReleaseWindow(
                p, Double.isFinite(run.coordinateLength)
                        ? run.coordinateLength : p.areaLength(), along, cross, run.drops)
                : !VehicleBombingFlightPolicy.releaseWindow(
                p, along, cross, run.drops)) {
            return "BOMB_OUTSIDE_RELEASE_WINDOW";
        }
        SuperbVehicleWeaponRule rule = state.weaponRuleLookup().find(weapon);
        // A weapon without a rule is treated as accuracy 100 for the extra spread.
        double spread = Math.max(0.0D, number(data.get(GunProp.SPREAD)))
                + SuperbVehicleAccuracyPolicy.additionalSpreadDegrees(
                rule == null ? 100.0D : rule.accuracy());
        // Dispersion is the lateral drift of tripled spread, capped at 60°, over the fall, and at
        // most 64 blocks. Spread 1°, velocity 2 and a 50-tick fall give tan(3°)·100 ≈ 5.2.
        double dispersion = Math.min(64.0D,
                Math.tan(Math.toRadians(Math.min(60.0D, spread * 3.0D)))
                        * velocity * impact.ticks());
        if (!Double.isFinite(dispersion)) {
            return "INVALID_BOMB_SPREAD";
        }
        String trajectory = safeTrajectory(vehicle, state, target, muzzle,
                vx, vy, vz, gravity, impact, radius, dispersion);
        return trajectory != null ? trajectory : null;
    }

    /**
     * Follows the predicted fall segment by segment. It checks that both ends of each segment pass
     * method_8477 and that no segment exceeds 16 blocks. It looks for protected entities near each
     * segment and ray-casts each segment for an early hit. On success it checks the blast area and
     * stores the landing point in safeImpact.
     */
    private static String safeTrajectory(VehicleEntity vehicle,
            SuperbVehicleAiState state, class_1297 target, class_243 muzzle,
            double vx, double vy, double vz, double gravity,
            VehicleBombingFlightPolicy.Impact impact, double radius,
            double dispersion) {
        if (!(vehicle.method_37908() instanceof class_3218 level)
                || !Double.isFinite(radius)
                || radius < 0.0D || radius > 128.0D) {
            return "BOMB_INVALID_TRAJECTORY";
        }
        class_243 start = muzzle;
        class_243 end = null;
        // The flight time is split into 1 to 64 segments, roughly one per tick.
        int segments = Math.min(64, Math.max(1, (int) Math.ceil(impact.ticks())));
        for (int index = 1; index <= segments; index++) {
            double t = impact.ticks() * index / segments;
            int whole = (int) Math.floor(t);
            double fraction = t - whole;
            // Height follows stepwise per-tick gravity: g·(n(n−1)/2 + n·f) after n whole ticks and
            // fraction f. With g 0.05 at t = 4, that is 0.05·6 = 0.3 below the straight line.
            double yy = DwEntityRuntimeAccess.y(muzzle) + vy * t
                    - gravity * (whole * (whole - 1) * 0.5D + whole * fraction);
            end = new class_243(DwEntityRuntimeAccess.x(muzzle) + vx * t, yy,
                    DwEntityRuntimeAccess.z(muzzle) + vz * t);
            if (!level.method_8477(new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(start)),
                    (int) Math.floor(DwEntityRuntimeAccess.y(start)),
                    (int) Math.floor(DwEntityRuntimeAccess.z(start))))
                    || !level.method_8477(new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(end)),
                    (int) Math.floor(DwEntityRuntimeAccess.y(end)),
                    (int) Math.floor(DwEntityRuntimeAccess.z(end))))) {
                return "BOMB_TRAJECTORY_UNLOADED";
            }
            if (DwEntityRuntimeAccess.distanceSquared(start, end) > 256.0D) {
                return "BOMB_TRAJECTORY_SEGMENT_TOO_LONG";
            }
            class_243 from = start;
            class_243 to = end;
            // The clearance tube around each segment widens from 2 blocks at the muzzle to 2 +
            // dispersion at the impact.
            double padding = 2.0D + dispersion * index / segments;
            if (state.friendlyFireProtection && !DwEntityRuntimeAccess.entitiesOfClass(
                    level, class_1297.class, new class_238(
                            Math.min(DwEntityRuntimeAccess.x(from), DwEntityRuntimeAccess.x(to)) - padding,
                            Math.min(DwEntityRuntimeAccess.y(from), DwEntityRuntimeAccess.y(to)) - padding,
                            Math.min(DwEntityRuntimeAccess.z(from), DwEntityRuntimeAccess.z(to)) - padding,
                            Math.max(DwEntityRuntimeAccess.x(from), DwEntityRuntimeAccess.x(to)) + padding,
                            Math.max(DwEntityRuntimeAccess.y(from), DwEntityRuntimeAccess.y(to)) + padding,
                            Math.max(DwEntityRuntimeAccess.z(from), DwEntityRuntimeAccess.z(to)) + padding),
                    entity -> entity != target && entity != vehicle && entity.method_5805()
                            && SuperbVehicleTargeting.isProtectedFriendly(
                            vehicle, state, entity)
                            && nearSegment(entity.method_19538(), from, to, padding)).isEmpty()) {
                return "BOMB_PROTECTED_ENTITY_ON_PATH";
            }
            // Any ray-cast result other than field_1333 means the fall meets a block within this
            // segment.
            class_239 hit = level.method_17742(new class_3959(start, end,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, vehicle));
            if (DwEntityRuntimeAccess.hitType(hit) != class_239.class_240.field_1333) {
                class_243 landing = DwEntityRuntimeAccess.hitLocation(hit);
                state.bombing.trajectoryDetail = "hit=" + landing
                        + " segment=" + index + "/" + segments
                        + " target=" + state.bombing.center;
                // On coordinate missions an early block hit is acceptable when it lands in the
                // footprint. A counted run measures from the predicted impact, CARPET uses the
                // corridor, and other modes use a circle of releaseRadius. The hit must also lie
                // at least the safe altitude below the muzzle.
                if (state.bombing.coordinateMission) {
                    VehicleBombingState run = state.bombing;
                    SuperbVehicleGimmickPolicy.Bombing policy = state.gimmicks.bombing();
                    double dx = DwEntityRuntimeAccess.x(landing) - DwEntityRuntimeAccess.x(run.center);
                    double dz = DwEntityRuntimeAccess.z(landing) - DwEntityRuntimeAccess.z(run.center);
                    double along = dx * DwEntityRuntimeAccess.x(run.direction)
                            + dz * DwEntityRuntimeAccess.z(run.direction);
                    double cross = dx * DwEntityRuntimeAccess.z(run.direction)
                            - dz * DwEntityRuntimeAccess.x(run.direction);
                    boolean inFootprint = run.coordinateCounted
                            ? Math.hypot(DwEntityRuntimeAccess.x(landing) - impact.x(),
                            DwEntityRuntimeAccess.z(landing) - impact.z())
                            <= policy.releaseRadius() && Math.abs(cross)
                            <= policy.releaseRadius()
                            : policy.mode().equals("CARPET")
                            ? Math.abs(along) <= run.coordinateLength * 0.5D
                            + policy.releaseRadius()
                            && Math.abs(cross) <= policy.releaseRadius()
                            : Math.hypot(dx, dz) <= policy.releaseRadius();
                    if (!inFootprint) {
                        return "BOMB_TERRAIN_OUTSIDE_TARGET";
                    }
                    if (DwEntityRuntimeAccess.y(muzzle) - DwEntityRuntimeAccess.y(landing)
                            < VehicleBombingFlightPolicy.safeAltitude(policy, radius)) {
                        return "BOMB_TERRAIN_TOO_CLOSE_TO_AIRCRAFT";
                    }
                } else if (horizontalDistance(landing, end) > 0.75D
                        || index < segments - 1) {
                    return "BOMB_TERRAIN_BEFORE_TARGET";
                }
                end = landing;
                break;
            }
            start = end;
        }
        if (end == null) {
            return "BOMB_IMPACT_UNAVAILABLE";
        }
        if (state.friendlyFireProtection) {
            // Blast check radius is max(4, radius + 4 + dispersion); radius 6 and dispersion 5
            // give 15. Unlike the path check, this one includes the vehicle itself.
            double safe = Math.max(4.0D, radius + 4.0D + dispersion);
            class_243 landing = end;
            if (!DwEntityRuntimeAccess.entitiesOfClass(level,
                    class_1297.class, new class_238(
                            DwEntityRuntimeAccess.x(end) - safe, DwEntityRuntimeAccess.y(end) - safe, DwEntityRuntimeAccess.z(end) - safe,
                            DwEntityRuntimeAccess.x(end) + safe, DwEntityRuntimeAccess.y(end) + safe, DwEntityRuntimeAccess.z(end) + safe),
                    entity -> entity != target && entity.method_5805()
                            && (entity == vehicle
                            || SuperbVehicleTargeting.isProtectedFriendly(
                            vehicle, state, entity))
                            && DwEntityRuntimeAccess.distanceSquared(
                            entity.method_19538(), landing) <= safe * safe).isEmpty()) {
                return "BOMB_PROTECTED_ENTITY_IN_BLAST";
            }
        }
        state.bombing.safeImpact = end;
        return null;
    }

    /**
     * Call after a bomb actually leaves the vehicle. Non-CARPET passes egress after one drop;
     * CARPET passes egress once maxBombsPerPass is reached.
     */
    static void released(VehicleEntity vehicle, SuperbVehicleAiState state, long tick) {
        VehicleBombingState run = state.bombing;
        run.drops++;
        run.lastDropTick = tick;
        if (!state.gimmicks.bombing().mode().equals("CARPET")
                || run.drops >= state.gimmicks.bombing().maxBombsPerPass()) {
            egress(vehicle, state, tick);
        }
    }

    /**
     * With no pass axis there is nothing to fly along, so the run is simply cleared.
     */
    private static void egress(VehicleEntity vehicle, SuperbVehicleAiState state, long tick) {
        VehicleBombingState run = state.bombing;
        if (run.direction == null) {
            run.clear();
            return;
        }
        run.phase = VehicleBombingState.Phase.EGRESS;
        run.phaseSinceTick = tick;
        // Egress also starts the cooldown before the next pass.
        run.readyTick = tick + state.gimmicks.bombing().cooldownTicks();
        class_243 pos = vehicle.method_19538();
        double length = state.gimmicks.bombing().egressDistance();
        // After drops on a coordinate mission, the flight-path helper sets the egress length from
        // the corridor. CARPET passes coordinateLength as the corridor length; other modes pass 0.
        if (run.coordinateMission && run.drops > 0) {
            double corridorLength = state.gimmicks.bombing().mode().equals("CARPET")
                    ? run.coordinateLength : 0.0D;
            length = AirSupportFlightPath.egressDistance(
                    run.center, run.direction, pos, corridorLength, length);
        }
        // The egress point continues along the pass axis from the current point. It never lies
        // below attackAltitude over the center.
        run.destination = new class_243(DwEntityRuntimeAccess.x(pos)
                + DwEntityRuntimeAccess.x(run.direction) * length,
                Math.max(DwEntityRuntimeAccess.y(pos),
                DwEntityRuntimeAccess.y(run.center)
                        + state.gimmicks.bombing().attackAltitude()),
                DwEntityRuntimeAccess.z(pos)
                        + DwEntityRuntimeAccess.z(run.direction) * length);
        // Outside a fixed-wing attack, an egress point beyond the leash cancels the run instead.
        if (!state.fixedWingAttack.active() && !insideLeash(state, run.destination)) {
            run.clear();
        }
    }

    /**
     * The leash limits only AREA_PATROL and WANDER modes with a home position, to guardRadius
     * measured horizontally.
     */
    private static boolean insideLeash(SuperbVehicleAiState state, class_243 point) {
        return state.homePosition == null || (state.effectiveMode() != SuperbVehicleAiMode.AREA_PATROL
                && state.effectiveMode() != SuperbVehicleAiMode.WANDER)
                || horizontalDistance(state.homePosition, point) <= state.guardRadius;
    }

    /**
     * Clamps the projection of point onto the segment to [0,1], then compares the remaining offset
     * with padding. A segment shorter than 1e-6 is treated as its start point.
     */
    private static boolean nearSegment(class_243 point, class_243 start, class_243 end, double padding) {
        double dx = DwEntityRuntimeAccess.x(end) - DwEntityRuntimeAccess.x(start);
        double dy = DwEntityRuntimeAccess.y(end) - DwEntityRuntimeAccess.y(start);
        double dz = DwEntityRuntimeAccess.z(end) - DwEntityRuntimeAccess.z(start);
        double denominator = dx * dx + dy * dy + dz * dz;
        double fraction = denominator <= 1.0e-12D ? 0.0D : Math.max(0.0D, Math.min(1.0D,
                ((DwEntityRuntimeAccess.x(point) - DwEntityRuntimeAccess.x(start)) * dx
                        + (DwEntityRuntimeAccess.y(point) - DwEntityRuntimeAccess.y(start)) * dy
                        + (DwEntityRuntimeAccess.z(point) - DwEntityRuntimeAccess.z(start)) * dz) / denominator));
        double px = DwEntityRuntimeAccess.x(point) - DwEntityRuntimeAccess.x(start) - dx * fraction;
        double py = DwEntityRuntimeAccess.y(point) - DwEntityRuntimeAccess.y(start) - dy * fraction;
        double pz = DwEntityRuntimeAccess.z(point) - DwEntityRuntimeAccess.z(start) - dz * fraction;
        return px * px + py * py + pz * pz <= padding * padding;
    }

    /**
     * A missing value reads as 0.
     */
    private static double number(Number value) { return value == null ? 0.0D : value.doubleValue(); }
    /**
     * A null end gives infinite distance, so "closer than" tests fail and "farther than" tests
     * pass.
     */
    private static double horizontalDistance(class_243 left, class_243 right) { return left == null || right == null
            ? Double.POSITIVE_INFINITY : Math.hypot(DwEntityRuntimeAccess.x(left) - DwEntityRuntimeAccess.x(right),
            DwEntityRuntimeAccess.z(left) - DwEntityRuntimeAccess.z(right)); }
}
