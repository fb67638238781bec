/*
 * Adds two gates to class_1309, both decided by GimmickSimulationRuntime. method_5643 returns
 * false without running when canDamage rejects this entity with the given source. method_5697 is
 * cancelled when sameRun rejects this entity paired with the other one. Whenever the runtime
 * allows the case, the original method runs.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class SimulationLivingMixin {
    @Inject(method = "method_5643", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simHurt(class_1282 source, float damage, CallbackInfoReturnable<Boolean> cir) {
        // The damage amount is never consulted; only the entity and the source decide.
        if (!GimmickSimulationRuntime.canDamage((class_1297) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_5697(Lnet/minecraft/class_1297;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simCollision(class_1297 other, CallbackInfo ci) {
        // sameRun receives this entity first and the other entity second, for every call, whether
        // or not a simulation is active.
        if (!GimmickSimulationRuntime.sameRun((class_1297) (Object) this, other)) {
            ci.cancel();
        }
    }
}
