// Stand-in for Minecraft's BufferBuilderStorage (Yarn net.minecraft.client.render.BufferBuilderStorage).
package net.minecraft;

/**
 * Holds only the entity buffers.
 */
public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }
}
