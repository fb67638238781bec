// Stand-in for Minecraft's PlayerEntityRenderer (Yarn net.minecraft.client.render.entity.PlayerEntityRenderer).
package net.minecraft;

public class class_1007 extends class_897<class_742> {
    /** renderRightArm: draws the player's right arm. */
    public void method_4220(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        class_4597.class_4598.record(vertexConsumers, "right arm", matrices);
    }

    /** renderLeftArm: draws the player's left arm. */
    public void method_4221(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        class_4597.class_4598.record(vertexConsumers, "left arm", matrices);
    }
}
