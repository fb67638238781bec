// Stand-in for Minecraft's MinecraftClient (Yarn net.minecraft.client.MinecraftClient): the client singleton with
// player, world, current screen, options, font and a 960x540 window.
package net.minecraft;

import net.lorvifen.warfare.fabric.event.ClientPlayerNetworkEvent;
import net.lorvifen.warfare.fabric.event.ClientTickEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;

public class class_310 extends class_1255 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773;
    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041(960, 540);
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_918 itemRenderer = new class_918();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_3300 resourceManager = new class_3300() {
    };
    private class_634 networkHandler;
    private class_1297 cameraEntity;

    public class_310() {
        this.field_1773 = new class_757(this);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null && screen != field_1755) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    /** Connects or disconnects the client's network handler. */
    public void setNetworkHandler(class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    public boolean method_1569() {
        return true;
    }

    public class_1297 method_1560() {
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public void method_1504(class_1297 entity) {
        this.cameraEntity = entity;
    }

    /**
     * MinecraftClient.tick: queued tasks, the open screen's tick, the client world (its entities: the local player's
     * item use and inventory), then ClientTickEvent.Post.
     */
    public void method_1574() {
        runTasks();
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        if (field_1687 != null) {
            field_1687.tickEntities();
        }
        WarfarePlatform.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** MinecraftClient.render: one frame (world stages, HUD, open screen) through the game renderer. */
    public void method_1523(boolean tick) {
        field_1773.method_3192(1.0F);
    }

    /**
     * MinecraftClient.disconnect: posts ClientPlayerNetworkEvent.LoggingOut when a session is open, then drops the
     * player, world, connection and screen.
     */
    public void method_18099() {
        if (field_1724 != null || field_1687 != null || networkHandler != null) {
            WarfarePlatform.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        if (field_1755 != null) {
            field_1755.method_25432();
            field_1755 = null;
        }
        field_1724 = null;
        field_1687 = null;
        field_1765 = null;
        networkHandler = null;
        cameraEntity = null;
    }
}
