// Stand-in for the vehicle mod's EngineType: the movement kind of a vehicle type.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public enum EngineType {
    WHEEL,
    TRACK,
    SHIP,
    HELICOPTER,
    AIRCRAFT,
    EMPTY
}
