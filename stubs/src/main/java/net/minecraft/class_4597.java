// Stand-in for Minecraft's VertexConsumerProvider (Yarn net.minecraft.client.render.VertexConsumerProvider).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** VertexConsumerProvider.Immediate; it keeps, as text, which models were drawn into it since the frame began. */
    class class_4598 implements class_4597 {
        private final List<String> drawn = new ArrayList<>();

        /** Records a model drawn into these buffers at the current origin of the matrices. */
        public static void record(class_4597 buffers, String model, class_4587 matrices) {
            if (buffers instanceof class_4598 immediate) {
                org.joml.Vector3f at = matrices.method_23760().method_23761().getTranslation(new org.joml.Vector3f());
                immediate.drawn.add(String.format(Locale.ROOT, "%s at (%.2f,%.2f,%.2f)", model, at.x, at.y, at.z));
            }
        }

        public List<String> drawn() {
            return drawn;
        }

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
