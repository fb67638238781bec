// Stand-in for Minecraft's VertexConsumerProvider (Yarn net.minecraft.client.render.VertexConsumerProvider).
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** VertexConsumerProvider.Immediate. */
    class class_4598 implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return class_4588.NOOP;
        }

        public void method_22994(class_1921 layer) {
        }

        public void method_22993() {
        }
    }
}
