// Stand-in for the maker's PatrolRouteEditorUi: layout and drawing of the patrol route editor.
package net.lorvifen.tacznpcfire.client;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public class PatrolRouteEditorUi {
    private static final int ROW = 14;
    private static final int CHECKBOX = 12;

    public record Field(int x, int y, int width) {
    }

    public record Box(int x, int y, int width, int height) {
        public boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    public record Layout(Field xField, Field yField, Field zField, Box add, Box update, Box delete, Box list) {
        public int visibleRows() {
            return Math.max(1, list.height() / ROW);
        }
    }

    public record Labels(String x, String y, String z, String add, String update, String deleteSelected) {
    }

    private PatrolRouteEditorUi() {
    }

    public static Layout layout(int x, int y, int width, int height) {
        int fieldWidth = (width - 40) / 3;
        int fieldY = y + 16;
        Field fx = new Field(x + 10, fieldY, fieldWidth);
        Field fy = new Field(x + 20 + fieldWidth, fieldY, fieldWidth);
        Field fz = new Field(x + 30 + 2 * fieldWidth, fieldY, fieldWidth);
        int buttonY = fieldY + 24;
        int buttonWidth = (width - 40) / 3;
        Box add = new Box(x + 10, buttonY, buttonWidth, 20);
        Box update = new Box(x + 20 + buttonWidth, buttonY, buttonWidth, 20);
        Box delete = new Box(x + 30 + 2 * buttonWidth, buttonY, buttonWidth, 20);
        int listY = buttonY + 28;
        Box list = new Box(x + 10, listY, width - 20, Math.max(ROW, y + height - 22 - listY));
        return new Layout(fx, fy, fz, add, update, delete, list);
    }

    public static void render(class_332 graphics, class_327 font, Layout layout, PatrolRouteEditorModel model,
                              class_342 xBox, class_342 yBox, class_342 zBox, Labels labels, String title,
                              String status, int statusColor, int mouseX, int mouseY, boolean enabled) {
        graphics.method_51433(font, title, layout.xField().x(), layout.xField().y() - 12, TaczNpcFireUiTheme.TEXT, false);
        drawField(graphics, font, layout.xField(), labels.x(), xBox, mouseX, mouseY);
        drawField(graphics, font, layout.yField(), labels.y(), yBox, mouseX, mouseY);
        drawField(graphics, font, layout.zField(), labels.z(), zBox, mouseX, mouseY);
        drawButton(graphics, font, layout.add(), labels.add(), mouseX, mouseY, enabled && !model.isFull());
        drawButton(graphics, font, layout.update(), labels.update(), mouseX, mouseY, enabled && model.hasEditSelection());
        drawButton(graphics, font, layout.delete(), labels.deleteSelected(), mouseX, mouseY,
                enabled && model.checkedCount() > 0);
        Box list = layout.list();
        TaczNpcFireUiTheme.drawInsetFrame(graphics, list.x(), list.y(), list.width(), list.height());
        List<PatrolRouteEditorModel.Point> points = model.points();
        int rows = layout.visibleRows();
        model.clampScroll(rows);
        for (int row = 0; row < rows && model.scroll() + row < points.size(); row++) {
            int index = model.scroll() + row;
            PatrolRouteEditorModel.Point point = points.get(index);
            int rowY = list.y() + row * ROW;
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, list.x(), rowY, list.width(), ROW,
                    index == model.editIndex(), mouseY >= rowY && mouseY < rowY + ROW && list.contains(mouseX, mouseY));
            TaczNpcFireUiTheme.drawCheckbox(graphics, list.x() + 2, rowY + 2, model.isChecked(index), enabled);
            String text = (index + 1) + ". " + PatrolRouteEditorModel.displayCoordinate(point.x()) + " "
                    + PatrolRouteEditorModel.displayCoordinate(point.y()) + " "
                    + PatrolRouteEditorModel.displayCoordinate(point.z());
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, text, list.width() - CHECKBOX - 8),
                    list.x() + CHECKBOX + 4, rowY + 3, TaczNpcFireUiTheme.TEXT, false);
        }
        if (status != null && !status.isEmpty()) {
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, status, list.width()), list.x(),
                    list.y() + list.height() + 6, statusColor, false);
        }
    }

    private static void drawField(class_332 graphics, class_327 font, Field field, String label, class_342 box,
                                  int mouseX, int mouseY) {
        graphics.method_51433(font, label, field.x(), field.y() - 10, TaczNpcFireUiTheme.MUTED, false);
        if (box != null) box.method_25394(graphics, mouseX, mouseY, 0.0F);
    }

    private static void drawButton(class_332 graphics, class_327 font, Box box, String label, int mouseX, int mouseY,
                                   boolean enabled) {
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, box.x(), box.y(), box.width(), box.height(), label,
                box.contains(mouseX, mouseY), enabled);
    }

    /** The index of the point whose row is under the mouse, or -1. */
    public static int pointIndex(Layout layout, PatrolRouteEditorModel model, double x, double y) {
        Box list = layout.list();
        if (!list.contains(x, y)) return -1;
        int row = (int) ((y - list.y()) / ROW);
        if (row >= layout.visibleRows()) return -1;
        int index = model.scroll() + row;
        return index < model.size() ? index : -1;
    }

    /** True when the point is on the checkbox of an existing row. */
    public static boolean checkboxContains(Layout layout, PatrolRouteEditorModel model, double x, double y) {
        return pointIndex(layout, model, x, y) >= 0 && x < layout.list().x() + CHECKBOX + 2;
    }
}
