package net.lorvifen.warfare.vehicle.tactical;

import java.util.Locale;

/** Immutable cooldown state. {@code until} is the tick at which the cooldown ends. */
public record TacticalCooldownState(String group, long until, int duration) {
    public static final int MAX_TICKS = 72_000;

    public TacticalCooldownState {
        // The group must be 1 to 64 characters: lowercase letters, digits, '_' or '-', and it
        // cannot start with '_' or '-'. The duration is capped at 72000 ticks.
        if (!group.matches("[a-z0-9][a-z0-9_-]{0,63}") || until < 0 || duration < 1
                || duration > MAX_TICKS) throw new IllegalArgumentException("Invalid tactical cooldown");
    }

    /** Remaining ticks, clamped to the range from zero to {@code duration}. */
    public int remaining(long now) {
        // Example: until 100, duration 40, now 50 gives 40, not 50.
        return (int) Math.max(0L, Math.min(duration, until - now));
    }

    public static String time(int ticks) {
        // Rounds up to whole seconds: 21 ticks gives "0:02", 0 gives "0:00".
        int seconds = (ticks + 19) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
