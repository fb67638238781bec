package net.lorvifen.warfare.vehicle.tactical;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixel work for the tactical gauge atlas, decoupled from rendering. The 40x36 ARGB atlas holds
 * the horizontal art (38x2) at its top left and the vertical art (4x33) at x 0, y 3.
 */
public final class TacticalGaugePixels {
    public static final int ATLAS_WIDTH = 40, ATLAS_HEIGHT = 36;
    public static final int VERTICAL_TOP = 3;
    /** One run of equal pixels on a single row, relative to the gauge rectangle. */
    public record Span(int x, int y, int width, int color) {}

    private TacticalGaugePixels() {}

    /** Multiplies every pixel's RGB by the tint's RGB and keeps the art's alpha. */
    public static int[] tint(int[] art, int color) {
        int[] tinted = new int[ATLAS_WIDTH * ATLAS_HEIGHT];
        int red = color >> 16 & 255, green = color >> 8 & 255, blue = color & 255;
        for (int i = 0; i < tinted.length && i < art.length; i++) {
            int pixel = art[i];
            tinted[i] = (pixel & 0xFF000000)
                    | ((pixel >> 16 & 255) * red / 255) << 16
                    | ((pixel >> 8 & 255) * green / 255) << 8
                    | (pixel & 255) * blue / 255;
        }
        return tinted;
    }

    /**
     * The filled part of the gauge as row runs. The horizontal gauge fills each half from the
     * centre outwards; the vertical one keeps its top and bottom caps and fills from the bottom.
     * Transparent pixels are skipped.
     */
    public static List<Span> compose(boolean horizontal, double progress, int[] pixels) {
        List<Span> spans = new ArrayList<>();
        if (horizontal) {
            int half = TacticalGaugeLayout.WIDTH / 2, fill = TacticalGaugeLayout.halfFill(progress);
            for (int y = 0; y < TacticalGaugeLayout.HEIGHT; y++)
                row(spans, pixels, y, y, half - fill, half + fill);
        } else {
            int height = TacticalGaugeLayout.VERTICAL_HEIGHT;
            int firstFilled = height - 1 - TacticalGaugeLayout.verticalFill(progress);
            for (int y = 0; y < height; y++) {
                if (y != 0 && y != height - 1 && y < firstFilled) continue;
                row(spans, pixels, VERTICAL_TOP + y, y, 0, TacticalGaugeLayout.VERTICAL_WIDTH);
            }
        }
        return spans;
    }

    private static void row(List<Span> spans, int[] pixels, int atlasY, int y, int from, int to) {
        int start = from;
        while (start < to) {
            int color = pixels[atlasY * ATLAS_WIDTH + start];
            int end = start + 1;
            while (end < to && pixels[atlasY * ATLAS_WIDTH + end] == color) end++;
            if ((color >>> 24) != 0) spans.add(new Span(start, y, end - start, color));
            start = end;
        }
    }
}
