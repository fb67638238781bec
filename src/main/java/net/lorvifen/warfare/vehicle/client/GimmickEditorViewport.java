/*
 * Picks a scale that fits the 960x540 virtual canvas to the screen, snapping to fixed steps. It
 * then derives the canvas size that fills the screen at that scale, never below 960x540.
 */
package net.lorvifen.warfare.vehicle.client;

public final class GimmickEditorViewport {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;
    public static final int BACKGROUND = 0xFF111820;

    private GimmickEditorViewport() {
    }

    public static int width(int width, int height) {
        return Math.max(WIDTH, (int) Math.floor(width / scale(width, height)));
    }

    public static int height(int width, int height) {
        return Math.max(HEIGHT, (int) Math.floor(height / scale(width, height)));
    }

    public static double scale(int width, int height) {
        double fit = Math.min(Math.max(1, width) / (double) WIDTH, Math.max(1, height) / (double) HEIGHT);
        if (fit >= 1.0) return 1.0;
        // A screen of 800x450 gives a fit of 0.833, which selects scale 0.75 and a width of 1066.
        // Any fit below 0.5 uses 0.35.
        for (double step : new double[]{0.875, 0.75, 0.625, 0.50}) {
            if (fit >= step) return step;
        }
        return 0.35;
    }
}
