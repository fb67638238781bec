/*
 * Runs vehicle crew duties as schedule actions: each tick it checks the NPC and vehicle, reserves
 * a seat, walks the NPC to the vehicle and mounts it, and for driving kinds publishes a
 * short-lived order. All NPCs share four static weak maps: seat reservations and orders keyed by
 * vehicle, bindings and manual-override flags keyed by NPC. Orders expire two ticks after issue,
 * so the vehicle AI only sees them through refresh while tick keeps renewing them. cancel releases
 * whatever the NPC still holds, and operatorOverride blocks bound NPCs until their next cancel.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.api.schedule.DwScheduleActionRegistry;
import net.lorvifen.warfare.vehicle.VehicleProvider;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public final class VehicleDutyRuntime {

    /**
     * A seat claim by the NPC's UUID that blocks other NPCs only while the game time is below
     * until.
     */
    private record Reservation(UUID npc, long until) {}
    /**
     * A vehicle order held by one NPC until the given tick; destination is null for standby, and
     * stationary selects STATIONARY rather than MOVE_TO in refresh.
     */
    private record Order(UUID npc, long until, class_243 destination, boolean stationary) {}
    /**
     * Holds the vehicle weakly so a binding does not keep it alive; started is the tick boarding
     * began and drives the 400-tick boarding timeout.
     */
    private record Binding(java.lang.ref.WeakReference<VehicleEntity> vehicle, int seat, long started) {}

    private static final Map<VehicleEntity, Map<Integer, Reservation>> SEATS = new WeakHashMap<>();
    private static final Map<VehicleEntity, Order> ORDERS = new WeakHashMap<>();
    private static final Map<class_1309, Binding> BINDINGS = new WeakHashMap<>();
    /**
     * Only key presence matters; operatorOverride sets the flag and only cancel removes it.
     */
    private static final Map<class_1309, Boolean> OVERRIDDEN = new WeakHashMap<>();
    private static final VehicleProvider CAPABILITIES = new VehicleProvider();

    private VehicleDutyRuntime() {}

    public static void register() {
        // Registers six actions, each under the "lorvifen_warfare_vehicle:" prefix; the kind string
        // then picks the behaviour inside one shared tick.
        for (String id : List.of("board", "crew_duty", "drive", "return_vehicle", "dismount", "vehicle_standby")) {
            DwScheduleActionRegistry.register("lorvifen_warfare_vehicle:" + id, new DutyAction(id));
        }
    }

    /**
     * One instance per action id; kind picks the branches in validate, fields and tick, and the
     * kind itself is the RUNNING reason for driving orders.
     */
    private static final class DutyAction implements DwScheduleActionRegistry.Action {
        private final String kind;
        DutyAction(String kind) { this.kind = kind; }

        @Override public String titleKey() { return "lorvifen_warfare_vehicle.schedule." + kind; }

        /**
         * Every kind except dismount needs a parseable vehicle UUID and a seat in 0..63 (default
         * 0); drive also needs finite x, y, z with |y| at most 2048 and |x|, |z| at most
         * 30,000,000, so y = 3000 fails with schedule_destination. A missing key makes params.get
         * return null and the next call throw.
         */
        @Override public void validate(JsonObject params) {
            if (!kind.equals("dismount")) {
                UUID.fromString(params.get("vehicle").getAsString());
                int seat = params.has("seat") ? params.get("seat").getAsInt() : 0;
                if (seat < 0 || seat >= 64) throw new IllegalArgumentException("schedule_seat");
            }
            if (kind.equals("drive")) for (String key : List.of("x", "y", "z")) {
                double value = params.get(key).getAsDouble();
                if (!Double.isFinite(value) || Math.abs(value) > (key.equals("y") ? 2_048 : 30_000_000)) {
                    throw new IllegalArgumentException("schedule_destination");
                }
            }
        }

        @Override public JsonArray fields() {
            JsonArray fields = new JsonArray();
            if (!kind.equals("dismount")) {
                fields.add(field("vehicle", "text", ""));
                fields.add(field("seat", "number", "0"));
            }
            if (kind.equals("drive")) {
                fields.add(field("x", "number", "0"));
                fields.add(field("y", "number", "64"));
                fields.add(field("z", "number", "0"));
            }
            return fields;
        }

        /**
         * Lists up to 64 living vehicles in the NPC's bounding box grown by 64 blocks, as choices
         * on the first field, which is the vehicle field; without an NPC on a class_3218 level, or
         * for dismount, only the plain fields come back.
         */
        @Override public JsonArray fields(class_1309 npc) {
            JsonArray out = fields();
            if (npc == null || kind.equals("dismount") || !(npc.method_37908() instanceof class_3218 level)) return out;
            JsonArray choices = new JsonArray();
            class_238 box = DwEntityRuntimeAccess.inflate(npc.method_5829(), 64.0D);
            for (VehicleEntity vehicle : DwEntityRuntimeAccess.entitiesOfClass(level, VehicleEntity.class, box, v -> v.method_5805())) {
                if (choices.size() >= 64) break;
                JsonObject option = new JsonObject();
                option.addProperty("id", vehicle.method_5667().toString());
                option.addProperty("nameKey", vehicle.method_5864().method_5882());
                // The label is the rounded x and z, so a vehicle at (10.6, 70, -3.4) shows as "11,
                // -3".
                option.addProperty("name", Math.round(vehicle.method_23317()) + ", " + Math.round(vehicle.method_23321()));
                choices.add(option);
            }
            out.get(0).getAsJsonObject().add("choices", choices);
            return out;
        }

        /**
         * Checks run in a fixed order and the first failure decides the result, so the reported
         * reason is the earliest one; a non-dismount kind reaches the mount and order steps only
         * after the vehicle, seat, AI and faction checks all pass.
         */
        @Override public DwScheduleActionRegistry.Result tick(class_1309 npc, JsonObject params) {
            if (!CAPABILITIES.available() || !VehicleServerSettings.enabled()) {
                return result(DwScheduleActionRegistry.State.UNAVAILABLE, "vehicle_runtime_unavailable");
            }
            if (!(npc.method_37908() instanceof class_3218 level) || !(npc instanceof class_1308 mob)) {
                return result(DwScheduleActionRegistry.State.UNAVAILABLE, "server_actor_required");
            }
            if (VehicleComponentDamageRuntime.escaping(npc)) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "crew_evacuating");
            }
            if (OVERRIDDEN.containsKey(npc)) return result(DwScheduleActionRegistry.State.BLOCKED, "manual_vehicle_order");
            // Dismount needs no vehicle parameter; it waits until the current vehicle is nearly
            // still and a safe exit exists, then moves the NPC to that exit and releases its
            // bookings.
            if (kind.equals("dismount")) {
                if (!(npc.method_5854() instanceof VehicleEntity current)) {
                    return result(DwScheduleActionRegistry.State.COMPLETE, "already_dismounted");
                }
                if (!slow(current)) return result(DwScheduleActionRegistry.State.BLOCKED, "vehicle_moving");
                class_243 exit = VehiclePassengerExitSafety.findExit(level, current, npc);
                if (exit == null) return result(DwScheduleActionRegistry.State.BLOCKED, "unsafe_exit");
                npc.method_5848();
                npc.method_5814(DwEntityRuntimeAccess.x(exit), DwEntityRuntimeAccess.y(exit), DwEntityRuntimeAccess.z(exit));
                cancel(npc);
                return result(DwScheduleActionRegistry.State.COMPLETE, "dismounted");
            }
            VehicleEntity vehicle;
            // A missing or malformed vehicle id throws inside the try and becomes invalid_vehicle;
            // a lookup result that is not a VehicleEntity gives null and vehicle_unavailable.
            try {
                vehicle = level.method_14190(UUID.fromString(params.get("vehicle").getAsString())) instanceof VehicleEntity found
                        ? found : null;
            } catch (RuntimeException invalid) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "invalid_vehicle");
            }
            if (vehicle == null || !vehicle.method_5805() || vehicle.isWreck()) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "vehicle_unavailable");
            }
            if (VehicleComponentDamageRuntime.preventMount(npc, vehicle)) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "vehicle_engine_failed_or_evacuated");
            }
            if ((kind.equals("drive") || kind.equals("return_vehicle"))
                    && VehicleComponentDamageRuntime.movementBlocked(vehicle)) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "vehicle_running_gear_damaged");
            }
            if (!SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "external_vehicle_control");
            }
            int seat = params.has("seat") ? params.get("seat").getAsInt() : 0;
            if (seat < 0 || seat >= vehicle.getMaxPassengers()) return result(DwScheduleActionRegistry.State.BLOCKED, "invalid_seat");
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            if (!state.runnable() || !state.enabled || state.mode == SuperbVehicleAiMode.OFF) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "vehicle_ai_disabled");
            }
            if (SuperbVehicleFactionCatalog.isNpcHostileToVehicle(npc, vehicle, state)) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "hostile_vehicle");
            }

            long tick = level.method_8510();
            Map<Integer, Reservation> seats = SEATS.computeIfAbsent(vehicle, unused -> new HashMap<>());
            Reservation reserved = seats.get(seat);
            // Another NPC's reservation blocks only while unexpired; the NPC's own reservation, or
            // an expired one, lets it through and is overwritten below.
            if (reserved != null && reserved.until > tick && !reserved.npc.equals(npc.method_5667())) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "seat_reserved");
            }
            class_1297 occupant = vehicle.getNthEntity(seat);
            if (occupant != null && occupant != npc) return result(DwScheduleActionRegistry.State.BLOCKED, "seat_occupied");
            if (npc.method_5765() && npc.method_5854() != vehicle) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "already_mounted_elsewhere");
            }
            // Sitting in this vehicle but in another seat drops the binding and reservation
            // through cancel instead of reseating.
            if (npc.method_5854() == vehicle && vehicle.getSeatIndex(npc) != seat) {
                cancel(npc);
                return result(DwScheduleActionRegistry.State.BLOCKED, "seat_mismatch");
            }

            Binding binding = BINDINGS.get(npc);
            // The boarding clock survives only while the binding names the same vehicle and seat;
            // any change restarts it at the current tick.
            long started = binding != null && binding.vehicle.get() == vehicle && binding.seat == seat
                    ? binding.started : tick;
            // With started = 1000, a tick at 1401 while still not riding this vehicle times out;
            // cancel then clears the binding, so a later call starts a fresh clock.
            if (tick - started > 400L && npc.method_5854() != vehicle) {
                cancel(npc);
                return result(DwScheduleActionRegistry.State.BLOCKED, "boarding_timeout");
            }
            // Reservations are renewed every tick for 40 ticks, so one made at tick 500 blocks
            // others through tick 539 and then lapses if tick stops being called.
            seats.put(seat, new Reservation(npc.method_5667(), tick + 40L));
            BINDINGS.put(npc, new Binding(new java.lang.ref.WeakReference<>(vehicle), seat, started));

            if (npc.method_5854() != vehicle) {
                if (!slow(vehicle)) return result(DwScheduleActionRegistry.State.BLOCKED, "vehicle_moving");
                double dx = npc.method_23317() - vehicle.method_23317();
                double dy = npc.method_23318() - vehicle.method_23318();
                double dz = npc.method_23321() - vehicle.method_23321();
                // Squared distance against 64²: offsets of 40 and 50 give 4100 > 4096, so the NPC
                // is out of range.
                if (dx * dx + dy * dy + dz * dz > 64.0 * 64.0) {
                    return result(DwScheduleActionRegistry.State.BLOCKED, "boarding_out_of_range");
                }
                // Mounting is tried only once the NPC's box grown by 0.65 overlaps the vehicle's
                // box.
                boolean touching = VehiclePassengerExitSafety.intersects(
                        DwEntityRuntimeAccess.inflate(npc.method_5829(), 0.65D), vehicle.method_5829());
                if (!touching) {
                    // Pathing is reissued once per 10 ticks, staggered by entity id; id 23 repaths
                    // when tick % 10 is 3, and floorMod keeps negative ids in 0..9.
                    if (tick % 10L == Math.floorMod(npc.method_5628(), 10)) {
                        class_2338 goal = new class_2338(
                                (int) Math.floor(vehicle.method_23317()), (int) Math.floor(vehicle.method_23318()),
                                (int) Math.floor(vehicle.method_23321()));
                        if (!level.method_22340(goal)) {
                            return result(DwScheduleActionRegistry.State.BLOCKED, "unloaded_vehicle");
                        }
                        mob.method_5942().method_6337(vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321(), 1.0D);
                    }
                    return result(DwScheduleActionRegistry.State.RUNNING, "approaching_vehicle");
                }
                mob.method_5942().method_6340();
                // The temporary index override sends this NPC to the chosen seat and defers other
                // entities to the previous override or -1; finally restores the previous one even
                // if mounting throws.
                Function<class_1297, Integer> previous = vehicle.getEntityIndexOverride();
                vehicle.setEntityIndexOverride(entity -> entity == npc ? seat
                        : previous == null ? -1 : previous.apply(entity));
                boolean mounted;
                try {
                    mounted = npc.method_5873(vehicle, true);
                } finally {
                    vehicle.setEntityIndexOverride(previous);
                }
                // A mount that lands in a different seat is undone; the binding and reservation
                // remain, so later ticks retry until the boarding timeout.
                if (!mounted || vehicle.getSeatIndex(npc) != seat) {
                    if (mounted) npc.method_5848();
                    return result(DwScheduleActionRegistry.State.BLOCKED, "mount_failed");
                }
            }

            // Board and crew_duty complete as soon as the NPC sits in its seat; the other kinds
            // need the driver seat 0.
            if (kind.equals("board") || kind.equals("crew_duty")) {
                return result(DwScheduleActionRegistry.State.COMPLETE, "crew_ready");
            }
            if (seat != 0) return result(DwScheduleActionRegistry.State.BLOCKED, "driver_required");
            class_243 destination = kind.equals("return_vehicle") ? state.homePosition
                    : kind.equals("drive") ? new class_243(params.get("x").getAsDouble(),
                        params.get("y").getAsDouble(), params.get("z").getAsDouble()) : null;
            if (!kind.equals("vehicle_standby") && destination == null) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "destination_missing");
            }
            Order order = ORDERS.get(vehicle);
            if (order != null && order.until > tick && !order.npc.equals(npc.method_5667())) {
                return result(DwScheduleActionRegistry.State.BLOCKED, "conflicting_vehicle_order");
            }
            if (destination != null) {
                class_2338 goal = new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(destination)),
                        (int) Math.floor(DwEntityRuntimeAccess.y(destination)),
                        (int) Math.floor(DwEntityRuntimeAccess.z(destination)));
                if (!level.method_22340(goal)) return result(DwScheduleActionRegistry.State.BLOCKED, "unloaded_destination");
            }
            // The order lasts two ticks, so refresh drops it unless this NPC's tick renews it;
            // only vehicle_standby sets stationary.
            ORDERS.put(vehicle, new Order(npc.method_5667(), tick + 2L, destination,
                    kind.equals("vehicle_standby")));
            return result(DwScheduleActionRegistry.State.RUNNING, kind);
        }

        @Override public void cancel(class_1309 npc) { VehicleDutyRuntime.cancel(npc); }
    }

    private static JsonObject field(String id, String type, String value) {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("type", type);
        object.addProperty("default", value);
        object.addProperty("title", "lorvifen_warfare_vehicle.schedule.field." + id);
        return object;
    }

    private static DwScheduleActionRegistry.Result result(DwScheduleActionRegistry.State state, String reason) {
        return new DwScheduleActionRegistry.Result(state, reason);
    }

    /**
     * Nearly still means a velocity length below 0.05, compared squared: velocity (0.03, 0, 0.03)
     * gives 0.0018 and counts as slow.
     */
    private static boolean slow(VehicleEntity vehicle) {
        return DwEntityRuntimeAccess.lengthSquared(vehicle.method_18798()) < 0.0025D;
    }

    /**
     * Marks every NPC currently bound to this vehicle as overridden, drops the vehicle's order and
     * clears the schedule fields on its AI state; bindings and seat reservations stay and lapse on
     * their 40-tick expiry.
     */
    public static void operatorOverride(VehicleEntity vehicle) {
        BINDINGS.forEach((npc, binding) -> {
            if (binding.vehicle.get() == vehicle) OVERRIDDEN.put(npc, true);
        });
        ORDERS.remove(vehicle);
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        state.scheduleMode = null;
        state.scheduleDestination = null;
    }

    /**
     * Copies a live order into the AI state, or clears it when it is missing or expired, the AI or
     * server vehicle settings are off, or no autonomous controller exists; an order issued at tick
     * 100 applies at 101 and is cleared at 102.
     */
    public static void refresh(VehicleEntity vehicle, SuperbVehicleAiState state, long tick) {
        Order order = ORDERS.get(vehicle);
        if (order == null || order.until <= tick || !state.enabled || !VehicleServerSettings.enabled()
                || !SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
            ORDERS.remove(vehicle);
            state.scheduleMode = null;
            state.scheduleDestination = null;
            return;
        }
        state.scheduleMode = order.stationary ? SuperbVehicleAiMode.STATIONARY : SuperbVehicleAiMode.MOVE_TO;
        state.scheduleDestination = order.destination;
    }

    /** Dismounts only when the vehicle is nearly still and a safe exit position exists. */
    public static boolean safeDismount(class_1309 npc) {
        // Unlike tick, this checks neither the override flag nor the server setting, and any
        // failed condition returns false with nothing changed.
        if (npc == null || !(npc.method_37908() instanceof class_3218 level)
                || !(npc.method_5854() instanceof VehicleEntity vehicle)
                || !CAPABILITIES.available() || !slow(vehicle)) return false;
        class_243 exit = VehiclePassengerExitSafety.findExit(level, vehicle, npc);
        if (exit == null) return false;
        npc.method_5848();
        npc.method_5814(DwEntityRuntimeAccess.x(exit), DwEntityRuntimeAccess.y(exit),
                DwEntityRuntimeAccess.z(exit));
        cancel(npc);
        return true;
    }

    /**
     * The override flag is cleared even without a binding; the seat reservation and order are
     * removed only if this NPC still holds them, since another NPC may have claimed them after
     * expiry.
     */
    public static void cancel(class_1309 npc) {
        OVERRIDDEN.remove(npc);
        Binding binding = BINDINGS.remove(npc);
        if (binding == null) return;
        VehicleEntity vehicle = binding.vehicle.get();
        if (vehicle == null) return;
        Map<Integer, Reservation> seats = SEATS.get(vehicle);
        if (seats != null) {
            Reservation reservation = seats.get(binding.seat);
            if (reservation != null && reservation.npc.equals(npc.method_5667())) seats.remove(binding.seat);
        }
        Order order = ORDERS.get(vehicle);
        if (order != null && order.npc.equals(npc.method_5667())) {
            ORDERS.remove(vehicle);
            SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
            state.scheduleMode = null;
            state.scheduleDestination = null;
        }
    }
}
