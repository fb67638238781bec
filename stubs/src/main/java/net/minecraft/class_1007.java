// Stand-in for Minecraft's PlayerEntityRenderer (Yarn net.minecraft.client.render.entity.PlayerEntityRenderer).
package net.minecraft;

public class class_1007 extends class_897<class_742> {
    public void method_4220(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
    }

    public void method_4221(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
    }
}
