// Stand-in for the vehicle mod's DefaultVehicleData: the fixed description of a vehicle type.
package com.atsuishio.superbwarfare.data.vehicle;

import java.util.List;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;

import net.minecraft.class_243;

public class DefaultVehicleData {
    private final EngineType engineType;
    private final float gravity;
    private final List<class_243> terrainCompat;
    private final List<SeatInfo> seats;

    public DefaultVehicleData(EngineType engineType, float gravity, List<class_243> terrainCompat, List<SeatInfo> seats) {
        this.engineType = engineType;
        this.gravity = gravity;
        this.terrainCompat = List.copyOf(terrainCompat);
        this.seats = List.copyOf(seats);
    }

    public EngineType getEngineType() {
        return engineType;
    }

    public float getGravity() {
        return gravity;
    }

    /** Ground contact points, in vehicle space. */
    public List<class_243> getTerrainCompat() {
        return terrainCompat;
    }

    public List<SeatInfo> seats() {
        return seats;
    }
}
