/*
 * Captures one seat of a vehicle: its offset and facing, its role flags, the weapons at that seat
 * and who sits there. The compact constructor bounds offsets to ±64, deduplicates and caps the
 * weapon list, and keeps transportDeployEligible only when the deploy rule also approves the seat.
 * The shorter constructor passes false for that flag.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.LinkedHashSet;
import java.util.List;

import net.lorvifen.warfare.vehicle.runtime.VehiclePassengerDeployRules;

public record SuperbVehicleSeatSnapshot(
        int seatIndex, double localX, double localY, double localZ,
        float orientation, boolean driver, boolean turretController,
        boolean passengerWeaponController, boolean hidePassenger,
        boolean banHand, List<String> weapons,
        boolean occupied, boolean customNpcOccupant, String occupantName,
        boolean transportDeployEligible) {
    /**
     * Older argument list; passes false for transportDeployEligible, and that value stays false
     * because the constructor can only clear the flag.
     */
    public SuperbVehicleSeatSnapshot(int seatIndex, double localX, double localY, double localZ,
                                     float orientation, boolean driver, boolean turretController,
                                     boolean passengerWeaponController, boolean hidePassenger,
                                     boolean banHand, List<String> weapons,
                                     boolean occupied, boolean customNpcOccupant,
                                     String occupantName) {
        this(seatIndex, localX, localY, localZ, orientation, driver, turretController,
                passengerWeaponController, hidePassenger, banHand, weapons, occupied,
                customNpcOccupant, occupantName, false);
    }

    public SuperbVehicleSeatSnapshot {
        // Negative indices are raised to 0.
        seatIndex = Math.max(0, seatIndex);
        localX = finite(localX); localY = finite(localY); localZ = finite(localZ);
        orientation = Float.isFinite(orientation) ? orientation : 0F;
        // A LinkedHashSet drops duplicate names and keeps first-seen order; blank names are
        // skipped and at most 32 distinct names are kept.
        LinkedHashSet<String> cleanWeapons = new LinkedHashSet<>();
        if (weapons != null) for (String weapon : weapons) {
            String clean = bounded(weapon, 128);
            if (!clean.isBlank()) cleanWeapons.add(clean);
            if (cleanWeapons.size() >= 32) break;
        }
        weapons = List.copyOf(cleanWeapons);
        // The &= can only clear the caller's flag. The check runs after the weapon list is
        // cleaned, so a seat whose names were all blank counts as having no weapons.
        transportDeployEligible &= VehiclePassengerDeployRules
                .transportSeat(seatIndex, true, driver, turretController,
                        passengerWeaponController, !weapons.isEmpty());
        occupantName = bounded(occupantName, 128);
        // An empty seat never reports an NPC occupant or a name, whatever the caller passed.
        if (!occupied) {
            customNpcOccupant = false;
            occupantName = "";
        }
    }

    private static double finite(double value) {
        // Offsets that are non-finite or beyond 64 in either direction are replaced by 0, not
        // clamped to the limit.
        return Double.isFinite(value) && Math.abs(value) <= 64.0 ? value : 0.0;
    }

    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value.trim();
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }
}
