/*
 * Computes fixed toolbar rectangles on the row at y 52 (a label, then the title, preview,
 * coordinate-mode and center slots) and stacks action buttons in wrapped rows that end at a given
 * bottom edge. coordinates() starts from world(), so the preview slot it reads is the one world()
 * placed.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Exact non-overlapping widths for the document/title/preview and coordinate toolbar rows. */
public final class GimmickDocumentBar {
    public record Layout(Map<String, GimmickEditorLayout.Rect> slots, GimmickEditorLayout.Rect titleLabel,
                         GimmickEditorLayout.Rect originLabel) {
        public GimmickEditorLayout.Rect slot(String key) { return slots.get(key); }
    }

    public static Layout world(int labelWidth, int previewWidth) {
        Map<String, GimmickEditorLayout.Rect> slot = new LinkedHashMap<>();
        int x = GimmickEditorLayout.LIST_X;
        // The label starts at LIST_X (22); with a label width of 40 the title starts at 68 and the
        // preview at 68 + 194 + 8 = 270.
        GimmickEditorLayout.Rect label = new GimmickEditorLayout.Rect(x, 52, labelWidth, 20);
        x += labelWidth + 6;
        slot.put("title", new GimmickEditorLayout.Rect(x, 52, 194, 20));
        x += 194 + 8;
        slot.put("preview", new GimmickEditorLayout.Rect(x, 52, previewWidth, 20));
        // Map.copyOf does not keep the LinkedHashMap insertion order, so callers find slots by
        // key; world() fills the origin label with an empty rect.
        return new Layout(Map.copyOf(slot), label, new GimmickEditorLayout.Rect(0, 0, 0, 0));
    }

    /** Adds the coordinate mode and center slots after the preview slot. */
    public static Layout coordinates(int titleLabelWidth, int previewWidth, int modeWidth, int centerWidth) {
        Layout document = world(titleLabelWidth, previewWidth);
        Map<String, GimmickEditorLayout.Rect> slot = new LinkedHashMap<>(document.slots());
        GimmickEditorLayout.Rect preview = document.slot("preview");
        // With the preview at 270 and 60 wide, the mode slot starts at 338 and the center slot at
        // 338 + modeWidth + 8.
        int x = preview.right() + 8;
        slot.put("coordinates", new GimmickEditorLayout.Rect(x, 52, modeWidth, 20));
        slot.put("center", new GimmickEditorLayout.Rect(x + modeWidth + 8, 52, centerWidth, 20));
        return new Layout(Map.copyOf(slot), document.titleLabel(), document.originLabel());
    }

    /** Exact action rectangles wrap to a second row instead of allowing clamped overlap. */
    public static List<GimmickEditorLayout.Rect> actions(int x, int bottom, int width, int... labels) {
        // The first pass only counts rows, so the block can be anchored upward from the bottom
        // edge in steps of 24 (a 20-pixel button plus a 4-pixel gap). For example, width 100 with
        // labels 50 and 50: the cursor reaches 56, then 106 > 100 forces a second row, so y starts
        // at bottom - 48.
        int rows = 1, cursor = 0;
        for (int label : labels) {
            // A row wraps only when it already holds a button, so a label wider than the width
            // still gets a row of its own instead of looping.
            if (cursor > 0 && cursor + label > width) { rows++; cursor = 0; }
            cursor += label + 6;
        }
        int y = bottom - rows * 24;
        cursor = 0;
        List<GimmickEditorLayout.Rect> result = new ArrayList<>();
        for (int label : labels) {
            // This wrap test must match the first pass exactly, or the buttons would not fill the
            // rows that were counted.
            if (cursor > 0 && cursor + label > width) { y += 24; cursor = 0; }
            result.add(new GimmickEditorLayout.Rect(x + cursor, y, label, 20));
            cursor += label + 6;
        }
        return result;
    }

    private GimmickDocumentBar() {}
}
