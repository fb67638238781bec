// Stand-in for the maker's DwEntityRuntimeAccess: plain vector, box and world helpers.
package net.lorvifen.warfare.api.runtime;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;

public final class DwEntityRuntimeAccess {
    private DwEntityRuntimeAccess() {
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

    public static double distanceSquared(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dy = a.field_1351 - b.field_1351;
        double dz = a.field_1350 - b.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    public static double lengthSquared(class_243 v) {
        return v.field_1352 * v.field_1352 + v.field_1351 * v.field_1351 + v.field_1350 * v.field_1350;
    }

    public static double dot(class_243 a, class_243 b) {
        return a.field_1352 * b.field_1352 + a.field_1351 * b.field_1351 + a.field_1350 * b.field_1350;
    }

    public static class_243 add(class_243 a, class_243 b) {
        return new class_243(a.field_1352 + b.field_1352, a.field_1351 + b.field_1351, a.field_1350 + b.field_1350);
    }

    public static class_243 scale(class_243 v, double factor) {
        return new class_243(v.field_1352 * factor, v.field_1351 * factor, v.field_1350 * factor);
    }

    /** Unit vector from one point to another; the zero vector when they (nearly) coincide. */
    public static class_243 direction(class_243 from, class_243 to) {
        double dx = to.field_1352 - from.field_1352;
        double dy = to.field_1351 - from.field_1351;
        double dz = to.field_1350 - from.field_1350;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0E-4) return new class_243(0.0, 0.0, 0.0);
        return new class_243(dx / length, dy / length, dz / length);
    }

    public static class_243 center(class_238 box) {
        return new class_243((box.field_1323 + box.field_1320) / 2.0, (box.field_1322 + box.field_1325) / 2.0,
                (box.field_1321 + box.field_1324) / 2.0);
    }

    public static class_238 inflate(class_238 box, double amount) {
        return new class_238(box.field_1323 - amount, box.field_1322 - amount, box.field_1321 - amount,
                box.field_1320 + amount, box.field_1325 + amount, box.field_1324 + amount);
    }

    public static class_238 move(class_238 box, double dx, double dy, double dz) {
        return new class_238(box.field_1323 + dx, box.field_1322 + dy, box.field_1321 + dz,
                box.field_1320 + dx, box.field_1325 + dy, box.field_1324 + dz);
    }

    public static double minY(class_238 box) {
        return box.field_1322;
    }

    /** The exclusive top of the world's build height. */
    public static int maxBuildHeight(class_1937 level) {
        return level.method_31600();
    }

    public static boolean noCollision(class_1937 level, class_1297 entity, class_238 box) {
        return level.method_8587(entity, box);
    }

    public static <T extends class_1297> List<T> entitiesOfClass(class_1937 level, Class<T> type, class_238 box,
                                                                 Predicate<? super T> filter) {
        return level.method_8390(type, box, filter);
    }

    public static class_243 hitLocation(class_239 hit) {
        return hit.method_17784();
    }

    public static class_239.class_240 hitType(class_239 hit) {
        return hit.method_17783();
    }
}
