/*
 * Injects at the head of method_3172 and cancels it whenever the client's current screen is a
 * GimmickEditorScreen whose ownsWorldCamera() returns true. The method's body is then skipped; for
 * any other screen, or none, it runs unchanged.
 */
package net.lorvifen.warfare.vehicle.mixin.client;

import net.lorvifen.warfare.vehicle.client.GimmickEditorScreen;
import net.minecraft.class_310;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
abstract class GimmickEditorHandMixin {
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void dwe$hideEditorHands(CallbackInfo callback) {
        if (class_310.method_1551().field_1755 instanceof GimmickEditorScreen screen
                && screen.ownsWorldCamera()) {
            callback.cancel();
        }
    }
}
