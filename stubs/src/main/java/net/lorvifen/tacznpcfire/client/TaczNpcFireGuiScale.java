// Stand-in for the maker's TaczNpcFireGuiScale: fits a fixed-size editor into the window without upscaling.
package net.lorvifen.tacznpcfire.client;

public class TaczNpcFireGuiScale {
    private static final double[] STEPS = {1.0, 0.875, 0.75, 0.625, 0.5};

    private TaczNpcFireGuiScale() {
    }

    /** The largest step (never above 1) at which the reference size fits the screen. */
    public static double renderScale(int screenWidth, int screenHeight, int referenceWidth, int referenceHeight) {
        for (double step : STEPS) {
            if (referenceWidth * step <= screenWidth && referenceHeight * step <= screenHeight) return step;
        }
        return STEPS[STEPS.length - 1];
    }

    /** The editor's virtual width at this scale, at least the reference width. */
    public static int editorWidth(int screenWidth, double scale, int referenceWidth) {
        return Math.max(referenceWidth, (int) Math.floor(screenWidth / scale));
    }

    public static int editorHeight(int screenHeight, double scale, int referenceHeight) {
        return Math.max(referenceHeight, (int) Math.floor(screenHeight / scale));
    }
}
