/*
 * While GimmickSimulationRuntime.active() is true, short-circuits three class_2818 methods at
 * their start. method_12010 returns null without running, and method_12007 and method_12041 are
 * cancelled. When no simulation is active, all three run untouched.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_2680;
import net.minecraft.class_2818;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2818.class)
public abstract class SimulationChunkMixin {
    @Inject(method = "method_12010", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simBlock(CallbackInfoReturnable<class_2680> cir) {
        // Setting the return value at HEAD skips the whole original method, so any caller of
        // method_12010 receives null during a simulation.
        if (GimmickSimulationRuntime.active()) {
            cir.setReturnValue(null);
        }
    }

    /**
     * require = 2 makes loading fail unless both named methods are matched.
     */
    @Inject(method = {"method_12007", "method_12041"}, at = @At("HEAD"), cancellable = true, require = 2)
    private void dwe$simBlockEntity(CallbackInfo ci) {
        if (GimmickSimulationRuntime.active()) {
            ci.cancel();
        }
    }
}
