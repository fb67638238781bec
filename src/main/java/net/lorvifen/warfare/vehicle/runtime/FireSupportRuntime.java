/*
 * Runs scripted gun-support passes: a ground or fixed-wing vehicle spawns on an approach line
 * behind a target point, sweeps fire across that point with one machine gun or autocannon, then
 * leaves and is discarded. schedule queues or launches steps, launchNative validates and places
 * the vehicle and registers a Run keyed by vehicle UUID, and tick plus the per-vehicle control
 * hook drive each Run until remove releases its forced chunks and the vehicle. RUNS, PREPARING and
 * PENDING are static and shared by every caller. A Run must go through remove exactly once; it
 * guards itself with cleaned.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.SeekType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_6335;
import net.minecraft.class_7923;

public final class FireSupportRuntime {
    public static final String MARKER = "dwe_fire_support";
    /**
     * Fixed high 64 bits shared by every chunk-ticket UUID issued here, so ticketOwner can
     * recognise them from the UUID alone.
     */
    private static final long PREFIX = 4924480885733064705L;
    /**
     * Active supports keyed by vehicle UUID; insertion order fixes the order in which tick visits
     * them.
     */
    private static final Map<UUID, Run> RUNS = new LinkedHashMap<>();
    /**
     * Vehicle UUIDs that are still being set up for flight, so owns answers true before the Run is
     * registered.
     */
    private static final Set<UUID> PREPARING = new HashSet<>();
    /**
     * Steps waiting for their game tick; capped at 128 entries by schedule.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private record Pending(GimmickDocument.Step step, class_2168 source, long at) {
    }

    /**
     * Mutable per-support state, read and written by tick, control and tickets on the server
     * thread.
     */
    private static final class Run {
        final VehicleEntity vehicle;
        final GimmickDocument.FireSupport fire;
        final SuperbVehicleAiState state;
        final class_6335 target;
        final class_2168 source;
        final long expires;
        /**
         * Random low bits keep each Run's ticket distinct while the PREFIX high bits mark it as
         * belonging to this runtime.
         */
        final UUID ticket = new UUID(PREFIX, UUID.randomUUID().getLeastSignificantBits());
        /**
         * Chunks currently forced under ticket; remove releases exactly this set.
         */
        final Set<class_1923> chunks = new HashSet<>();
        /**
         * Chunks along the approach to the sweep, kept loaded for the whole run in addition to the
         * footprint around the vehicle.
         */
        final Set<class_1923> shotChunks;
        final class_243 direction;
        double flightY;
        long nextTickets;
        /**
         * Tick of the first counted shot; -1 until then. The sweep position in aim is measured
         * from here.
         */
        long window = -1L;
        /**
         * Tick at which the run stopped firing and began leaving; -1 while still engaging.
         */
        long egress = -1L;
        /**
         * Tick of the first control call, used by the ground no-shot timeout.
         */
        long attemptSince = -1L;
        int shots;
        /**
         * Last gate reason from the weapon controller, reported if the run ends without a shot.
         */
        String firingFailure = "NOT_IN_FIRING_WINDOW";
        boolean cleaned;

        Run(VehicleEntity vehicle, GimmickDocument.FireSupport fire,
                SuperbVehicleAiState state, class_6335 target, class_2168 source, long expires) {
            this.vehicle = vehicle;
            this.fire = fire;
            this.state = state;
            this.target = target;
            this.source = source;
            this.expires = expires;
            direction = direction(fire.heading());
            shotChunks = new HashSet<>(corridor(fire));
            // Starts at the spawn height; launchNative overwrites it once the final position is
            // known.
            flightY = vehicle.method_23318();
        }
    }

    private FireSupportRuntime() {
    }

    /**
     * True for active runs and also for vehicles inside the PREPARING window of launchNative.
     */
    public static boolean owns(class_1297 entity) {
        return entity != null && (RUNS.containsKey(entity.method_5667())
                || PREPARING.contains(entity.method_5667()));
    }

    static boolean ticketOwner(UUID id) {
        return id.getMostSignificantBits() == PREFIX;
    }

    /**
     * Unit horizontal heading vector (-sin, 0, cos). For example, heading 0 gives (0, 0, 1) and
     * heading 90 gives about (-1, 0, 0).
     */
    static class_243 direction(double heading) {
        double radians = Math.toRadians(heading);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /**
     * Steps back from the target by distance against the heading, adding altitude only for
     * airborne runs. For example, position (100, 64, 200), heading 0, distance 300 and altitude 80
     * give (100, 144, -100).
     */
    static GimmickDocument.Point spawn(GimmickDocument.FireSupport f) {
        class_243 d = direction(f.heading());
        return new GimmickDocument.Point(f.position().x()
                - DwEntityRuntimeAccess.x(d) * f.distance(), f.position().y() + (f.airborne()
                        ? f.altitude() : 0.0), f.position().z() - DwEntityRuntimeAccess.z(d) * f.distance());
    }

    /**
     * Moves the aim point across the heading from -sweepLength/2 to +sweepLength/2 as elapsed runs
     * over fireTicks, clamped at both ends. With sweepLength 20 and fireTicks 41, elapsed 0, 20
     * and 40 give offsets -10, 0 and +10. The point is lifted 1 block.
     */
    static GimmickDocument.Point aim(GimmickDocument.FireSupport f, long elapsed) {
        double offset = f.sweepLength() * (Math.max(0.0, Math.min(1.0,
                (double) elapsed / Math.max(1, f.fireTicks() - 1))) - 0.5);
        class_243 d = direction(f.heading());
        return new GimmickDocument.Point(f.position().x() + DwEntityRuntimeAccess.z(d) * offset,
                f.position().y() + 1.0, f.position().z() - DwEntityRuntimeAccess.x(d) * offset);
    }

    /**
     * Accepts only unguided guns firing at least 120 rounds per minute whose projectile id ends in
     * ":projectile" or ":small_cannon_shell" or contains "bullet". Any runtime exception while
     * reading gun properties counts as unsupported.
     */
    static boolean supportedGun(GunData gun) {
        if (gun == null || gun.meleeOnly() || VehicleBombingRuntime.isBomb(gun)) {
            return false;
        }
        try {
            String projectile = gun.get(GunProp.PROJECTILE).getId();
            return gun.get(GunProp.SEEK_TYPE) == SeekType.NONE && gun.get(GunProp.RPM) >= 120.0
                    && (projectile.endsWith(":projectile") || projectile.endsWith(":small_cannon_shell")
                            || projectile.toLowerCase(Locale.ROOT).contains("bullet"));
        } catch (RuntimeException incompatible) {
            return false;
        }
    }

    public static Map<String, List<String>> availableWeapons(class_3218 level) {
        return SupportVehicleCatalog.snapshot(level).fireWeapons();
    }

    /**
     * The name must be 1 to 64 characters of letters, digits, underscore, dot or hyphen. Air runs
     * need a body-fixed mount; ground runs need the primary turret or a passenger station.
     */
    static boolean supportedWeapon(String name, GunData gun, boolean air) {
        if (name == null || !name.matches("[A-Za-z0-9_.-]{1,64}") || !supportedGun(gun)) {
            return false;
        }
        var mount = SuperbVehicleWeaponMount.from(gun);
        return air ? mount == SuperbVehicleWeaponMount.BODY_FIXED
                : mount == SuperbVehicleWeaponMount.PRIMARY_TURRET
                        || mount == SuperbVehicleWeaponMount.PASSENGER_STATION;
    }

    /**
     * When engine info is absent, travel() is invoked once before the check.
     */
    static boolean initialize(VehicleEntity v, boolean air) {
        if (v.getEngineInfo() == null) {
            v.travel();
        }
        // Air requires an aircraft engine that is not Tom6 and the AIRPLANE vehicle type; ground
        // requires navigator ground support and rejects ship engines.
        return air ? v.getEngineInfo() instanceof EngineInfo.Aircraft
                && !(v.getEngineInfo() instanceof EngineInfo.Tom6)
                && v.getVehicleType() == VehicleType.AIRPLANE
                : SuperbVehicleNavigator.supportsGroundMovement(v)
                        && !(v.getEngineInfo() instanceof EngineInfo.Ship);
    }

    /**
     * A time at or before the current game tick launches at once, so launch exceptions reach the
     * caller directly; only queued steps have their failures reported through fail.
     */
    static void schedule(GimmickDocument.Step step, class_2168 source, long at) {
        if (at <= source.method_9225().method_8510()) {
            launch(step, source);
        } else if (PENDING.size() >= 128) {
            throw new IllegalArgumentException("Fire support schedule is full");
        } else {
            PENDING.add(new Pending(step, source, at));
        }
    }

    /**
     * Due pending steps are launched first, then every run is checked for end conditions. The run
     * list is copied because remove edits RUNS during the loop.
     */
    static void tick() {
        for (Iterator<Pending> it = PENDING.iterator(); it.hasNext();) {
            Pending p = it.next();
            if (p.source.method_9225().method_8510() < p.at) {
                continue;
            }
            it.remove();
            try {
                launch(p.step, p.source);
            } catch (RuntimeException bad) {
                fail(p.source, bad.getMessage());
            }
        }
        for (Run r : List.copyOf(RUNS.values())) {
            // Covers disabled settings, lost engine verification, lifetime expiry and a removed
            // vehicle; any of these ends the run here even if control is not being called.
            if (!VehicleServerSettings.enabled() || !abi(r.fire.airborne())
                    || r.vehicle.method_37908().method_8510() >= r.expires
                    || r.vehicle.method_31481()) {
                // A support that ends without firing a single shot is reported as a failure.
                if (r.shots == 0 && r.vehicle.method_5805() && !r.vehicle.isWreck()) {
                    fail(r.source, "No shots fired before support ended: " + r.firingFailure);
                }
                remove(r);
                continue;
            }
            try {
                // Only chunk tickets are maintained here; steering and firing happen in control.
                tickets(r);
            } catch (RuntimeException bad) {
                fail(r.source, bad.getMessage());
                remove(r);
            }
        }
    }

    /**
     * Every mixin hook flag must be verified, plus the engine flag that matches the movement type.
     */
    private static boolean abi(boolean air) {
        return VehicleMixinStatus.latestAbiVerified() && VehicleMixinStatus.vehicleTickHookVerified()
                && (air ? VehicleMixinStatus.fixedWingEngineAbiVerified()
                        : VehicleMixinStatus.groundEngineAbiVerified());
    }

    static void prepareTactical(GimmickDocument.Step step, class_2168 source) {
        launch(step, source);
    }

    /**
     * The step runs inside the source's simulation scope, which is closed even when launchNative
     * throws.
     */
    private static void launch(GimmickDocument.Step step, class_2168 source) {
        try (var simulation = GimmickSimulationRuntime.sourceScope(source)) {
            launchNative(step, source);
        }
    }

    private static void launchNative(GimmickDocument.Step step, class_2168 source) {
        GimmickDocument.FireSupport f = step.fire();
        if (!abi(f.airborne())) {
            throw new IllegalArgumentException("Native fire support controller unavailable");
        }
        // Reserved fire slots held by TacticalSupportPlan count toward the limit of 8.
        if (RUNS.size() + TacticalSupportPlan.reserved("fire") >= 8) {
            throw new IllegalArgumentException("Maximum 8 active gun-support vehicles");
        }
        class_3218 level = source.method_9225();
        class_1299<?> type = class_7923.field_41177
                .method_10223(class_2960.method_60654(f.vehicle()));
        class_1297 entity = type == null ? null : type.method_5883(level);
        if (!(entity instanceof VehicleEntity v)) {
            // A created entity of the wrong kind is discarded before throwing so it does not stay
            // half-built.
            if (entity != null) {
                entity.method_31472();
            }
            throw new IllegalArgumentException("Native vehicle unavailable: " + f.vehicle());
        }
        Run r = null;
        try {
            if (!initialize(v, f.airborne())) {
                throw new IllegalArgumentException("Selected vehicle cannot use this support movement type");
            }
            GunData gun = v.getGunData(f.weapon());
            if (!supportedWeapon(f.weapon(), gun, f.airborne())) {
                throw new IllegalArgumentException("Weapon must be a native machine gun or autocannon: "
                        + f.weapon());
            }
            var weaponMount = SuperbVehicleWeaponMount.from(gun);
            if (f.airborne() && weaponMount != SuperbVehicleWeaponMount.BODY_FIXED) {
                throw new IllegalArgumentException("Air passes require a forward body-mounted gun");
            }
            if (!f.airborne() && weaponMount != SuperbVehicleWeaponMount.PRIMARY_TURRET
                    && weaponMount != SuperbVehicleWeaponMount.PASSENGER_STATION) {
                throw new IllegalArgumentException("Ground support requires an aimable native turret gun");
            }
            GimmickDocument.Point start = spawn(f);
            // The spawn, the target and both ends of the sweep are checked before the vehicle is
            // moved.
            checkBounds(level, start);
            checkBounds(level, f.position());
            checkBounds(level, aim(f, 0L));
            checkBounds(level, aim(f, f.fireTicks()));
            v.method_24203(start.x(), start.y(), start.z());
            v.method_36456((float) f.heading());
            v.method_36457(0.0F);
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(v);
            // The AI state must be armed before the first save so the saved state carries the
            // weapon rule and ammo policy.
            arm(v, state, f);
            if (v.hasEnergyStorage()) {
                v.setEnergy(v.getMaxEnergy());
            }
            // An invisible marker entity serves as the moving aim target; control repositions it
            // every tick.
            var marker = new class_6335(class_7923.field_41177.method_10223(
                    class_2960.method_60654("minecraft:marker")), level);
            GimmickDocument.Point aim = aim(f, 0L);
            marker.method_24203(aim.x(), aim.y(), aim.z());
            r = new Run(v, f, state, marker, source,
                    TacticalSupportPlan.expiry(level.method_8510(), step.lifetimeTicks()));
            if (f.airborne()) {
                // PREPARING covers only the ready-flight setup, so owns returns true while that
                // call runs; the finally clause clears it even on failure.
                PREPARING.add(v.method_5667());
                try {
                    AirSupportReadyFlight.initialize(v);
                } finally {
                    PREPARING.remove(v.method_5667());
                }
                state.fixedWingDesiredPitch = v.method_36455();
            }
            // The persistent MARKER flag tags the vehicle as a fire-support entity.
            WarfareEntityData.get(v).method_10556(MARKER, true);
            SuperbVehicleAiStorage.save(v, state);
            // Forces the initial chunk set around the spawn so placement below can read terrain.
            tickets(r);
            // Called with the chunk coordinates of the start point, which are block coordinates
            // shifted right by 4.
            level.method_14178().method_21730((int) Math.floor(start.x()) >> 4,
                    (int) Math.floor(start.z()) >> 4);
            if (f.airborne()) {
                prepareFlightHeight(v, f);
            }
            if (f.airborne()) {
                SupportPlacement.place(level, v, v.method_19538(), true);
            } else {
                placeGround(v, f);
            }
            // Placement may have moved the vehicle, so flightY and the corridor are rebuilt from
            // its real position.
            r.flightY = v.method_23318();
            r.shotChunks.addAll(corridor(f, new GimmickDocument.Point(
                    v.method_23317(), v.method_23318(), v.method_23321())));
            // Resetting the throttle makes the following tickets call run immediately instead of
            // waiting up to 4 ticks.
            r.nextTickets = 0L;
            tickets(r);
            Run ready = r;
            // When the plan captures the spawn, registration and spawning happen inside its
            // callback and remove is its rollback; otherwise the vehicle is registered and spawned
            // directly below.
            boolean runtimeOwnsSpawn = TacticalSupportPlan.capture("fire", 1, () -> {
                RUNS.put(v.method_5667(), ready);
                if (!level.method_8649(v)) {
                    throw new IllegalArgumentException("Support spawn rejected");
                }
            }, () -> remove(ready));
            if (runtimeOwnsSpawn) {
                return;
            }
            RUNS.put(v.method_5667(), r);
            if (!level.method_8649(v)) {
                throw new IllegalArgumentException("Support spawn rejected");
            }
        } catch (RuntimeException bad) {
            if (r != null) {
                remove(r);
            } else {
                v.method_31472();
            }
            throw bad;
        }
    }

    /**
     * Raises the vehicle to 64 blocks above the highest surface sampled in a grid every 4 blocks
     * or less, covering distance+64 along the heading and sweepLength+16 across it. With distance
     * 300 and sweep 20 this is 92 by 10 samples. Height never drops below the current Y.
     */
    static void prepareFlightHeight(VehicleEntity vehicle, GimmickDocument.FireSupport fire) {
        class_3218 level = (class_3218) vehicle.method_37908();
        GimmickDocument.Point start = spawn(fire);
        class_243 d = direction(fire.heading());
        double floor = vehicle.method_23318();
        int samples = (int) Math.ceil((fire.distance() + 64.0) / 4.0);
        int across = (int) Math.ceil((fire.sweepLength() + 16.0) / 4.0);
        for (int i = 0; i <= samples; i++) {
            for (int side = 0; side <= across; side++) {
                double along = i * (fire.distance() + 64.0) / samples;
                double offset = ((double) side / across - 0.5) * (fire.sweepLength() + 16.0);
                int bx = (int) Math.floor(start.x() + DwEntityRuntimeAccess.x(d) * along
                        + DwEntityRuntimeAccess.z(d) * offset);
                int bz = (int) Math.floor(start.z() + DwEntityRuntimeAccess.z(d) * along
                        - DwEntityRuntimeAccess.x(d) * offset);
                int surface = level.method_8624(class_2902.class_2903.field_13203, bx, bz);
                floor = Math.max(floor, surface + 64);
            }
        }
        // Throws instead of flying when the cruise floor would come within 8 blocks of the build
        // limit.
        if (floor >= DwEntityRuntimeAccess.maxBuildHeight(level) - 8) {
            throw new IllegalArgumentException("Insufficient airspace above the gun-support approach");
        }
        vehicle.method_24203(vehicle.method_23317(), floor, vehicle.method_23321());
    }

    /**
     * Tries distances 8 blocks apart, up to 17, stopping once distance exceeds the weapon's
     * maximum range minus 8. With distance 40 and range 120, distances 40 through 112 are tried
     * (10 attempts). Placement failures skip to the next distance.
     */
    static void placeGround(VehicleEntity vehicle, GimmickDocument.FireSupport fire) {
        class_3218 level = (class_3218) vehicle.method_37908();
        class_243 d = direction(fire.heading());
        // Stays NO_CLEAR_ENTRY only if no placement succeeded; otherwise it holds the last gate
        // reason.
        String reason = "NO_CLEAR_ENTRY";
        // Step back along the approach until a placement can reach the start, middle and end of the sweep,
        // staying within the weapon's range.
        for (int attempt = 0; attempt < 17; attempt++) {
            double distance = fire.distance() + attempt * 8;
            if (distance > SuperbVehicleWeaponRangeResolver.resolve(
                    vehicle.getGunData(fire.weapon())).maximumRange() - 8.0) {
                break;
            }
            class_243 requested = new class_243(fire.position().x() - DwEntityRuntimeAccess.x(d) * distance,
                    fire.position().y(), fire.position().z() - DwEntityRuntimeAccess.z(d) * distance);
            level.method_14178().method_21730((int) Math.floor(DwEntityRuntimeAccess.x(requested)) >> 4,
                    (int) Math.floor(DwEntityRuntimeAccess.z(requested)) >> 4);
            try {
                SupportPlacement.place(level, vehicle, requested, false);
            } catch (IllegalArgumentException blocked) {
                continue;
            }
            boolean reachable = true;
            // The sweep start, midpoint and end must all pass the weapon gate at this placement.
            for (long tick : new long[]{0L, fire.fireTicks() / 2, fire.fireTicks()}) {
                class_243 target = aimOnGround(level, vehicle, fire, tick);
                reason = SuperbVehicleWeaponController.supportPlacementGate(vehicle, fire.weapon(), target);
                if (reason != null) {
                    reachable = false;
                    break;
                }
            }
            if (reachable) {
                return;
            }
        }
        // The vehicle is left wherever the last successful placement put it; launchNative's catch
        // then discards it.
        throw new IllegalArgumentException("No reachable support firing position: " + reason
                + "; change the target or approach heading");
    }

    /**
     * For air, the aim point is lifted to at least one block above the surface, and a block
     * raycast from the muzzle is checked. A hit within 16 blocks horizontally and vertically moves
     * the target 0.5 blocks back toward the muzzle from the impact, so the shot line stays
     * unobstructed. For example, a muzzle 100 blocks straight above the impact gives scale 0.005
     * and a target 0.5 blocks above it.
     */
    static class_243 aimOnGround(class_3218 level, VehicleEntity vehicle, GimmickDocument.FireSupport fire,
            long elapsed) {
        GimmickDocument.Point point = aim(fire, elapsed);
        if (fire.airborne()) {
            int surface = level.method_8624(class_2902.class_2903.field_13203,
                    (int) Math.floor(point.x()), (int) Math.floor(point.z()));
            class_243 exposed = new class_243(point.x(), Math.max(point.y(), surface + 1), point.z());
            class_243 muzzle = vehicle.getShootPos(fire.weapon(), 1.0F);
            if (muzzle != null) {
                class_3965 hit = level.method_17742(new class_3959(muzzle, exposed,
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, vehicle));
                if (DwEntityRuntimeAccess.hitType(hit) != class_239.class_240.field_1333) {
                    class_243 impact = DwEntityRuntimeAccess.hitLocation(hit);
                    if (Math.hypot(DwEntityRuntimeAccess.x(impact) - point.x(),
                            DwEntityRuntimeAccess.z(impact) - point.z()) <= 16.0
                            && Math.abs(DwEntityRuntimeAccess.y(impact) - DwEntityRuntimeAccess.y(exposed)) <= 16.0) {
                        double dx = DwEntityRuntimeAccess.x(muzzle) - DwEntityRuntimeAccess.x(impact);
                        double dy = DwEntityRuntimeAccess.y(muzzle) - DwEntityRuntimeAccess.y(impact);
                        double dz = DwEntityRuntimeAccess.z(muzzle) - DwEntityRuntimeAccess.z(impact);
                        // The 0.001 floor avoids dividing by zero when the muzzle sits on the
                        // impact point.
                        double scale = 0.5 / Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
                        exposed = new class_243(DwEntityRuntimeAccess.x(impact) + dx * scale,
                                DwEntityRuntimeAccess.y(impact) + dy * scale,
                                DwEntityRuntimeAccess.z(impact) + dz * scale);
                    }
                }
            }
            return exposed;
        }
        // Ground aim uses the surface found near the sweep point; without one it keeps the aim
        // height.
        class_243 floor = SupportPlacement.surface(level, vehicle,
                new class_243(point.x(), fire.position().y(), point.z()), 64.0, 32.0);
        return new class_243(point.x(), floor == null ? point.y() : DwEntityRuntimeAccess.y(floor) + 1.0,
                point.z());
    }

    /**
     * Sets a stationary AI restricted to the single support weapon at full priority, with
     * friendly-fire protection and burst fire off.
     */
    static void arm(VehicleEntity vehicle, SuperbVehicleAiState state, GimmickDocument.FireSupport f) {
        state.enabled = true;
        state.mode = SuperbVehicleAiMode.STATIONARY;
        state.friendlyFireProtection = false;
        state.burstFireEnabled = false;
        state.allowedWeapons.clear();
        state.allowedWeapons.add(f.weapon());
        state.weaponRules.clear();
        state.weaponRules.add(new SuperbVehicleWeaponRule(f.weapon(), 100, 100.0,
                SuperbVehicleWeaponCrewRequirement.ALWAYS));
        GunData gun = vehicle.getGunData(f.weapon());
        SuperbVehicleAmmoPolicy defaults = SuperbVehicleAmmoPolicy.defaults();
        // Capacity stays 0 unless the gun draws backpack ammo. Then it is the larger of one
        // magazine and rounds times cost per shot, capped at 4096; for example, 200 rounds at cost
        // 1 with a 100-round magazine give 200.
        int capacity = 0;
        if (gun.useBackpackAmmo()) {
            int cost = Math.max(1, gun.get(GunProp.AMMO_COST_PER_SHOOT));
            capacity = (int) Math.min(4096L,
                    Math.max(SuperbVehicleAmmoController.magazineCapacity(gun, defaults),
                            (long) f.rounds() * cost));
        }
        state.globalAmmoPolicy = new SuperbVehicleAmmoPolicy(defaults.mode(), capacity,
                defaults.reserveRounds(), defaults.reloadTicks());
        vehicle.modifyGunData(f.weapon(), g ->
                SuperbVehicleAmmoController.loadInitialMagazine(g, state.globalAmmoPolicy));
    }

    /**
     * Returns false only for vehicles without a Run; true means this runtime handled the tick.
     */
    public static boolean control(VehicleEntity v) {
        Run r = RUNS.get(v.method_5667());
        if (r == null) {
            return false;
        }
        try {
            long now = v.method_37908().method_8510();
            if (v.method_31481() || now >= r.expires) {
                if (now >= r.expires && r.shots == 0 && v.method_5805() && !v.isWreck()) {
                    fail(r.source, "Lifetime ended without firing: " + r.firingFailure);
                }
                remove(r);
                return true;
            }
            // A dead or wrecked vehicle keeps its Run idle until expiry or removal ends it.
            if (!v.method_5805() || v.isWreck()) {
                return true;
            }
            // A non-empty method_5685 list on the vehicle also ends the run.
            if (!VehicleServerSettings.enabled() || !abi(r.fire.airborne()) || !v.method_5685().isEmpty()) {
                remove(r);
                return true;
            }
            GimmickDocument.FireSupport f = r.fire;
            SuperbVehicleAiState state = r.state;
            if (r.attemptSince < 0L) {
                r.attemptSince = now;
            }
            // A ground vehicle that the component-damage tick reports on halts in place but keeps
            // firing, skipping the sweep and egress logic for this tick.
            if (!f.airborne() && VehicleComponentDamageRuntime.tick(v, state, r.target, now)) {
                v.processInput(SuperbVehicleNavigator.stopForWeaponFire(v, state, now));
                SuperbVehicleAmmoController.maintain(v, state, now);
                SuperbVehicleWeaponController.tick(v, state, r.target, now);
                r.firingFailure = state.lastFailureReason;
                return true;
            }
            // Signed distance of the vehicle along the heading, measured from the target; negative
            // while it is still approaching.
            double along = (v.method_23317() - f.position().x()) * DwEntityRuntimeAccess.x(r.direction)
                    + (v.method_23321() - f.position().z()) * DwEntityRuntimeAccess.z(r.direction);
            if (r.egress < 0L) {
                // Until the first shot the aim stays at the sweep start, and afterwards it
                // advances with time since that shot.
                class_243 aim = aimOnGround((class_3218) v.method_37908(), v, f,
                        r.window < 0L ? 0L : now - r.window);
                r.target.method_24203(DwEntityRuntimeAccess.x(aim), DwEntityRuntimeAccess.y(aim),
                        DwEntityRuntimeAccess.z(aim));
                // Egress starts when all rounds are fired, the firing window has run fireTicks, a
                // ground gun has not fired within max(100, fireTicks) ticks of its first attempt,
                // or an aircraft is less than 64 blocks short of the target.
                if (r.shots >= f.rounds()
                        || (r.window >= 0L && now - r.window >= f.fireTicks())
                        || (!f.airborne() && r.window < 0L
                            && now - r.attemptSince >= Math.max(100, f.fireTicks()))
                        || (f.airborne() && along > -64.0)) {
                    r.egress = now;
                    if (r.shots == 0) {
                        TaczNpcFireMod.warn("DWE gun pass ended without shots: vehicle=" + f.vehicle()
                                + " gate=" + r.firingFailure + " flight=" + state.fixedWingFlightState
                                + " position=" + v.method_19538()
                                + " target=" + r.target.method_19538()
                                + " pitch=" + v.method_36455()
                                + " muzzle=" + v.getShootPos(f.weapon(), 1.0F)
                                + " vector=" + v.getShootVec(f.weapon(), 1.0F));
                    }
                }
            }
            if (f.airborne()) {
                // Fixed-wing runs steer toward a point 512 blocks past the target at the recorded
                // flight height. After egress the target is dropped so the plane flies straight
                // out.
                class_243 destination = new class_243(f.position().x()
                        + DwEntityRuntimeAccess.x(r.direction) * 512.0, r.flightY, f.position().z()
                        + DwEntityRuntimeAccess.z(r.direction) * 512.0);
                if (r.egress < 0L) {
                    state.bodyWeaponChannel.aimStableTargetUuid = r.target.method_5667();
                }
                var frame = SuperbFixedWingNavigator.steerGunSupport(v, state, destination,
                        r.egress < 0L ? r.target : null, now);
                // The navigator's mouse frame is multiplied by 5 before it reaches the vehicle.
                v.mouseInput(frame.mouseX() * 5.0, frame.mouseY() * 5.0);
                v.processInput(frame.inputMask());
            } else {
                // Ground support holds its position: no movement input.
                v.processInput((short) 0);
            }
            SuperbVehicleAmmoController.maintain(v, state, now);
            if (r.egress < 0L) {
                SuperbVehicleWeaponController.tick(v, state, r.target, now);
                r.firingFailure = state.lastFailureReason;
                if (r.firingFailure.equals("TARGET_OUTSIDE_ALL_WEAPON_RANGES")) {
                    r.firingFailure += " / "
                            + state.lastWeaponStatuses.getOrDefault(f.weapon(), "");
                }
                // A shot is counted only when the controller recorded a fire for this weapon on
                // this exact tick; the first one opens the window.
                if (state.lastFiredTickByWeapon.getOrDefault(f.weapon(), -1L) == now) {
                    r.shots++;
                    if (r.window < 0L) {
                        r.window = now;
                    }
                }
            } else {
                SuperbVehicleWeaponController.stopAiming(v, state, now);
            }
            // Air runs linger 100 ticks after egress and ground runs 40 before removal; a failure
            // is reported only if no shot was fired.
            if (r.egress >= 0L && now - r.egress >= (f.airborne() ? 100 : 40)) {
                if (r.shots == 0) {
                    TaczNpcFireMod.warn("DWE gun support failed: vehicle=" + f.vehicle()
                            + " weapon=" + f.weapon() + " gate=" + r.firingFailure
                            + " position=" + v.method_19538()
                            + " target=" + r.target.method_19538()
                            + " pitch=" + v.method_36455()
                            + " yaw=" + v.method_36454()
                            + " muzzle=" + v.getShootPos(f.weapon(), 1.0F)
                            + " vector=" + v.getShootVec(f.weapon(), 1.0F));
                    fail(r.source, "Gun support could not fire: " + r.firingFailure
                            + (state.lastNavigationFailureReason.isBlank() ? ""
                                    : " (navigation: " + state.lastNavigationFailureReason + ")"));
                }
                remove(r);
            }
            return true;
        } catch (RuntimeException bad) {
            fail(r.source, "Gun support stopped: " + bad.getMessage());
            remove(r);
            return true;
        }
    }

    /**
     * The y value must lie between the level's minimum height and 8 below the build limit, and the
     * block position must pass GimmickMinecraftAccess.inside.
     */
    private static void checkBounds(class_3218 level, GimmickDocument.Point p) {
        if (p.y() < level.method_31607()
                || p.y() > DwEntityRuntimeAccess.maxBuildHeight(level) - 8
                || !GimmickMinecraftAccess.inside(level.method_8621(),
                        new class_2338((int) Math.floor(p.x()), (int) Math.floor(p.y()),
                                (int) Math.floor(p.z())))) {
            throw new IllegalArgumentException("Support point outside world bounds");
        }
    }

    /**
     * Runs at most every 4 ticks. It releases chunks that left the wanted set and forces the new
     * ones, keeping r.chunks equal to what is forced.
     */
    private static void tickets(Run r) {
        class_3218 level = (class_3218) r.vehicle.method_37908();
        long now = level.method_8510();
        if (now < r.nextTickets) {
            return;
        }
        r.nextTickets = now + 4L;
        Set<class_1923> wanted = new HashSet<>(AirSupportChunkFootprint.around(
                r.vehicle.method_23317(), r.vehicle.method_23321(), DwEntityRuntimeAccess.x(r.direction),
                DwEntityRuntimeAccess.z(r.direction),
                r.fire.position().x(), r.fire.position().z()));
        wanted.addAll(r.shotChunks);
        for (class_1923 old : List.copyOf(r.chunks)) {
            if (!wanted.contains(old)) {
                force(level, old, r.ticket, false);
                r.chunks.remove(old);
            }
        }
        for (class_1923 next : wanted) {
            if (r.chunks.add(next)) {
                force(level, next, r.ticket, true);
            }
        }
    }

    /**
     * Uses the planned spawn point as the corridor start.
     */
    static Set<class_1923> corridor(GimmickDocument.FireSupport f) {
        return corridor(f, spawn(f));
    }

    /**
     * Traces lines from the start to sweep points at most 8 blocks apart, sampling each line every
     * 8 blocks or less and adding the 3x3 chunks around each sample. Sweep 20 gives 3 gaps, so 4
     * sweep points. The result is an immutable copy.
     */
    static Set<class_1923> corridor(GimmickDocument.FireSupport f, GimmickDocument.Point start) {
        Set<class_1923> chunks = new HashSet<>();
        class_243 d = direction(f.heading());
        int across = Math.max(1, (int) Math.ceil(f.sweepLength() / 8.0));
        for (int col = 0; col <= across; col++) {
            double offset = f.sweepLength() * ((double) col / across - 0.5);
            double tx = f.position().x() + DwEntityRuntimeAccess.z(d) * offset;
            double tz = f.position().z() - DwEntityRuntimeAccess.x(d) * offset;
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(tx - start.x(), tz - start.z()) / 8.0));
            for (int row = 0; row <= steps; row++) {
                double t = (double) row / steps;
                int cx = (int) Math.floor(start.x() + (tx - start.x()) * t) >> 4;
                int cz = (int) Math.floor(start.z() + (tz - start.z()) * t) >> 4;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        chunks.add(new class_1923(cx + dx, cz + dz));
                    }
                }
            }
        }
        return Set.copyOf(chunks);
    }

    private static void force(class_3218 level, class_1923 chunk, UUID id, boolean value) {
        // The packed chunk key is split into its low and high 32-bit halves for the ticket call.
        long key = GimmickMinecraftAccess.chunkKey(chunk);
        AirSupportRuntime.SUPPORT_TICKETS.forceChunk(level, id, (int) key,
                (int) (key >> 32), value, true);
    }

    /**
     * Idempotent through cleaned, so tick, control and launch rollback can all call it safely.
     */
    private static void remove(Run r) {
        if (r.cleaned) {
            return;
        }
        r.cleaned = true;
        RUNS.remove(r.vehicle.method_5667());
        for (class_1923 chunk : r.chunks) {
            force((class_3218) r.vehicle.method_37908(), chunk, r.ticket, false);
        }
        r.chunks.clear();
        if (!r.vehicle.method_31481()) {
            r.vehicle.method_31472();
        }
    }

    /**
     * Sources are matched by identity. Pending steps are dropped and runs tied to the source, or
     * to its simulation, are removed.
     */
    static void cancelSimulation(class_2168 source) {
        PENDING.removeIf(p -> p.source == source);
        for (Run unit : List.copyOf(RUNS.values())) {
            if (unit.source == source || GimmickSimulationRuntime.belongs(unit.vehicle, source)) {
                remove(unit);
            }
        }
    }

    static boolean hasSimulation(class_2168 source) {
        return PENDING.stream().anyMatch(p -> p.source == source)
                || RUNS.values().stream().anyMatch(u -> u.source == source
                    || GimmickSimulationRuntime.belongs(u.vehicle, source));
    }

    /**
     * Ends every support and clears all queues, releasing each Run's chunks first.
     */
    static void reset() {
        PENDING.clear();
        for (Run r : List.copyOf(RUNS.values())) {
            remove(r);
        }
        PREPARING.clear();
    }

    /**
     * The tactical plan may take the report; only otherwise is a message sent to the source.
     */
    private static void fail(class_2168 source, String message) {
        if (TacticalSupportPlan.reportFailure(source, message)) {
            return;
        }
        source.method_9213(TaczNpcFireText.literal("Fire support: " + message));
    }
}
