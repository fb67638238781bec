/*
 * Computes the editor's panel rectangles from a window size and adjustable panel sizes. Panels
 * holds preferred sizes and open flags, frame() clamps them into a Frame of five rects, and Frame
 * supplies the drag-bar and fold-button hit areas. zone() maps the default rects to frame rects by
 * identity. resize() stores new preferred sizes from the mouse position, and the next frame() call
 * clamps them again.
 */
package net.lorvifen.warfare.vehicle.client;

/** Pure authored layout for the resizable two-axis Gimmick Editor workspace. */
public final class GimmickEditorLayout {
    public record Rect(int x, int y, int width, int height) {
        public boolean contains(double left, double top) {
            // A rect with zero or negative size contains nothing; the right and bottom edges are
            // exclusive.
            return width > 0 && height > 0 && left >= x && left < x + width
                    && top >= y && top < y + height;
        }

        public int right() { return x + width; }
        public int bottom() { return y + height; }
    }

    public static final int GUTTER = 8;
    public static final int COLLAPSED_WIDTH = 24;
    public static final int COLLAPSED_TIMELINE = 22;
    public static final int MIN_LIST = 128;
    public static final int MIN_PREVIEW = 200;
    public static final int MIN_INSPECTOR = 192;
    public static final int MIN_STAGE = 172;
    public static final int MIN_TIMELINE = 80;

    /** Default large-scale rects, mapped into a responsive frame by {@link Frame#zone}. */
    public static final Rect DOCUMENT = new Rect(12, 48, 936, 28);
    public static final Rect LIST = new Rect(12, 82, 184, 436);
    public static final Rect PREVIEW = new Rect(204, 82, 472, 300);
    public static final Rect INSPECTOR = new Rect(684, 82, 264, 436);
    public static final Rect TIMELINE = new Rect(204, 390, 472, 128);
    public static final int LIST_X = 22;
    public static final int LIST_Y = 110;
    public static final int LIST_WIDTH = 158;
    public static final int ROW_HEIGHT = 20;
    public static final int VISIBLE_ROWS = 15;

    public enum Split { NONE, LIST, INSPECTOR, TIMELINE }

    public static final class Panels {
        /**
         * These are preferred sizes; frame() clamps them against the window on every call.
         */
        private int list = 184;
        private int inspector = 264;
        private int timeline = 128;
        private boolean listOpen = true;
        private boolean inspectorOpen = true;
        private boolean timelineOpen = true;

        public boolean open(Split split) {
            return switch (split) {
                case LIST -> listOpen;
                case INSPECTOR -> inspectorOpen;
                case TIMELINE -> timelineOpen;
                case NONE -> true;
            };
        }

        public void toggle(Split split) {
            switch (split) {
                case LIST -> listOpen = !listOpen;
                case INSPECTOR -> inspectorOpen = !inspectorOpen;
                case TIMELINE -> timelineOpen = !timelineOpen;
                case NONE -> {}
            }
        }

        public Frame frame(int width, int height) {
            // innerMargin 40 covers two 12-pixel side margins and two gutters; the body height
            // leaves 104 pixels for the header and the bottom.
            int marginX = 12, marginY = 48, innerMargin = 24 + GUTTER * 2;
            int bodyWidth = width - innerMargin;
            int bodyY = marginY + 34, bodyHeight = height - 104;
            int maxList = bodyWidth - MIN_PREVIEW
                    - (inspectorOpen ? MIN_INSPECTOR : COLLAPSED_WIDTH);
            // clamp lets the minimum win, so a window too narrow for maxList still gets MIN_LIST.
            int listWidth = listOpen ? clamp(list, MIN_LIST, maxList) : COLLAPSED_WIDTH;
            // The inspector bound uses the list width actually chosen, not the preferred one.
            int maxInspector = bodyWidth - MIN_PREVIEW - listWidth;
            int inspectorWidth = inspectorOpen ? clamp(inspector, MIN_INSPECTOR, maxInspector)
                    : COLLAPSED_WIDTH;
            // With height 600 the body is 496, so the timeline may grow to 496 - 8 - 172 = 316.
            int timelineHeight = timelineOpen
                    ? clamp(timeline, MIN_TIMELINE, bodyHeight - GUTTER - MIN_STAGE)
                    : COLLAPSED_TIMELINE;
            Rect listRect = new Rect(marginX, bodyY, listWidth, bodyHeight);
            // The preview takes whatever width is left; at 960x540 this gives x 204, width 920 -
            // 184 - 264 = 472 and height 436 - 128 - 8 = 300, which reproduces the default rects.
            Rect previewRect = new Rect(listRect.right() + GUTTER, bodyY,
                    bodyWidth - listWidth - inspectorWidth,
                    bodyHeight - timelineHeight - GUTTER);
            Rect inspectorRect = new Rect(previewRect.right() + GUTTER, bodyY, inspectorWidth,
                    bodyHeight);
            Rect timelineRect = new Rect(previewRect.x(), previewRect.bottom() + GUTTER,
                    previewRect.width(), timelineHeight);
            return new Frame(new Rect(marginX, marginY, width - marginX * 2, 28),
                    listRect, previewRect, inspectorRect, timelineRect);
        }

