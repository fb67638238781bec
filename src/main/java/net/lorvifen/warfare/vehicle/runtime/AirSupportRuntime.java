/*
 * Runs timed air-support bombardments described by gimmick documents. invokePrepared validates the
 * request and registers a Sequence. Each server tick, tick asks the sequence's timeline for its
 * due steps and sends each one to the NPC, fire, vehicle-support or aircraft path; launch is the
 * aircraft path. launch splits a bombard step into lanes, builds one configured aircraft per lane
 * through prepare and registers it as a Flight. tickAircraft then flies each Flight, releases
 * bombs on schedule and ends it on timeout, loss, egress, a missed release or any error. The
 * static collections FLIGHTS, PREPARING, SEQUENCES and IMPACTS hold the shared state, and remove
 * and reset give back the chunk tickets they hold.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.event.EntityMountEvent;
import net.lorvifen.warfare.fabric.event.ServerTickEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.gimmick.GimmickCodec;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickPlacement;
import net.lorvifen.warfare.vehicle.gimmick.GimmickTimeline;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class AirSupportRuntime {
    /**
     * Boolean key written into each prepared plane's WarfareEntityData; the join listener drops
     * any entity that carries it while missing from FLIGHTS.
     */
    private static final String MARKER = "dwe_air_support";
    /**
     * Upper bound on live flights plus air slots reserved by TacticalSupportPlan plus the lanes of
     * a new launch.
     */
    private static final int MAX_FLIGHTS = 8;
    /**
     * Upper bound on concurrent entries in SEQUENCES, checked before a new timeline is accepted.
     */
    private static final int MAX_RUNS = 16;
    /**
     * Base lifetime that flightExpiry uses when a step requests no lifetime of its own.
     */
    private static final int MAX_FLIGHT_TICKS = 1200;
    // Fixed high bits marking chunk ticket owners created by air support.
    private static final long TICKET_OWNER_PREFIX = 4924480864258228225L;
    /**
     * Keyed by the plane's UUID; entries are added in launch or its deferred register runnable and
     * removed only by remove. Insertion order fixes the order in which tick visits flights.
     */
    private static final Map<UUID, Flight> FLIGHTS = new LinkedHashMap<>();
    /**
     * Holds a plane's UUID only while AirSupportReadyFlight.initialize runs, so that owns already
     * reports the plane before it reaches FLIGHTS.
     */
    private static final Set<UUID> PREPARING = new HashSet<>();
    /**
     * Timelines still being advanced; an entry leaves when its timeline completes, when preparing
     * it throws, or on cancel or reset.
     */
    private static final List<Sequence> SEQUENCES = new ArrayList<>();
    /**
     * Chunk leases forced around each bomb impact. tick releases a lease once the level tick
     * reaches its expiry, and cancelSimulation and reset release them early.
     */
    private static final List<ImpactLease> IMPACTS = new ArrayList<>();
    /**
     * Every ticket add and removal made by this class goes through this instance via force.
     */
    static final SupportChunkTickets SUPPORT_TICKETS = new SupportChunkTickets();
    /**
     * Cap on concurrent impact leases; while it is reached, tickAircraft blocks releases with
     * IMPACT_CAPACITY_REACHED.
     */
    private static final int MAX_IMPACTS = 64;

    private AirSupportRuntime() {
    }

    /**
     * Null gives false. Otherwise the plane counts as owned both while it is being prepared and
     * while it is flying.
     */
    public static boolean owns(VehicleEntity plane) {
        return plane != null && (FLIGHTS.containsKey(plane.method_5667()) || PREPARING.contains(plane.method_5667()));
    }

    /**
     * Delegates to the SupportVehicleCatalog snapshot for this level.
     */
    public static Map<String, List<String>> availablePayloads(class_3218 level) {
        return SupportVehicleCatalog.snapshot(level).payloads();
    }

    /**
     * All listeners are added to WarfarePlatform.EVENT_BUS: this class's tick, NPC join handling,
     * command registration, and two inline listeners.
     */
    public static void initialize(WarfareEventBus modBus) {
        WarfarePlatform.EVENT_BUS.addListener(AirSupportRuntime::tick);
        WarfarePlatform.EVENT_BUS.addListener(NpcSupportRuntime::joined);
        WarfarePlatform.EVENT_BUS.addListener(AirSupportCommands::register);
        // The intersection cast types the lambda as both a Listener and Serializable. The body
        // casts the event to EntityMountEvent without a check, so any other event type would throw
        // ClassCastException.
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable) given -> {
            EntityMountEvent event = (EntityMountEvent) given;
            // A mount onto any VehicleEntity owned by this, the vehicle-support or the
            // fire-support runtime is cancelled, so nothing can board a support vehicle.
            if (event.isMounting() && event.getEntityBeingMounted() instanceof VehicleEntity plane
                    && (owns(plane) || VehicleSupportRuntime.owns(plane) || FireSupportRuntime.owns(plane))) {
                event.setCanceled(true);
            }
        });
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable) given -> {
            EntityJoinLevelEvent event = (EntityJoinLevelEvent) given;
            class_1297 entity = event.getEntity();
            // Only when the level's field_9236 is false, each joining class_1309 is handed to
            // VehicleComponentDamageRuntime.
            if (!event.getLevel().field_9236 && entity instanceof class_1309 npc) {
                VehicleComponentDamageRuntime.onJoin(npc);
            }
            // Support entities that reload without a live owning runtime are dropped.
            if (!event.getLevel().field_9236
                    && ((WarfareEntityData.get(entity).method_10577(MARKER) && !FLIGHTS.containsKey(entity.method_5667()))
                    || (WarfareEntityData.get(entity).method_10577("dwe_fire_support") && !FireSupportRuntime.owns(entity))
                            || (WarfareEntityData.get(entity).method_10577("dwe_vehicle_support") && !VehicleSupportRuntime.owns(entity)))) {
                // Cancelling the event and also calling method_31472 handles the join and the
                // entity itself. Each of the three markers is checked against its own runtime's
                // ownership.
                event.setCanceled(true);
                entity.method_31472();
            }
        });
    }

    /**
     * Starts the timeline at the source level's current tick and gives no placement location.
     */
    public static void invoke(GimmickDocument document, class_2168 source) {
        invoke(document, source, source.method_9225().method_8510());
    }

    public static void invoke(GimmickDocument document, class_2168 source, long startedTick) {
        invoke(document, source, startedTick, null);
    }

    /**
     * The permission check runs before any decoding. NPC clone templates are built from the codec
     * round-trip copy, the same form invokePrepared re-derives.
     */
    public static void invoke(GimmickDocument document, class_2168 source, long startedTick, GimmickDocument.Point location) {
        if (!source.method_9259(2)) {
            throw new IllegalArgumentException("Operator permission required");
        }
        document = GimmickCodec.decode(GimmickCodec.encode(document));
        invokePrepared(document, source, startedTick, location, NpcSupportRuntime.templates(document));
    }

    /**
     * Public entry that takes templates built beforehand, so it repeats the permission check. The
     * checks run in order: settings and base ABI, aircraft ABI, ground ABI, run cap, empty
     * timeline, clone templates, factions. The first failure throws IllegalArgumentException and
     * nothing is registered.
     */
    public static void invokePrepared(GimmickDocument document, class_2168 source, long startedTick,
                                      GimmickDocument.Point location, Map<String, EntityCloneTemplate> examined) {
        if (!source.method_9259(2)) {
            throw new IllegalArgumentException("Operator permission required");
        }
        // GimmickPlacement.at receives the location as given, which is null when reached through
        // the shorter invoke overloads.
        document = GimmickPlacement.at(GimmickCodec.decode(GimmickCodec.encode(document)), location);
        if (!VehicleServerSettings.enabled() || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()) {
            throw new IllegalArgumentException("Vehicle support is disabled or native ABI is unavailable");
        }
        // A step that is not NPC and not support, such as a plain bombard step, or a fire step
        // marked airborne, flies an aircraft and so needs the fixed-wing ABI.
        if (document.steps().stream().anyMatch(
                step -> !step.isNpc() && !step.isSupport() && (!step.isFire() || step.fire().airborne()))
                && !VehicleMixinStatus.fixedWingEngineAbiVerified()) {
            throw new IllegalArgumentException("Native aircraft ABI is unavailable");
        }
        // Support steps and non-airborne fire steps run ground vehicles and need the ground engine
        // ABI instead.
        if (document.steps().stream().anyMatch(step -> step.isSupport() || (step.isFire() && !step.fire().airborne()))
                && !VehicleMixinStatus.groundEngineAbiVerified()) {
            throw new IllegalArgumentException("Native ground engine ABI is unavailable");
        }
        if (SEQUENCES.size() >= MAX_RUNS) {
            throw new IllegalArgumentException("Maximum " + MAX_RUNS + " active gimmick timelines");
        }
        if (document.steps().isEmpty()) {
            throw new IllegalArgumentException("Timeline is empty");
        }
        // Every NPC step with source "clone" must find its cloneId among the examined templates,
        // otherwise the whole request is rejected.
        for (GimmickDocument.Step step : document.steps()) {
            if (step.isNpc() && step.npc().source().equals("clone") && !examined.containsKey(step.npc().cloneId())) {
                throw new IllegalArgumentException("NPC clone missing: " + step.npc().cloneId());
            }
        }
        NpcSupportRuntime.validateFactions(document);
        // Map.copyOf gives the sequence its own unmodifiable map and throws NullPointerException
        // on null keys or values.
        Sequence sequence = new Sequence(new GimmickTimeline(document, startedTick), source, Map.copyOf(examined));
        // Preparing in strict mode right away means a step that is already due and fails throws to
        // the caller. A timeline that finishes in this first pass is never added to SEQUENCES.
        prepareSequence(sequence, true);
        if (!sequence.timeline.complete()) {
            SEQUENCES.add(sequence);
        }
    }

    /**
     * Each due step is scheduled at the absolute tick startedTick plus atTick; a timeline started
     * at 1000 with a step at 60 schedules it for 1060. In strict mode a step failure is rethrown
     * with its tick. Otherwise it is reported through fail and the remaining due steps still run.
     */
    private static void prepareSequence(Sequence sequence, boolean strict) {
        class_3218 level = sequence.source.method_9225();
        // All step dispatch runs inside the simulation scope for this source, which the
        // try-with-resources closes even when a strict failure escapes.
        try (GimmickSimulationRuntime.Scope simulation = GimmickSimulationRuntime.sourceScope(sequence.source)) {
            sequence.timeline.prepareDue(level.method_8510(), 20, step -> {
                try {
                    if (step.isNpc()) {
                        NpcSupportRuntime.schedule(step, sequence.source, sequence.timeline.startedTick() + step.atTick(), sequence.npcTemplates);
                    } else if (step.isFire()) {
                        FireSupportRuntime.schedule(step, sequence.source, sequence.timeline.startedTick() + step.atTick());
                    } else if (step.isSupport()) {
                        VehicleSupportRuntime.schedule(step, sequence.source, sequence.timeline.startedTick() + step.atTick());
                    } else {
                        launch(level, sequence.source, step, sequence.timeline.startedTick() + step.atTick());
                    }
                } catch (Exception exception) {
                    if (strict) throw new IllegalArgumentException("Step at " + step.atTick() + ": " + exception.getMessage(), exception);
                    fail(sequence.source, "Step at " + step.atTick() + ": " + exception.getMessage());
                }
            });
        }
    }

    /**
     * Runs once per server tick. When settings or the base ABI checks fail, everything is torn
     * down on every tick. When only the fixed-wing ABI is missing, just the flights are removed
     * and the other runtimes keep ticking.
     */
    private static void tick(ServerTickEvent.Post event) {
        if (!VehicleServerSettings.enabled() || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()) {
            VehicleComponentDamageRuntime.reset();
            reset();
            return;
        }
        if (!VehicleMixinStatus.fixedWingEngineAbiVerified()) {
            for (Flight flight : List.copyOf(FLIGHTS.values())) remove(flight);
        }
        // Other runtimes tick first, then impact leases expire, then sequences advance, and flight
        // housekeeping comes last.
        VehicleSupportRuntime.tick();
        FireSupportRuntime.tick();
        NpcSupportRuntime.tick();
        VehicleComponentDamageRuntime.tickEscapes();
        // A lease is released on the first tick whose level time is at or past its expiry.
        for (Iterator<ImpactLease> impact = IMPACTS.iterator(); impact.hasNext(); ) {
            ImpactLease lease = impact.next();
            if (lease.level.method_8510() >= lease.expires) {
                force(lease.level, lease.chunk, lease.id, false);
                impact.remove();
            }
        }
        // Non-strict preparation reports step errors itself. An exception that still escapes ends
        // only this sequence and is reported to its source.
        for (Iterator<Sequence> iterator = SEQUENCES.iterator(); iterator.hasNext(); ) {
            Sequence sequence = iterator.next();
            try {
                prepareSequence(sequence, false);
            } catch (Exception exception) {
                fail(sequence.source, exception.getMessage());
                iterator.remove();
                continue;
            }
            if (sequence.timeline.complete()) iterator.remove();
        }
        // Iterates over a copy because remove deletes from FLIGHTS. The reason is chosen in order:
        // wreck first, then not alive as AIRCRAFT_REMOVED; anything else, including the expiry
        // case, is FLIGHT_TIMEOUT. A report is made only if bombs remain and none was made before.
        for (Flight flight : List.copyOf(FLIGHTS.values())) {
            if (flight.plane.method_31481() || !flight.plane.method_5805() || flight.plane.isWreck()
                    || flight.plane.method_37908().method_8510() >= flight.expires) {
                if (!flight.reported && flight.missionRemaining > 0) {
                    flight.endReason = flight.plane.isWreck() ? "AIRCRAFT_WRECK" : !flight.plane.method_5805()
                            ? "AIRCRAFT_REMOVED" : "FLIGHT_TIMEOUT";
                    logFailure(flight);
                    fail(flight.source, failureText(flight));
                }
                remove(flight);
            } else {
                // Live flights refresh their chunk tickets here. A failure ends the flight so that
                // it does not keep tickets it can no longer maintain.
                try {
                    tickets(flight);
                } catch (RuntimeException exception) {
                    TaczNpcFireMod.warn("DWE support chunk maintenance failed: " + exception);
                    fail(flight.source, "Aircraft chunk maintenance failed");
                    remove(flight);
                }
            }
        }
    }

    /**
     * Unlike owns, this ignores PREPARING and also expects a non-null entity.
     */
    public static boolean isSupportFlight(class_1297 entity) {
        return FLIGHTS.containsKey(entity.method_5667());
    }

    /**
     * Tactical callers launch in the source's own level with their scheduled tick as the first
     * drop.
     */
    static void prepareTactical(GimmickDocument.Step step, class_2168 source, long scheduledTick) {
        launch(source.method_9225(), source, step, scheduledTick);
    }

    /**
     * An area shape gets one lane per started 32 blocks of width and always at least one: width
     * 100 gives ceil(3.125), so 4 lanes, and width 0 gives 1. Any other shape gets a single lane.
     * The capacity check counts existing flights, reserved air slots and these lanes together.
     */
    private static void launch(class_3218 level, class_2168 source, GimmickDocument.Step step, long firstDropTick) {
        if (!VehicleMixinStatus.fixedWingEngineAbiVerified()) throw new IllegalArgumentException("Native aircraft ABI is unavailable");
        GimmickDocument.Bombard bombard = step.bombard();
        int total = bombard.shape().equals("area") ? Math.max(1, (int) Math.ceil(bombard.width() / 32.0D)) : 1;
        if (FLIGHTS.size() + TacticalSupportPlan.reserved("air") + total > MAX_FLIGHTS) throw new IllegalArgumentException("Air support capacity reached (" + MAX_FLIGHTS + " aircraft)");
        List<Flight> flights = new ArrayList<>();
        try {
            // Area runs are split into parallel lanes offset sideways from the target line.
            for (int i = 0; i < total; i++) flights.add(prepare(level, source, bombard, (i - (total - 1) * 0.5D) * bombard.width() / total, firstDropTick));
            // Deferred registration: expiry counts from the later of now and 20 ticks before the
            // first drop, and the bombing phase clock restarts at registration time.
            Runnable register = () -> {
                for (Flight flight : flights) {
                    flight.expires = flightExpiry(
                            Math.max(level.method_8510(), firstDropTick - 20L),
                            step.lifetimeTicks(), flight.state.bombing.coordinateLength);
                    flight.state.bombing.phaseSinceTick = level.method_8510();
                    FLIGHTS.put(flight.plane.method_5667(), flight);
                    if (!level.method_8649(flight.plane)) {
                        throw new IllegalStateException("Aircraft spawn rejected");
                    }
                }
            };
            // When TacticalSupportPlan.capture returns true it takes over both runnables and
            // launch returns without spawning. The second runnable removes every prepared lane if
            // the plan is dropped.
            if (TacticalSupportPlan.capture("air", total, register, () -> {
                for (Flight flight : flights) remove(flight);
            })) return;
            // FLIGHTS.put has to come before the spawn call. prepare has already set MARKER, and
            // the join listener cancels any marked entity that is not in FLIGHTS.
            for (Flight flight : flights) {
                flight.expires = flightExpiry(flight.started, step.lifetimeTicks(), flight.state.bombing.coordinateLength);
                FLIGHTS.put(flight.plane.method_5667(), flight);
                if (!level.method_8649(flight.plane)) throw new IllegalStateException("Aircraft spawn rejected");
                TaczNpcFireMod.log(String.format(Locale.ROOT, "DWE support spawned: aircraft=%s entity=%d position=(%.1f,%.1f,%.1f) target=(%.1f,%.1f,%.1f) tickets=%d firstDropTick=%d",
                        bombard.aircraft(), flight.plane.method_5628(), flight.plane.method_23317(), flight.plane.method_23318(), flight.plane.method_23321(),
                        bombard.position().x(), bombard.position().y(), bombard.position().z(), flight.tickets.size(), firstDropTick));
                // When the first drop is already due, the aircraft is ticked once at once so it
                // does not wait a tick.
                if (firstDropTick <= level.method_8510()) tickAircraft(flight.plane);
            }
        } catch (RuntimeException exception) {
            // Any failure removes every lane built so far, including lanes that already spawned,
            // and then rethrows.
            for (Flight flight : flights) remove(flight);
            throw exception;
        }
    }

    /**
     * A positive requested lifetime is used as given. Otherwise the lifetime is 1200 plus 2 ticks
     * per block of corridor beyond 256: a corridor of 400 adds ceil(144 * 2) = 288, so expiry is
     * started + 1488.
     */
    static long flightExpiry(long started, int requestedLifetime, double coordinateLength) {
        return started + (requestedLifetime > 0 ? requestedLifetime : MAX_FLIGHT_TICKS
                + (long) Math.ceil(Math.max(0.0D, coordinateLength - 256.0D) * 2.0D));
    }

    /**
     * Creates the aircraft from bombard.aircraft() as a registry id, then checks its movement,
     * payload and magazine. Each failure after creation calls method_31472 on the plane before
     * throwing.
     */
    private static Flight prepare(class_3218 level, class_2168 source, GimmickDocument.Bombard bombard,
                                  double lateralOffset, long firstDropTick) {
        class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60654(bombard.aircraft()));
        class_1297 entity = type == null ? null : type.method_5883(level);
        if (!(entity instanceof VehicleEntity plane)) throw new IllegalArgumentException("Native aircraft is unavailable");
        if (!AirSupportAircraftSetup.initializeMovement(plane)) {
            plane.method_31472();
            throw new IllegalArgumentException("Native aircraft engine or bomb loadout is unavailable: " + bombard.aircraft());
        }
        String weapon = selectPayload(plane, bombard.payload());
        if (weapon.isEmpty()) {
            plane.method_31472();
            throw new IllegalArgumentException("Payload unavailable in installed SuperbWarfare version: " + bombard.payload());
        }
        GunData data = plane.getGunData(weapon);
        int nativeCapacity = data.get(GunProp.MAGAZINE);
        // A native magazine has to hold from 1 to 16 rounds, the same range supportPayload
        // accepts.
        if (nativeCapacity < 1 || nativeCapacity > 16) {
            plane.method_31472();
            throw new IllegalArgumentException("Unsupported native magazine");
        }
        // The flight axis is (-sin h, 0, cos h): heading 0 gives (0, 0, 1) and heading 90 gives
        // (-1, 0, 0). The lateral offset runs along (cos h, 0, sin h), which is perpendicular to
        // the axis, so lanes sit side by side.
        double angle = Math.toRadians(bombard.heading());
        class_243 axis = new class_243(-Math.sin(angle), 0.0D, Math.cos(angle));
        class_243 target = new class_243(bombard.position().x() + Math.cos(angle) * lateralOffset, bombard.position().y(),
                bombard.position().z() + Math.sin(angle) * lateralOffset);
        // The attack height is the target's y plus altitude. It may not exceed the level's max
        // build height by more than 256 and must stay at least 10 above method_31607 of the level.
        double attackY = DwEntityRuntimeAccess.y(target) + bombard.altitude();
        if (attackY > DwEntityRuntimeAccess.maxBuildHeight(level) + 256
                || attackY < level.method_31607() + 10) {
            throw new IllegalArgumentException("Attack altitude outside supported flight height");
        }
        class_243 spawn = new class_243(DwEntityRuntimeAccess.x(target), attackY, DwEntityRuntimeAccess.z(target));
        // The exit point lies 64 + length/2 + 192 blocks ahead of the target along the axis;
        // spawn, target and exit must all be inside the world border.
        class_243 exit = DwEntityRuntimeAccess.add(target, DwEntityRuntimeAccess.scale(axis,
                64.0D + bombard.length() * 0.5D + 192.0D));
        if (!GimmickMinecraftAccess.inside(level.method_8621(), block(spawn))
                || !GimmickMinecraftAccess.inside(level.method_8621(), block(target))
                || !GimmickMinecraftAccess.inside(level.method_8621(), block(exit))) {
            throw new IllegalArgumentException("Mission is outside world border");
        }
        plane.method_24203(DwEntityRuntimeAccess.x(spawn), DwEntityRuntimeAccess.y(spawn), DwEntityRuntimeAccess.z(spawn));
        plane.method_36456((float) bombard.heading());
        plane.method_36457(0.0F);
        AirSupportFlightController.startEngine(plane);
        if (plane.hasEnergyStorage()) plane.setEnergy(plane.getMaxEnergy());
        // PREPARING is set only for the duration of initialize, and the finally block clears it on
        // success and on failure alike.
        try {
            PREPARING.add(plane.method_5667());
            AirSupportReadyFlight.initialize(plane);
        } catch (RuntimeException exception) {
            plane.method_31472();
            throw exception;
        } finally {
            PREPARING.remove(plane.method_5667());
        }
        // The mission's owner is the UUID of the source's method_9228 entity, or null when that is
        // null.
        SuperbVehicleAiState state = missionState(source.method_9228() == null ? null : source.method_9228().method_5667());
        SuperbVehicleGimmickPolicy base = SuperbVehicleGimmickPolicy.defaults();
        // Point shapes keep the requested attack mode and all other shapes use CARPET. The clamped
        // value is max(24, min(40, altitude - 16)): altitude 50 gives 34, altitude 100 gives 40
        // and altitude 30 gives 24.
        SuperbVehicleGimmickPolicy.Bombing bombing = new SuperbVehicleGimmickPolicy.Bombing(true,
                bombard.shape().equals("point") ? bombard.attack() : "CARPET", bombard.altitude(),
                16.0D, 192.0D,
                100, 35.0D,
                Math.max(24.0D,
                        Math.min(40.0D, bombard.altitude() - 16.0D)), bombard.length(),
                AirSupportLoadout.count(bombard, plane.method_18798(), nativeCapacity), bombard.interval());
        // Copies every field of the default policy except bombing, which is replaced by the
        // mission policy.
        state.gimmicks = new SuperbVehicleGimmickPolicy(base.retreatEnabled(), base.retreatDamagePercent(),
                base.retreatDurationTicks(), base.retreatStepDistance(), base.retreatCooldownTicks(), base.smokeEnabled(),
                base.smokeTrigger(), base.smokeThresholdPercent(), base.smokeCooldownTicks(), base.shotCues(),
                base.lowHealthBurst(), base.passengerDeploy(), base.tacticalMovement(), bombing);
        VehicleBombingState bombingState = state.bombing;
        bombingState.phase = VehicleBombingState.Phase.ATTACK; bombingState.coordinateMission = true;
        bombingState.coordinateLength = bombard.length(); bombingState.weapon = weapon; bombingState.authoredPolicy = bombing; bombingState.center = target; bombingState.direction = axis; bombingState.coordinateTimed = true;
        // Counting applies only when a positive bomb count is given for a shape other than point.
        bombingState.coordinateCounted = bombard.bombCount() > 0 && !bombard.shape().equals("point");
        // Starts 160 + length/2 blocks behind the target against the axis at attack height; a
        // length of 100 puts it 210 blocks back.
        bombingState.destination = new class_243(DwEntityRuntimeAccess.x(target) - DwEntityRuntimeAccess.x(axis) * (160.0D
                + bombard.length() * 0.5D), attackY, DwEntityRuntimeAccess.z(target)
                - DwEntityRuntimeAccess.z(axis) * (160.0D
                        + bombard.length() * 0.5D));
        bombingState.phaseSinceTick = level.method_8510();
        // From here on the join listener treats the plane as a support aircraft.
        WarfareEntityData.get(plane).method_10556(MARKER, true);
        // The first load is capped by the native magazine, while missionRemaining tracks the whole
        // mission so tickAircraft can reload the rest.
        plane.modifyGunData(weapon, data2 -> AirSupportLoadout.load(data2, Math.min(nativeCapacity, bombing.maxBombsPerPass())));
        plane.modifyGunData(weapon, data2 -> { AirSupportDamage.apply(data2, bombard); AirSupportDamage.cadence(data2, bombard.interval()); });
        Flight flight = new Flight(plane, state, source, level.method_8510(), firstDropTick);
        flight.nativeCapacity = nativeCapacity;
        flight.missionRemaining = bombing.maxBombsPerPass();
        try {
            // Counted missions replace the corridor length with one derived from speed, bomb count
            // and interval. Both ends of that corridor, plus 192 blocks past the far end, are then
            // checked against the world border.
            if (bombingState.coordinateCounted) bombingState.coordinateLength = AirSupportLoadout.corridor(plane.method_18798(), bombing.maxBombsPerPass(), bombard.interval());
            if (!GimmickMinecraftAccess.inside(level.method_8621(), block(DwEntityRuntimeAccess.add(target, DwEntityRuntimeAccess.scale(axis,
                    bombingState.coordinateLength * 0.5D + 192.0D))))
                    || !GimmickMinecraftAccess.inside(level.method_8621(), block(DwEntityRuntimeAccess.add(target, DwEntityRuntimeAccess.scale(axis,
                            -bombingState.coordinateLength * 0.5D))))) {
                throw new IllegalArgumentException("Bomb count and interval extend the mission outside world border");
            }
            // Lead time clamped to 0 to 20 ticks: a first drop 50 ticks away gives 20, 5 ticks
            // away gives 5, and one already past gives 0.
            int earlyTicks = (int) Math.max(0L, Math.min(20L, firstDropTick - level.method_8510()));
            // Only for altitudes below 64 is a clearance computed: the larger of the altitude and
            // the policy's safe altitude for the blast radius plus the muzzle drop plus 2.
            if (bombard.altitude() < 64.0D) {
                double explosionRadius = data.get(GunProp.EXPLOSION_RADIUS).doubleValue();
                double muzzleDrop = Math.max(0.0D, plane.method_23318() - DwEntityRuntimeAccess.y(plane.getShootPos(weapon, 1.0F)));
                bombingState.coordinateClearance = Math.max(bombard.altitude(),
                        VehicleBombingFlightPolicy.safeAltitude(bombing, explosionRadius) + muzzleDrop
                                + 2.0D);
            }
            // The callback resets nextTicketTick so that tickets skips its 4-tick throttle, then
            // calls method_21730 with the plane's chunk coordinates (block coordinate >> 4).
            AirSupportReadyFlight.place(plane, state, earlyTicks, () -> {
                flight.nextTicketTick = 0L; tickets(flight);
                level.method_14178().method_21730((int) Math.floor(plane.method_23317()) >> 4,
                        (int) Math.floor(plane.method_23321()) >> 4);
            });
            // Positions are read again after place so the route is built from where the plane
            // really is.
            spawn = plane.method_19538();
            class_243 velocity = plane.method_18798();
            // Only a carpet of more than one bomb gets a half-length, the smaller of the stored
            // and the recomputed corridor; otherwise start and end both collapse onto the target.
            double bombHalf = bombing.mode().equals("CARPET") && bombing.maxBombsPerPass() > 1
                    ? Math.min(bombingState.coordinateLength, AirSupportLoadout.corridor(velocity, bombing.maxBombsPerPass(), bombard.interval())) * 0.5D : 0.0D;
            // The point reached after earlyTicks at the current velocity, which is where the first
            // drop is expected.
            class_243 bombStart = DwEntityRuntimeAccess.add(spawn, DwEntityRuntimeAccess.scale(velocity, earlyTicks));
            double safeEgress = AirSupportFlightPath.egressDistance(target, axis, bombStart,
                    bombing.mode().equals("CARPET") ? bombingState.coordinateLength : 0.0D,
                    bombingState.coordinateLength + bombing.egressDistance());
            class_243 ready = DwEntityRuntimeAccess.add(bombStart, DwEntityRuntimeAccess.scale(axis, safeEgress));
            class_243 bombStartPoint = DwEntityRuntimeAccess.add(target, DwEntityRuntimeAccess.scale(axis, -bombHalf));
            class_243 bombEndPoint = DwEntityRuntimeAccess.add(target, DwEntityRuntimeAccess.scale(axis, bombHalf));
            // All four route points use the target's y, so the reported route lies on the target's
            // height.
            TacticalSupportPlan.airRoute(new GimmickDocument.Point(DwEntityRuntimeAccess.x(spawn), DwEntityRuntimeAccess.y(target), DwEntityRuntimeAccess.z(spawn)),
                    new GimmickDocument.Point(DwEntityRuntimeAccess.x(ready), DwEntityRuntimeAccess.y(target), DwEntityRuntimeAccess.z(ready)),
                    new GimmickDocument.Point(DwEntityRuntimeAccess.x(bombStartPoint), DwEntityRuntimeAccess.y(target), DwEntityRuntimeAccess.z(bombStartPoint)),
                    new GimmickDocument.Point(DwEntityRuntimeAccess.x(bombEndPoint), DwEntityRuntimeAccess.y(target), DwEntityRuntimeAccess.z(bombEndPoint)));
            if (!GimmickMinecraftAccess.inside(level.method_8621(), block(spawn))) {
                throw new IllegalArgumentException("Mission entry is outside world border");
            }
            // Entry fails if the plane's box collides or any other VehicleEntity is within that
            // box grown by 8 blocks.
            if (!DwEntityRuntimeAccess.noCollision(level, plane, plane.method_5829())
                    || !DwEntityRuntimeAccess.entitiesOfClass(level, VehicleEntity.class, DwEntityRuntimeAccess.inflate(plane.method_5829(),
                    8.0D), other -> other != plane).isEmpty()) {
                throw new IllegalArgumentException("Aircraft entry is obstructed or occupied");
            }
            return flight;
        } catch (RuntimeException exception) {
            // remove gives back any tickets taken in place and calls method_31472 on the plane.
            remove(flight);
            throw exception;
        }
    }

    /**
     * A fresh enabled stationary AI state with friendly-fire protection off, owned by the given
     * id, which may be null.
     */
    static SuperbVehicleAiState missionState(UUID ownerId) {
        SuperbVehicleAiState state = new SuperbVehicleAiState();
        state.enabled = true; state.mode = SuperbVehicleAiMode.STATIONARY; state.friendlyFireProtection = false; state.ownerUuid = ownerId; return state;
    }

    /**
     * A payload must be a bomb with 1 to 16 rounds, a positive projectile life, finite positive
     * gravity and a finite blast radius from 0 to 128.
     */
    static boolean supportPayload(GunData data) {
        if (!VehicleBombingRuntime.isBomb(data)) return false;
        int magazine = data.get(GunProp.MAGAZINE);
        double gravity = data.get(GunProp.GRAVITY).doubleValue();
        double blastRadius = data.get(GunProp.EXPLOSION_RADIUS).doubleValue();
        return magazine >= 1 && magazine <= 16
                && data.get(GunProp.PROJECTILE_LIFE).intValue() > 0 && Double.isFinite(gravity) && gravity > 0.0D
                && Double.isFinite(blastRadius) && blastRadius >= 0.0D && blastRadius <= 128.0D;
    }

    /**
     * Tries each ammo type, up to 16, on every weapon whose key does not start with "@", and
     * collects matching projectile ids sorted and without duplicates. The selected ammo index is
     * restored even if a check throws.
     */
    static List<String> supportedPayloads(VehicleEntity plane) {
        Set<String> payloads = new TreeSet<>();
        for (Map.Entry<String, GunData> entry : plane.getGunDataMap().entrySet()) {
            // Keys starting with "@" are skipped as they are not selectable weapons.
            if (entry.getKey().startsWith("@")) continue;
            GunData data = entry.getValue();
            int originalIndex = data.selectedAmmoType.get();
            try {
                int magazines = Math.max(1, Math.min(16, data.get(GunProp.AMMO_CONSUMER).size()));
                for (int i = 0; i < magazines; i++) {
                    data.selectedAmmoType.set(i);
                    if (supportPayload(data)) payloads.add(data.get(GunProp.PROJECTILE).getId());
                }
            } finally {
                data.selectedAmmoType.set(originalIndex);
            }
        }
        return List.copyOf(payloads);
    }

    /**
     * Returns the key of the first weapon, in map order, that has an ammo type firing the
     * requested projectile, and selects that ammo through modifyGunData. Returns "" when none
     * matches, which prepare treats as unavailable.
     */
    static String selectPayload(VehicleEntity plane, String requested) {
        for (Map.Entry<String, GunData> entry : plane.getGunDataMap().entrySet()) {
            if (entry.getKey().startsWith("@")) continue;
            GunData data = entry.getValue();
            int originalIndex = data.selectedAmmoType.get();
            int selected = -1;
            try {
                int magazines = Math.max(1, Math.min(16, data.get(GunProp.AMMO_CONSUMER).size()));
                for (int i = 0; i < magazines; i++) {
                    data.selectedAmmoType.set(i);
                    if (supportPayload(data) && requested.equals(data.get(GunProp.PROJECTILE).getId())) { selected = i; break; }
                }
            } finally {
                data.selectedAmmoType.set(originalIndex);
            }
            if (selected >= 0) {
                int index = selected;
                plane.modifyGunData(entry.getKey(), data2 -> data2.selectedAmmoType.set(index));
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Returns false only for planes not in FLIGHTS, and true once this class has handled the plane
     * for the tick. Any Throwable ends the flight with an EXCEPTION_ reason.
     */
    static boolean tickAircraft(VehicleEntity plane) {
        Flight flight = FLIGHTS.get(plane.method_5667()); if (flight == null) return false;
        try {
            long current = plane.method_37908().method_8510();
            if (plane.method_31481() || current >= flight.expires) {
                if (!flight.reported && flight.missionRemaining > 0) {
                    flight.endReason = plane.method_31481() ? "AIRCRAFT_REMOVED" : "FLIGHT_TIMEOUT";
                    logFailure(flight);
                    fail(flight.source, failureText(flight));
                }
                remove(flight);
                return true;
            }
            // A dead or wrecked plane is left in place here; tick's housekeeping reports it and
            // removes it.
            if (!plane.method_5805() || plane.isWreck()) return true;
            flight.aiTicks++; flight.minimumY = Math.min(flight.minimumY, plane.method_23318());
            // Support being turned off, or any entry in method_5685, ends the flight without a
            // failure report.
            if (!VehicleServerSettings.enabled() || !plane.method_5685().isEmpty()) { remove(flight); return true; }
            long now = plane.method_37908().method_8510();
            SuperbVehicleAiState state = flight.state; VehicleBombingState bombing = state.bombing;
            if (bombing.phase == VehicleBombingState.Phase.IDLE) { remove(flight); return true; }
            AirSupportFlightController.steer(plane, state, now);
            // dot is the along-track distance past the target. An uncounted mission more than 64 +
            // length/2 past it switches to egress toward a point 192 blocks ahead; with length 100
            // that happens beyond 114.
            if (bombing.phase == VehicleBombingState.Phase.ATTACK || bombing.phase == VehicleBombingState.Phase.ALIGN) {
                double dot = (plane.method_23317() - DwEntityRuntimeAccess.x(bombing.center)) * DwEntityRuntimeAccess.x(bombing.direction)
                        + (plane.method_23321() - DwEntityRuntimeAccess.z(bombing.center)) * DwEntityRuntimeAccess.z(bombing.direction);
                if (!bombing.coordinateCounted && dot > 64.0D + bombing.coordinateLength * 0.5D) {
                    flight.endReason = bombing.phase == VehicleBombingState.Phase.ALIGN ? "APPROACH_NOT_STABLE" : "RELEASE_WINDOW_MISSED";
                    bombing.phase = VehicleBombingState.Phase.EGRESS; bombing.phaseSinceTick = now;
                    bombing.destination = DwEntityRuntimeAccess.add(plane.method_19538(), DwEntityRuntimeAccess.scale(bombing.direction, 192.0D));
                }
            }
            GunData gun = plane.getGunData(bombing.weapon);
            // Reloads an empty weapon during attack with the smaller of the native capacity and
            // the bombs still due: capacity 4 with 6 remaining loads 4, then 2 later.
            if (bombing.phase == VehicleBombingState.Phase.ATTACK && flight.missionRemaining > 0 && gun != null && SuperbVehicleAmmoController.loadedRounds(gun) == 0) {
                plane.modifyGunData(bombing.weapon, data2 -> AirSupportLoadout.load(data2, Math.min(flight.nativeCapacity, flight.missionRemaining))); gun = plane.getGunData(bombing.weapon);
            }
            SuperbVehicleAmmoController.synchronizeNativeAvailableRounds(gun);
            // The first blocking reason wins: no loaded round, then weapon not ready, then the
            // release gate; null means the plane is clear to release.
            flight.releaseBlock = gun == null || SuperbVehicleAmmoController.loadedRounds(gun) <= 0 ? "NO_LOADED_PAYLOAD" : !gun.canShoot(plane.getAmmoSupplier()) ? "NATIVE_WEAPON_NOT_READY" : VehicleBombingRuntime.releaseGate(plane, state, null, bombing.weapon, gun, now);
            if (Double.isFinite(bombing.impactError)) flight.minimumImpactError = Math.min(flight.minimumImpactError, bombing.impactError);
            // Counts one entry per attack tick under the current gate. The default failure text
            // prints these counts.
            if (bombing.phase == VehicleBombingState.Phase.ATTACK) { flight.attackBlock = flight.releaseBlock == null ? "READY" : flight.releaseBlock; flight.attackGates.merge(flight.attackBlock, 1, Integer::sum); }
            // The impact cap blocks only when a release would otherwise happen this tick.
            if (IMPACTS.size() >= MAX_IMPACTS && now >= flight.nextDrop && flight.releaseBlock == null) flight.releaseBlock = "IMPACT_CAPACITY_REACHED";
            // During attack a release more than 2 ticks late ends the mission: with nextDrop 1000
            // it fails at tick 1003. Ticks 1001 and 1002 still reach the release below.
            if (bombing.phase == VehicleBombingState.Phase.ATTACK && now > flight.nextDrop + 2L) {
                if (flight.releaseBlock == null) flight.releaseBlock = "RELEASE_DEADLINE_EXPIRED";
                flight.endReason = "MISSED_SCHEDULED_RELEASE"; logFailure(flight); fail(flight.source, failureText(flight)); remove(flight);
                return true;
            }
            if (IMPACTS.size() < MAX_IMPACTS && gun != null && now >= flight.nextDrop && flight.releaseBlock == null) {
                int before = SuperbVehicleAmmoController.loadedRounds(gun); class_243 muzzle = plane.getShootPos(bombing.weapon, 1.0F); class_243 direction = plane.getShootVec(bombing.weapon, 1.0F);
                SuperbVehicleWeaponController.fireNativeWeapon(plane, null, bombing.center, bombing.weapon, gun, muzzle, direction, 100.0D);
                // A release only counts when the native weapon actually consumed a round.
                if (SuperbVehicleAmmoController.loadedRounds(plane.getGunData(bombing.weapon)) < before) {
                    TaczNpcFireMod.log("DWE support released: entity=" + plane.method_5628() + " weapon=" + bombing.weapon
                            + " drop=" + (bombing.drops + 1) + " scheduled=" + flight.nextDrop + " actual=" + now
                            + " lateTicks=" + Math.max(0L, now - flight.nextDrop) + " impact=" + bombing.safeImpact);
                    class_3218 level = (class_3218) plane.method_37908();
                    // Each release leases the impact chunk under a new owner for PROJECTILE_LIFE +
                    // 40 ticks clamped to 80 to 600: a life of 100 gives 140 and a life of 20
                    // gives 80.
                    UUID ownerId = newTicketOwner(); class_1923 impactChunk = new class_1923(block(bombing.safeImpact));
                    force(level, impactChunk, ownerId, true);
                    IMPACTS.add(new ImpactLease(level, impactChunk, ownerId, now + Math.max(80, Math.min(600, ((Integer) gun.get(GunProp.PROJECTILE_LIFE)) + 40)), flight.source));
                    flight.missionRemaining--; VehicleBombingRuntime.released(plane, state, now);
                    // The next drop is measured from firstDropTick, not from the actual release
                    // tick, so a late release does not shift the rest of the schedule. With drops
                    // at 2 and an interval of 10 it is firstDropTick + 20.
                    flight.nextDrop = flight.firstDropTick + (long) bombing.drops * state.gimmicks.bombing().dropIntervalTicks();
                } else {
                    flight.releaseBlock = "NATIVE_SHOT_NOT_CONSUMED"; flight.attackGates.merge(flight.releaseBlock, 1, Integer::sum);
                }
            }
            // Egress ends within 28 horizontal blocks of the destination or after 240 ticks in
            // that phase. Remaining bombs are reported once, and reported stops tick from
            // reporting them again.
            if (bombing.phase == VehicleBombingState.Phase.EGRESS && (horizontal(plane.method_19538(), bombing.destination) < 28.0D || now - bombing.phaseSinceTick > 240L)) {
                if (flight.missionRemaining > 0) { logFailure(flight); fail(flight.source, failureText(flight)); flight.reported = true; }
                remove(flight);
            }
        } catch (Throwable throwable) {
            flight.endReason = "EXCEPTION_" + throwable.getClass().getSimpleName(); logFailure(flight);
            StringWriter trace = new StringWriter(); throwable.printStackTrace(new PrintWriter(trace)); TaczNpcFireMod.warn("DWE support exception: " + trace);
            fail(flight.source, "Air support stopped: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage()); remove(flight);
        }
        return true;
    }

    /**
     * Runs at most every 4 ticks. Chunks that leave the footprint lose their ticket first, and
     * only chunks newly added to the set gain one.
     */
    private static void tickets(Flight flight) {
        class_3218 level = (class_3218) flight.plane.method_37908(); long now = level.method_8510(); if (now < flight.nextTicketTick) return;
        flight.nextTicketTick = now + 4L;
        class_243 position = flight.plane.method_19538(); class_243 direction = flight.state.bombing.direction; class_243 target = flight.state.bombing.center;
        Set<class_1923> desired = AirSupportChunkFootprint.around(
                DwEntityRuntimeAccess.x(position), DwEntityRuntimeAccess.z(position),
                DwEntityRuntimeAccess.x(direction), DwEntityRuntimeAccess.z(direction),
                DwEntityRuntimeAccess.x(target), DwEntityRuntimeAccess.z(target));
        for (class_1923 chunk : List.copyOf(flight.tickets)) if (!desired.contains(chunk)) { force(level, chunk, flight.ticketOwner, false); flight.tickets.remove(chunk); }
        for (class_1923 chunk : desired) if (flight.tickets.add(chunk)) force(level, chunk, flight.ticketOwner, true);
    }

    private static double horizontal(class_243 first, class_243 second) {
        return Math.hypot(DwEntityRuntimeAccess.x(first) - DwEntityRuntimeAccess.x(second), DwEntityRuntimeAccess.z(first) - DwEntityRuntimeAccess.z(second));
    }

    private static class_2338 block(class_243 position) {
        return new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(position)), (int) Math.floor(DwEntityRuntimeAccess.y(position)), (int) Math.floor(DwEntityRuntimeAccess.z(position)));
    }

    /**
     * The cleaned flag makes repeat calls do nothing. Every ticket owned by the flight is
     * released, and method_31472 is called unless method_31481 already reports removal.
     */
    private static void remove(Flight flight) {
        if (flight.cleaned) return; flight.cleaned = true; FLIGHTS.remove(flight.plane.method_5667());
        class_3218 level = (class_3218) flight.plane.method_37908(); for (class_1923 chunk : flight.tickets) force(level, chunk, flight.ticketOwner, false); flight.tickets.clear();
        if (!flight.plane.method_31481()) flight.plane.method_31472();
    }

    private static UUID newTicketOwner() {
        return new UUID(TICKET_OWNER_PREFIX, UUID.randomUUID().getLeastSignificantBits());
    }

    /**
     * The packed chunk key is split into its low 32 bits and its high 32 bits, and both are passed
     * to forceChunk.
     */
    private static void force(class_3218 level, class_1923 chunk, UUID ownerId, boolean added) {
        long key = GimmickMinecraftAccess.chunkKey(chunk);
        SUPPORT_TICKETS.forceChunk(level, ownerId, (int) key, (int) (key >> 32), added, true);
    }

    /**
     * Writes one warning line with the flight's phase, reason, gates, error extremes, corridor and
     * schedule for later diagnosis.
     */
    private static void logFailure(Flight flight) {
        VehicleEntity plane = flight.plane; SuperbVehicleAiState state = flight.state;
        TaczNpcFireMod.warn("DWE air support no release: aircraft=" + class_7923.field_41177.method_10221(plane.method_5864())
                + " phase=" + state.bombing.phase + " reason=" + flight.endReason + " aiTicks=" + flight.aiTicks
                + " gate=" + flight.releaseBlock + " attackGates=" + flight.attackGates + " impactError=" + state.bombing.impactError
                + " minimumImpactError=" + flight.minimumImpactError + " minimumY=" + flight.minimumY + " position=" + plane.method_19538()
                + " trajectory=" + state.bombing.trajectoryDetail + " navigation=" + state.lastNavigationFailureReason
                + " payload=" + state.bombing.weapon + " drops=" + state.bombing.drops + " remaining=" + flight.missionRemaining
                + " corridor=" + state.bombing.coordinateLength + " counted=" + state.bombing.coordinateCounted
                + " interval=" + state.gimmicks.bombing().dropIntervalTicks() + " nextDrop=" + flight.nextDrop
                + " actualTick=" + plane.method_37908().method_8510() + " tickets=" + flight.tickets.size());
    }

    /**
     * RELEASE_WINDOW_MISSED, EXCEPTION_ reasons and an empty reason all fall to the default text,
     * which prints the attack gate counts.
     */
    private static String failureText(Flight flight) {
        return switch (flight.endReason) {
            case "AIRCRAFT_REMOVED", "AIRCRAFT_WRECK" -> "Bombardment stopped: aircraft was lost with " + flight.missionRemaining + " bombs remaining";
            case "APPROACH_NOT_STABLE" -> "Bombardment stopped: aircraft could not stabilize its approach";
            case "MISSED_SCHEDULED_RELEASE" -> "Bombardment could not release at the scheduled tick: " + flight.releaseBlock;
            case "FLIGHT_TIMEOUT" -> "Bombardment stopped: flight time limit reached";
            default -> "Bombardment stopped: payload release blocked (" + flight.attackGates + ")";
        };
    }

    /**
     * Matches the source by identity. It drops this source's sequences, leases and flights here
     * and cancels it in the three other runtimes.
     */
    static void cancelSimulation(class_2168 source) {
        SEQUENCES.removeIf(sequence -> sequence.source == source);
        for (Iterator<ImpactLease> impact = IMPACTS.iterator(); impact.hasNext(); ) {
            ImpactLease lease = impact.next();
            if (lease.source == source) { force(lease.level, lease.chunk, lease.id, false); impact.remove(); }
        }
        NpcSupportRuntime.cancelSimulation(source); VehicleSupportRuntime.cancelSimulation(source); FireSupportRuntime.cancelSimulation(source);
        for (Flight flight : List.copyOf(FLIGHTS.values())) if (flight.source == source) remove(flight);
    }

    /**
     * True while any of this runtime's collections or the three other runtimes still hold work for
     * this exact source object.
     */
    static boolean hasSimulation(class_2168 source) {
        return SEQUENCES.stream().anyMatch(sequence -> sequence.source == source)
                || IMPACTS.stream().anyMatch(lease -> lease.source == source)
                || FLIGHTS.values().stream().anyMatch(flight -> flight.source == source)
                || NpcSupportRuntime.hasSimulation(source) || VehicleSupportRuntime.hasSimulation(source)
                || FireSupportRuntime.hasSimulation(source);
    }

    /**
     * Resets the catalog, the simulation and the three other runtimes, then removes all flights
     * and releases every impact lease before clearing the lists.
     */
    public static void reset() {
        SupportVehicleCatalog.reset(); GimmickSimulationRuntime.reset();
        NpcSupportRuntime.reset(); FireSupportRuntime.reset(); VehicleSupportRuntime.reset();
        for (Flight flight : List.copyOf(FLIGHTS.values())) remove(flight);
        for (ImpactLease lease : IMPACTS) force(lease.level, lease.chunk, lease.id, false); IMPACTS.clear(); SEQUENCES.clear();
    }

    /**
     * Lets TacticalSupportPlan take the failure first. Otherwise the message, or a generic text
     * when it is null, goes to the source through method_9213.
     */
    private static void fail(class_2168 source, String message) {
        if (TacticalSupportPlan.reportFailure(source, message)) return;
        source.method_9213(TaczNpcFireText.literal(message == null ? "Air support failed" : message));
    }

    /**
     * One active timeline, the source that ordered it and the NPC clone templates checked when it
     * started.
     */
    private record Sequence(GimmickTimeline timeline, class_2168 source,
                            Map<String, EntityCloneTemplate> npcTemplates) {
    }

    /**
     * A chunk forced for one impact, with its ticket owner, its expiry tick and the source, which
     * is used to cancel it.
     */
    private record ImpactLease(class_3218 level, class_1923 chunk, UUID id, long expires, class_2168 source) {
    }

    /**
     * Mutable flight record. releaseBlock is null when clear to fire, tickets are the chunks held
     * under ticketOwner, and missionRemaining counts bombs not yet released.
     */
    private static final class Flight {
        final VehicleEntity plane; final SuperbVehicleAiState state; final class_2168 source; final long started; final long firstDropTick; final Set<class_1923> tickets = new HashSet<>(); long expires; long nextDrop; long aiTicks; long nextTicketTick; boolean cleaned; boolean reported; String releaseBlock = "NOT_TICKED"; String attackBlock = "NOT_ATTACKED"; String endReason = ""; final Map<String, Integer> attackGates = new TreeMap<>(); double minimumY = Double.POSITIVE_INFINITY; double minimumImpactError = Double.POSITIVE_INFINITY; int missionRemaining; int nativeCapacity; final UUID ticketOwner = newTicketOwner();
        /**
         * The first scheduled release is firstDropTick; each counted release moves it forward.
         */
        Flight(VehicleEntity plane, SuperbVehicleAiState state, class_2168 source, long started, long firstDropTick) { this.plane = plane; this.state = state; this.source = source; this.started = started; this.firstDropTick = firstDropTick; this.nextDrop = firstDropTick; }
    }
}
