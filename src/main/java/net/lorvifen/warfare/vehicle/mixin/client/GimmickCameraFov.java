/*
 * Exposes the target class's private method_3196 as an invoker that takes a camera, tick delta and
 * changing flag and returns its double result.
 */
package net.lorvifen.warfare.vehicle.mixin.client;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_757.class)
public interface GimmickCameraFov {
    @Invoker("method_3196")
    double dwe$getFov(class_4184 camera, float tickDelta, boolean changing);
}
