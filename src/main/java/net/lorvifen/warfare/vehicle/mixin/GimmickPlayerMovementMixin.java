/*
 * Forces method_3134 on class_746 to return true while the open screen is a GimmickEditorScreen
 * whose ownsWorldCamera reports true; in every other case the original method runs.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.client.GimmickEditorScreen;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
abstract class GimmickPlayerMovementMixin {
    @Inject(method = "method_3134", at = @At("HEAD"), cancellable = true, require = 1)
    private void dwe$controlPlayer(CallbackInfoReturnable<Boolean> callback) {
        // A null screen fails the instanceof test, so nothing is overridden when no screen is
        // open.
        if (class_310.method_1551().field_1755 instanceof GimmickEditorScreen editor && editor.ownsWorldCamera()) {
            callback.setReturnValue(true);
        }
    }
}
