/*
 * Rewrites one call in DroneMouseHandler.onClientTick. The original calls getMousePos on a
 * MouseMovementHandler instance (opcode 182 is invokevirtual), and the redirect calls it
 * statically instead. @Pseudo and require = 0 let loading continue when that class or that call is
 * absent.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.client.MouseMovementHandler;

import net.minecraft.class_241;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "Aru/Aru/ashvehicle/client/event/DroneMouseHandler", remap = false)
public abstract class AshVehicleMouseMixin {
    @Redirect(method = "onClientTick", at = @At(value = "INVOKE", remap = false, opcode = 182, target = "Lcom/atsuishio/superbwarfare/client/MouseMovementHandler;getMousePos()Lnet/minecraft/class_241;"), remap = false, require = 0)
    private static class_241 lorvifen_warfare$compatibleMousePosition(MouseMovementHandler receiver) {
        // The receiver argument is ignored, and the static getMousePos supplies the value.
        return MouseMovementHandler.getMousePos();
    }
}
