/*
 * Adds a support-flight flag to every class_1297 through the SupportFlightVisual interface, and
 * uses that flag in method_5640. A flagged entity returns true whenever the squared distance is
 * below 384 squared. Unflagged entities, and flagged ones at or beyond that distance, fall through
 * to the original method.
 */
package net.lorvifen.warfare.vehicle.mixin;

import net.lorvifen.warfare.vehicle.tactical.SupportFlightVisual;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
abstract class SupportFlightRenderMixin implements SupportFlightVisual {
    /**
     * The limit is kept squared so it can be compared directly with the squared argument. For
     * example, a distance of 300 gives 90000, which is below 147456, so the entity returns true.
     */
    @Unique
    private static final double DWE_SUPPORT_DISTANCE_SQUARED = 384.0D * 384.0D;
    /**
     * The flag starts false per entity, and this class only ever sets it to true; nothing here
     * clears it.
     */
    @Unique
    private boolean dweSupportFlight;

    @Override
    public void dweMarkSupportFlight() {
        this.dweSupportFlight = true;
    }

    @Override
    public boolean dweIsSupportFlight() {
        return this.dweSupportFlight;
    }

    @Inject(method = "method_5640", at = @At("HEAD"), cancellable = true, require = 1)
    private void dweKeepAirSupportVisible(double distanceSquared, CallbackInfoReturnable<Boolean> callback) {
        if (this.dweSupportFlight && distanceSquared < DWE_SUPPORT_DISTANCE_SQUARED) {
            callback.setReturnValue(true);
        }
    }
}
