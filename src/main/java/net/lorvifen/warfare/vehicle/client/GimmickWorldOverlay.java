/*
 * Draws the world editor's gimmick markers onto the 2D GUI by projecting world points through a
 * View and clipping to the viewport rectangle. line and cross are the primitives: line clips a
 * projected segment to the rectangle, cross draws a plus only when it fits wholly inside. center
 * and action build markers for a point and for each kind of step from them, and a selected step
 * also gets boxes at the positions from GimmickWorldGeometry.handles. hit uses those same
 * positions and projection, so any drawn handle box can also be picked.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.minecraft.class_332;

import org.joml.Quaternionf;

/** Draws projected gimmick geometry through the render viewport's clip rectangle. */
final class GimmickWorldOverlay {
    private final GimmickWorldGeometry.View view;
    private final GimmickEditorLayout.Rect bounds;
    private final class_332 graphics;

    GimmickWorldOverlay(class_332 g,
                        GimmickWorldGeometry.View view, GimmickEditorLayout.Rect bounds) {
        graphics = g; this.view = view; this.bounds = bounds;
    }

    /** Draws a projected segment clipped to the viewport with Liang-Barsky clipping. */
    void line(GimmickDocument.Point a, GimmickDocument.Point b, int color) {
        var pa = view.project(a); var pb = view.project(b);
        // A segment is kept only when both ends project; one end behind the eye drops the whole
        // line.
        if (pa == null || pb == null) return;

        // Parametric segment P0 + t·(dx, dy) for t in 0..1; enter and leave narrow that range
        // against each viewport edge.
        double x0 = pa.x(), y0 = pa.y(), dx = pb.x() - x0, dy = pb.y() - y0;
        double enter = 0, leave = 1;
        // One p/q pair per edge (left, right, top, bottom): p < 0 means the segment runs into that
        // edge's inside half, p > 0 out of it, and q is how far the start lies inside the edge.
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x0 - bounds.x(), bounds.right() - x0, y0 - bounds.y(), bounds.bottom() - y0};
        for (int i = 0; i < 4; i++) {
            // Parallel to this edge: reject if the start lies outside it, otherwise the edge sets
            // no limit.
            if (Math.abs(p[i]) < 1e-9) {
                if (q[i] < 0) return;
                continue;
            }
            double ratio = q[i] / p[i];
            if (p[i] < 0) enter = Math.max(enter, ratio); else leave = Math.min(leave, ratio);
            // An empty parameter range means the segment misses the viewport.
            if (enter > leave) return;
        }

        // The leave point is computed before x0 and y0 move to the entry point, since both must
        // use the unclipped start.
        double xa = x0 + leave * dx, ya = y0 + leave * dy;
        x0 += enter * dx;
        y0 += enter * dy;
        double length = Math.hypot(xa - x0, ya - y0);
        // Clipped pieces shorter than a tenth of a pixel are skipped.
        if (length < .1) return;

