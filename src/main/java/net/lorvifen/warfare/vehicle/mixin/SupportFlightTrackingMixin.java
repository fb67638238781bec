/*
 * At the end of class_3231.method_18760, asks AirSupportRuntime whether the tracked entity
 * field_14049 is a support flight. If it is, TacticalOrderPackets.flightVisual is sent to the
 * given player for that entity; other entities are left alone.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.network.TacticalOrderPackets;
import net.lorvifen.warfare.vehicle.runtime.AirSupportRuntime;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_3231;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3231.class)
abstract class SupportFlightTrackingMixin {
    @Shadow @Final private class_1297 field_14049;

    /**
     * TAIL placement means the send happens only after the original method has finished for this
     * player.
     */
    @Inject(method = "method_18760", at = @At("TAIL"), require = 1)
    private void dweSupportVisual(class_3222 player, CallbackInfo callback) {
        if (AirSupportRuntime.isSupportFlight(this.field_14049)) {
            TacticalOrderPackets.flightVisual(player, this.field_14049);
        }
    }
}
