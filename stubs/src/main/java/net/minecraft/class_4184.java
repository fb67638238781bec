// Stand-in for Minecraft's Camera (Yarn net.minecraft.client.render.Camera): follows the camera entity's eyes.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float pitch;
    private float yaw;
    private class_1297 focusedEntity;

    /** Camera.update: takes the entity's eye position and rotation. */
    public void update(class_1297 entity, float tickDelta) {
        this.focusedEntity = entity;
        if (entity != null) {
            this.pos = entity.method_5836(tickDelta);
            this.pitch = entity.method_5695(tickDelta);
            this.yaw = entity.method_5705(tickDelta);
        }
    }

    public class_243 method_19326() {
        return pos;
    }

    public float method_19329() {
        return pitch;
    }

    public float method_19330() {
        return yaw;
    }

    public class_1297 method_19331() {
        return focusedEntity;
    }
}