        // Draws a 1-pixel-high bar of the clipped length at the entry point, turned by the
        // segment's angle with a z-axis quaternion.
        var stack = graphics.method_51448();
        stack.method_22903();
        stack.method_22904(x0, y0, 0);
        stack.method_22907(
                new Quaternionf().rotationZ((float) Math.atan2(ya - y0, xa - x0)));
        graphics.method_25294(0, 0, (int) Math.ceil(length), 1, color);
        stack.method_22909();
    }

    void cross(GimmickDocument.Point p, int color, int radius) {
        var q = view.project(p);
        // A cross whose arms would reach past the viewport is not drawn at all, since inside
        // shrinks the bounds by the radius.
        if (q == null || !inside(q, radius)) return;
        int x = (int) q.x(), y = (int) q.y();
        // Fill right and bottom edges are exclusive, hence the +1: radius 6 gives arms 13 pixels
        // long centred on the point.
        graphics.method_25294(x - radius, y, x + radius + 1, y + 1, color);
        graphics.method_25294(x, y - radius, x + 1, y + radius + 1, color);
    }

    /**
     * The margin shrinks the rectangle on all four sides; the right and bottom limits are
     * exclusive.
     */
    private boolean inside(GimmickWorldGeometry.Pixel p, int margin) {
        return p.x() >= bounds.x() + margin && p.x() < bounds.right() - margin &&
                p.y() >= bounds.y() + margin && p.y() < bounds.bottom() - margin;
    }

    /**
     * Marks a point with a cross, larger when selected, and three 4-unit axis lines along +x, +y
     * and +z.
     */
    void center(GimmickDocument.Point p, boolean selected) {
        int color = selected ? 0xFFFFFF80 : 0xFFFFCA70;
        cross(p, color, selected ? 9 : 6);
        line(p, new GimmickDocument.Point(p.x() + 4, p.y(), p.z()), 0xFFFF7777);
        line(p, new GimmickDocument.Point(p.x(), p.y() + 4, p.z()), 0xFF88EE88);
        line(p, new GimmickDocument.Point(p.x(), p.y(), p.z() + 4), 0xFF88BBFF);
    }

    void action(GimmickDocument.Step s, boolean selected) {
        // Selection colour overrides the kind colour; every kind other than a move shares one
        // colour.
        int color = selected ? 0xFFFFBC70 : s.isNpc() ? 0xFF77DCEB : 0xFF8DB7FF;
        cross(s.target(), color, selected ? 6 : 3);
        if (s.isNpc() || s.isSupport()) {
            var start = s.isNpc() ? s.npc().start() : s.support().start();
            line(start, s.target(), color);
            cross(start, color, 5);
            // The action icon sits in a 20-pixel box at the start, drawn only when that point is
            // at least 12 pixels inside the viewport.
            var icon = view.project(start);
            if (icon != null && inside(icon, 12)) {
                int x = (int) icon.x() - 9, y = (int) icon.y() - 10;
                graphics.method_25294(x, y, x + 20, y + 20, 0xF7101820);
                graphics.method_49601(x, y, 20, 20, color);
                GimmickActionIcons.draw(graphics, GimmickActionIcons.action(s), x + 2, y + 2);
            }
            // The target circle uses the move radius or the support guard radius.
            circle(s.target(), s.isNpc() ? s.npc().radius() : s.support().guardRadius(), color);
            int count = s.isNpc() ? s.npc().count() : s.support().count();
            double spacing = s.isNpc() ? s.npc().spacing() : s.support().spacing();
            // At most 16 unit markers are drawn, spaced along world +x from the start regardless
            // of the path direction.
            for (int i = 0; i < Math.min(count, 16); i++) {
                var p = new GimmickDocument.Point(start.x() + i * spacing, start.y(), start.z());
                line(p, new GimmickDocument.Point(p.x(), p.y() + 2, p.z()), color);
                cross(p, color, 2);
            }
        } else if (s.isFire()) {
            var f = s.fire();
            // Fire shows a 24-unit heading line, the same reach as its ROTATE handle, plus a small
            // circle.
            line(s.target(), GimmickWorldGeometry.offset(s.target(), f.heading(), 24, 0), color);
            circle(s.target(), 4, color);
        } else {
            var b = s.bombard();
            if (b.shape().equals("point")) circle(b.position(), 4, color);
            else {
                // A line shape gets a 2-unit-wide footprint; area uses half the stored width on
                // each side.
                double along = b.length() / 2, across = b.shape().equals("area") ? b.width() / 2 : 1;
                GimmickDocument.Point[] footprint = {
                        GimmickWorldGeometry.offset(b.position(), b.heading(), -along, -across),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), along, -across),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), along, across),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), -along, across)
                };
                // Corners are listed in order around the rectangle, so (i + 1) % 4 closes the last
                // edge back to the first corner.
                for (int i = 0; i < 4; i++) line(footprint[i], footprint[(i + 1) % 4], color);
                line(GimmickWorldGeometry.offset(b.position(), b.heading(), -along, 0),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), along, 0), color);
                // Arrowhead at the front edge: two strokes 5 back and 3 to each side show the
                // heading.
                var nose = GimmickWorldGeometry.offset(b.position(), b.heading(), along, 0);
                line(nose, GimmickWorldGeometry.offset(b.position(), b.heading(), along - 5, -3), color);
                line(nose, GimmickWorldGeometry.offset(b.position(), b.heading(), along - 5, 3), color);
            }
        }
        // A selected step also shows a 9×9 box at each handle that is at least 5 pixels inside the
        // viewport.
        if (selected)
            for (var entry : GimmickWorldGeometry.handles(s).entrySet()) {
                var p = view.project(entry.getValue());
                if (p != null && inside(p, 5)) {
                    int x = (int) p.x(), y = (int) p.y();
                    graphics.method_25294(x - 4, y - 4, x + 5, y + 5, 0xFF111820);
                    graphics.method_49601(x - 4, y - 4, 9, 9, color);
                }
            }
    }

    /**
     * Approximates a horizontal circle with 24 chords of 15 degrees placed through offset, so it
     * sits 0.08 above the centre; the radius is capped at 128.
     */
    private void circle(GimmickDocument.Point center, double radius, int color) {
        radius = Math.min(radius, 128);
        for (int i = 0; i < 24; i++)
            line(GimmickWorldGeometry.offset(center, i * 15, radius, 0),
                    GimmickWorldGeometry.offset(center, (i + 1) * 15, radius, 0), color);
    }

    /** Returns the handle projected nearest to the mouse within 10 pixels, or null. */
    static GimmickWorldGeometry.Handle hit(GimmickDocument.Step s, GimmickWorldGeometry.View view,
                                           double mouseX, double mouseY) {
        GimmickWorldGeometry.Handle result = null;
        // Compared against squared pixel distance, so 100 is the 10-pixel pick radius; strict
        // less-than lets the earlier handle win a tie, with TARGET first.
        double best = 100;
        for (var entry : GimmickWorldGeometry.handles(s).entrySet()) {
            var projected = view.project(entry.getValue());
            if (projected == null) continue;
            double distance = Math.pow(projected.x() - mouseX, 2) + Math.pow(projected.y() - mouseY, 2);
            if (distance < best) {
                best = distance;
                result = entry.getKey();
            }
        }
        return result;
    }
}
