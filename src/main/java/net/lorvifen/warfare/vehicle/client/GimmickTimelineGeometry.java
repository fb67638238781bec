/*
 * Maps timeline ticks to horizontal pixels and back, shape names to lane rows, and pointer heights
 * to lanes. Every mapping uses one span derived from the duration, so drawing and drops agree.
 */
package net.lorvifen.warfare.vehicle.client;

/** Shared tick-to-pixel mapping for timeline bins, lanes and pointer drops. */
public final class GimmickTimelineGeometry {
    public static final int X = 94;
    public static final int WIDTH = 576;
    public static final int RULER_Y = 444;
    public static final int ROW_Y = 456;
    public static final int ROW_HEIGHT = 9;

    private GimmickTimelineGeometry() {
    }

    public static int span(int duration) {
        // Rounds the duration up to a multiple of 20 and clamps it to 100..72000, so 130 ticks
        // gives 140.
        return Math.min(72_000, Math.max(100, (duration + 19) / 20 * 20));
    }

    public static int lane(String shape) {
        return switch (shape) {
            case "line" -> 1;
            case "area" -> 2;
            case "support" -> 3;
            case "fire" -> 4;
            case "npc" -> 5;
            default -> 0;
        };
    }

    public static int timeX(int tick, int duration) {
        return X + (int) Math.round(tick / (double) span(duration) * WIDTH);
    }

    public static int tickAt(double x, int duration) {
        // Clamps x to the bar first, so drops past either end land on tick 0 or the full span.
        return (int) Math.round(Math.max(0, Math.min(WIDTH, x - X)) / WIDTH * span(duration));
    }

    public static int laneAt(double y) {
        int lane = (int) Math.floor((y - ROW_Y) / (double) ROW_HEIGHT);
        // Heights outside the six lane rows return -1.
        return lane >= 0 && lane < 6 ? lane : -1;
    }

    public static boolean activated(double sx, double sy, double x, double y) {
        // A drag counts only after moving 4 pixels, compared as squared distance.
        return (x - sx) * (x - sx) + (y - sy) * (y - sy) >= 4.0 * 4.0;
    }
}
