// Stand-in for Minecraft's WorldBorder (Yarn net.minecraft.world.border.WorldBorder): a square around the centre.
package net.minecraft;

public class class_2784 {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double method_11964() {
        return centerX;
    }

    public double method_11980() {
        return centerZ;
    }

    public double method_11965() {
        return size;
    }

    /**
     * Only stores the numbers; Minecraft's setCenter and setSize also notify the border's
     * listeners, which this stub does not keep.
     */
    public void method_11957(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void method_11969(double size) {
        this.size = size;
    }

    public double method_11976() {
        return centerX - size / 2.0;
    }

    public double method_11963() {
        return centerX + size / 2.0;
    }

    public double method_11958() {
        return centerZ - size / 2.0;
    }

    public double method_11977() {
        return centerZ + size / 2.0;
    }

    /** WorldBorder.contains(BlockPos). */
    public boolean method_11952(class_2338 pos) {
        return pos.method_10263() + 1 > method_11976() && pos.method_10263() < method_11963()
                && pos.method_10260() + 1 > method_11958() && pos.method_10260() < method_11977();
    }

    /** WorldBorder.contains(Box). */
    public boolean method_11966(class_238 box) {
        return box.field_1320 > method_11976() && box.field_1323 < method_11963()
                && box.field_1324 > method_11958() && box.field_1321 < method_11977();
    }
}
