// Stand-in for the vehicle mod's ShootParameters: everything GunData.shoot needs for one shot.
package com.atsuishio.superbwarfare.data.gun;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public class ShootParameters {
    public final class_1297 ammoSupplier;
    public final class_1297 shooter;
    public final class_3218 level;
    public final class_243 muzzle;
    public final class_243 direction;
    public final GunData data;
    public final double spread;
    public final boolean zoom;
    public final UUID target;
    public final class_243 aimPoint;

    public ShootParameters(class_1297 ammoSupplier, class_1297 shooter, class_3218 level, class_243 muzzle,
                           class_243 direction, GunData data, double spread, boolean zoom, UUID target,
                           class_243 aimPoint) {
        this.ammoSupplier = ammoSupplier;
        this.shooter = shooter;
        this.level = level;
        this.muzzle = muzzle;
        this.direction = direction;
        this.data = data;
        this.spread = spread;
        this.zoom = zoom;
        this.target = target;
        this.aimPoint = aimPoint;
    }
}
