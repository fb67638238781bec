/*
 * Holds the visible tick window of a timeline, span ticks starting at offset, and converts between
 * ticks and screen x. The span stays 0 until `fit` runs or the first `span(duration)` call fits it
 * lazily, which is why every conversion reads it through `span(duration)`. Ticks are confined to
 * 0..72000.
 */
package net.lorvifen.warfare.vehicle.client;

public final class GimmickTimelineView {

    private int span;
    private int offset;

    public void fit(int duration) {
        // Shows the whole duration, clamped to between 100 and 72000 ticks, and returns to the
        // start.
        span = Math.max(100, Math.min(72000, duration));
        offset = 0;
    }

    public int span(int duration) {
        if (span == 0) {
            fit(duration);
        }
        return span;
    }

    public int offset() {
        return offset;
    }

    public double x(int tick, int left, int width, int duration) {
        return left + (double) (tick - offset) * width / span(duration);
    }

    public int tick(double x, int left, int width, int duration) {
        return Math.max(0, Math.min(72000,
                (int) Math.round(offset + (x - left)
                        * span(duration) / Math.max(1, width))));
    }

    public void zoom(boolean in, int anchor, int duration) {
        int old = span(duration);
        // The fraction keeps the anchor at the same relative screen position: span 200, offset 100
        // and anchor 150 give 0.25, so zooming in to a span of 100 sets the offset to 125.
        double fraction = Math.max(0,
                Math.min(1, (double) (anchor - offset) / old));
        span = Math.max(20, Math.min(72000,
                (int) Math.round(old * (in ? 0.5 : 2))));
        offset = (int) Math.round(anchor - fraction * span);
        clamp();
    }

    public void pan(double amount, int duration) {
        offset += (int) Math.round(amount * span(duration));
        clamp();
    }

    private void clamp() {
        // The offset cannot go negative or move the window's end past tick 72000.
        offset = Math.max(0, Math.min(72000 - span, offset));
    }

    public boolean visible(int tick, int duration) {
        return tick >= offset && tick <= offset + span(duration);
    }

    public int interval(int duration, int width) {
        // Aims for one label every 85 pixels and picks the largest 1, 2, 5 or 10 times a power of
        // ten that does not exceed the ticks per label. For example, a span of 1000 over 850
        // pixels gives a target of 100 and a step of 100.
        double target = (double) span(duration)
                / Math.max(2, width / 85);
        int power = 1;
        while (power * 10 < target) {
            power *= 10;
        }
        int step = power;
        for (int n : new int[] { 1, 2, 5, 10 }) {
            if (power * n <= target) {
                step = power * n;
            }
        }
        return Math.max(1, step);
    }
}
