package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class SimulationEntityMixin {
    /**
     * While a run is current, only entities of that run report method_5810 as true, so cramming
     * inside a simulated tick never picks up outside entities.
     */
    @Inject(method = "method_5810", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simPushable(CallbackInfoReturnable<Boolean> cir) {
        if (!GimmickSimulationRuntime.canPush((class_1297) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The pushing entity must belong to the current run; otherwise method_5697 is cancelled before
     * either entity moves.
     */
    @Inject(method = "method_5697(Lnet/minecraft/class_1297;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simPush(class_1297 other, CallbackInfo ci) {
        if (!GimmickSimulationRuntime.canPush(other)) {
            ci.cancel();
        }
    }
}
