// Part of the stand-in for the vehicle mod: the fixed description of one vehicle type (engine, seats, weapons).
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;

/**
 * weapons: weapon key -> a fresh GunData; turretControllerIndex / passengerWeaponStationControllerIndex: the seat
 * that aims the turret / the passenger weapon station (-1 for none).
 */
public record VehicleSpec(String id, DefaultVehicleData data, Supplier<EngineInfo> engine, VehicleType vehicleType,
                          float maxHealth, int maxEnergy, Map<String, Supplier<GunData>> weapons,
                          int turretControllerIndex, int passengerWeaponStationControllerIndex, List<OBBInfo> obbs,
                          boolean decoy) {
    public VehicleSpec {
        weapons = new LinkedHashMap<>(weapons);
        obbs = List.copyOf(obbs);
    }
}
