/*
 * Cancels GunEventHandler.autoReload before it starts when the entity is a VehicleEntity that
 * SuperbVehicleAmmoController.manages. For those vehicles the handler's automatic reload never
 * runs. Other entities and unmanaged vehicles reload as before, and require = 0 lets loading
 * continue if the method is missing.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAmmoController;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/atsuishio/superbwarfare/event/GunEventHandler", priority = 1100, remap = false)
public abstract class SuperbGunAutoReloadMixin {
    @Inject(method = "autoReload(Lnet/minecraft/class_1297;Lcom/atsuishio/superbwarfare/data/gun/GunData;Z)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen_warfare$useManagedVehicleReload(
            net.minecraft.class_1297 entity, GunData data, boolean active, CallbackInfo ci) {
        // The data and active arguments are not consulted; only the entity's type and the
        // controller's answer decide.
        if (entity instanceof VehicleEntity vehicle && SuperbVehicleAmmoController.manages(vehicle)) {
            ci.cancel();
        }
    }
}
