// Stand-in for Minecraft's GameRenderer (Yarn net.minecraft.client.render.GameRenderer): holds the camera.
package net.minecraft;

import org.joml.Matrix4f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();

    public class_757(class_310 client) {
        this.client = client;
    }

    public class_4184 method_19418() {
        return camera;
    }

    private double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return 70.0;
    }

    private void method_3172(class_4184 camera, float tickDelta, Matrix4f matrix) {
    }

    /** One frame: the camera follows the camera entity. */
    public void method_3192(float tickDelta) {
        camera.update(client.method_1560(), tickDelta);
    }
}
