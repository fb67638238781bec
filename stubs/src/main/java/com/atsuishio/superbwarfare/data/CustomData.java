// Stand-in for the vehicle mod's CustomData: the vehicle type descriptions, by entity type id.
package com.atsuishio.superbwarfare.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;

public class CustomData {
    public static final Map<String, DefaultVehicleData> VEHICLE_DATA = new ConcurrentHashMap<>();

    private CustomData() {
    }
}
