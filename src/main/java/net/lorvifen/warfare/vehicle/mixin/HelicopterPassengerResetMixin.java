/*
 * Redirects the controller call (method_31483) inside VehicleEngineUtils.helicopterEngine. A
 * helicopter with no controller then reports itself as its own controller whenever
 * SuperbVehicleAiManager.allowsPassengerlessHelicopterInput permits it. A real controller is
 * always returned unchanged. A LinkageError from the manager goes to handleCompatibilityFailure,
 * and then null is returned as in the unredirected call.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com/atsuishio/superbwarfare/entity/vehicle/utils/VehicleEngineUtils", priority = 1100, remap = false)
public abstract class HelicopterPassengerResetMixin {
    @Redirect(method = "helicopterEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Helicopter;)V", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;method_31483()Lnet/minecraft/class_1297;"), require = 0)
    private static net.minecraft.class_1297 lorvifen_warfare$controllerOrLocalHelicopterAiSentinel(VehicleEntity vehicle) {
        net.minecraft.class_1297 controller = vehicle.method_31483();
        if (controller != null) {
            return controller;
        }
        try {
            // Only the controller is substituted here; unlike the aircraft mixin, this class
            // applies no passenger-list redirect to helicopterEngine.
            return SuperbVehicleAiManager.allowsPassengerlessHelicopterInput(vehicle)
                    ? vehicle
                    : null;
        } catch (LinkageError error) {
            SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, error);
            return null;
        }
    }
}
