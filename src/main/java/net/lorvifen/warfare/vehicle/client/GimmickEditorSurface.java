package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_332;

/**
 * The editors' opaque panel (background plus frame), the same panel the AI editor draws.
 */
final class GimmickEditorSurface {
    private GimmickEditorSurface() {
    }

    static void panel(class_332 graphics, int x, int y, int width, int height) {
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, width, height);
    }
}
