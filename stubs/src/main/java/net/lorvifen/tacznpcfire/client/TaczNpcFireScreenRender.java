// Stand-in for the maker's TaczNpcFireScreenRender: draws a screen's widgets after its own content.
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_339;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

public class TaczNpcFireScreenRender {
    private TaczNpcFireScreenRender() {
    }

    public static void renderWidgets(class_437 screen, class_332 graphics, int mouseX, int mouseY, float partial) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) widget.method_25394(graphics, mouseX, mouseY, partial);
        }
    }
}
