// Stand-in for the maker's VanillaRuntimeAccess: plain wrappers over damage sources and vectors.
package net.lorvifen.tacznpcfire.compat;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_243;

public class VanillaRuntimeAccess {
    private VanillaRuntimeAccess() {
    }

    /** The entity responsible for the damage (e.g. the shooter). */
    public static class_1297 damageEntity(class_1282 source) {
        return source.method_5529();
    }

    /** The entity that directly dealt the damage (e.g. the projectile). */
    public static class_1297 damageDirectEntity(class_1282 source) {
        return source.method_5526();
    }

    public static double x(class_243 v) {
        return v.field_1352;
    }

    public static double y(class_243 v) {
        return v.field_1351;
    }

    public static double z(class_243 v) {
        return v.field_1350;
    }
}
