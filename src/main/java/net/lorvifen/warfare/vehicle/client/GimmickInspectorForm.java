/*
 * Lays out an inspector panel as a vertical form and then draws its labels inside a scrollable,
 * clipped viewport. Each frame the caller calls begin, then adds rows (section, value, toggle,
 * picker, pair, coordinates, action, note), then calls finish, then render. Each row method
 * records its labels, advances a shared cursor and returns the rectangles where the caller should
 * place its own widgets. Stored rectangles are unscrolled; the scroll offset is subtracted only
 * when drawing, and the caller must do the same for the returned slots. Scroll, drag and grab
 * state persist across frames until the owner string changes.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

final class GimmickInspectorForm {
    /**
     * A queued text block, with its bounds in unscrolled coordinates. The section flag adds a
     * background band when it is drawn.
     */
    record Label(String text, GimmickEditorLayout.Rect bounds, boolean section, int color) {}

    private final List<Label> labels = new ArrayList<>();
    private final List<GimmickEditorLayout.Rect> slots = new ArrayList<>();
    private class_327 font;
    private GimmickEditorLayout.Rect viewport = new GimmickEditorLayout.Rect(0, 0, 0, 0);
    /**
     * Identifies whose fields are being shown; a change resets the scroll, so a newly inspected
     * object starts at the top.
     */
    private String owner = "";
    /**
     * The y position of the next row, in unscrolled coordinates. It starts at the top of the
     * viewport and only grows during a frame.
     */
    private int cursor;
    private int contentHeight;
    private int scroll;
    /**
     * The distance from the thumb's top to the point where the mouse grabbed it, kept so dragging
     * does not make the thumb jump.
     */
    private int grab;
    private boolean dragging;

    void begin(class_327 font, GimmickEditorLayout.Rect viewport, String owner) {
        if (!this.owner.equals(owner)) {
            scroll = 0;
            dragging = false;
            this.owner = owner;
        }
        this.font = font;
        this.viewport = viewport;
        this.cursor = viewport.y();
        labels.clear();
        slots.clear();
    }

    /**
     * Wraps the text to the given width and allows 10 pixels per line, with at least one line.
     * Widths below 1 are raised to 1, so a narrow viewport still returns a height.
     */
    private int height(String text, int width) {
        return Math.max(1, font.method_1728(TaczNpcFireText.literal(text), Math.max(1, width)).size()) * 10;
    }

    private void label(String text, int x, int y, int width, boolean section, int color) {
        labels.add(new Label(text, new GimmickEditorLayout.Rect(x, y, width, height(text, width)), section, color));
    }

    /**
     * Section titles get 3 pixels above and 12 below in total, and they span the viewport less 4
     * pixels on each side.
     */
    void section(String text) {
        int height = height(text, viewport.width() - 8);
        label(text, viewport.x() + 4, cursor + 3, viewport.width() - 8, true, 0xFFE8EEF8);
        cursor += height + 12;
    }

    /**
     * The label fills the left side and a 64-wide, 18-high field sits at the right edge; both are
     * centred vertically in a row of at least 20. For a label that wraps to two lines: height 20,
     * row 28, label at cursor+4, field at cursor+5, and the cursor advances 32.
     */
    GimmickEditorLayout.Rect value(String label) {
        int width = 64;
        int labelWidth = viewport.width() - width - 8;
        int rowHeight = Math.max(20, height(label, labelWidth) + 8);
        label(label, viewport.x(), cursor + (rowHeight - height(label, labelWidth)) / 2,
                labelWidth, false, 0xFFE8EEF8);
        return slot(new GimmickEditorLayout.Rect(viewport.right() - width, cursor + (rowHeight - 18) / 2, width, 18),
                rowHeight + 4);
    }

    /**
     * Works like value, but the caller chooses the control width and the control is 20 high in a
     * row of at least 22.
     */
    GimmickEditorLayout.Rect toggle(String label, int width) {
        int labelWidth = viewport.width() - width - 8;
        int rowHeight = Math.max(22, height(label, labelWidth) + 8);
        label(label, viewport.x(), cursor + (rowHeight - height(label, labelWidth)) / 2,
                labelWidth, false, 0xFFE8EEF8);
        return slot(new GimmickEditorLayout.Rect(viewport.right() - width, cursor + (rowHeight - 20) / 2, width, 20),
                rowHeight + 4);
    }

    /**
     * Stacks a full-width label above a 20-high field. The field is at least 96 wide but never
     * wider than the viewport. The advance of labelHeight+29 covers a 3-pixel gap, the field and 6
     * pixels of spacing.
     */
    GimmickEditorLayout.Rect picker(String label, int minimum) {
        int labelHeight = height(label, viewport.width());
        this.label(label, viewport.x(), cursor, viewport.width(), false, 0xFFE8EEF8);
        return slot(new GimmickEditorLayout.Rect(viewport.x(), cursor + labelHeight + 3,
                Math.min(viewport.width(), Math.max(96, minimum)), 20), labelHeight + 29);
    }

    /**
     * When the two minimum widths plus the 8-pixel gap do not fit, it falls back to two stacked
     * pickers. Otherwise the first field takes half the space, or whatever the second field
     * leaves, whichever is smaller, but never less than its own minimum. With a 200-wide viewport,
     * 60 and 100: min(96, 92) gives 92, and the second field gets 100.
     */
    GimmickEditorLayout.Rect[] pair(String firstLabel, int firstWidth, String secondLabel, int secondWidth) {
        if (firstWidth + secondWidth + 8 > viewport.width()) {
            return new GimmickEditorLayout.Rect[]{
                    picker(firstLabel, firstWidth), picker(secondLabel, secondWidth)
            };
        }
        int first = Math.max(firstWidth, Math.min((viewport.width() - 8) / 2, viewport.width() - 8 - secondWidth));
        int second = viewport.width() - 8 - first;
        // Both fields share the taller label height, so they stay on one line even when only one
        // label wraps.
        int labelHeight = Math.max(height(firstLabel, first), height(secondLabel, second));
        label(firstLabel, viewport.x(), cursor, first, false, 0xFFE8EEF8);
        label(secondLabel, viewport.x() + first + 8, cursor, second, false, 0xFFE8EEF8);
        GimmickEditorLayout.Rect left = new GimmickEditorLayout.Rect(viewport.x(), cursor + labelHeight + 3, first, 20);
        GimmickEditorLayout.Rect right = new GimmickEditorLayout.Rect(left.right() + 8, left.y(), second, 20);
        slots.add(left);
        slots.add(right);
        cursor += labelHeight + 29;
        return new GimmickEditorLayout.Rect[]{left, right};
    }

    /**
     * Three equal cells with 6-pixel gaps. The last cell stretches to the right edge to absorb the
     * division remainder. At width 200 each cell is 62 wide, at x offsets 0, 68 and 136, and Z
     * gets 64.
     */
    GimmickEditorLayout.Rect[] coordinates() {
        int cellWidth = (viewport.width() - 12) / 3;
        GimmickEditorLayout.Rect[] rows = new GimmickEditorLayout.Rect[3];
        String[] labels = {"X", "Y", "Z"};
        for (int index = 0; index < 3; index++) {
            int x = viewport.x() + index * (cellWidth + 6);
            label(labels[index], x, cursor, cellWidth, false, 0xFFE8EEF8);
            rows[index] = new GimmickEditorLayout.Rect(x, cursor + 13, index == 2 ? viewport.right() - x : cellWidth, 18);
            slots.add(rows[index]);
        }
        cursor += 37;
        return rows;
    }

    GimmickEditorLayout.Rect action(int width) {
        return slot(new GimmickEditorLayout.Rect(viewport.x(), cursor, Math.min(viewport.width(), width), 20), 26);
    }

    void note(String text) {
        label(text, viewport.x(), cursor, viewport.width(), false, 0xFFC9DEFF);
        cursor += height(text, viewport.width()) + 8;
    }

    private GimmickEditorLayout.Rect slot(GimmickEditorLayout.Rect rect, int advance) {
        slots.add(rect);
        cursor += advance;
        return rect;
    }

    /**
     * Must run after the last row: it fixes the content height and pulls the scroll back in range,
     * in case the content shrank since the last frame.
     */
    void finish() {
        contentHeight = cursor - viewport.y();
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    int scroll() {
        return scroll;
    }

    int maxScroll() {
        return Math.max(0, contentHeight - viewport.height());
    }

    GimmickEditorLayout.Rect viewport() {
        return viewport;
    }

    /**
     * Copies are returned, so callers cannot change the form's queued rows.
     */
    List<Label> labels() {
        return List.copyOf(labels);
    }

    List<GimmickEditorLayout.Rect> slots() {
        return List.copyOf(slots);
    }

    boolean contains(double mouseX, double mouseY) {
        return viewport.contains(mouseX, mouseY);
    }

    /**
     * Takes a scrolled y and reports whether any part of the span overlaps the viewport.
     */
    boolean visible(int y, int height) {
        return y + height > viewport.y() && y < viewport.bottom();
    }

    GimmickEditorLayout.Rect track() {
        return new GimmickEditorLayout.Rect(viewport.right() + 3, viewport.y(), 6, viewport.height());
    }

    /**
     * The thumb height is proportional to the visible fraction of the content, with a minimum of
     * 18 and never taller than the track. Track 100 and content 400 give 25; with maxScroll 300
     * and scroll 150 the thumb sits 37 pixels down.
     */
    GimmickEditorLayout.Rect thumb() {
        GimmickEditorLayout.Rect t = track();
        int height = Math.min(t.height(), Math.max(18, t.height() * t.height() / Math.max(t.height(), contentHeight)));
        return new GimmickEditorLayout.Rect(t.x(),
                t.y() + (maxScroll() == 0 ? 0 : (t.height() - height) * scroll / maxScroll()), t.width(), height);
    }

    /**
     * Each wheel unit moves 30 pixels, and a positive amount scrolls toward the top. The method
     * reports whether anything changed, so the caller can tell if the event was consumed.
     */
    boolean wheel(double amount) {
        int previous = scroll;
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(amount * 30.0)));
        return previous != scroll;
    }

    /**
     * A press on the thumb keeps the grab point under the cursor. A press elsewhere on the track
     * centres the thumb on the mouse and jumps there straight away through drag.
     */
    boolean press(double mouseX, double mouseY) {
        if (maxScroll() == 0 || !track().contains(mouseX, mouseY)) {
            return false;
        }
        GimmickEditorLayout.Rect t = thumb();
        grab = t.contains(mouseX, mouseY) ? (int) mouseY - t.y() : t.height() / 2;
        dragging = true;
        drag(mouseY);
        return true;
    }

    boolean dragging() {
        return dragging;
    }

    /**
     * Maps the thumb's top, clamped to the track's travel, linearly back onto 0..maxScroll. The
     * max(1, travel) guards a thumb that fills the whole track.
     */
    void drag(double mouseY) {
        GimmickEditorLayout.Rect t = track();
        GimmickEditorLayout.Rect h = thumb();
        int travel = t.height() - h.height();
        double y = Math.max(0.0, Math.min(travel, mouseY - grab - t.y()));
        scroll = (int) Math.round(y * maxScroll() / Math.max(1, travel));
    }

    void release() {
        dragging = false;
    }

    /**
     * Maps the viewport corners through the current pose's scale and translation so the clip
     * matches the screen when the form is drawn under a scaled or shifted pose. Rotation is not
     * taken into account.
     */
    void clip(class_332 graphics) {
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        graphics.method_44379(
                (int) Math.floor(viewport.x() * pose.m00() + pose.m30()),
                (int) Math.floor(viewport.y() * pose.m11() + pose.m31()),
                (int) Math.ceil(viewport.right() * pose.m00() + pose.m30()),
                (int) Math.ceil(viewport.bottom() * pose.m11() + pose.m31()));
    }

    /**
     * Labels are culled with 5 extra pixels so section bands that extend below their text are not
     * cut off early. The scrollbar is drawn after the clip is released, because its track lies
     * just right of the viewport.
     */
    void render(class_332 graphics) {
        clip(graphics);
        for (Label item : labels) {
            GimmickEditorLayout.Rect r = item.bounds();
            int y = r.y() - scroll;
            if (!visible(y, r.height() + 5)) {
                continue;
            }
            if (item.section()) {
                graphics.method_25294(r.x() - 4, y - 3, viewport.right(), y + r.height() + 3, 0xFF2B333C);
                graphics.method_25294(r.x() - 4, y + r.height() + 3, viewport.right(), y + r.height() + 4, 0xFF697784);
            }
            for (class_5481 line : font.method_1728(TaczNpcFireText.literal(item.text()), r.width())) {
                graphics.method_35720(font, line, r.x(), y, item.color());
                y += 10;
            }
        }
        graphics.method_44380();
        if (maxScroll() > 0) {
            GimmickEditorLayout.Rect t = track();
            GimmickEditorLayout.Rect h = thumb();
            TaczNpcFireUiTheme.drawScrollbar(graphics, t.x(), t.y(), t.width(), t.height(), h.y(), h.height(), dragging);
        }
    }
}
