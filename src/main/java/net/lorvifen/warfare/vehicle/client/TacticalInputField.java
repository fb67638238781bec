/*
 * Text field whose inherited rendering is moved inward by a 4 px inset and centred vertically
 * inside a themed frame. The reported inner width shrinks by the same inset. Mouse clicks are
 * offset so cursor placement matches the shifted text.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** Keeps vanilla text editing while aligning cursor, view, and mouse hit testing. */
public final class TacticalInputField extends class_342 {
    private static final int INSET = 4;

    TacticalInputField(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(font, x, y, width, height, message);
        method_1858(false);
    }

    /** Inner text width, excluding the inset on both sides. */
    public int method_1859() {
        // Kept at least 1 so a field 8 px wide or less still reports a positive width; width 100
        // gives 92.
        return Math.max(1, method_25368() - 2 * INSET);
    }

    @Override
    public void method_48579(class_332 g, int mx, int my, float partial) {
        TaczNpcFireUiTheme.drawInputFrame(
                g, method_46426(), method_46427(), method_25368(), method_25364(), method_25370(), field_22763);
        // Centres an 8 px text line; height 20 gives 6.
        int dy = (method_25364() - 8) / 2;
        g.method_51452();
        g.method_51448().method_22903();
        try {
            g.method_51448().method_46416(INSET, dy, 0F);
            // Mouse coordinates shift by the same amounts as the translation, so the inherited
            // hover and cursor logic sees positions that match the moved text.
            super.method_48579(g, mx - INSET, my - dy, partial);
        } finally {
            g.method_51452();
            g.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Clicks outside the field are rejected before x is adjusted.
        if (!method_25405(mx, my)) return false;
        // x moves left by INSET to match the drawn text, then is clamped to the field's span, so a
        // click in the left inset lands on the first column.
        mx = Math.max(method_46426(), Math.min(method_46426() + method_25368() - 1, mx - INSET));
        return super.method_25402(mx, my, button);
    }
}
