// Stand-in for Minecraft's MarkerEntity (Yarn net.minecraft.entity.MarkerEntity): an invisible point with data.
package net.minecraft;

public class class_6335 extends class_1297 {
    private class_2487 data = new class_2487();

    public class_6335(class_1299<?> type, class_1937 world) {
        super(type, world);
        field_5960 = true;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10566("data", data.method_10553());
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        data = nbt.method_10562("data").method_10553();
    }

    @Override
    public void method_5773() {
    }
}
