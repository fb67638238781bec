// Stand-in for Minecraft's ItemEntity (Yarn net.minecraft.entity.ItemEntity): an item stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int health = 5;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() {
        return stack;
    }

    public void method_6979(class_1799 stack) {
        this.stack = stack;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source)) {
            return false;
        }
        health = (int) (health - amount);
        if (health <= 0) {
            method_31472();
        }
        return true;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_5740()) {
            method_18799(method_18798().method_1031(0.0, -0.04, 0.0));
        }
        method_5784(class_1313.field_6308, method_18798());
        // Drag is a flat 0.98 here, with none of the ground friction, age, despawn timer or
        // merging with nearby items that Minecraft's item entities have.
        method_18799(method_18798().method_18805(0.98, 0.98, 0.98));
        if (stack.method_7960()) {
            method_31472();
        }
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // Saves only Health and Item, not Minecraft's Age and PickupDelay.
        nbt.method_10575("Health", (short) health);
        if (!stack.method_7960()) {
            nbt.method_10566("Item", stack.method_57358());
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        health = nbt.method_10568("Health");
        stack = class_1799.method_57360(nbt.method_10562("Item"));
        if (stack.method_7960()) {
            method_31472();
        }
    }
}
