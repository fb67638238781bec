// Stand-in for Minecraft's ExperienceOrbEntity (Yarn net.minecraft.entity.ExperienceOrbEntity).
package net.minecraft;

public class class_1303 extends class_1297 {
    private int amount;

    public class_1303(class_1299<? extends class_1303> type, class_1937 world) {
        super(type, world);
    }

    public class_1303(class_1937 world, double x, double y, double z, int amount) {
        this(class_1299.field_6044, world);
        method_5814(x, y, z);
        this.amount = amount;
    }

    public int method_5919() {
        return amount;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // Only Value is saved here; Minecraft also saves Health, Age and Count.
        nbt.method_10575("Value", (short) amount);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        amount = nbt.method_10568("Value");
    }
}
