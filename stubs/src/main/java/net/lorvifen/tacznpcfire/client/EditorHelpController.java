// Stand-in for the maker's EditorHelpController: help regions shown as hover tooltips or walked as a tour.
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_327;
import net.minecraft.class_332;

public class EditorHelpController {
    private record Region(int x, int y, int width, int height, Supplier<String> title, Supplier<String> body,
                          boolean header) {
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    private final List<Region> regions = new ArrayList<>();
    private boolean hover;
    private int tourStep = -1;
    private int nextX, nextY, skipX, skipY;
    private static final int BUTTON_W = 60;
    private static final int BUTTON_H = 18;

    public EditorHelpController() {
    }

    public void addRegion(int x, int y, int width, int height, Supplier<String> title, Supplier<String> body,
                          boolean header) {
        regions.add(new Region(x, y, width, height, title, body, header));
    }

    public void clearRegions() {
        regions.clear();
        if (tourStep >= 0) tourStep = -1;
    }

    public void toggleHover() {
        hover = !hover;
    }

    public boolean hoverEnabled() {
        return hover;
    }

    public String hoverGlyph() {
        return hover ? "?*" : "?";
    }

    /** While hover help is on, shows the title and body of the innermost region under the mouse. */
    public void renderHover(class_332 graphics, class_327 font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        if (!hover || tourStep >= 0) return;
        Region found = null;
        for (Region region : regions) {
            if (region.contains(mouseX, mouseY)) found = region;
        }
        if (found == null) return;
        String text = text(found);
        if (!text.isEmpty()) TaczNpcFireUiTheme.drawTextTooltip(graphics, font, text, mouseX, mouseY, screenWidth, screenHeight);
    }

    public void startTour() {
        tourStep = regions.isEmpty() ? -1 : 0;
    }

    public boolean isTourActive() {
        return tourStep >= 0 && tourStep < regions.size();
    }

    /** Draws the current tour step: a frame around the region and a box with its text and skip/next buttons. */
    public void renderTour(class_332 graphics, class_327 font, int screenWidth, int screenHeight, String stepFormat,
                           String skip, String next, String done) {
        if (!isTourActive()) return;
        Region region = regions.get(tourStep);
        TaczNpcFireUiTheme.drawFrame(graphics, region.x() - 2, region.y() - 2, region.width() + 4, region.height() + 4);
        int boxWidth = 260;
        int boxHeight = 90;
        int boxX = Math.max(4, Math.min(screenWidth - boxWidth - 4, region.x()));
        int boxY = region.y() + region.height() + 6;
        if (boxY + boxHeight > screenHeight - 4) boxY = Math.max(4, region.y() - boxHeight - 6);
        TaczNpcFireUiTheme.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.method_51433(font, String.format(stepFormat, tourStep + 1, regions.size()), boxX + 6, boxY + 6,
                TaczNpcFireUiTheme.MUTED, false);
        TaczNpcFireUiTheme.drawWrappedText(graphics, font, text(region), boxX + 6, boxY + 18, boxWidth - 12,
                TaczNpcFireUiTheme.TEXT, 4);
        skipX = boxX + 6;
        skipY = boxY + boxHeight - BUTTON_H - 6;
        nextX = boxX + boxWidth - BUTTON_W - 6;
        nextY = skipY;
        boolean last = tourStep == regions.size() - 1;
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, skipX, skipY, BUTTON_W, BUTTON_H, skip, false, true);
        TaczNpcFireUiTheme.drawFlatButton(graphics, font, nextX, nextY, BUTTON_W, BUTTON_H, last ? done : next, false, true);
    }

    /** While the tour runs every click is taken: next/done advances, skip ends it. */
    public boolean handleTourClick(double x, double y, int button) {
        if (!isTourActive()) return false;
        if (x >= nextX && x < nextX + BUTTON_W && y >= nextY && y < nextY + BUTTON_H) {
            tourStep++;
            if (tourStep >= regions.size()) tourStep = -1;
        } else if (x >= skipX && x < skipX + BUTTON_W && y >= skipY && y < skipY + BUTTON_H) {
            tourStep = -1;
        }
        return true;
    }

    private static String text(Region region) {
        String title = region.title() == null ? "" : nullToEmpty(region.title().get());
        String body = region.body() == null ? "" : nullToEmpty(region.body().get());
        if (title.isEmpty()) return body;
        return body.isEmpty() ? title : title + "\n" + body;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
