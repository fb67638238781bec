/*
 * Draws a modal file picker over the editor: a dimmed backdrop, a titled panel, a search box with
 * placeholder text, a scrollable list of file ids and a cancel and an action button. All geometry
 * comes from the supplied TaczNpcFireLoadFlyout.Layout, and the scroll offset is clamped through
 * that class, so the caller can keep an unclamped value. The method only draws; clicks and key
 * input are handled elsewhere. The pose is pushed at the start and popped at the end, so the
 * flyout's depth offset does not leak into later drawing.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.List;

import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

final class GimmickFileFlyout {
    private GimmickFileFlyout() {
    }

    /**
     * The caller owns all state: the search widget, the file list, the selected id and the scroll
     * amount. Passing a null search widget draws only the frame and the placeholder text.
     */
    static void render(
            class_332 graphics, class_327 font, TaczNpcFireLoadFlyout.Layout layout, String title, String context,
            String searchText, class_342 search, List<String> files, String selected, int scrollAmount,
            String emptyText, String cancelText, String actionText, boolean actionEnabled,
            int mouseX, int mouseY, float partial) {
        // Dim the editor behind the flyout before drawing it on top.
        graphics.method_51452();
        graphics.method_25294(0, 0, layout.editorWidth(), layout.editorHeight(), 0x700B111A);
        graphics.method_51452();
        graphics.method_51448().method_22903();
        // The large z translation lifts the panel and its contents above anything the editor has
        // already drawn at lower depth.
        graphics.method_51448().method_46416(0.0F, 0.0F, 1200.0F);
        GimmickEditorSurface.panel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.method_51452();
        graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, title, layout.width() - 24), layout.x() + 8,
                layout.y() + 7, 0xFFA7FF70, false);
        graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, context, layout.width() - 24), layout.x() + 8,
                layout.y() + 22, 0xFFE8EEF8, false);

        TaczNpcFireUiTheme.drawInputFrame(graphics, layout.searchX(), layout.searchY(), layout.searchWidth(),
                layout.searchHeight(), search != null && search.method_25370(), true);
        if (search != null) {
            search.method_25394(graphics, mouseX, mouseY, partial);
        }
        // The placeholder shows when there is no widget, or when the widget's value is empty and
        // it is not focused, so it disappears as soon as the user clicks into the box.
        if (search == null || GimmickEditorWidgets.get(search).isEmpty() && !search.method_25370()) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, searchText, layout.searchWidth() - 12),
                    layout.searchX() + 6, layout.searchY() + 4, 0xFFC9DEFF, false);
        }

        graphics.method_25294(layout.listX(), layout.listY(), layout.listX() + layout.listWidth(),
                layout.listY() + layout.listHeight(), 0x5520242C);
        // Clamping here keeps a stale scroll value, for example after a search shrinks the list,
        // from starting the loop past the last file.
        int listScroll = TaczNpcFireLoadFlyout.clampScroll(scrollAmount, files.size(), layout);
        int visibleRows = TaczNpcFireLoadFlyout.visibleRows(layout);
        TaczNpcFireLoadFlyout.Scrollbar scrollbar = TaczNpcFireLoadFlyout.scrollbar(layout, files.size(), listScroll);
        // When the scrollbar shows, rows give up 15 pixels: the 13-pixel bar plus a small gap.
        int rowWidth = layout.listWidth() - (scrollbar.visible() ? 15 : 0);
        // Rows sit 22 pixels apart. The loop stops at whichever comes first, the visible row count
        // or the end of the list. With a scroll of 3, five visible rows and 6 files, only files 3
        // to 5 are drawn.
        for (int row = 0; row < visibleRows && listScroll + row < files.size(); row++) {
            String fileId = files.get(listScroll + row);
            int rowY = layout.listY() + row * 22;
            boolean selectedRow = fileId.equals(selected);
            // The hover test ends one pixel short of the 22-pixel pitch, matching the 21-pixel row
            // height, so the gap between rows never highlights.
            boolean hovered = mouseX >= layout.listX() && mouseX < layout.listX() + rowWidth
                    && mouseY >= rowY && mouseY < rowY + 22 - 1;
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, layout.listX(), rowY, rowWidth, 21,
                    selectedRow, hovered);
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, fileId, rowWidth - 12),
                    layout.listX() + 6, rowY + 6, selectedRow ? 0xFFA7FF70 : 0xFFE8EEF8, false);
        }
        // The empty-list message uses the same inset as the first row.
        if (files.isEmpty()) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, emptyText, rowWidth - 12),
                    layout.listX() + 6, layout.listY() + 7, 0xFFC9DEFF, false);
        }
        if (scrollbar.visible()) {
            TaczNpcFireUiTheme.drawScrollbar(graphics, scrollbar.x(), scrollbar.trackY(), 13,
                    scrollbar.trackHeight(), scrollbar.thumbY(), scrollbar.thumbHeight(), false);
        }

        TaczNpcFireUiTheme.drawFlatButton(graphics, font, layout.cancelX(), layout.cancelY(),
                layout.cancelWidth(), layout.cancelHeight(), cancelText,
                layout.cancelContains(mouseX, mouseY), true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, layout.actionX(), layout.actionY(),
                layout.actionWidth(), layout.actionHeight(), actionText,
                layout.actionContains(mouseX, mouseY), actionEnabled);
        graphics.method_51452();
        graphics.method_51448().method_22909();
    }
}
