/*
 * Draws a single-line caption that fits a fixed width. When the editor label API can be found by
 * reflection, drawing goes through that API. Otherwise the caption is drawn locally: text that
 * fits is drawn as is, and text that overflows is clipped and, while hovered, scrolls left after a
 * delay. An instance remembers the one caption currently scrolling and when its hover began, so
 * one instance can serve many captions, and only the hovered one animates.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

final class GimmickListCaption {
    /**
     * Looked up once when the class loads; null when the API class or method is not present, and
     * then every draw uses the local path.
     */
    private static final Method CORE = resolve();
    private String active = "";
    private long started;

    private static Method resolve() {
        try {
            return Class.forName("net.lorvifen.gameeditor.api.client.EditorLabelUi").getMethod("drawFlow",
                    class_332.class, class_327.class, class_5481.class, int.class, int.class,
                    int.class, boolean.class, int.class, boolean.class);
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null;
        }
    }

    void draw(class_332 graphics, class_327 font, String value, int x, int y, int width,
              int mouseX, int mouseY, int color) {
        // An unlimited wrap width yields the text as one line unless it contains explicit breaks;
        // only the first line is passed to the API.
        List<class_5481> lines = font.method_1728(TaczNpcFireText.literal(value), Integer.MAX_VALUE);
        if (lines.isEmpty()) {
            return;
        }
        if (CORE != null) {
            try {
                CORE.invoke(null, graphics, font, lines.get(0), x, y, width, false, color, false);
                return;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall back to the local scrolling caption below.
            }
        }
        int measured = font.method_1727(value);
        if (measured <= width) {
            graphics.method_51433(font, value, x, y, color, false);
            return;
        }
        // Position plus text identifies a caption, so moving the hover to another row restarts its
        // timer.
        String key = x + ":" + y + ":" + value;
        boolean hover = mouseX >= x && mouseX < x + width && mouseY >= y - 5 && mouseY < y + 14;
        int offset = 0;
        if (hover) {
            if (!active.equals(key)) {
                active = key;
                started = System.nanoTime();
            }
            // After an 800 ms pause the text moves 1 pixel every 35 ms, stopping once its end is
            // in view. With a 50-pixel overflow after 1500 ms of hover: 700/35 gives 20 pixels.
            offset = (int) Math.min(measured - width, Math.max(0L, (System.nanoTime() - started) / 1_000_000L - 800L) / 35L);
        } else if (active.equals(key)) {
            active = "";
        }
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        // Clipping to the caption box, transformed through the pose as in the inspector form,
        // hides the scrolled-off text. The finally block releases the clip even if drawing throws.
        graphics.method_44379((int) Math.floor(x * pose.m00() + pose.m30()),
                (int) Math.floor(y * pose.m11() + pose.m31()),
                (int) Math.ceil((x + width) * pose.m00() + pose.m30()),
                (int) Math.ceil((y + 10) * pose.m11() + pose.m31()));
        try {
            graphics.method_51433(font, value, x - offset, y, color, false);
        } finally {
            graphics.method_44380();
        }
    }
}
