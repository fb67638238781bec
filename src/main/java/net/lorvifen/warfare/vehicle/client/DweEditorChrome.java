package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.api.client.DwEditorTopbar;
import net.minecraft.class_332;

final class DweEditorChrome {
    private DweEditorChrome() {}

    static void draw(class_332 g, int width) {
        // Thin dividers left of the shared topbar slots, then a rule under the header.
        for (DwEditorTopbar.Slot slot : new DwEditorTopbar.Slot[] { DwEditorTopbar.Slot.EDITORS,
                DwEditorTopbar.Slot.CREATE_NEW, DwEditorTopbar.Slot.RESET }) {
            // Each divider sits 3 px left of its slot, 1 px wide, spanning the 20 px topbar
            // height.
            int divider = slot.x() - 3;
            g.method_25294(divider, DwEditorTopbar.y(), divider + 1, DwEditorTopbar.y() + 20, 0xFF59616B);
        }
        // The rule is 1 px tall at y 44, inset 16 px from both edges of the window.
        g.method_25294(16, 44, width - 16, 45, 0xFF3A3F4A);
    }
}
