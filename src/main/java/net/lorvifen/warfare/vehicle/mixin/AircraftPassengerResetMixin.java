/*
 * Redirects two calls inside VehicleEngineUtils.aircraftEngine so that an aircraft with nobody
 * aboard can still run its input path when
 * SuperbVehicleAiManager.allowsPassengerlessFixedWingInput permits it. When the passenger list is
 * empty, the first redirect hands back a one-element list holding the vehicle itself. When the
 * controller call returns null, the second hands back the vehicle. Real passengers and real
 * controllers always pass through unchanged. With require = 0, loading continues even if the
 * target calls are not found.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.List;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// 自動駕駛的aircraft 讓其認為自己 有passenger
@Mixin(targets = "com/atsuishio/superbwarfare/entity/vehicle/utils/VehicleEngineUtils", priority = 1100, remap = false)
public abstract class AircraftPassengerResetMixin {
    @Redirect(method = "aircraftEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Aircraft;)V", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;method_5685()Ljava/util/List;"), require = 0)
    private static List<net.minecraft.class_1297> lorvifen_warfare$passengersOrLocalAircraftAiSentinel(VehicleEntity vehicle) {
        List<net.minecraft.class_1297> passengers = vehicle.method_5685();
        // A non-empty list is returned as is, so a real crew is never replaced and the manager is
        // consulted only for an empty vehicle.
        if (!passengers.isEmpty()) {
            return passengers;
        }
        try {
            // List.of(vehicle) makes the passenger check in aircraftEngine see exactly one entry,
            // the vehicle itself, so the engine code treats the aircraft as occupied.
            return SuperbVehicleAiManager.allowsPassengerlessFixedWingInput(vehicle)
                    ? List.of(vehicle)
                    : passengers;
        } catch (LinkageError error) {
            // A LinkageError from the manager is reported and the real empty list is returned, so
            // aircraftEngine behaves as the unredirected call would.
            SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, error);
            return passengers;
        }
    }

    @Redirect(method = "aircraftEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Aircraft;)V", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;method_31483()Lnet/minecraft/class_1297;"), require = 0)
    private static net.minecraft.class_1297 lorvifen_warfare$controllerOrLocalAircraftAiSentinel(VehicleEntity vehicle) {
        net.minecraft.class_1297 controller = vehicle.method_31483();
        // The controller follows the same rule: a real controller always wins, and otherwise the
        // vehicle stands in as its own controller only when the manager allows it.
        if (controller != null) {
            return controller;
        }
        try {
            return SuperbVehicleAiManager.allowsPassengerlessFixedWingInput(vehicle)
                    ? vehicle
                    : null;
        } catch (LinkageError error) {
            SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, error);
            return null;
        }
    }

}
