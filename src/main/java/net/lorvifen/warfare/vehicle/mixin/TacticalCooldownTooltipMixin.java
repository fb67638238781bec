/*
 * Injects at the return of method_7950 on class_1799 and passes the instance, with the list of
 * class_2561 that method is about to return, to TacticalCooldownClient.appendTooltip.
 */
package net.lorvifen.warfare.vehicle.mixin;

import java.util.List;

import net.lorvifen.warfare.vehicle.client.TacticalCooldownClient;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
abstract class TacticalCooldownTooltipMixin {
	/**
	 * require = 1 makes mixin application fail outright if this injection point cannot be found,
	 * instead of silently skipping it.
	 */
	@Inject(method = "method_7950", at = @At("RETURN"), require = 1)
	private void dweCooldownTooltip(class_1792.class_9635 context, class_1657 player, class_1836 flag, CallbackInfoReturnable<List<class_2561>> callback) {
		// The cast through Object is how a mixin reaches its target instance, and the list is the
		// same object the caller receives, so anything appended to it shows up in the result.
		TacticalCooldownClient.appendTooltip((class_1799) (Object) this, callback.getReturnValue());
	}
}
