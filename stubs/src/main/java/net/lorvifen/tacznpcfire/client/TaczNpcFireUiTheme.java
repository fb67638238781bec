// Stand-in for the maker's TaczNpcFireUiTheme: flat buttons and panel/frame/text drawing helpers.
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class TaczNpcFireUiTheme {
    public static final int PANEL = 0xF0181C22;
    public static final int INSET = 0xF0101318;
    public static final int BORDER = 0xFF3A414C;
    public static final int ACCENT = 0xFF4C8DD6;
    public static final int TEXT = 0xFFE6E9EE;
    public static final int MUTED = 0xFF8A93A0;
    private static final int LINE_HEIGHT = 10;

    /** A button drawn in the flat theme; its label may reflect a selected/on state read at render time. */
    public static class ThemedButton extends class_4185 {
        private final String label;
        private final BooleanSupplier selected;
        private final Kind kind;
        private final TaczNpcFireUiSkinRenderer.ToolbarIcon icon;
        private final boolean drawTooltip;

        enum Kind {
            FLAT,
            SELECTED,
            CATEGORY,
            SWITCH,
            TOOLBAR
        }

        ThemedButton(int x, int y, int width, int height, String label, class_4185.class_4241 onPress, Kind kind,
                     BooleanSupplier selected, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean drawTooltip) {
            super(x, y, width, height, class_2561.method_43470(label == null ? "" : label), onPress,
                    class_4185.field_40754);
            this.label = label == null ? "" : label;
            this.kind = kind;
            this.selected = selected;
            this.icon = icon;
            this.drawTooltip = drawTooltip;
        }

        /** The text the button shows now: its current message (setMessage replaces it), marked by its state. */
        public String displayText() {
            boolean on = selected != null && selected.getAsBoolean();
            String message = method_25369().getString();
            return switch (kind) {
                case SWITCH -> {
                    // A switch too narrow for its caption shows only its state box.
                    String box = on ? "[x]" : "[ ]";
                    String full = box + " " + message;
                    yield class_310.method_1551().field_1772.method_1727(full) <= method_25368() - 6 ? full : box;
                }
                case SELECTED, CATEGORY -> on ? "> " + message : message;
                case TOOLBAR -> icon.glyph();
                default -> message;
            };
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partial) {
            class_327 font = class_310.method_1551().field_1772;
            boolean hovered = method_25405(mouseX, mouseY);
            boolean on = selected != null && selected.getAsBoolean();
            drawFlatButton(graphics, font, method_46426(), method_46427(), method_25368(), method_25364(), displayText(),
                    hovered, field_22763, on);
            if (kind == Kind.TOOLBAR && drawTooltip && hovered && !label.isEmpty()) {
                graphics.method_51433(font, label, mouseX + 8, mouseY + 8, TEXT, false);
            }
        }
    }

    private TaczNpcFireUiTheme() {
    }

    public static class_4185 flatButton(int x, int y, int width, int height, String label, class_4185.class_4241 onPress) {
        return new ThemedButton(x, y, width, height, label, onPress, ThemedButton.Kind.FLAT, null, null, false);
    }

    public static class_4185 selectedFlatButton(int x, int y, int width, int height, String label,
                                                BooleanSupplier selected, class_4185.class_4241 onPress) {
        return new ThemedButton(x, y, width, height, label, onPress, ThemedButton.Kind.SELECTED, selected, null, false);
    }

    public static class_4185 selectedCategoryButton(int x, int y, int width, int height, String label,
                                                    BooleanSupplier selected, class_4185.class_4241 onPress) {
        return new ThemedButton(x, y, width, height, label, onPress, ThemedButton.Kind.CATEGORY, selected, null, false);
    }

    public static class_4185 switchButton(int x, int y, int width, int height, String label, BooleanSupplier on,
                                          class_4185.class_4241 onPress) {
        return new ThemedButton(x, y, width, height, label, onPress, ThemedButton.Kind.SWITCH, on, null, false);
    }

    public static class_4185 toolbarButton(int x, int y, int width, int height, String tooltip,
                                           TaczNpcFireUiSkinRenderer.ToolbarIcon icon, boolean drawTooltip,
                                           class_4185.class_4241 onPress) {
        return new ThemedButton(x, y, width, height, tooltip, onPress, ThemedButton.Kind.TOOLBAR, null, icon, drawTooltip);
    }

    public static class_4185 toolbarButton(int x, int y, int width, int height, String tooltip,
                                           TaczNpcFireUiSkinRenderer.ToolbarIcon icon, BooleanSupplier selected,
                                           boolean drawTooltip, class_4185.class_4241 onPress) {
        return new ThemedButton(x, y, width, height, tooltip, onPress, ThemedButton.Kind.TOOLBAR, selected, icon,
                drawTooltip);
    }

    public static void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_25294(x, y, x + width, y + height, PANEL);
        graphics.method_49601(x, y, width, height, BORDER);
    }

    public static void drawFrame(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_49601(x, y, width, height, BORDER);
    }

    public static void drawInsetFrame(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_25294(x, y, x + width, y + height, INSET);
        graphics.method_49601(x, y, width, height, BORDER);
    }

    public static void drawInputFrame(class_332 graphics, int x, int y, int width, int height, boolean focused,
                                      boolean enabled) {
        graphics.method_25294(x, y, x + width, y + height, INSET);
        graphics.method_49601(x, y, width, height, focused ? ACCENT : BORDER);
    }

    public static void drawInsetSection(class_332 graphics, class_327 font, int x, int y, int width, int height,
                                        String title) {
        drawInsetFrame(graphics, x, y, width, height);
        graphics.method_51433(font, trim(font, title, width - 8), x + 4, y + 4, MUTED, false);
    }

    public static void drawSection(class_332 graphics, class_327 font, int x, int y, int width, int height,
                                   String title, boolean highlighted) {
        drawPanel(graphics, x, y, width, height);
        graphics.method_51433(font, trim(font, title, width - 8), x + 4, y + 4, highlighted ? ACCENT : TEXT, false);
    }

    public static void drawCheckbox(class_332 graphics, int x, int y, boolean checked, boolean enabled) {
        graphics.method_49601(x, y, 10, 10, enabled ? BORDER : MUTED);
        if (checked) graphics.method_25294(x + 2, y + 2, x + 8, y + 8, enabled ? ACCENT : MUTED);
    }

    public static void drawFlatButton(class_332 graphics, class_327 font, int x, int y, int width, int height,
                                      String label, boolean hovered, boolean enabled) {
        drawFlatButton(graphics, font, x, y, width, height, label, hovered, enabled, false);
    }

    public static void drawFlatButton(class_332 graphics, class_327 font, int x, int y, int width, int height,
                                      String label, boolean hovered, boolean enabled, boolean selected) {
        int fill = selected ? 0xFF2B4A6E : hovered && enabled ? 0xFF2A303A : 0xFF20252D;
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_49601(x, y, width, height, selected ? ACCENT : BORDER);
        String text = trim(font, label, width - 6);
        int textX = x + (width - font.method_1727(text)) / 2;
        int textY = y + (height - 8) / 2;
        graphics.method_51433(font, text, textX, textY, enabled ? TEXT : MUTED, false);
    }

    public static void drawSelectableListRow(class_332 graphics, int x, int y, int width, int height, boolean selected,
                                             boolean hovered) {
        if (selected) {
            graphics.method_25294(x, y, x + width, y + height, 0xFF2B4A6E);
        } else if (hovered) {
            graphics.method_25294(x, y, x + width, y + height, 0xFF2A303A);
        }
    }

    public static void drawScrollbar(class_332 graphics, int x, int trackY, int width, int trackHeight, int thumbY,
                                     int thumbHeight, boolean active) {
        graphics.method_25294(x, trackY, x + width, trackY + trackHeight, INSET);
        graphics.method_25294(x + 2, thumbY, x + width - 2, thumbY + thumbHeight, active ? ACCENT : BORDER);
    }

    public static void drawTextTooltip(class_332 graphics, class_327 font, String text, int mouseX, int mouseY,
                                       int screenWidth, int screenHeight) {
        if (text == null || text.isEmpty()) return;
        List<String> lines = wrap(font, text, 220, 12);
        int width = 0;
        for (String line : lines) width = Math.max(width, font.method_1727(line));
        int height = lines.size() * LINE_HEIGHT;
        int x = Math.min(mouseX + 10, screenWidth - width - 8);
        int y = Math.min(mouseY + 10, screenHeight - height - 8);
        drawPanel(graphics, x - 4, y - 4, width + 8, height + 8);
        for (int i = 0; i < lines.size(); i++) graphics.method_51433(font, lines.get(i), x, y + i * LINE_HEIGHT, TEXT, false);
    }

    public static void drawWrappedText(class_332 graphics, class_327 font, String text, int x, int y, int width,
                                       int color, int maxLines) {
        List<String> lines = wrap(font, text, width, maxLines);
        for (int i = 0; i < lines.size(); i++) graphics.method_51433(font, lines.get(i), x, y + i * LINE_HEIGHT, color, false);
    }

    /** The text cut to fit the width, ending in "..." when cut. */
    public static String trim(class_327 font, String text, int width) {
        if (text == null) return "";
        if (font.method_1727(text) <= width) return text;
        String ellipsis = "...";
        int end = text.length();
        while (end > 0 && font.method_1727(text.substring(0, end) + ellipsis) > width) end--;
        return text.substring(0, end) + ellipsis;
    }

    /** Word-wraps the text to the width; at most maxLines lines (the last one trimmed). */
    public static List<String> wrap(class_327 font, String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty() || maxLines <= 0) return lines;
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (font.method_1727(candidate) <= width || line.length() == 0) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            lines.add(line.toString());
        }
        if (lines.size() > maxLines) {
            List<String> cut = new ArrayList<>(lines.subList(0, maxLines));
            cut.set(maxLines - 1, trim(font, cut.get(maxLines - 1) + "...", width));
            return cut;
        }
        for (int i = 0; i < lines.size(); i++) lines.set(i, trim(font, lines.get(i), width));
        return lines;
    }
}
