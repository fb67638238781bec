/*
 * Modal screen for choosing an opaque colour, either by typing hex text or by clicking and
 * dragging over an HSB palette. Everything is laid out in a fixed 360x220 space that render scales
 * down and centres, and px/py map mouse coordinates back into that space. Typing updates the
 * preview through edit. Accept parses the field text, hands the result to the IntConsumer and
 * returns to the owner screen, while cancel and close return without applying.
 */
package net.lorvifen.warfare.vehicle.client;

import java.awt.Color;
import java.util.function.IntConsumer;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenRender;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class TacticalColorPicker extends class_437 {
    private final class_437 owner;
    private final IntConsumer apply;
    private int color;
    private class_342 hex;
    private class_4185 accept;
    private String draft;
    private boolean dragging;
    private boolean valid = true;

    TacticalColorPicker(class_437 owner, String label, int initial, IntConsumer apply) {
        super(TaczNpcFireText.literal(label));
        this.owner = owner;
        this.color = initial;
        this.apply = apply;
        this.draft = TacticalHudStyle.hex(initial);
    }

    /**
     * The layout is designed at 360x220 and scale only shrinks it, never enlarges it. Example: a
     * 300x220 screen gives min(1, 0.833, 1) = 0.833.
     */
    private double scale() { return Math.min(1.0, Math.min(field_22789 / 360.0, field_22790 / 220.0)); }
    /**
     * Centring offsets in layout units. Example: a 480x220 screen at scale 1 gives ox = (480 -
     * 360) / 2 = 60.
     */
    private double ox() { return (field_22789 / scale() - 360) / 2.0; }
    private double oy() { return (field_22790 / scale() - 220) / 2.0; }
    /**
     * Inverse of the scale-then-translate applied in render, turning screen mouse coordinates into
     * layout coordinates.
     */
    private double px(double x) { return x / scale() - ox(); }
    private double py(double y) { return y / scale() - oy(); }

    @Override
    protected void method_25426() {
        hex = new TacticalInputField(field_22793, 16, 48, 104, 18, TaczNpcFireText.literal("HEX"));
        // The field starts from draft, so a rebuilt screen keeps the last typed text; every edit
        // goes through edit.
        GimmickEditorWidgets.initialize(hex, 7, draft, this::edit);
        method_37063(hex);
        String cancel = DwClientText.translate("dwe.gimmick.cancel");
        String acceptLabel = DwClientText.translate("dwe.tactical.color_apply");
        int cw = field_22793.method_1727(cancel) + 20;
        int aw = field_22793.method_1727(acceptLabel) + 20;
        method_37063(TaczNpcFireUiTheme.flatButton(344 - cw, 188, cw, 20, cancel, b -> method_25419()));
        // Placed to the left of cancel with an 8 pixel gap. It reparses the field text instead of
        // using color, and on bad text keeps the screen open and calls method_25365(true) on the
        // field.
        accept = method_37063(TaczNpcFireUiTheme.flatButton(336 - cw - aw, 188, aw, 20, acceptLabel, b -> {
            try {
                int chosen = TacticalHudStyle.color(hex.method_1882());
                apply.accept(chosen);
                method_25419();
            } catch (IllegalArgumentException ignored) {
                hex.method_25365(true);
            }
        }));
        // Carries the validity from earlier edits onto the newly built button.
        accept.field_22763 = valid;
    }

    /**
     * Invalid text leaves the last valid colour in the preview and only clears valid. accept can
     * still be null while the field is being set up.
     */
    private void edit(String value) {
        draft = value;
        try {
            color = TacticalHudStyle.color(value);
            valid = true;
        } catch (IllegalArgumentException invalid) {
            valid = false;
        }
        if (accept != null) accept.field_22763 = valid;
    }

    /**
     * Maps palette coordinates to an opaque colour. x from 0 to 327 sweeps the hue. The top 44
     * rows raise saturation from 0 to 1 at full brightness, and rows 44 to 87 lower brightness
     * from 1 to 0. Example: y = 65 gives brightness 1 - 21/43, about 0.51. Inputs are clamped, so
     * a drag outside the palette still yields a colour.
     */
    private static int palette(int x, int y) {
        float hue = Math.max(0, Math.min(327, x)) / 327.0F;
        float saturation = y < 44 ? Math.max(0, y) / 44.0F : 1.0F;
        float value = y < 44 ? 1.0F : 1.0F - (Math.min(87, y) - 44) / 43.0F;
        return 0xFF000000 | Color.HSBtoRGB(hue, saturation, value);
    }

    /**
     * A press must land inside the 328x88 palette, and a drag continues only if it started there.
     */
    private boolean pick(double x, double y, boolean start) {
        if (start && (x < 16 || x >= 344 || y < 86 || y >= 174)) return false;
        if (!start && !dragging) return false;
        dragging = true;
        color = palette((int) x - 16, (int) y - 86);
        hex.method_1852(TacticalHudStyle.hex(color));
        hex.method_25365(false);
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float partial) {
        g.method_25294(0, 0, field_22789, field_22790, 0xD0101116);
        double s = scale();
        g.method_51448().method_22903();
        g.method_51448().method_22905((float) s, (float) s, 1.0F);
        g.method_51448().method_22904(ox(), oy(), 0.0);
        try {
            GimmickEditorSurface.panel(g, 4, 4, 352, 212);
            g.method_51433(field_22793, method_25440().getString(), 16, 20, 0xFFE8EEF8, false);
            g.method_25294(136, 48, 344, 66, color);
            g.method_49601(136, 48, 208, 18, 0xFF94A6AE);
            g.method_51433(field_22793, "R " + ((color >> 16) & 255) + "   G " + ((color >> 8) & 255)
                    + "   B " + (color & 255), 16, 72, 0xFFC9DEFF, false);
            // Drawn in 3-pixel cells coloured from each cell's corner and clipped at the palette
            // edge, so the last column at xx = 327 is one pixel wide.
            for (int yy = 0; yy < 88; yy += 3) for (int xx = 0; xx < 328; xx += 3) {
                g.method_25294(16 + xx, 86 + yy, 16 + Math.min(328, xx + 3), 86 + Math.min(88, yy + 3), palette(xx, yy));
            }
            g.method_49601(16, 86, 328, 88, 0xFF94A6AE);
            g.method_51433(field_22793, DwClientText.translate(valid
                    ? "dwe.tactical.color_rgb_hint" : "dwe.tactical.color_invalid"),
                    16, 177, valid ? 0xFFC9DEFF : 0xFFEE9380, false);
            // Widgets receive the mouse in layout coordinates, matching the coordinates they were
            // placed in.
            TaczNpcFireScreenRender.renderWidgets(this, g, (int) px(mx), (int) py(my), partial);
        } finally {
            // The pushed pose is popped in finally so a drawing error cannot leave it pushed.
            g.method_51452();
            g.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        // Left presses on the palette are handled first; every other press goes to the widgets in
        // layout coordinates.
        if (button == 0 && pick(px(x), py(y), true)) return true;
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(), px(x), py(y), button);
    }

    @Override
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        if (button == 0 && pick(px(x), py(y), false)) return true;
        // Drag deltas are divided by scale, the same mapping that positions get.
        return TaczNpcFireScreenInput.mouseDragged(this, px(x), py(y), button, dx / scale(), dy / scale());
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        // Ends any palette drag, so later drags that begin elsewhere do not recolour.
        dragging = false;
        return TaczNpcFireScreenInput.mouseReleased(this, method_25396(), px(x), py(y), button);
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(owner); }
    @Override
    public boolean method_25421() { return false; }
}
