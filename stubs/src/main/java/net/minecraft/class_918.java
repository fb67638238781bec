// Stand-in for Minecraft's ItemRenderer (Yarn net.minecraft.client.render.item.ItemRenderer): no drawing.
package net.minecraft;

public class class_918 {
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return new class_1087() {
        };
    }
}
