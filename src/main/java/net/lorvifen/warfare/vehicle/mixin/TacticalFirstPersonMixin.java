/*
 * Intercepts the start of method_3228 on class_759 and offers that call and its arguments to
 * TacticalFirstPersonRenderer.render. When render returns true, the original method body is
 * cancelled; otherwise it runs unchanged.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.client.TacticalFirstPersonRenderer;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_759.class, remap = true)
abstract class TacticalFirstPersonMixin {
	/**
	 * cancellable = true is what permits callback.cancel() below, and require = 1 makes loading
	 * fail if the target method is absent.
	 */
	@Inject(method = "method_3228", at = @At("HEAD"), cancellable = true, require = 1)
	private void dwe$heldDevice(class_742 player, float partialTick, float xRot, class_1268 hand, float swingProgress, class_1799 stack, float equippedProgress, class_4587 poseStack, class_4597 buffers, int packedLight, CallbackInfo callback) {
		// xRot is not forwarded; the renderer receives the target instance plus the remaining
		// arguments in their original order.
		if (TacticalFirstPersonRenderer.render((class_759) (Object) this, player, partialTick, hand, swingProgress, stack, equippedProgress, poseStack, buffers, packedLight)) {
			callback.cancel();
		}
	}
}
