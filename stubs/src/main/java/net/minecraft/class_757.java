// Stand-in for Minecraft's GameRenderer (Yarn net.minecraft.client.render.GameRenderer): holds the camera and runs a
// frame (world render stages, first-person hands, HUD callbacks, the open screen), keeping what the HUD and screen drew.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.lorvifen.warfare.fabric.event.RenderLevelStageEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import org.joml.Matrix4f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_759 firstPersonRenderer = new class_759();
    private class_332 lastHud;
    private class_332 lastScreen;
    private int mouseX;
    private int mouseY;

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

    /**
     * GameRenderer.render, one frame: the camera follows the camera entity; with a world, RenderLevelStageEvent is
     * posted for each world stage in order, the held items are drawn in first person and the HUD callbacks draw
     * (these two unless the HUD is hidden); then the open screen draws. The contexts of the last frame keep the text
     * drawn into them, the entity buffers the models.
     */
    public void method_3192(float tickDelta) {
        camera.update(client.method_1560(), tickDelta);
        if (client.field_1687 != null && client.field_1724 != null) {
            class_4587 matrices = new class_4587();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                WarfarePlatform.EVENT_BUS.post(new RenderLevelStageEvent(stage, matrices, camera));
            }
            client.method_22940().method_23000().drawn().clear();
            if (client.field_1690.method_31044().method_31034() && !client.field_1690.field_1842) {
                firstPersonRenderer.method_22976(tickDelta, new class_4587(), client.method_22940().method_23000(),
                        client.field_1724, 15728880);
            }
            class_332 hud = new class_332(client, client.method_22940().method_23000());
            if (!client.field_1690.field_1842) {
                for (HudRenderCallback callback : HudRenderCallback.EVENT.listeners()) {
                    callback.onHudRender(hud, tickDelta);
                }
            }
            lastHud = hud;
        } else {
            lastHud = null;
        }
        if (client.field_1755 != null) {
            class_332 context = new class_332(client, client.method_22940().method_23000());
            client.field_1755.method_25394(context, mouseX, mouseY, tickDelta);
            lastScreen = context;
        } else {
            lastScreen = null;
        }
    }

    /** Where the mouse is (scaled screen coordinates) for the screen's render. */
    public void setMousePosition(int x, int y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    /** What the HUD drew in the last frame, or null when no world was shown. */
    public class_332 lastHudContext() {
        return lastHud;
    }

    /** What the open screen drew in the last frame, or null when no screen was open. */
    public class_332 lastScreenContext() {
        return lastScreen;
    }
}
