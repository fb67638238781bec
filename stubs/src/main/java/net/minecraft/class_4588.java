// Stand-in for Minecraft's VertexConsumer (Yarn net.minecraft.client.render.VertexConsumer): vertices are dropped.
package net.minecraft;

/**
 * Methods ignore arguments and return this; Minecraft's consumers store vertices.
 */
public interface class_4588 {
    class_4588 NOOP = new class_4588() {
    };

    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return this;
    }

    default class_4588 method_22913(float u, float v) {
        return this;
    }

    default class_4588 method_39415(int argb) {
        return this;
    }

    default class_4588 method_60803(int light) {
        return this;
    }

    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        return this;
    }
}
