// Stand-in for Minecraft's Vec2f (Yarn net.minecraft.util.math.Vec2f): a pair of floats (pitch x, yaw y for rotations).
package net.minecraft;

public class class_241 {
    public static final class_241 field_1340 = new class_241(0.0F, 0.0F);

    public final float field_1343;
    public final float field_1342;

    public class_241(float x, float y) {
        this.field_1343 = x;
        this.field_1342 = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_241 v && Float.compare(v.field_1343, field_1343) == 0
                && Float.compare(v.field_1342, field_1342) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(field_1343) + Float.hashCode(field_1342);
    }

    @Override
    public String toString() {
        return "(" + field_1343 + ", " + field_1342 + ")";
    }
}
