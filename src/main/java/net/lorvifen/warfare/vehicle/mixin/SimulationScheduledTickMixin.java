/*
 * Cancels class_6757.method_39363 at its start while GimmickSimulationRuntime.active() is true;
 * otherwise the method runs as normal.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_6757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_6757.class)
public abstract class SimulationScheduledTickMixin {
    @Inject(method = "method_39363", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simSchedule(CallbackInfo ci) {
        // The flag is read on every call, so ending the simulation restores normal behaviour on
        // the very next call.
        if (GimmickSimulationRuntime.active()) {
            ci.cancel();
        }
    }
}
