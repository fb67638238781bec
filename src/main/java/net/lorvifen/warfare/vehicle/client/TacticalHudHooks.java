/*
 * Registers the tactical HUD's two draw hooks: a HUD callback for the overlay, and a level-stage
 * listener that draws world elements with the camera position.
 */
package net.lorvifen.warfare.vehicle.client;

import java.io.Serializable;

import net.lorvifen.warfare.fabric.event.RenderLevelStageEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/** Client-only registrations for tactical HUD surfaces. */
public final class TacticalHudHooks {
    private static boolean registered;

    private TacticalHudHooks() {
    }

    public static void register() {
        // Repeated calls do nothing, so the listeners are not added twice and nothing is drawn
        // twice per frame.
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register((g, delta) -> TacticalOrderHud.renderHud(g));
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener<RenderLevelStageEvent> & Serializable) render -> {
            // Every other stage is ignored, so world elements are drawn once per frame, after
            // translucent blocks.
            if (render.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                TacticalOrderHud.renderWorld(render.getPoseStack(), render.getCamera().method_19326());
            }
        });
    }
}
