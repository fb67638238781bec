/*
 * Turns a result state, key state and hold time into a Frame that says what the HUD shows. It also
 * turns a charging or ready Frame into faded guide dashes in world space. Both are pure functions
 * of their arguments, with no stored state.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.ArrayList;
import java.util.List;

/** Pure tactical HUD state and world-geometry model. */
public final class TacticalHudModel {
    public static final double RADIUS = 1.15, RAIL_HALF_WIDTH = .38;
    public static final int GAUGE_WIDTH = 38, GAUGE_HEIGHT = 2, CAST_TICKS = 20, ERROR_TICKS = 12;
    /**
     * The same values serve as the incoming state and as Frame.mode, with different meanings: an
     * input READY leads to a CAST flash, while an output READY means the hold is complete.
     */
    public static final int PREVIEW = 0, CHARGING = 1, READY = 2, CAST = 3, ERROR = 4, HIDDEN = 5;

    public record Frame(int mode, double progress, int color, boolean gauge, double pulse) {}
    public record Segment(double ax, double ay, double az, double bx, double by, double bz, int color) {}

    private TacticalHudModel() {}

    public static Frame frame(int state, boolean keyDown, boolean valid, double heldTicks,
                              int durationTicks, double sinceResult) {
        return frame(state, keyDown, valid, heldTicks, durationTicks, sinceResult,
                TacticalHudStyle.defaults());
    }

    public static Frame frame(int state, boolean keyDown, boolean valid, double heldTicks,
                              int durationTicks, double sinceResult, TacticalHudStyle style) {
        // Progress is held ticks over duration clamped to 0 to 1, with duration floored at 1 so
        // zero or negative durations cannot divide by zero; for example, 15 of 20 ticks gives
        // 0.75.
        double progress = Math.max(0, Math.min(1, heldTicks / Math.max(1, durationTicks)));
        // A READY result shows a green CAST flash for 20 ticks with pulse rising from 0 to 1, then
        // hides.
        if (state == READY) return sinceResult < CAST_TICKS
                ? new Frame(CAST, 1, 0xff7beea1, true,
                Math.max(0, sinceResult) / CAST_TICKS) : new Frame(HIDDEN, 0, 0, false, 1);
        // ERROR and HIDDEN results show a 12-tick red flash, then switch to the translucent
        // guide-colored preview, or stay hidden while the key is still down.
        if (state == ERROR || state == HIDDEN) return sinceResult < ERROR_TICKS
                ? new Frame(ERROR, 0, 0xffee9380, true, Math.max(0, sinceResult) / ERROR_TICKS)
                : new Frame(keyDown ? HIDDEN : PREVIEW, 0, 0x99000000
                | (style.guideColor() & 0xffffff), false, 0);
        if (state == CAST) return new Frame(keyDown ? HIDDEN : PREVIEW, 0, 0x99000000
                | (style.guideColor() & 0xffffff), false, 0);
        // An invalid target shows red, and progress and gauge appear only while the key is held.
        if (!valid) return new Frame(ERROR, keyDown ? progress : 0, 0xccee9380, keyDown, 0);
        if (keyDown) {
            // Full progress switches to READY in gold; anything less charges in the guide color.
            boolean ready = progress >= 1;
            return new Frame(ready ? READY : CHARGING, progress,
                    ready ? 0xfff3c96a : style.guideColor(), true, 0);
        }
        return new Frame(PREVIEW, 0, 0x99000000 | (style.guideColor() & 0xffffff), false, 0);
    }

    /**
     * Places up to four dashes, each 0.4 long and 0.95 apart, starting 1.6 from the target on the
     * line back toward the start. They are interpolated in 3D but spaced by horizontal distance,
     * and alpha fades from 160 by 26 per dash. A dash is dropped once its far end reaches within
     * 0.75 of the start, so a horizontal distance of 4 fits dashes ending at 2.0 and 2.95 but not
     * 3.9. A zero distance breaks before any division.
     */
    public static List<Segment> guide(double startX, double startY, double startZ, double targetX, double targetY,
                                      double targetZ, double yaw, Frame frame) {
        if (frame.mode != CHARGING && frame.mode != READY) return List.of();
        double dx = startX - targetX, dz = startZ - targetZ, dist = Math.hypot(dx, dz);
        List<Segment> result = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            double near = 1.5999999999999999 + i * .95, far = near + .4;
            if (far >= dist - .75) break;
            double n = near / dist, f = far / dist;
            add(result, targetX + dx * n, targetY + (startY - targetY) * n, targetZ + dz * n,
                    targetX + dx * f, targetY + (startY - targetY) * f, targetZ + dz * f,
                    alpha(frame.color, 160 - i * 26));
        }
        return List.copyOf(result);
    }

    private static int alpha(int color, int alpha) {
        // Replaces the color's alpha with the given value clamped to 0 to 255.
        return Math.max(0, Math.min(255, alpha)) << 24 | (color & 0xffffff);
    }

    private static void add(List<Segment> segments, double ax, double ay, double az, double bx, double by,
                            double bz, int color) {
        segments.add(new Segment(ax, ay, az, bx, by, bz, color));
    }
}
