// Stand-in for the vehicle mod's VehicleType: the category of a vehicle.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public enum VehicleType {
    LAND,
    BOAT,
    HELICOPTER,
    AIRPLANE,
    DRONE,
    DEFENSE
}
