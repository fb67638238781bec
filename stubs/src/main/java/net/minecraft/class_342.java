// Stand-in for Minecraft's TextFieldWidget (Yarn net.minecraft.client.gui.widget.TextFieldWidget): an editable
// text line with cursor, selection, max length, filter and change listener.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    /**
     * Copy, cut and paste share this one static string across all fields, where Minecraft uses the
     * system clipboard.
     */
    private static String clipboard = "";

    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private boolean editable = true;
    private int selectionStart;
    private int selectionEnd;
    private int editableColor = 0xE0E0E0;
    private int uneditableColor = 0x707070;
    private String suggestion;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = Objects::nonNull;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        this(textRenderer, x, y, width, height, null, text);
    }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_342 copyFrom,
                     class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
        if (copyFrom != null) {
            method_1852(copyFrom.method_1882());
        }
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    public void method_1852(String text) {
        if (textPredicate.test(text)) {
            this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
            method_1872(false);
            method_1884(selectionStart);
            onChanged(text);
        }
    }

    public String method_1882() {
        return text;
    }

    public String method_1866() {
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        return text.substring(start, end);
    }

    private static boolean isValidChar(char chr) {
        return chr != '\u00a7' && chr >= ' ' && chr != 127;
    }

    private static String stripInvalidChars(String string) {
        StringBuilder builder = new StringBuilder();
        for (char c : string.toCharArray()) {
            if (isValidChar(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /** TextFieldWidget.write: replaces the selection with the text, within max length and filter. */
    public void method_1867(String insert) {
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        int room = maxLength - text.length() - (start - end);
        String cleaned = stripInvalidChars(insert);
        int length = cleaned.length();
        // Minecraft skips the whole write when no room is left, but here it still runs, replacing
        // the selection with nothing and calling the listener.
        if (room < length) {
            cleaned = cleaned.substring(0, Math.max(0, room));
            length = room;
        }
        String next = new StringBuilder(text).replace(start, end, cleaned).toString();
        if (textPredicate.test(next)) {
            text = next;
            method_1883(start + Math.max(0, length), false);
            method_1884(selectionStart);
            onChanged(text);
        }
    }

    private void onChanged(String newText) {
        if (changedListener != null) {
            changedListener.accept(newText);
        }
    }

    /** TextFieldWidget.eraseCharacters: deletes the selection, or characters before (negative) or after the cursor. */
    public void method_1878(int characterOffset) {
        if (text.isEmpty()) {
            return;
        }
        if (selectionEnd != selectionStart) {
            method_1867("");
            return;
        }
        int cursor = selectionStart;
        int target = Math.max(0, Math.min(text.length(), cursor + characterOffset));
        int start = Math.min(cursor, target);
        int end = Math.max(cursor, target);
        if (start == end) {
            return;
        }
        String next = new StringBuilder(text).delete(start, end).toString();
        if (textPredicate.test(next)) {
            text = next;
            method_1883(start, false);
            onChanged(text);
        }
    }

    public int method_1881() {
        return selectionStart;
    }

    public void method_1883(int cursor, boolean shiftKeyPressed) {
        // Minecraft's setCursor also calls the change listener, which this stub never does.
        method_1875(cursor);
        if (!shiftKeyPressed) {
            method_1884(selectionStart);
        }
    }

    public void method_1875(int cursor) {
        this.selectionStart = Math.max(0, Math.min(text.length(), cursor));
    }

    public void method_1884(int index) {
        // Minecraft also scrolls the first shown character here, but this stub keeps no scroll
        // offset, so drawing always starts at the first character.
        this.selectionEnd = Math.max(0, Math.min(text.length(), index));
    }

    public void method_1870(boolean shiftKeyPressed) {
        method_1883(0, shiftKeyPressed);
    }

    public void method_1872(boolean shiftKeyPressed) {
        method_1883(text.length(), shiftKeyPressed);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    public int maxLength() {
        return maxLength;
    }

    public boolean method_1851() {
        return drawsBackground;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    public boolean isEditable() {
        return editable;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1887(String suggestion) {
        this.suggestion = suggestion;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public int method_1859() {
        return drawsBackground ? field_22758 - 8 : field_22758;
    }

    /** TextFieldWidget.isActive: visible, focused and editable. */
    public boolean method_20315() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_20315()) {
            return false;
        }
        if (isValidChar(chr)) {
            method_1867(Character.toString(chr));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315()) {
            return false;
        }
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;
        if (control && keyCode == 65) {
            method_1872(false);
            method_1884(0);
            return true;
        }
        if (control && keyCode == 67) {
            clipboard = method_1866();
            return true;
        }
        if (control && keyCode == 86) {
            method_1867(clipboard);
            return true;
        }
        if (control && keyCode == 88) {
            clipboard = method_1866();
            method_1867("");
            return true;
        }
        switch (keyCode) {
            // Control is ignored for these keys: Minecraft erases or moves by whole words when it
            // is held, while the stub moves by one character.
            case 259 -> method_1878(-1);
            case 261 -> method_1878(1);
            case 262 -> method_1883(selectionStart + 1, shift);
            case 263 -> method_1883(selectionStart - 1, shift);
            case 268 -> method_1870(shift);
            case 269 -> method_1872(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - method_46426() - (drawsBackground ? 4 : 0);
        // Divides by class_327.CHAR_WIDTH instead of measuring each character, and counts from the
        // first character since nothing scrolls. Shift never extends the selection, unlike in
        // Minecraft.
        method_1883(Math.max(0, offset) / class_327.CHAR_WIDTH, false);
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        int x = drawsBackground ? method_46426() + 4 : method_46426();
        int y = drawsBackground ? method_46427() + (field_22759 - 8) / 2 : method_46427();
        int color = editable ? editableColor : uneditableColor;
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51439(textRenderer, placeholder, x, y, color, true);
        } else {
            // No background, cursor or selection highlight is drawn, unlike in Minecraft.
            String visible = textRenderer.method_27523(text, method_1859());
            context.method_51433(textRenderer, visible, x, y, color, true);
            if (suggestion != null && selectionStart == text.length()) {
                context.method_51433(textRenderer, suggestion, x + textRenderer.method_1727(visible), y, 0x808080, true);
            }
        }
    }
}
