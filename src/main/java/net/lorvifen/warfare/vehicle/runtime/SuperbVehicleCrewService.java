/*
 * Lets a player with configurator rights inspect and change the NPC crew of a nearby vehicle on
 * the server. The public snapshot builds a per-seat view, a list of NPC sources and a bounding box
 * around the body and seats. The sources are stored NPC clone templates and filled soulstones in
 * the player's inventory. assign and dismount resolve the vehicle through the same permission and
 * 64-block check, then return an OperationResult with a message key and a snapshot. assign turns a
 * soulstone payload or clone template into a sanitized NPC entity, rejects it if it is not living
 * or is hostile to the vehicle's faction, adds it to the level, and mounts it into the chosen seat
 * through a temporary seat-index override. Entities created on a failing path are passed to
 * discard before returning.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSanitizer;
import net.lorvifen.tacznpcfire.EntityCloneService;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class SuperbVehicleCrewService {
    /**
     * Registry id matched against a stack's item in isItem to recognise a filled soulstone; it is
     * only checked after confirming the customnpcs mod is loaded.
     */
    private static final class_2960 FILLED_SOULSTONE =
            class_2960.method_60655("customnpcs", "npcsoulstonefilled");

    private static final String ENTITY_KEY             = "Entity";
    private static final String DISPLAY_NAME_KEY       = "DisplayName";
    private static final String NAME_KEY               = "Name";
    /**
     * Passed to method_10573 in inspectNpcSoulstone, so an Entity key holding any other tag type
     * makes the soulstone count as unreadable.
     */
    private static final int    COMPOUND_TAG           = 10;     // CompoundTag NBT id
    /**
     * Equals 4096 and is compared directly against player.method_5858(vehicle) in
     * findEditableVehicle, so no square root is taken.
     */
    private static final double MAX_EDIT_DISTANCE_SQR  = 64.0 * 64.0;

    private SuperbVehicleCrewService() {}

    // ===== Public actions =====

    public static SuperbVehicleCrewSnapshot snapshot(class_3222 player, int vehicleEntityId) {
        // Returns null, not an empty snapshot, when the player lacks configurator rights or the
        // vehicle is missing, not alive or out of range.
        VehicleEntity vehicle = findEditableVehicle(player, vehicleEntityId);
        if (vehicle == null) return null;
        return snapshot(player, vehicle);
    }

    /**
     * Checks run in a fixed order: server setting, vehicle access, empty seat, source loading, NPC
     * instantiation, faction, spawn, mount, then soulstone consumption. Each step has its own
     * message key. Once the vehicle is resolved, every failure carries a fresh snapshot so the
     * caller can redraw the seats.
     */
    public static OperationResult assign(class_3222 player,
                                         int vehicleEntityId,
                                         int seatIndex,
                                         SuperbVehicleNpcSourceOption.Kind sourceKind,
                                         String sourceReference,
                                         int inventorySlot) {
        if (!VehicleServerSettings.enabled()) {
            return failure("screen.tacznpcfire.server_ai.vehicle_disabled", null);
        }
        VehicleEntity vehicle = findEditableVehicle(player, vehicleEntityId);
        if (vehicle == null) {
            return failure("message.tacznpcfire.vehicle_crew.unavailable", null);
        }
        if (!validEmptySeat(vehicle, seatIndex)) {
            return failure("message.tacznpcfire.vehicle_crew.seat_unavailable", snapshot(player, vehicle));
        }

        class_3218 level = player.method_51469();
        // field_8037 stands in on the clone path so the variable is always set; it is only shrunk
        // when sourceKind is SOULSTONE.
        class_1799 soulstone = class_1799.field_8037;

        class_2487 source;
        try {
            if (sourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE) {
                // For an out-of-range slot inventoryStack returns field_8037, which fails isItem,
                // so npcSoulstonePayload returns null and the soulstone_invalid message is sent.
                soulstone = inventoryStack(player, inventorySlot);
                source = npcSoulstonePayload(level, soulstone);
                if (source == null) {
                    return failure("message.tacznpcfire.vehicle_crew.soulstone_invalid",
                            snapshot(player, vehicle));
                }
            } else {
                EntityCloneTemplate template = EntityCloneStorage.load(
                        sourceReference == null ? "" : sourceReference);
                if (template.kind() != EntityCloneKind.NPC) {
                    return failure("message.tacznpcfire.vehicle_crew.clone_invalid",
                            snapshot(player, vehicle));
                }
                // Each non-blank required mod must be minecraft, lorvifen_warfare or a loaded mod.
                // The first missing one fails the whole assignment.
                for (String requiredMod : template.requiredMods()) {
                    if (requiredMod.isBlank()) continue;
                    if ("minecraft".equals(requiredMod)
                            || "lorvifen_warfare".equals(requiredMod)
                            || ModList.get().isLoaded(requiredMod)) continue;
                    return failure("message.tacznpcfire.entity_clone.missing_mod",
                            snapshot(player, vehicle));
                }
                // The template NBT is used as loaded; sanitizing happens later inside
                // instantiateNpc.
                source = template.entityNbt();
            }
        } catch (IOException | RuntimeException ignored) {
            return failure(
                    sourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                            ? "message.tacznpcfire.vehicle_crew.soulstone_invalid"
                            : "message.tacznpcfire.vehicle_crew.clone_invalid",
                    snapshot(player, vehicle));
        }

        // instantiateNpc yields null unless the entity's clone kind is NPC, so null also fails the
        // instanceof check; discard(null) does nothing.
        class_1297 npc = instantiateNpc(level, source);
        if (!(npc instanceof class_1309 living)) {
            discard(npc);
            return failure("message.tacznpcfire.vehicle_crew.source_not_npc",
                    snapshot(player, vehicle));
        }
        // Uses the two-argument faction check on the vehicle's stored factionId, not the overload
        // that also considers a direct crew relation.
        SuperbVehicleAiState vehicleState = SuperbVehicleAiStorage.get(vehicle);
        if (SuperbVehicleFactionCatalog.isNpcHostileToVehicle(living, vehicleState.factionId)) {
            discard(npc);
            return failure("message.tacznpcfire.vehicle_crew.hostile_faction",
                    snapshot(player, vehicle));
        }

        boolean added = false;
        try {
            // Gives every assigned NPC a new random UUID, whatever UUID the stored payload held,
            // so two NPCs from one template or soulstone never share one.
            npc.method_5826(UUID.randomUUID());
            // Places the NPC at the vehicle's coordinates raised by 0.25 before mounting, so it
            // enters the world beside the vehicle.
            npc.method_5808(vehicle.method_23317(),
                    vehicle.method_23318() + 0.25D,
                    vehicle.method_23321(),
                    vehicle.method_36454(),
                    0.0F);
            class_243 launchMotion = new class_243(0.0, 0.0, 0.0);
            npc.method_18799(launchMotion);
            if (npc instanceof class_1308 mob) {
                mob.method_5980(null);
            }
            living.method_6033(living.method_6063());
            TaczNpcFireMod.prepareClonedNpc(living);
            // If the level refuses the entity, nothing was added, so only discard is needed and
            // added stays false.
            if (!level.method_8649(npc)) {
                discard(npc);
                return failure("message.tacznpcfire.vehicle_crew.spawn_failed",
                        snapshot(player, vehicle));
            }
            // From here on the catch block must also call method_5848 before discarding, because
            // the entity is now in the level.
            added = true;

            // Force the new NPC into the requested seat while it mounts.
            Function<class_1297, Integer> previousOverride = vehicle.getEntityIndexOverride();
            vehicle.setEntityIndexOverride(entity -> {
                if (entity == npc) return seatIndex;
                return previousOverride == null ? -1 : previousOverride.apply(entity);
            });
            boolean mounted;
            try {
                mounted = npc.method_5873(vehicle, true);
            } finally {
                vehicle.setEntityIndexOverride(previousOverride);
            }
            // A true result alone is not trusted: the seat index is read back, so a mount that
            // ended in a different seat also fails and is undone.
            if (!mounted || vehicle.getSeatIndex(npc) != seatIndex) {
                npc.method_5848();
                discard(npc);
                return failure("message.tacznpcfire.vehicle_crew.mount_failed",
                        snapshot(player, vehicle));
            }

            if (sourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                    && !TaczNpcFireMod.canUseConfigurator(player)) {
                soulstone.method_7971(1);
            }
            return success("message.tacznpcfire.vehicle_crew.assigned",
                    snapshot(player, vehicle));
        } catch (Throwable throwable) {
            if (added) npc.method_5848();
            discard(npc);
            TaczNpcFireMod.warn("vehicle crew assignment failed: "
                    + throwable.getClass().getName() + ": " + throwable.getMessage());
            return failure("message.tacznpcfire.vehicle_crew.mount_failed",
                    snapshot(player, vehicle));
        }
    }

    /**
     * Only occupants whose EntityCloneService kind is NPC can be removed; any other occupant gives
     * occupant_locked.
     */
    public static OperationResult dismount(class_3222 player, int vehicleEntityId, int seatIndex) {
        VehicleEntity vehicle = findEditableVehicle(player, vehicleEntityId);
        if (vehicle == null) {
            return failure("message.tacznpcfire.vehicle_crew.unavailable", null);
        }
        // The index is range-checked before getNthEntity so a bad index from the client produces
        // seat_unavailable.
        if (seatIndex < 0 || seatIndex >= vehicle.getMaxPassengers()) {
            return failure("message.tacznpcfire.vehicle_crew.seat_unavailable",
                    snapshot(player, vehicle));
        }
        class_1297 occupant = vehicle.getNthEntity(seatIndex);
        if (EntityCloneService.kindOf(occupant) != EntityCloneKind.NPC) {
            return failure("message.tacznpcfire.vehicle_crew.occupant_locked",
                    snapshot(player, vehicle));
        }
        // The snapshot is built after method_5848, so the returned seat list already reflects the
        // dismount.
        occupant.method_5848();
        return success("message.tacznpcfire.vehicle_crew.dismounted",
                snapshot(player, vehicle));
    }

    // ===== Snapshot assembly =====

    private static SuperbVehicleCrewSnapshot snapshot(class_3222 player, VehicleEntity vehicle) {
        List<SuperbVehicleSeatSnapshot> seats = new ArrayList<>();
        // Clamped to 0..64: a reported 100 passengers gives 64 rows and a negative count gives
        // none.
        int seatCount = Math.max(0, Math.min(64, vehicle.getMaxPassengers()));
        // Each safe accessor returns -1 when the vehicle throws, and -1 matches no seat index, so
        // no seat is flagged as that controller.
        int turretController = safeTurretController(vehicle);
        int passengerController = safePassengerWeaponController(vehicle);
        for (int i = 0; i < seatCount; i++) {
            SeatInfo info = safeSeat(vehicle, i);
            // A seat whose info cannot be read still gets a row at the origin with default flags,
            // so one broken seat does not stop the whole snapshot.
            class_243 position = info == null ? new class_243(0.0, 0.0, 0.0) : info.getPosition();
            if (position == null) position = new class_243(0.0, 0.0, 0.0);
            class_1297 occupant = vehicle.getNthEntity(i);
            boolean occupied = occupant != null;
            // These are exactly the seats dismount accepts, since both use the same kindOf check.
            boolean lockedToCustomNpc = EntityCloneService.kindOf(occupant) == EntityCloneKind.NPC;
            // transportSeat is derived from the seat's role flags and whether it has weapons, and
            // is then cleared when the occupant is the vehicle's method_31483 entity.
            seats.add(new SuperbVehicleSeatSnapshot(
                    i,
                    VanillaRuntimeAccess.x(position),
                    VanillaRuntimeAccess.y(position),
                    VanillaRuntimeAccess.z(position),
                    info == null ? 0.0F : info.getOrientation(),
                    i == 0,
                    i == turretController,
                    i == passengerController,
                    info != null && info.getHidePassenger(),
                    info != null && info.getBanHand(),
                    info == null ? List.of() : info.weapons(),
                    occupied,
                    lockedToCustomNpc,
                    occupied ? occupant.method_5476().getString() : "",
                    VehiclePassengerDeployRules.transportSeat(
                            i,
                            info != null,
                            i == 0,
                            i == turretController,
                            i == passengerController,
                            info != null && info.weapons() != null && !info.weapons().isEmpty())
                            && (occupant == null || occupant != vehicle.method_31483())
            ));
        }
        // Clone sources carry the template id and slot -1; soulstone sources carry an empty
        // reference and their slot, matching what assign reads for each kind.
        List<SuperbVehicleNpcSourceOption> sources = new ArrayList<>();
        for (EntityCloneSummary summary : EntityCloneStorage.list()) {
            if (summary.kind() != EntityCloneKind.NPC) continue;
            sources.add(new SuperbVehicleNpcSourceOption(
                    SuperbVehicleNpcSourceOption.Kind.JSON_CLONE,
                    summary.templateId(), -1, summary.name(), summary.entityType()));
        }
        class_1661 inventory = player.method_31548();
        // Capped at 256 slots so an unusually large inventory cannot make the loop unbounded.
        int inventorySize = Math.max(0, Math.min(256, inventory.method_5439()));
        for (int slot = 0; slot < inventorySize; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            // Each matching stack is instantiated as a probe entity inside inspectNpcSoulstone, so
            // snapshot cost grows with the soulstones the player carries.
            SoulstoneSummary soulstone = inspectNpcSoulstone(player.method_51469(), stack);
            if (soulstone == null) continue;
            sources.add(new SuperbVehicleNpcSourceOption(
                    SuperbVehicleNpcSourceOption.Kind.SOULSTONE,
                    "", slot, soulstone.displayName(), soulstone.entityType()));
        }
        // The box starts from the vehicle body envelope and is widened so each seat point keeps a
        // 0.25 margin, e.g. body maxX 1.5 with a seat at localX 1.4 becomes 1.65.
        VehicleTraversalProfile profile = VehicleTraversalProfile.from(vehicle);
        VehicleBodyEnvelope body = VehicleBodyEnvelope.forVehicle(vehicle, profile);
        double minX = body.minX();
        double maxX = body.maxX();
        double minY = body.minY();
        double maxY = body.maxY();
        double minZ = body.minZ();
        double maxZ = body.maxZ();
        for (SuperbVehicleSeatSnapshot seat : seats) {
            minX = Math.min(minX, seat.localX() - 0.25D);
            maxX = Math.max(maxX, seat.localX() + 0.25D);
            minY = Math.min(minY, seat.localY() - 0.25D);
            maxY = Math.max(maxY, seat.localY() + 0.25D);
            minZ = Math.min(minZ, seat.localZ() - 0.25D);
            maxZ = Math.max(maxZ, seat.localZ() + 0.25D);
        }
        return new SuperbVehicleCrewSnapshot(seats, sources, minX, maxX, minY, maxY, minZ, maxZ);
    }

    // ===== Authority helpers =====

    private static VehicleEntity findEditableVehicle(class_3222 player, int entityId) {
        // Every public action goes through this gate, so permission, liveness and distance are
        // enforced in one place.
        if (player == null || !TaczNpcFireMod.canUseConfigurator(player)) return null;
        class_1297 entity = player.method_51469().method_8469(entityId);
        if (!(entity instanceof VehicleEntity vehicle) || !vehicle.method_5805()) return null;
        return player.method_5858(vehicle) <= MAX_EDIT_DISTANCE_SQR ? vehicle : null;
    }

    /**
     * An occupied seat, a negative index or one at or above getMaxPassengers counts as
     * unavailable.
     */
    private static boolean validEmptySeat(VehicleEntity vehicle, int seatIndex) {
        return vehicle != null
                && seatIndex >= 0
                && seatIndex < vehicle.getMaxPassengers()
                && vehicle.getNthEntity(seatIndex) == null;
    }

    private static class_1799 inventoryStack(class_3222 player, int slot) {
        class_1661 inventory = player.method_31548();
        if (slot < 0 || slot >= inventory.method_5439()) return class_1799.field_8037;
        return inventory.method_5438(slot);
    }

    /**
     * Repeats the full soulstone validation, including the probe spawn, before returning the
     * Entity compound for assign.
     */
    private static class_2487 npcSoulstonePayload(class_3218 level, class_1799 stack) {
        if (!ModList.get().isLoaded("customnpcs")) return null;
        SoulstoneSummary summary = inspectNpcSoulstone(level, stack);
        if (summary == null) return null;
        class_2487 itemTag = SuperbVehicleSoulstoneData.read(stack);
        return itemTag == null ? null : itemTag.method_10562(ENTITY_KEY).method_10553();
    }

    /**
     * Returns a summary only when customnpcs is loaded, the stack is a filled soulstone, its tag
     * holds an Entity compound and that compound instantiates as an NPC kind entity.
     */
    private static SoulstoneSummary inspectNpcSoulstone(class_3218 level, class_1799 stack) {
        if (!ModList.get().isLoaded("customnpcs")) return null;
        if (!isItem(stack, FILLED_SOULSTONE)) return null;
        class_2487 itemTag = SuperbVehicleSoulstoneData.read(stack);
        if (itemTag == null || !itemTag.method_10573(ENTITY_KEY, COMPOUND_TAG)) {
            return null;
        }
        class_2487 entity = itemTag.method_10562(ENTITY_KEY).method_10553();
        // Instantiate the stored entity to confirm it is an NPC, then drop the probe.
        class_1297 probe = instantiateNpc(level, entity);
        if (probe == null) return null;
        discard(probe);
        String displayName = itemTag.method_10558(DISPLAY_NAME_KEY);
        // For example, a blank DisplayName with Name "Guard" shows "Guard"; if both are blank the
        // option has an empty name.
        if (displayName.isBlank()) displayName = itemTag.method_10558(NAME_KEY);
        String typeId = entity.method_10558("id");
        return new SoulstoneSummary(displayName, typeId);
    }

    /**
     * The payload is sanitized for the NPC kind before creation; any Throwable during creation
     * gives null, and an entity of another kind is discarded and also gives null.
     */
    private static class_1297 instantiateNpc(class_3218 level, class_2487 sourcePayload) {
        if (level == null || sourcePayload == null) return null;
        class_2487 payload = EntityCloneSanitizer.sanitize(sourcePayload, EntityCloneKind.NPC);
        class_1297 entity;
        try {
            // The identity callback returns the created entity unchanged, so callers receive it
            // exactly as method_17842 built it.
            entity = class_1299.method_17842(payload, level, loaded -> loaded);
        } catch (Throwable throwable) {
            return null;
        }
        if (EntityCloneService.kindOf(entity) != EntityCloneKind.NPC) {
            discard(entity);
            return null;
        }
        return entity;
    }

    // ===== Safe accessors =====

    private static SeatInfo safeSeat(VehicleEntity vehicle, int seatIndex) {
        // Any Throwable from the vehicle becomes null here and -1 in the controller accessors
        // below, letting snapshot continue with defaults.
        try { return vehicle.getSeat(seatIndex); } catch (Throwable ignored) { return null; }
    }

    private static int safeTurretController(VehicleEntity vehicle) {
        try { return vehicle.getTurretControllerIndex(); } catch (Throwable ignored) { return -1; }
    }

    private static int safePassengerWeaponController(VehicleEntity vehicle) {
        try { return vehicle.getPassengerWeaponStationControllerIndex(); }
        catch (Throwable ignored) { return -1; }
    }

    private static boolean isItem(class_1799 stack, class_2960 expectedId) {
        // Null or empty stacks never match; otherwise the item's registry id is compared with the
        // expected id.
        if (stack == null || stack.method_7960()) return false;
        return expectedId.equals(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    private static void discard(class_1297 entity) {
        if (entity == null) return;
        // Errors from method_31472 are swallowed so cleanup on a failure path cannot throw in
        // turn.
        try { entity.method_31472(); } catch (Throwable ignored) {}
    }

    private static OperationResult success(String messageKey, SuperbVehicleCrewSnapshot snapshot) {
        return new OperationResult(true, messageKey, snapshot);
    }

    private static OperationResult failure(String messageKey, SuperbVehicleCrewSnapshot snapshot) {
        return new OperationResult(false, messageKey, snapshot);
    }

    private record SoulstoneSummary(String displayName, String entityType) {}

    public record OperationResult(boolean success,
                                  String messageKey,
                                  SuperbVehicleCrewSnapshot snapshot) {
        /**
         * Normalizes a null key to "" and a null snapshot to SuperbVehicleCrewSnapshot.empty(), so
         * failures built with a null snapshot still carry a usable one.
         */
        public OperationResult {
            messageKey = messageKey == null ? "" : messageKey;
            snapshot = snapshot == null ? SuperbVehicleCrewSnapshot.empty() : snapshot;
        }
    }
}
