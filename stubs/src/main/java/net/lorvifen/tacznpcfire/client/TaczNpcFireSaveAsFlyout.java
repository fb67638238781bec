// Stand-in for the maker's TaczNpcFireSaveAsFlyout: the "save as" flyout (name box, list of existing names,
// cancel/save buttons): layout, scroll math and drawing.
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public class TaczNpcFireSaveAsFlyout {
    static final int VISIBLE_ROWS = 8;

    public record Layout(int x, int y, int width, int height, int editorWidth, int editorHeight,
                         int inputX, int inputY, int inputWidth, int inputHeight,
                         int listX, int listY, int listWidth,
                         int actionX, int actionY, int cancelX, int cancelY, int buttonWidth, int buttonHeight) {
        public boolean inputContains(double px, double py) {
            return TaczNpcFireLoadFlyout.inside(px, py, inputX, inputY, inputWidth, inputHeight);
        }

        public boolean actionContains(double px, double py) {
            return TaczNpcFireLoadFlyout.inside(px, py, actionX, actionY, buttonWidth, buttonHeight);
        }

        public boolean cancelContains(double px, double py) {
            return TaczNpcFireLoadFlyout.inside(px, py, cancelX, cancelY, buttonWidth, buttonHeight);
        }
    }

    private TaczNpcFireSaveAsFlyout() {
    }

    public static Layout layout(int editorWidth, int editorHeight) {
        int width = Math.min(420, Math.max(200, editorWidth - 80));
        int listHeight = VISIBLE_ROWS * TaczNpcFireLoadFlyout.ROW_STEP;
        int height = 38 + 18 + 8 + listHeight + 8 + 28;
        int x = (editorWidth - width) / 2;
        int y = Math.max(0, (editorHeight - height) / 2);
        int inputY = y + 38;
        int listY = inputY + 18 + 8;
        int buttonY = y + height - 28;
        int actionX = x + width - 90;
        return new Layout(x, y, width, height, editorWidth, editorHeight, x + 10, inputY, width - 20, 18,
                x + 10, listY, width - 20, actionX, buttonY, actionX - 86, buttonY, 80, 20);
    }

    /** Names of the clones of this kind, in case-insensitive order. */
    public static List<String> cloneNames(List<EntityCloneSummary> clones, EntityCloneKind kind) {
        List<String> names = new ArrayList<>();
        for (EntityCloneSummary clone : clones) {
            if (clone.kind() == kind) names.add(clone.name());
        }
        names.sort(Comparator.comparing(String::toLowerCase));
        return names;
    }

    public static int clampScroll(int scroll, int count) {
        return Math.max(0, Math.min(scroll, Math.max(0, count - VISIBLE_ROWS)));
    }

    public static int scroll(int scroll, int count, double delta) {
        return clampScroll(scroll - (int) Math.signum(delta), count);
    }

    public static int profileIndexAt(Layout layout, double x, double y, int scroll, int count) {
        if (!TaczNpcFireLoadFlyout.inside(x, y, layout.listX(), layout.listY(), layout.listWidth(),
                VISIBLE_ROWS * TaczNpcFireLoadFlyout.ROW_STEP)) {
            return -1;
        }
        int offset = (int) (y - layout.listY());
        if (offset % TaczNpcFireLoadFlyout.ROW_STEP >= TaczNpcFireLoadFlyout.ROW_HEIGHT) return -1;
        int index = clampScroll(scroll, count) + offset / TaczNpcFireLoadFlyout.ROW_STEP;
        return index < count ? index : -1;
    }

    public static void render(class_332 graphics, class_327 font, Layout layout, String title, String root,
                              class_342 input, List<String> names, String selected, int scroll, String emptyText,
                              String cancelText, String actionText, boolean actionEnabled, int mouseX, int mouseY,
                              float partial) {
        graphics.method_25294(0, 0, layout.editorWidth(), layout.editorHeight(), 0x80000000);
        TaczNpcFireUiTheme.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, title, layout.width() - 20), layout.x() + 10,
                layout.y() + 8, TaczNpcFireUiTheme.TEXT, false);
        if (root != null && !root.isEmpty()) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, root, layout.width() - 20), layout.x() + 10,
                    layout.y() + 22, TaczNpcFireUiTheme.MUTED, false);
        }
        TaczNpcFireUiTheme.drawInputFrame(graphics, layout.inputX(), layout.inputY(), layout.inputWidth(),
                layout.inputHeight(), input != null && input.method_25370(), true);
        if (input != null) input.method_25394(graphics, mouseX, mouseY, partial);
        TaczNpcFireLoadFlyout.renderList(graphics, font, layout.listX(), layout.listY(), layout.listWidth(),
                VISIBLE_ROWS, names, selected, clampScroll(scroll, names.size()), emptyText, mouseX, mouseY);
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, layout.cancelX(), layout.cancelY(), layout.buttonWidth(),
                layout.buttonHeight(), cancelText, layout.cancelContains(mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, layout.actionX(), layout.actionY(), layout.buttonWidth(),
                layout.buttonHeight(), actionText, layout.actionContains(mouseX, mouseY), actionEnabled);
    }
}
