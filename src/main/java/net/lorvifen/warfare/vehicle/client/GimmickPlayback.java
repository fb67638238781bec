/*
 * Advances a preview tick from wall-clock nanoseconds at 20 ticks per second times a selectable
 * speed, and stops at a caller-supplied end tick. The caller is expected to call update every
 * frame; play, pause, seek, rewind and cycleSpeed change the state between frames.
 */
package net.lorvifen.warfare.vehicle.client;

/** Editor preview clock. */
public final class GimmickPlayback {
    private static final double[] SPEEDS = {0.5, 1.0, 2.0, 4.0};

    private double tick;
    private int speedIndex = 1;
    private boolean playing;
    /**
     * A value of -1 means there is no reference time yet, so the next update only records the time
     * and does not advance.
     */
    private long updated = -1;

    public double tick() { return tick; }
    public double speed() { return SPEEDS[speedIndex]; }
    public boolean playing() { return playing; }

    public void update(long nowNanos, boolean allowed, int endTick) {
        if (updated >= 0 && playing && allowed) {
            // Frame gaps are capped at a quarter second, so a stall cannot skip far ahead. A 50 ms
            // frame at 2x speed adds 0.05*20*2 = 2 ticks.
            tick += Math.max(0, Math.min(0.25, (nowNanos - updated) / 1_000_000_000.0)) * 20.0 * speed();
        }
        updated = nowNanos;
        // This clamp runs even while paused, so shortening the document pulls the tick back to the
        // new end; a negative end is treated as 0.
        tick = Math.min(Math.max(0, endTick), tick);
        if (tick >= endTick) {
            playing = false;
        }
    }

    /**
     * Playing from the end restarts at 0, and an end tick of 0 or less leaves the clock stopped.
     */
    public void play(long nowNanos, int endTick) {
        if (tick >= endTick) {
            tick = 0;
        }
        updated = nowNanos;
        playing = endTick > 0;
    }

    public void pause() {
        playing = false;
        updated = -1;
    }

    public void seek(double requestedTick, int endTick) {
        tick = Math.max(0, Math.min(endTick, requestedTick));
        pause();
    }

    /**
     * Using the largest int as the end makes only the lower bound of 0 apply.
     */
    public void rewind() {
        seek(0, Integer.MAX_VALUE);
    }

    public void cycleSpeed() {
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        // Clearing the timestamp keeps the new speed from being applied to time that passed before
        // the change.
        updated = -1;
    }
}
