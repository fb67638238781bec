/*
 * Applies the same canDamage gate used for living entities to four more classes: class_1531,
 * class_1533, class_1542 and class_1511. For each, method_5643 returns false at its start whenever
 * GimmickSimulationRuntime.canDamage rejects the entity and source, and runs normally otherwise.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1511;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({class_1531.class, class_1533.class, class_1542.class, class_1511.class})
public abstract class SimulationOtherDamageMixin {
    @Inject(method = "method_5643", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$simHurt(class_1282 source, float damage, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object passes the target instance as a class_1297, so every one of the
        // four targets must be one.
        if (!GimmickSimulationRuntime.canDamage((class_1297) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }
}