        /** Resizes the panel of a dragged edge, clamped so its neighbours keep their minimum sizes. */
        public void resize(Split split, double mouse, int width, int height) {
            // The frame is taken before the change, so the opposite panel's current width bounds
            // the new size.
            Frame frame = frame(width, height);
            if (!open(split)) return;
            switch (split) {
                // The list width is the mouse x minus the 12-pixel left margin; 40 is the same
                // inner margin that frame() uses.
                case LIST -> list = clamp((int) Math.round(mouse) - 12, MIN_LIST,
                        width - 40 - frame.inspector.width - MIN_PREVIEW);
                // The inspector's left edge is width - 12 - inspectorWidth and the bar sits one
                // gutter before it, so 20 is the margin plus the gutter.
                case INSPECTOR -> inspector = clamp(width - 20 - (int) Math.round(mouse), MIN_INSPECTOR,
                        width - 40 - frame.list.width - MIN_PREVIEW);
                // The body ends at height - 22 and the bar sits a gutter above the timeline, hence
                // 30; height - 112 equals the body height minus a gutter, the same bound frame()
                // uses.
                case TIMELINE -> timeline = clamp(height - 30 - (int) Math.round(mouse),
                        MIN_TIMELINE, height - 112 - MIN_STAGE);
                case NONE -> {}
            }
        }
    }

    public record Frame(Rect document, Rect list, Rect preview, Rect inspector, Rect timeline) {
        /** A full-height handle rides the open divider only; collapsed edges cannot impose tiny drags. */
        public Rect bar(Split split) {
            return switch (split) {
                // Collapsed panels get an empty bar, which contains() always rejects; the
                // inspector's bar fills the gutter between the preview and the inspector.
                case LIST -> list.width > COLLAPSED_WIDTH
                        ? new Rect(list.right(), list.y, GUTTER, list.height) : new Rect(0, 0, 0, 0);
                case INSPECTOR -> inspector.width > COLLAPSED_WIDTH
                        ? new Rect(preview.right(), preview.y, GUTTER, inspector.height)
                        : new Rect(0, 0, 0, 0);
                case TIMELINE -> timeline.height > COLLAPSED_TIMELINE
                        ? new Rect(timeline.x, timeline.y - GUTTER, timeline.width, GUTTER)
                        : new Rect(0, 0, 0, 0);
                case NONE -> new Rect(0, 0, 0, 0);
            };
        }

        /** Chevron affordance sits at the outer edge, clear of the full-height drag bar. */
        public Rect fold(Split split) {
            Rect owner = switch (split) {
                case LIST -> list;
                case INSPECTOR -> inspector;
                case TIMELINE -> timeline;
                case NONE -> new Rect(0, 0, 0, 0);
            };
            // A 20x18 button inset at the owner's top-right corner; for NONE the owner is empty,
            // so the button lands at x -22.
            return new Rect(owner.right() - 22, owner.y() + 2, 20, 18);
        }

        public Split hit(double x, double y) {
            // Bars are tested in the order LIST, INSPECTOR, TIMELINE, and the first match wins.
            for (Split split : Split.values())
                if (split != Split.NONE && bar(split).contains(x, y)) return split;
            return Split.NONE;
        }

        /** Maps an original large-scale rect into this deterministic responsive frame. */
        public Rect zone(Rect original) {
            // These are identity comparisons, so only the constant instances match; an equal but
            // separate Rect falls through to the timeline.
            if (original == DOCUMENT) return document;
            if (original == LIST) return list;
            if (original == PREVIEW) return preview;
            if (original == INSPECTOR) return inspector;
            return timeline;
        }
    }

    /** Maps a default rect into the frame of a fresh, fully open panel set. */
    public static Rect expand(Rect original, int width, int height) {
        // A fresh Panels uses the default sizes with every panel open.
        return new Panels().frame(width, height).zone(original);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private GimmickEditorLayout() {}
}
