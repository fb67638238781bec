/*
 * Spawns batches of AI-driven support vehicles, tracks them and keeps the ground around each one
 * loaded until it expires or is removed. A step whose time has already come is launched straight
 * away by schedule; later steps wait in PENDING until tick launches them. launchNative builds
 * every vehicle of a step and places it in a line across the start-to-destination heading. It
 * configures the vehicle's AI state and weapons, then registers and spawns the whole batch, either
 * directly or through TacticalSupportPlan.capture. tick expires units and refreshes their chunk
 * tickets, and remove is the shared teardown path. All state is static and shared; reset and
 * cancelSimulation empty it.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public final class VehicleSupportRuntime {
    /**
     * Boolean tag written into each spawned vehicle's WarfareEntityData before it is saved.
     */
    public static final String MARKER = "dwe_vehicle_support";
    /**
     * Limit on live units plus plan reservations plus the vehicles being requested, checked before
     * any vehicle is built.
     */
    static final int MAX_VEHICLES = 32;
    /**
     * Queue limit; schedule throws once it is reached rather than dropping a step.
     */
    static final int MAX_PENDING = 128;
    // High half shared by every chunk ticket id issued here, so ticketOwner can recognise them.
    private static final long TICKET_PREFIX = 4924480941768835073L;
    /**
     * Live units keyed by vehicle UUID; owns, tick, cancelSimulation and reset all read or empty
     * this map.
     */
    private static final Map<UUID, Unit> UNITS = new LinkedHashMap<>();
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * A step waiting until the level time of its own source reaches at.
     */
    private record Pending(GimmickDocument.Step step, class_2168 source, long at) {}
    private static final class Unit {
        /**
         * ticket keeps TICKET_PREFIX in its high bits and random low bits, so each unit's tickets
         * are distinct yet all pass ticketOwner; chunks holds the chunks currently forced,
         * nextTickets throttles refreshes, and cleaned makes remove run only once.
         */
        final VehicleEntity vehicle; final class_2168 source; final Set<class_1923> chunks = new HashSet<>(); final UUID ticket = new UUID(TICKET_PREFIX, UUID.randomUUID().getLeastSignificantBits()); final long expires; long nextTickets; boolean cleaned;
        Unit(VehicleEntity vehicle, long expires, class_2168 source) { this.vehicle = vehicle; this.expires = expires; this.source = source; }
    }

    private VehicleSupportRuntime() {}

    /**
     * A null entity gives false; otherwise this is a plain UUID membership test on UNITS.
     */
    public static boolean owns(class_1297 entity) { return entity != null && UNITS.containsKey(entity.method_5667()); }
    /**
     * Only the high half is compared, so every unit's ticket matches whatever its random low bits
     * are.
     */
    public static boolean ticketOwner(UUID id) { return id.getMostSignificantBits() == TICKET_PREFIX; }

    static void schedule(GimmickDocument.Step step, class_2168 source, long at) {
        // A time that is already due runs the step synchronously, so its exceptions reach the
        // caller instead of being reported by tick.
        if (at <= source.method_9225().method_8510()) { launch(step, source); return; }
        if (PENDING.size() >= MAX_PENDING) throw new IllegalArgumentException("Vehicle support schedule capacity reached");
        PENDING.add(new Pending(step, source, at));
    }

    static void tick() {
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            // Each entry is removed before it is launched, so a failing step is reported once and
            // never retried.
            Pending pending = it.next(); if (pending.source.method_9225().method_8510() < pending.at) continue; it.remove();
            // The plan gets the first chance to take the failure; only when it declines is the
            // message sent to the source.
            try { launch(pending.step, pending.source); } catch (RuntimeException bad) { if (!TacticalSupportPlan.reportFailure(pending.source, "Vehicle support failed: " + bad.getMessage())) pending.source.method_9213(TaczNpcFireText.literal("Vehicle support failed: " + bad.getMessage())); }
        }
        // Iterates over a copy because remove takes units out of UNITS during the loop.
        for (Unit unit : List.copyOf(UNITS.values())) {
            VehicleEntity vehicle = unit.vehicle;
            // A unit ends when it expires or its vehicle is already removed; otherwise its tickets
            // are refreshed, and a failure there drops the unit and logs a warning.
            if (expired(vehicle.method_37908().method_8510(), unit.expires) || vehicle.method_31481()) remove(unit);
            else try { tickets(unit); } catch (RuntimeException bad) { remove(unit); TaczNpcFireMod.warn("DWE reinforcement chunk maintenance failed: " + bad); }
        }
    }

    /**
     * Inclusive: with expires 1000 the unit is already expired at time 1000.
     */
    static boolean expired(long now, long expires) { return now >= expires; }

    /**
     * Offsets the center sideways along the unit vector (dz, -dx)/distance, perpendicular to the
     * route. With start (0,0), destination (0,10), count 3 and spacing 4, the offsets are -4, 0
     * and 4 along x. A route shorter than 0.001 falls back to the x axis, and y always comes from
     * center.
     */
    static GimmickDocument.Point formation(GimmickDocument.Point center, GimmickDocument.Point start,
                                           GimmickDocument.Point destination, int index, int count, double spacing) {
        double dx = destination.x() - start.x();
        double dz = destination.z() - start.z();
        double distance = Math.hypot(dx, dz);
        double x = distance < 0.001D ? 1.0D : dz / distance;
        double z = distance < 0.001D ? 0.0D : -dx / distance;
        double offset = (index - (count - 1) * 0.5D) * spacing;
        return new GimmickDocument.Point(center.x() + x * offset, center.y(), center.z() + z * offset);
    }

    /**
     * Sends the vehicle to the destination and then has it patrol there, so home and ordered
     * destination are the same point; ranges, field of view and speed are fixed values.
     */
    static void configure(SuperbVehicleAiState state, GimmickDocument.VehicleSupport support,
                          GimmickDocument.Point destination, UUID owner, String dimension) {
        state.enabled = true;
        state.mode = SuperbVehicleAiMode.MOVE_TO;
        state.resumeMode = SuperbVehicleAiMode.AREA_PATROL;
        state.combatMovementMode = SuperbVehicleCombatMovementMode.HOLD;
        state.ownerUuid = owner;
        state.factionId = support.faction();
        state.homeDimension = dimension;
        state.homePosition = new class_243(destination.x(), destination.y(), destination.z());
        state.orderedDestination = state.homePosition;
        state.guardRadius = support.guardRadius();
        state.acquisitionRange = 128.0D;
        state.engagementRange = 112.0D;
        state.awarenessFovDegrees = 360.0D;
        state.detectionDelayTicks = 0;
        state.movementSpeedPolicy = 0.7D;
        state.friendlyFireProtection = true;
        state.globalAmmoPolicy = SuperbVehicleAmmoPolicy.defaults();
    }

    /**
     * Keys beginning with "@" are skipped. A disabled key still gets a rule, with 0 instead of 50,
     * but is left out of allowedWeapons. The throw tests the whole rule list, so it fires when,
     * for example, every key starts with "@" and the list was empty beforehand.
     */
    static void configureWeapons(SuperbVehicleAiState state, GimmickDocument.VehicleSupport support,
                                 Collection<String> nativeKeys) {
        for (String key : nativeKeys) {
            if (key.startsWith("@")) continue;
            boolean enabled = !support.disabledWeapons().contains(key);
            if (enabled) state.allowedWeapons.add(key);
            state.weaponRules.add(new SuperbVehicleWeaponRule(key, enabled ? 50 : 0, 90.0D,
                    SuperbVehicleWeaponCrewRequirement.ALWAYS, false, 0));
        }
        if (state.weaponRules.isEmpty()) throw new IllegalArgumentException("Support vehicle has no usable native weapon");
    }

    static boolean initialize(VehicleEntity vehicle) {
        // When engine info is missing, travel() is called once before the engine info is read
        // again.
        if (vehicle.getEngineInfo() == null) vehicle.travel();
        // WheelChair engines are rejected first; otherwise a Track or Wheel engine, or helicopter
        // movement support, is accepted.
        return !(vehicle.getEngineInfo() instanceof EngineInfo.WheelChair) &&
                (vehicle.getEngineInfo() instanceof EngineInfo.Track || vehicle.getEngineInfo() instanceof EngineInfo.Wheel ||
                        SuperbHelicopterNavigator.supportsHelicopterMovement(vehicle));
    }
    /**
     * Launches at once, whatever time the step names.
     */
    static void prepareTactical(GimmickDocument.Step step, class_2168 source) { launch(step, source); }

    /**
     * try-with-resources closes the simulation scope even when launchNative throws.
     */
    private static void launch(GimmickDocument.Step step, class_2168 source) { try (var simulation = GimmickSimulationRuntime.sourceScope(source)) { launchNative(step, source); } }
    private static void launchNative(GimmickDocument.Step step, class_2168 source) {
        GimmickDocument.VehicleSupport support = step.support();
        // For example, 30 live units, 0 reserved and 3 requested give 33 > 32, so the step fails
        // before anything is created.
        if (UNITS.size() + TacticalSupportPlan.reserved("vehicle") + support.count() > MAX_VEHICLES) throw new IllegalArgumentException("Maximum " + MAX_VEHICLES + " reinforcement vehicles");
        class_3218 level = source.method_9225();
        class_1299<?> type = class_7923.field_41177.method_10223(class_2960.method_60654(support.vehicle()));
        if (type == null) throw new IllegalArgumentException("Vehicle unavailable: " + support.vehicle());
        List<Unit> prepared = new ArrayList<>();
        try {
            for (int index = 0; index < support.count(); index++) {
                class_1297 entity = type.method_5883(level);
                // A created entity that is not a VehicleEntity is discarded before the throw so it
                // does not linger.
                if (!(entity instanceof VehicleEntity vehicle)) { if (entity != null) entity.method_31472(); throw new IllegalArgumentException("Vehicle must be a native Superb Warfare vehicle"); }
                // The unit joins prepared before any check below, so the catch block also cleans
                // up a vehicle that fails validation.
                Unit unit = new Unit(vehicle, TacticalSupportPlan.expiry(level.method_8510(), step.lifetimeTicks()), source); prepared.add(unit);
                if (!initialize(vehicle)) throw new IllegalArgumentException("Support requires an armed tracked, wheeled or helicopter vehicle");
                boolean helicopter = SuperbHelicopterNavigator.supportsHelicopterMovement(vehicle);
                // Helicopters and ground vehicles each need their own verified movement
                // controller.
                if (helicopter ? !VehicleMixinStatus.helicopterEngineAbiVerified() : !VehicleMixinStatus.groundEngineAbiVerified()) throw new IllegalArgumentException("Native support movement controller is unavailable");
                // Start and destination use the same index, so each vehicle keeps its own lane
                // from start to finish.
                GimmickDocument.Point start = formation(support.start(), support.start(), support.destination(), index, support.count(), support.spacing());
                GimmickDocument.Point destination = formation(support.destination(), support.start(), support.destination(), index, support.count(), support.spacing());
                validatePoint(level, start); validatePoint(level, destination);
                // The yaw from atan2(-dx, dz), in degrees, turns the vehicle to face its formation
                // destination.
                vehicle.method_24203(start.x(), start.y(), start.z()); vehicle.method_36456((float) Math.toDegrees(Math.atan2(-(destination.x() - start.x()), destination.z() - start.z())));
                SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
                configure(state, support, destination, source.method_9228() == null ? null : source.method_9228().method_5667(), level.method_27983().method_29177().toString());
                configureWeapons(state, support, vehicle.getGunDataMap().keySet());
                if (vehicle.hasEnergyStorage()) vehicle.setEnergy(vehicle.getMaxEnergy());
                // Tickets are requested before spawning, so the chunks around the start are
                // already forced when the vehicle enters the level.
                WarfareEntityData.get(vehicle).method_10556(MARKER, true); SuperbVehicleAiStorage.save(vehicle, state); tickets(unit);
                level.method_14178().method_21730((int) Math.floor(start.x()) >> 4, (int) Math.floor(start.z()) >> 4); SupportPlacement.place(level, vehicle, vehicle.method_19538(), false);
                // Each vehicle's box is checked against every vehicle prepared earlier in the same
                // batch.
                for (Unit other : prepared) if (other != unit && VehiclePassengerExitSafety.intersects(other.vehicle.method_5829(), vehicle.method_5829())) throw new IllegalArgumentException("Support spacing is too small for these vehicles");
            }
            // When the plan captures the batch, registration and spawning are deferred to its
            // commit action, removal becomes its rollback, and this method returns.
            if (TacticalSupportPlan.capture("vehicle", prepared.size(), () -> { for (Unit unit : prepared) { UNITS.put(unit.vehicle.method_5667(), unit); if (!level.method_8649(unit.vehicle)) throw new IllegalArgumentException("Support vehicle spawn rejected"); } }, () -> { for (Unit unit : prepared) remove(unit); })) return;
            // Units are put into UNITS before spawning, so a rejected spawn still reaches remove
            // through the catch block.
            for (Unit unit : prepared) { UNITS.put(unit.vehicle.method_5667(), unit); if (!level.method_8649(unit.vehicle)) throw new IllegalArgumentException("Support vehicle spawn rejected"); }
        } catch (RuntimeException bad) { for (Unit unit : prepared) remove(unit); throw bad; }
    }

    /**
     * y must lie from the level minimum up to four below the build limit, and the floored block
     * must sit inside the world border.
     */
    private static void validatePoint(class_3218 level, GimmickDocument.Point point) { if (point.y() < level.method_31607() || point.y() >= DwEntityRuntimeAccess.maxBuildHeight(level) - 4 || !GimmickMinecraftAccess.inside(level.method_8621(), new class_2338((int) Math.floor(point.x()), (int) Math.floor(point.y()), (int) Math.floor(point.z())))) throw new IllegalArgumentException("Support position is outside world bounds"); }
    private static void tickets(Unit unit) {
        // Runs at most once every 10 time units for each unit.
        VehicleEntity vehicle = unit.vehicle; class_3218 level = (class_3218) vehicle.method_37908(); long now = level.method_8510(); if (now < unit.nextTickets) return; unit.nextTickets = now + 10L;
        // The wanted set is the 7x7 square of chunks centred on the vehicle's chunk (block
        // coordinate >> 4).
        int cx = (int) Math.floor(vehicle.method_23317()) >> 4, cz = (int) Math.floor(vehicle.method_23321()) >> 4; Set<class_1923> wanted = new HashSet<>(); for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) wanted.add(new class_1923(cx + dx, cz + dz));
        // Chunks that are no longer wanted are released first; moving one chunk east releases the
        // west column of 7 and the next loop forces the new east column of 7.
        for (class_1923 old : List.copyOf(unit.chunks)) if (!wanted.contains(old)) { force(level, old, unit.ticket, false); unit.chunks.remove(old); }
        for (class_1923 next : wanted) if (unit.chunks.add(next)) force(level, next, unit.ticket, true);
    }
    /**
     * The packed chunk key is split into its low 32 bits and its high 32 bits and passed as two
     * ints.
     */
    private static void force(class_3218 level, class_1923 chunk, UUID owner, boolean add) { long key = GimmickMinecraftAccess.chunkKey(chunk); AirSupportRuntime.SUPPORT_TICKETS.forceChunk(level, owner, (int) key, (int) (key >> 32), add, true); }
    /**
     * cleaned is set before anything else, so repeated or nested calls stop at once; tickets are
     * released and the vehicle is discarded only if it is not already removed.
     */
    private static void remove(Unit unit) { if (unit.cleaned) return; unit.cleaned = true; UNITS.remove(unit.vehicle.method_5667()); class_3218 level = (class_3218) unit.vehicle.method_37908(); for (class_1923 chunk : unit.chunks) force(level, chunk, unit.ticket, false); unit.chunks.clear(); if (!unit.vehicle.method_31481()) unit.vehicle.method_31472(); }
    /**
     * Sources are matched by reference, and units are also matched when GimmickSimulationRuntime
     * attributes the vehicle to the source.
     */
    static void cancelSimulation(class_2168 source) { PENDING.removeIf(p -> p.source == source); for (Unit unit : List.copyOf(UNITS.values())) if (unit.source == source || GimmickSimulationRuntime.belongs(unit.vehicle, source)) remove(unit); }
    static boolean hasSimulation(class_2168 source) { return PENDING.stream().anyMatch(p -> p.source == source) || UNITS.values().stream().anyMatch(u -> u.source == source || GimmickSimulationRuntime.belongs(u.vehicle, source)); }
    /**
     * Removes every unit through remove, so all tickets are released as well.
     */
    static void reset() { PENDING.clear(); for (Unit unit : List.copyOf(UNITS.values())) remove(unit); }
}
