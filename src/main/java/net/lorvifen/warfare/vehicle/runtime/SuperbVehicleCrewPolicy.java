/*
 * Governs NPC crew on vehicles: it stops seated NPCs from acting on their own, decides whether the
 * controlling passenger counts as autonomous crew, and maps each vehicle weapon to the seat that
 * must be crewed. maintain walks the seats and does nothing when the level's field_9236 flag is
 * set. weaponCrewSatisfied combines linkedWeaponSeatIndex with the occupant of that seat. Vehicle
 * seat and controller queries are wrapped so that a query which throws reads as no seat.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleRecognition;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleControlPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponCrewRequirement;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

public final class SuperbVehicleCrewPolicy {
    /**
     * Seat loops never go past 64, whatever getMaxPassengers reports, and negative counts become
     * 0.
     */
    private static final int MAX_SEATS = 64;

    private SuperbVehicleCrewPolicy() {}

    public static SuperbVehicleCrewAction actionFor(class_1309 entity) {
        return SuperbVehicleRecognition.actionFor(entity);
    }

    public static void maintain(VehicleEntity vehicle, SuperbVehicleAiState state) {
        if (vehicle == null || state == null || vehicle.method_37908().field_9236) return;
        int seatCount = Math.max(0, Math.min(MAX_SEATS, vehicle.getMaxPassengers()));
        for (int seatIndex = 0; seatIndex < seatCount; seatIndex++) {
            class_1297 occupant = vehicle.getNthEntity(seatIndex);
            if (!(occupant instanceof class_1309 living) || !DwNpcActorApi.isNpc(living)) continue;

            // Every NPC occupant stops its own navigation.
            stopMobActivity(living, false);
            // Hostility is checked after navigation has stopped, so a dismounted NPC also leaves
            // with its path cleared.
            if (SuperbVehicleFactionCatalog.isNpcHostileToVehicle(living, vehicle, state)) {
                // An NPC hostile to the vehicle loses its target and is dismounted.
                stopMobActivity(living, true);
                living.method_5848();
                continue;
            }
            SuperbVehicleCrewAction action = actionFor(living);
            // Other NPCs keep their current target unless their crew action suppresses personal
            // combat.
            if (action.suppressPersonalCombat()) {
                // Crew roles that suppress personal combat also drop their target.
                stopMobActivity(living, true);
            }
        }
    }

    /**
     * True only when the controller is a class_1309 riding this very vehicle and its crew action
     * is a mounted one.
     */
    public static boolean isAutonomousCrewController(class_1297 vehicle, class_1297 controller) {
        return vehicle != null
                && controller instanceof class_1309 living
                && living.method_5854() == vehicle
                && actionFor(living).mounted();
    }

    public static boolean hasAutonomousController(VehicleEntity vehicle) {
        if (vehicle == null) return false;
        class_1297 controller = vehicle.method_31483();
        // The final decision rests with SuperbVehicleControlPolicy, given whether any controller
        // exists and whether it is autonomous crew.
        return SuperbVehicleControlPolicy.allowsAutonomous(
                controller != null,
                isAutonomousCrewController(vehicle, controller)
        );
    }

    /**
     * Resolves the seat linked to a weapon: first by the seats' weapon lists, then by the
     * controller seat for the weapon's mount kind. Returns -1 when no valid seat is found.
     */
    public static int linkedWeaponSeatIndex(VehicleEntity vehicle, String weaponName, GunData data) {
        if (vehicle == null || weaponName == null || weaponName.isBlank()) return -1;
        int seatCount = Math.max(0, Math.min(MAX_SEATS, vehicle.getMaxPassengers()));
        for (int seatIndex = 0; seatIndex < seatCount; seatIndex++) {
            SeatInfo seat = safeSeat(vehicle, seatIndex);
            // The first seat whose weapon list names the weapon wins, searching from seat 0.
            if (seat != null && seat.weapons() != null && seat.weapons().contains(weaponName)) {
                return seatIndex;
            }
        }

        // No seat lists the weapon by name; fall back to the seat for its mount kind.
        int fallback = switch (SuperbVehicleWeaponMount.from(data)) {
            case PRIMARY_TURRET -> safeTurretController(vehicle);
            case PASSENGER_STATION -> safePassengerWeaponController(vehicle);
            case BODY_FIXED -> 0;
            case SEAT_WEAPON -> -1;
        };
        // A controller index outside the seat range counts as unlinked; for example, a turret
        // controller index of 3 on a two-seat vehicle gives -1.
        return fallback >= 0 && fallback < seatCount ? fallback : -1;
    }

    /**
     * Returns true when the requirement is ALWAYS, or when an NPC is riding the vehicle in the
     * weapon's linked seat.
     */
    public static boolean weaponCrewSatisfied(
            VehicleEntity vehicle,
            String weaponName,
            GunData data,
            SuperbVehicleWeaponCrewRequirement requirement
    ) {
        SuperbVehicleWeaponCrewRequirement safe = requirement == null
                ? SuperbVehicleWeaponCrewRequirement.ALWAYS : requirement;
        // A null requirement is treated as ALWAYS; any other requirement needs a linked seat whose
        // occupant is an NPC riding this vehicle.
        if (safe == SuperbVehicleWeaponCrewRequirement.ALWAYS) return true;
        int seatIndex = linkedWeaponSeatIndex(vehicle, weaponName, data);
        if (seatIndex < 0) return false;
        class_1297 occupant = vehicle.getNthEntity(seatIndex);
        return DwNpcActorApi.isNpc(occupant) && occupant.method_5854() == vehicle;
    }

    /**
     * Only class_1308 instances are affected, and each call has its own try so a failing
     * navigation stop does not skip clearing the target.
     */
    private static void stopMobActivity(class_1309 living, boolean clearTarget) {
        if (living instanceof class_1308 mob) {
            try { mob.method_5942().method_6340(); } catch (Throwable ignored) {}
            if (clearTarget) {
                try { mob.method_5980(null); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * safeSeat and the two controller helpers turn any throwable into null or -1, which callers
     * treat as no seat.
     */
    private static SeatInfo safeSeat(VehicleEntity vehicle, int seatIndex) {
        try {
            return vehicle.getSeat(seatIndex);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int safeTurretController(VehicleEntity vehicle) {
        try {
            return vehicle.getTurretControllerIndex();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int safePassengerWeaponController(VehicleEntity vehicle) {
        try {
            return vehicle.getPassengerWeaponStationControllerIndex();
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
