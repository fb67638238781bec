/*
 * Connects superbwarfare's VehicleEntity to this mod's runtime classes at four points. Before
 * destroy() runs, VehicleCrewDestruction.beforeDestroy receives the vehicle. At the start of each
 * method_5670 call, the crew-destruction, clone-feedback and AI-manager ticks run in that order.
 * At the end of that call, SuperbVehicleAiManager.afterNativeTick runs, so the vehicle's own tick
 * sits between a before step and an after step. After method_5643 reaches its onHurt call, the
 * attacker is taken from the damage source and reported to SuperbVehicleAiManager.onDamaged.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.lorvifen.warfare.vehicle.runtime.VehicleCloneFeedback;
import net.lorvifen.warfare.vehicle.runtime.VehicleCrewDestruction;
import net.minecraft.class_1282;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity", priority = 1100, remap = false)
public abstract class SuperbVehicleEntityMixin {
    @Inject(method = "destroy()V", at = @At("HEAD"), require = 1)
    private void dwe$crewDestruction(CallbackInfo ci) {
        VehicleCrewDestruction.beforeDestroy((VehicleEntity) (Object) this);
    }

    /**
     * With require = 0, if method_5670 is not matched, none of the three ticks run for any
     * vehicle.
     */
    @Inject(method = "method_5670()V", at = @At("HEAD"), require = 0)
    private void lorvifen_warfare$serverAiTickNamed(CallbackInfo ci) {
        VehicleCrewDestruction.tick((VehicleEntity) (Object) this);
        VehicleCloneFeedback.tick((VehicleEntity) (Object) this);
        SuperbVehicleAiManager.tick((VehicleEntity) (Object) this);
    }

    /**
     * The group asks for exactly one matching injection (min = 1, max = 1), and this method is its
     * only member, so afterNativeTick must be wired in.
     */
    @Inject(method = "method_5670()V", at = @At("TAIL"), require = 0)
    @Group(name = "lorvifen_warfare$reactionInputCompletion", min = 1, max = 1)
    private void lorvifen_warfare$reactionInputConsumedNamed(CallbackInfo ci) {
        SuperbVehicleAiManager.afterNativeTick((VehicleEntity) (Object) this);
    }

    /**
     * The injection sits just after the onHurt call, so only calls to method_5643 that reach
     * onHurt record an attacker; paths that return earlier record nothing.
     */
    @Inject(method = "method_5643(Lnet/minecraft/class_1282;F)Z",
            at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;onHurt(FLnet/minecraft/class_1297;Z)V", shift = At.Shift.AFTER),
            require = 1)
    @Group(name = "lorvifen_warfare$damageHook", min = 1, max = 1)
    private void lorvifen_warfare$recordDamageAttackerNamed(class_1282 source, float amount,
                                                         CallbackInfoReturnable<Boolean> cir) {
        recordDamageAttacker(source, amount);
    }

    private void recordDamageAttacker(class_1282 source, float amount) {
        // A null source, or an amount of zero or less, is ignored, so onDamaged is never called
        // for such hits.
        if (source == null || amount <= 0.0F) {
            return;
        }
        class_1297 attacker = VanillaRuntimeAccess.damageEntity(source);
        // damageEntity is tried first and damageDirectEntity is the fallback; if both give null,
        // onDamaged still runs with a null attacker.
        if (attacker == null) {
            attacker = VanillaRuntimeAccess.damageDirectEntity(source);
        }
        SuperbVehicleAiManager.onDamaged((VehicleEntity) (Object) this, attacker);
    }
}
