/*
 * Gates two class_3218 methods through GimmickSimulationRuntime. method_14175 returns false
 * without running whenever adding rejects the entity. method_32888 is cancelled while a simulation
 * is active.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
public abstract class SimulationServerLevelMixin {
    @Inject(method = "method_14175", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simAdd(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // adding is called for every entity, whether or not a simulation is active, so its answer
        // alone decides each call to method_14175.
        if (!GimmickSimulationRuntime.adding(entity)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_32888", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simEvents(CallbackInfo ci) {
        if (GimmickSimulationRuntime.active()) {
            ci.cancel();
        }
    }
}
