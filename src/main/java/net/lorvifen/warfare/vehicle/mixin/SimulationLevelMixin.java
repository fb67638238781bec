package net.lorvifen.warfare.vehicle.mixin;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.minecraft.class_1297;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class SimulationLevelMixin {
    /**
     * require = 2 needs both entity queries found. While any simulated entity exists, each result
     * keeps only the entities visible from the current run: outside a run simulated entities are
     * hidden, inside a run only that run's entities are seen.
     */
    @Inject(method = {"method_8333", "method_8390"}, at = @At("RETURN"), cancellable = true, require = 2)
    private void dwe$simQuery(CallbackInfoReturnable<List<class_1297>> cir) {
        if (!GimmickSimulationRuntime.filterQueries()) {
            return;
        }
        List<class_1297> found = cir.getReturnValue();
        List<class_1297> kept = new ArrayList<>(found.size());
        for (class_1297 entity : found) {
            if (GimmickSimulationRuntime.visible(entity)) {
                kept.add(entity);
            }
        }
        // The original list is returned untouched when nothing was filtered out.
        if (kept.size() != found.size()) {
            cir.setReturnValue(kept);
        }
    }
}
