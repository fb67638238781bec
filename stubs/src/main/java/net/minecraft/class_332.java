// Stand-in for Minecraft's DrawContext (Yarn net.minecraft.client.gui.DrawContext): draws nothing, but records the
// text drawn with its position so a screen or the HUD can be printed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** One piece of text drawn this frame. */
    public record DrawnText(int x, int y, String text, int color) {
    }

    /** One texture region drawn this frame. */
    public record DrawnTexture(class_2960 texture, int x, int y, float u, float v, int width, int height) {
    }

    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers;
    private final List<DrawnText> drawnText = new ArrayList<>();
    private final List<DrawnTexture> drawnTextures = new ArrayList<>();
    private int fills;

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    public List<DrawnText> drawnText() {
        return drawnText;
    }

    public List<DrawnTexture> drawnTextures() {
        return drawnTextures;
    }

    /** How many rectangles were filled this frame (the HUD printout counts them). */
    public int fills() {
        return fills;
    }

    public int method_51421() {
        // Falls back to 960 by 540 when there is no client, where Minecraft's DrawContext always
        // asks the window.
        return client == null ? 960 : client.method_22683().method_4486();
    }

    public int method_51443() {
        return client == null ? 540 : client.method_22683().method_4502();
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public class_4597.class_4598 method_51450() {
        return vertexConsumers;
    }

    public void method_51452() {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void method_25292(int x1, int x2, int y, int color) {
    }

    public void method_25301(int x, int y1, int y2, int color) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        drawnTextures.add(new DrawnTexture(texture, x, y, u, v, width, height));
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    private int record(class_327 font, String text, int x, int y, int color) {
        drawnText.add(new DrawnText(x, y, text, color));
        // Adds 1 to the end x whether or not a shadow was asked for, where Minecraft adds it only
        // for shadowed text.
        return x + font.method_1727(text) + 1;
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : record(font, text, x, y, color);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(font, text.getString(), x, y, color);
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(font, text.text(), x, y, color);
    }

    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return method_51433(font, text, x, y, color, true);
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return method_51439(font, text, x, y, color, true);
    }

    public int method_35720(class_327 font, class_5481 text, int x, int y, int color) {
        return method_51430(font, text, x, y, color, true);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_25300(font, text.getString(), centerX, y, color);
    }
}
