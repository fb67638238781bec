// Stand-in for the maker's TaczNpcFireLoadFlyout: the "load" flyout (search box, scrolling list, cancel/load
// buttons): its layout, filter and scroll math, and drawing.
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public class TaczNpcFireLoadFlyout {
    static final int ROW_STEP = 22;
    static final int ROW_HEIGHT = 21;
    static final int SCROLLBAR_WIDTH = 13;

    public record Layout(int x, int y, int width, int height, int editorWidth, int editorHeight,
                         int listX, int listY, int listWidth, int listHeight,
                         int searchX, int searchY, int searchWidth, int searchHeight,
                         int actionX, int actionY, int actionWidth, int actionHeight,
                         int cancelX, int cancelY, int cancelWidth, int cancelHeight) {
        public boolean actionContains(double px, double py) {
            return inside(px, py, actionX, actionY, actionWidth, actionHeight);
        }

        public boolean actionContains(int px, int py) {
            return actionContains((double) px, (double) py);
        }

        public boolean cancelContains(double px, double py) {
            return inside(px, py, cancelX, cancelY, cancelWidth, cancelHeight);
        }

        public boolean cancelContains(int px, int py) {
            return cancelContains((double) px, (double) py);
        }

        public boolean searchContains(double px, double py) {
            return inside(px, py, searchX, searchY, searchWidth, searchHeight);
        }

        public boolean scrollbarHitContains(double px, double py) {
            return inside(px, py, listX + listWidth - SCROLLBAR_WIDTH, listY, SCROLLBAR_WIDTH, listHeight);
        }
    }

    public record Scrollbar(boolean visible, int x, int trackY, int trackHeight, int thumbY, int thumbHeight) {
        public boolean thumbContains(double px, double py) {
            return visible && inside(px, py, x, thumbY, SCROLLBAR_WIDTH, thumbHeight);
        }
    }

    private TaczNpcFireLoadFlyout() {
    }

    static boolean inside(double px, double py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public static Layout layout(int editorWidth, int editorHeight) {
        TaczNpcFireFlyoutMetrics.Panel panel = TaczNpcFireFlyoutMetrics.panel(editorWidth, editorHeight);
        int x = panel.x(), y = panel.y(), width = panel.width(), height = panel.height();
        int searchX = x + 10, searchY = y + 38, searchWidth = width - 20, searchHeight = 18;
        int listX = x + 10, listY = searchY + searchHeight + 6, listWidth = width - 20;
        int buttonY = y + height - 28;
        int listHeight = Math.max(ROW_STEP, buttonY - 6 - listY);
        int buttonWidth = 80;
        int actionX = x + width - 10 - buttonWidth;
        int cancelX = actionX - 6 - buttonWidth;
        return new Layout(x, y, width, height, editorWidth, editorHeight, listX, listY, listWidth, listHeight,
                searchX, searchY, searchWidth, searchHeight, actionX, buttonY, buttonWidth, 20, cancelX, buttonY,
                buttonWidth, 20);
    }

    /** Items containing the term (case-insensitive); all of them for a blank term. */
    public static List<String> filter(List<String> items, String term) {
        String clean = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) return List.copyOf(items);
        List<String> result = new ArrayList<>();
        for (String item : items) {
            if (item.toLowerCase(Locale.ROOT).contains(clean)) result.add(item);
        }
        return result;
    }

    public static int visibleRows(Layout layout) {
        return Math.max(1, layout.listHeight() / ROW_STEP);
    }

    public static int clampScroll(int scroll, int count, Layout layout) {
        return Math.max(0, Math.min(scroll, Math.max(0, count - visibleRows(layout))));
    }

    /** One row per wheel notch; positive delta scrolls up. */
    public static int scroll(int scroll, int count, Layout layout, double delta) {
        return clampScroll(scroll - (int) Math.signum(delta), count, layout);
    }

    public static Scrollbar scrollbar(Layout layout, int count, int scroll) {
        int rows = visibleRows(layout);
        int x = layout.listX() + layout.listWidth() - SCROLLBAR_WIDTH;
        int trackY = layout.listY();
        int trackHeight = layout.listHeight();
        if (count <= rows) return new Scrollbar(false, x, trackY, trackHeight, trackY, trackHeight);
        int thumbHeight = Math.max(12, trackHeight * rows / count);
        int maxScroll = count - rows;
        int thumbY = trackY + (trackHeight - thumbHeight) * clampScroll(scroll, count, layout) / maxScroll;
        return new Scrollbar(true, x, trackY, trackHeight, thumbY, thumbHeight);
    }

    /** The scroll position that puts the thumb's top at thumbTop. */
    public static int scrollFromThumbTop(Layout layout, int count, double thumbTop, int thumbHeight) {
        int maxScroll = Math.max(0, count - visibleRows(layout));
        int travel = layout.listHeight() - thumbHeight;
        if (maxScroll == 0 || travel <= 0) return 0;
        double fraction = (thumbTop - layout.listY()) / travel;
        return clampScroll((int) Math.round(fraction * maxScroll), count, layout);
    }

    /** The item index under the point, or -1 (outside the list, in a row gap, on the scrollbar or past the end). */
    public static int profileIndexAt(Layout layout, double x, double y, int scroll, int count) {
        int width = layout.listWidth() - (count > visibleRows(layout) ? SCROLLBAR_WIDTH + 2 : 0);
        if (!inside(x, y, layout.listX(), layout.listY(), width, visibleRows(layout) * ROW_STEP)) return -1;
        int offset = (int) (y - layout.listY());
        if (offset % ROW_STEP >= ROW_HEIGHT) return -1;
        int index = clampScroll(scroll, count, layout) + offset / ROW_STEP;
        return index < count ? index : -1;
    }

    public static void render(class_332 graphics, class_327 font, Layout layout, String title, String context,
                              String searchPlaceholder, class_342 search, List<String> items, String selected,
                              int scroll, String emptyText, String cancelText, String actionText,
                              boolean actionEnabled, int mouseX, int mouseY, float partial) {
        graphics.method_25294(0, 0, layout.editorWidth(), layout.editorHeight(), 0x80000000);
        TaczNpcFireUiTheme.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, title, layout.width() - 20), layout.x() + 10,
                layout.y() + 8, TaczNpcFireUiTheme.TEXT, false);
        if (context != null && !context.isEmpty()) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, context, layout.width() - 20), layout.x() + 10,
                    layout.y() + 22, TaczNpcFireUiTheme.MUTED, false);
        }
        renderSearch(graphics, font, layout, searchPlaceholder, search, mouseX, mouseY, partial);
        renderList(graphics, font, layout.listX(), layout.listY(), layout.listWidth(), visibleRows(layout), items,
                selected, clampScroll(scroll, items.size(), layout), emptyText, mouseX, mouseY);
        Scrollbar bar = scrollbar(layout, items.size(), scroll);
        if (bar.visible()) {
            TaczNpcFireUiTheme.drawScrollbar(graphics, bar.x(), bar.trackY(), SCROLLBAR_WIDTH, bar.trackHeight(),
                    bar.thumbY(), bar.thumbHeight(), bar.thumbContains(mouseX, mouseY));
        }
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, layout.cancelX(), layout.cancelY(), layout.cancelWidth(),
                layout.cancelHeight(), cancelText, layout.cancelContains(mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, layout.actionX(), layout.actionY(), layout.actionWidth(),
                layout.actionHeight(), actionText, layout.actionContains(mouseX, mouseY), actionEnabled);
    }

    private static void renderSearch(class_332 graphics, class_327 font, Layout layout, String placeholder,
                                     class_342 search, int mouseX, int mouseY, float partial) {
        boolean focused = search != null && search.method_25370();
        TaczNpcFireUiTheme.drawInputFrame(graphics, layout.searchX(), layout.searchY(), layout.searchWidth(),
                layout.searchHeight(), focused, true);
        if (search != null) search.method_25394(graphics, mouseX, mouseY, partial);
        if ((search == null || search.method_1882().isEmpty()) && placeholder != null && !focused) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, placeholder, layout.searchWidth() - 8),
                    layout.searchX() + 4, layout.searchY() + 5, TaczNpcFireUiTheme.MUTED, false);
        }
    }

    static void renderList(class_332 graphics, class_327 font, int listX, int listY, int listWidth, int rows,
                           List<String> items, String selected, int scroll, String emptyText, int mouseX, int mouseY) {
        if (items.isEmpty()) {
            graphics.method_51433(font, emptyText == null ? "" : emptyText, listX + 4, listY + 6,
                    TaczNpcFireUiTheme.MUTED, false);
            return;
        }
        int rowWidth = listWidth - (items.size() > rows ? SCROLLBAR_WIDTH + 2 : 0);
        for (int row = 0; row < rows && scroll + row < items.size(); row++) {
            String item = items.get(scroll + row);
            int rowY = listY + row * ROW_STEP;
            boolean hovered = inside(mouseX, mouseY, listX, rowY, rowWidth, ROW_HEIGHT);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, listX, rowY, rowWidth, ROW_HEIGHT, item.equals(selected),
                    hovered);
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, item, rowWidth - 8), listX + 4, rowY + 6,
                    TaczNpcFireUiTheme.TEXT, false);
        }
    }
}
