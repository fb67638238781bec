package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1297;
import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class SimulationMobMixin {
    /**
     * Each mob tick runs inside the scope of the mob's own run (or of no run), so its AI sees,
     * pushes and damages only what that run allows. The scope is pushed at entry.
     */
    @Inject(method = "method_5773", at = @At("HEAD"), require = 1)
    private void dwe$simTickEnter(CallbackInfo ci) {
        GimmickSimulationRuntime.enterTick((class_1297) (Object) this);
    }

    /**
     * Every return pops the scope again, restoring the run that was current before the tick.
     */
    @Inject(method = "method_5773", at = @At("RETURN"), require = 1)
    private void dwe$simTickExit(CallbackInfo ci) {
        GimmickSimulationRuntime.exitTick();
    }
}
