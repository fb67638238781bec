// Stand-in for Minecraft's HeldItemRenderer (Yarn net.minecraft.client.render.item.HeldItemRenderer): no drawing.
package net.minecraft;

public class class_759 {
    private void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
                             class_1799 item, float equipProgress, class_4587 matrices,
                             class_4597 vertexConsumers, int light) {
    }

    public void method_3233(class_1309 entity, class_1799 stack, class_811 renderMode, boolean leftHanded,
                            class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    /** HeldItemRenderer.renderItem(tickDelta, ...): draws both hands' items. */
    public void method_22976(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers,
                             class_746 player, int light) {
        method_3228(player, tickDelta, player.method_36455(), class_1268.field_5808, 0.0F, player.method_6047(), 0.0F,
                matrices, vertexConsumers, light);
        method_3228(player, tickDelta, player.method_36455(), class_1268.field_5810, 0.0F, player.method_6079(), 0.0F,
                matrices, vertexConsumers, light);
    }
}
