// Stand-in for Minecraft's Box (Yarn net.minecraft.util.math.Box): axis-aligned bounding box.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_2338 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_1014(double value) {
        return method_1009(value, value, value);
    }

    /** Box.stretch: extends the box in the direction of the vector. */
    public class_238 method_1012(double x, double y, double z) {
        double minX = field_1323 + Math.min(0, x);
        double minY = field_1322 + Math.min(0, y);
        double minZ = field_1321 + Math.min(0, z);
        return new class_238(minX, minY, minZ, field_1320 + Math.max(0, x), field_1325 + Math.max(0, y),
                field_1324 + Math.max(0, z));
    }

    public class_238 method_991(class_238 box) {
        return new class_238(Math.min(field_1323, box.field_1323), Math.min(field_1322, box.field_1322),
                Math.min(field_1321, box.field_1321), Math.max(field_1320, box.field_1320),
                Math.max(field_1325, box.field_1325), Math.max(field_1324, box.field_1324));
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_997(class_243 vec) {
        return method_989(vec.field_1352, vec.field_1351, vec.field_1350);
    }

    public boolean method_994(class_238 box) {
        return field_1323 < box.field_1320 && field_1320 > box.field_1323 && field_1322 < box.field_1325
                && field_1325 > box.field_1322 && field_1321 < box.field_1324 && field_1324 > box.field_1321;
    }

    public boolean method_1008(double x, double y, double z) {
        return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321 && z < field_1324;
    }

    public boolean method_1006(class_243 pos) {
        return method_1008(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public double method_17939() {
        return field_1320 - field_1323;
    }

    public double method_17940() {
        return field_1325 - field_1322;
    }

    public double method_17941() {
        return field_1324 - field_1321;
    }

    public double method_995() {
        return (method_17939() + method_17940() + method_17941()) / 3.0;
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0,
                (field_1321 + field_1324) / 2.0);
    }

    /** Box.raycast: the first point where the segment enters the box. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        // Because tMin starts at 0, a segment that starts inside or on the box yields its start
        // point here, unlike the game's Box.raycast, which only counts a face crossed at a
        // distance above 0 and returns empty in that case.
        double tMin = 0.0;
        double tMax = 1.0;
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] delta = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
        double[] min = {field_1323, field_1322, field_1321};
        double[] max = {field_1320, field_1325, field_1324};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return Optional.empty();
                }
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) {
                return Optional.empty();
            }
        }
        return Optional.of(from.method_1019(new class_243(delta[0], delta[1], delta[2]).method_1021(tMin)));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322
                && b.field_1321 == field_1321 && b.field_1320 == field_1320 && b.field_1325 == field_1325
                && b.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(field_1323);
        result = 31 * result + Double.hashCode(field_1322);
        result = 31 * result + Double.hashCode(field_1321);
        result = 31 * result + Double.hashCode(field_1320);
        result = 31 * result + Double.hashCode(field_1325);
        return 31 * result + Double.hashCode(field_1324);
    }

    @Override
    public String toString() {
        return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> ["
                + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
