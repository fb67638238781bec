// Stand-in for Minecraft's HeldItemRenderer (Yarn net.minecraft.client.render.item.HeldItemRenderer): draws the
// first-person hands by recording the held items and the bare arm in the buffers (class_4597.class_4598.drawn).
package net.minecraft;

public class class_759 {
    /** renderFirstPersonItem: the hand's item, or the bare main arm when that hand is empty. */
    private void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
                             class_1799 item, float equipProgress, class_4587 matrices,
                             class_4597 vertexConsumers, int light) {
        boolean left = (hand == class_1268.field_5808) != (player.method_6068() == class_1306.field_6183);
        if (!item.method_7960()) {
            method_3233(player, item, left ? class_811.field_4321 : class_811.field_4322, left, matrices,
                    vertexConsumers, light);
        } else if (hand == class_1268.field_5808 && !player.method_5767()
                && class_310.method_1551().method_1561().method_3953(player) instanceof class_1007 arms) {
            if (left) {
                arms.method_4221(matrices, vertexConsumers, light, player);
            } else {
                arms.method_4220(matrices, vertexConsumers, light, player);
            }
        }
    }

    /** renderItem(entity, stack, mode, leftHanded, ...): draws one item. */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 renderMode, boolean leftHanded,
                            class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_4597.class_4598.record(vertexConsumers, "item " + class_7923.field_41178.method_10221(stack.method_7909())
                + (leftHanded ? " left hand" : " right hand"), matrices);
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
