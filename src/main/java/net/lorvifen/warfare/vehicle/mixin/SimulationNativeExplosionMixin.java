/*
 * Suppresses the effects of superbwarfare's CustomExplosion, which the code casts to class_1927,
 * whenever dwe$simulated holds. In that case explodeBlocks is cancelled outright. method_8350 is
 * replaced: the method_8346 list is cleared, and on a class_3218 level one particle is spawned and
 * one sound is played at the stored x, y, z before cancelling. Both hooks share the same test.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/atsuishio/superbwarfare/tools/CustomExplosion", remap = false)
public abstract class SimulationNativeExplosionMixin {
    /**
     * These shadowed final fields of CustomExplosion supply the level and the position for the
     * replacement particle and sound.
     */
    @Shadow @Final private class_1937 level;
    @Shadow @Final private double x;
    @Shadow @Final private double y;
    @Shadow @Final private double z;

    /**
     * With require = 0, a missing explodeBlocks does not stop loading; the terrain gate then
     * simply does not exist.
     */
    @Inject(method = "explodeBlocks", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dwe$simTerrain(CallbackInfo ci) {
        if (dwe$simulated()) {
            ci.cancel();
        }
    }

    /**
     * require = 1 makes loading fail if method_8350 is not matched in CustomExplosion.
     */
    @Inject(method = {"method_8350", "method_8350"}, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void dwe$simFinalize(CallbackInfo ci) {
        if (dwe$simulated()) {
            ((class_1927) (Object) this).method_8346().clear();
            // On any other level type only the list is cleared before cancelling, so no particle
            // or sound appears.
            if (this.level instanceof class_3218 server) {
                // A count of 1 with zero offsets and zero speed places a single particle exactly
                // at x, y, z.
                server.method_14199(class_2398.field_11221, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                server.method_43128(null, x, y, z, class_3417.field_15152.comp_349(), class_3419.field_15245, 4.0F, 1.0F);
            }
            ci.cancel();
        }
    }

    private boolean dwe$simulated() {
        // Either condition is enough: a globally active simulation, or an explosion whose
        // method_46406 value the runtime marks as simulated.
        return GimmickSimulationRuntime.active()
                || GimmickSimulationRuntime.simulated(((class_1927) (Object) this).method_46406());
    }
}
