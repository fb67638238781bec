/*
 * Maps an entity to the target kind used by vehicle weapon rules: non-vehicles, null included, are
 * personnel, vehicles whose type isAerialType accepts are air vehicles, and every other vehicle,
 * including one with a null type, is a ground vehicle.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.minecraft.class_1297;

public final class SuperbVehicleTargetClassifier {
    private SuperbVehicleTargetClassifier() {
    }

    public static SuperbVehicleWeaponRule.TargetKind classify(class_1297 target) {
        if (!(target instanceof VehicleEntity vehicle)) {
            return SuperbVehicleWeaponRule.TargetKind.PERSONNEL;
        }
        VehicleType type = vehicle.getVehicleType();
        if (SuperbVehicleMovementKind.isAerialType(type)) {
            return SuperbVehicleWeaponRule.TargetKind.AIR_VEHICLE;
        }
        return SuperbVehicleWeaponRule.TargetKind.GROUND_VEHICLE;
    }
}
