/*
 * Draws a resize handle inside a rectangle, preferring a `draw` method on an editor UI class found
 * by reflection and otherwise painting its own lines. The lookup runs once when the class loads
 * and stores either the method or null. Each `draw` call skips empty rectangles, then tries the
 * reflected method, and falls through to the built-in painting when the method is absent or the
 * call throws.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Method;

import net.minecraft.class_332;

final class GimmickResizeBar {

    /**
     * Resolved once at class load; null means the editor class, or a `draw` method with this exact
     * parameter list, could not be found.
     */
    private static final Method CORE = resolve();

    private static Method resolve() {
        try {
            return Class.forName(
                    "net.lorvifen.gameeditor.api.client.EditorResizeBarUi")
                    .getMethod("draw", class_332.class,
                            int.class, int.class, int.class, int.class,
                            boolean.class, boolean.class, boolean.class);
        } catch (ReflectiveOperationException | LinkageError missing) {
            return null;
        }
    }

    static void draw(class_332 g, GimmickEditorLayout.Rect r,
                     boolean horizontal, boolean hover, boolean drag) {
        // A zero or negative size draws nothing on either path.
        if (r.width() <= 0 || r.height() <= 0) {
            return;
        }
        if (CORE != null) {
            try {
                CORE.invoke(null, g, r.x(), r.y(),
                        r.width(), r.height(), horizontal, hover, drag);
                return;
            } catch (ReflectiveOperationException
                     | LinkageError missing) {
                // Fall back to the built-in drawing below.
            }
        }
        // Drag takes precedence over hover, so a bar that is both hovered and dragged uses the
        // drag colour.
        int color = drag ? 0xffa7ff70
                : hover ? 0xff8db7ff : 0xff6a788a;
        int cx = r.x() + r.width() / 2;
        int cy = r.y() + r.height() / 2;
        if (hover || drag) {
            g.method_25294(r.x(), r.y(), r.right(), r.bottom(),
                    drag ? 0x26a7ff70 : 0x1f8db7ff);
        }
        if (horizontal) {
            g.method_25294(r.x(), cy, r.right(), cy + 1, color);
        } else {
            g.method_25294(cx, r.y(), cx + 1, r.bottom(), color);
        }
        // Three 16-pixel grip strokes sit at offsets -2, 0 and +2 from the centre and run the same
        // way as the bar, so the middle stroke overlaps the main line.
        for (int offset = -2; offset <= 2; offset += 2) {
            if (horizontal) {
                g.method_25294(cx - 8, cy + offset, cx + 8,
                        cy + offset + 1, color);
            } else {
                g.method_25294(cx + offset, cy - 8, cx + offset + 1,
                        cy + 8, color);
            }
        }
    }

    private GimmickResizeBar() {
    }
}
