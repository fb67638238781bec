// Stand-in for the maker's RenderLevelStageEvent: posted at world render stages with the pose stack and camera.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

public class RenderLevelStageEvent extends Event {
    public enum Stage {
        AFTER_SOLID_BLOCKS,
        AFTER_ENTITIES,
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_LEVEL
    }

    private final Stage stage;
    private final class_4587 poseStack;
    private final class_4184 camera;

    public RenderLevelStageEvent(Stage stage, class_4587 poseStack, class_4184 camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public class_4587 getPoseStack() {
        return poseStack;
    }

    public class_4184 getCamera() {
        return camera;
    }
}
