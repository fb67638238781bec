// Stand-in for Minecraft's TextRenderer (Yarn net.minecraft.client.font.TextRenderer): fixed metrics, every
// character 6 px wide and lines 9 px high; formatting codes take no width.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    private static String visible(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public int method_1727(String text) {
        return text == null ? 0 : visible(text).length() * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    /** TextRenderer.trimToWidth(String, int). */
    public String method_27523(String text, int maxWidth) {
        // Keeps maxWidth/6 raw characters, so § codes count as characters here, while Minecraft's
        // trimToWidth gives formatting codes no width.
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** TextRenderer.wrapLines: breaks at spaces where possible, else mid-word; newlines always break. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(class_5481.of(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(class_5481.of(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(class_5481.of(rest));
        }
        return lines;
    }
}
