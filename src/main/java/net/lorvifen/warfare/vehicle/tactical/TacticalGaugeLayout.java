/*
 * Computes where the tactical gauge sits on screen and how many pixels of it are filled, without
 * drawing anything. progress clamps a fraction to the range 0 to 1 and maps NaN and infinities to
 * 0. The fill methods then round that fraction to whole pixels.
 */
package net.lorvifen.warfare.vehicle.tactical;

/** Pure geometry and fill quantization for the tactical gauge, decoupled from rendering. */
public final class TacticalGaugeLayout {
    public static final int WIDTH = 38, HEIGHT = 2;
    public static final int VERTICAL_WIDTH = 4, VERTICAL_HEIGHT = 33;
    public record Rect(int x, int y, int width, int height) {}

    private TacticalGaugeLayout() {}

    private static double progress(double value) {
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
    }

    /** Filled length of each half of the horizontal gauge, from 0 to 19. */
    public static int halfFill(double value) { return (int) Math.round(19 * progress(value)); }

    /** Filled length of the vertical gauge, from 0 to 31. */
    public static int verticalFill(double value) { return (int) Math.round(31 * progress(value)); }

    /**
     * Horizontal bars are centred 15 pixels below the middle of the screen. Vertical bars sit at
     * 73%, 87% or 34% of the width for tablet, right arm or neither, with tablet checked first.
     * For example, width 400 with rightArm gives round(348) = 348, which is inside the 4 to 392
     * clamp.
     */
    public static Rect place(TacticalHudStyle style, int width, int height, boolean tablet, boolean rightArm) {
        if (style.barStyle().equals(TacticalHudStyle.HORIZONTAL))
            return new Rect(Math.max(4, width / 2 - WIDTH / 2), Math.min(height - 4, height / 2 + 15), WIDTH, HEIGHT);
        double x = tablet ? .73 : rightArm ? .87 : .34;
        int screenX = Math.max(4, Math.min(width - VERTICAL_WIDTH * 2, (int) Math.round(width * x)));
        int screenY = Math.max(4, Math.min(height - VERTICAL_HEIGHT - 50,
                (int) Math.round(height * .76) - 16));
        return new Rect(screenX, screenY, VERTICAL_WIDTH, VERTICAL_HEIGHT);
    }

    /**
     * Charging frames use the style's bar color; every other mode keeps the frame's own color.
     */
    public static int color(TacticalHudModel.Frame frame, TacticalHudStyle style) {
        return frame.mode() == TacticalHudModel.CHARGING ? style.barColor() : frame.color();
    }
}
