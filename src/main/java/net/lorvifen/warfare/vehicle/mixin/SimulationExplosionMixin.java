/*
 * Before class_1927.method_8350 runs, empties the list returned by method_8346. This happens when
 * a simulation is active or when GimmickSimulationRuntime.simulated accepts the method_46406
 * value.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1927;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class SimulationExplosionMixin {
    @Inject(method = "method_8350", at = @At("HEAD"), require = 1)
    private void dwe$simTerrain(CallbackInfo ci) {
        class_1927 explosion = (class_1927) (Object) this;
        if (GimmickSimulationRuntime.active() || GimmickSimulationRuntime.simulated(explosion.method_46406())) {
            // The method is not cancelled; only the list is cleared, so the rest of method_8350
            // still runs over an empty list.
            explosion.method_8346().clear();
        }
    }
}
