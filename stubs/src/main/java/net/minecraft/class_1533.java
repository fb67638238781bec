// Stand-in for Minecraft's ItemFrameEntity (Yarn net.minecraft.entity.decoration.ItemFrameEntity): breaks when damaged.
package net.minecraft;

public class class_1533 extends class_1297 {
    public class_1533(class_1299<? extends class_1533> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source)) {
            return false;
        }
        // Breaks at the first hit, whereas Minecraft's item frames drop a held item first.
        method_5768();
        return true;
    }
}
