/*
 * Applies the GimmickSimulationRuntime.canDamage gate to method_5643 of superbwarfare's
 * VehicleEntity, returning false before the original runs when the vehicle may not be hurt by that
 * source.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1282;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity", remap = false)
public abstract class SimulationVehicleDamageMixin {
    /**
     * require = 1 makes loading fail if no method_5643 is matched in VehicleEntity.
     */
    @Inject(method = {"method_5643", "method_5643"}, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dwe$simHurt(class_1282 source, float damage, CallbackInfoReturnable<Boolean> cir) {
        if (!GimmickSimulationRuntime.canDamage((class_1297) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }
}
