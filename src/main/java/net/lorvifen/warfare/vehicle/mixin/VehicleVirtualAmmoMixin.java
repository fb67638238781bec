/*
 * Makes GunData.countBackupAmmo report only the gun's virtualAmmo when the ammo supplier is a
 * vehicle that SuperbVehicleAmmoController manages; otherwise the original method runs unchanged.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.data.gun.value.IntValue;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAmmoController;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/atsuishio/superbwarfare/data/gun/GunData", priority = 1100, remap = false)
public abstract class VehicleVirtualAmmoMixin {
    /**
     * Shadowed reserve counter read by the injection below.
     */
    @Shadow @Final public IntValue virtualAmmo;

    @Inject(
            method = "countBackupAmmo(Lnet/minecraft/class_1297;)I",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void lorvifen_warfare_vehicle$managedReserveOnly(class_1297 ammoSupplier,
                                                           CallbackInfoReturnable<Integer> cir) {
        // Setting the return value cancels the original count, and negatives are clamped: -3
        // returns 0, 12 returns 12. Because require is 0, a missing target method skips the
        // injection instead of failing.
        if (ammoSupplier instanceof VehicleEntity vehicle && SuperbVehicleAmmoController.manages(vehicle)) {
            cir.setReturnValue(Math.max(0, this.virtualAmmo.get()));
        }
    }
}
