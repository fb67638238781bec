/*
 * Renders a top-down schematic of a vehicle support route inside a panel: two caption lines, an
 * inset frame with a 24-pixel grid, and one dotted line per vehicle from start to destination,
 * spread sideways by the spacing. The four-argument form with a null fire caption behaves exactly
 * like the three-argument form. A non-null caption replaces the distance line and switches the
 * legend and note keys to their fire variants. Vertical positions 108, 124, 140 and 150 are fixed
 * screen rows, not offsets from the panel's top.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class GimmickSupportPreview {

    static void render(class_332 g, class_327 font,
                       GimmickDocument.VehicleSupport v,
                       GimmickEditorLayout.Rect p) {
        render(g, font, v, p, null);
    }

    static void render(class_332 g, class_327 font,
                       GimmickDocument.VehicleSupport v,
                       GimmickEditorLayout.Rect p, String fireInfo) {
        int left = p.x() + 12;
        int width = p.width() - 24;
        int top = 150;
        int bottom = p.bottom() - 50;
        text(g, font, DwClientText.translate("dwe.gimmick.support_route", v.count(), v.vehicle()), left, 108, width);
        // The distance is the horizontal XZ length rounded to a whole number; height is ignored.
        text(g, font, fireInfo != null ? fireInfo : DwClientText.translate("dwe.gimmick.support_distance",
                Math.round(Math.hypot(v.destination().x() - v.start().x(),
                        v.destination().z() - v.start().z()))), left, 124, width);
        TaczNpcFireUiTheme.drawInsetFrame(g, left, 140, width, bottom - 134);
        double dx = v.destination().x() - v.start().x();
        double dz = v.destination().z() - v.start().z();
        double distance = Math.hypot(dx, dz);
        // This is the unit perpendicular to the route in the XZ plane, (dz, -dx) / distance.
        // Endpoints closer than 0.001 fall back to (1, 0) to avoid dividing by zero.
        double sideX = distance < 0.001 ? 1 : dz / distance;
        double sideZ = distance < 0.001 ? 0 : -dx / distance;
        // This is the total sideways extent of the column: 4 vehicles at spacing 3 span 9.
        double breadth = (v.count() - 1) * v.spacing();
        // A single scale fits the route plus breadth into the frame minus its margins. Each extent
        // is floored at 24 so tiny routes are not magnified without limit: a 12-unit east-west
        // route in a 236-pixel-wide panel gives 200 / 24 ≈ 8.3 pixels per unit across.
        double scale = Math.min((width - 36)
                        / Math.max(24, Math.abs(dx) + Math.abs(sideX) * breadth),
                (bottom - top - 24)
                        / Math.max(24, Math.abs(dz) + Math.abs(sideZ) * breadth));
        double cx = left + width / 2.0;
        double cy = (top + bottom) / 2.0;
        for (int x = left + 8; x < left + width - 8; x += 24) {
            g.method_25294(x, top, x + 1, bottom, 0xff313b47);
        }
        for (int y = top; y < bottom; y += 24) {
            g.method_25294(left + 8, y, left + width - 8, y + 1, 0xff313b47);
        }
        for (int i = 0; i < v.count(); i++) {
            // Offsets are centred on the route: count 3 with spacing 4 gives -4, 0 and 4.
            double offset = (i - (v.count() - 1) * 0.5) * v.spacing();
            // The route is centred in the frame, running from -d/2 to +d/2 around (cx, cy), with
            // screen y following world z.
            int sx = (int) (cx + (-dx / 2 + sideX * offset) * scale);
            int sy = (int) (cy + (-dz / 2 + sideZ * offset) * scale);
            int ex = (int) (cx + (dx / 2 + sideX * offset) * scale);
            int ey = (int) (cy + (dz / 2 + sideZ * offset) * scale);
            // Forty-one 2-pixel dots placed by integer interpolation form the dotted line. The
            // start is then marked with a 7-pixel square, and the end with a 9-pixel call in the
            // accent colour.
            for (int n = 0; n <= 40; n++) {
                int x = sx + (ex - sx) * n / 40;
                int y = sy + (ey - sy) * n / 40;
                g.method_25294(x, y, x + 2, y + 2, 0xff84aebc);
            }
            g.method_25294(sx - 3, sy - 3, sx + 4, sy + 4, 0xff84aebc);
            g.method_49601(ex - 4, ey - 4, 9, 9, 0xffa7ff70);
        }
        // The axis labels mark +X toward the right and +Z toward the bottom, matching the mapping
        // above.
        text(g, font, "X+", left + width - 28, top + 2, 24);
        text(g, font, "Z+", left + 10, bottom - 12, 24);
        text(g, font, DwClientText.translate(fireInfo == null ? "dwe.gimmick.support_legend" : "dwe.gimmick.fire_legend"), left, p.bottom() - 34, width);
        text(g, font, DwClientText.translate(fireInfo == null ? "dwe.gimmick.support_note" : "dwe.gimmick.fire_note"), left, p.bottom() - 18, width);
    }

    /**
     * Trims each string to the column width before drawing, so long translations stay inside the
     * panel.
     */
    private static void text(class_332 g, class_327 f,
                             String s, int x, int y, int width) {
        g.method_51433(f,
                TaczNpcFireUiTheme.trim(f, s, width),
                x, y, 0xffe8eef8, false);
    }
}
