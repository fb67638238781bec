// Part of the stand-in for the vehicle mod: the concrete vehicle class behind every registered vehicle type.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleSpec;

import net.minecraft.class_1299;
import net.minecraft.class_1937;

public class GenericVehicleEntity extends VehicleEntity {
    public GenericVehicleEntity(class_1299<?> type, class_1937 world, VehicleSpec spec) {
        super(type, world, spec);
    }
}
