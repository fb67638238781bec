/*
 * Formats editor coordinates to one decimal and ticks as seconds, and parses coordinate text back,
 * keeping full precision for fields the user left untouched.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.Locale;

/** Locale-invariant fixed-decimal formatting for the map editor inputs. */
public final class GimmickEditorNumbers {
    private GimmickEditorNumbers() {
    }

    public static String coordinate(double value) {
        return String.format(Locale.ROOT, "%.1f", Math.abs(value) < 0.05 ? 0.0 : value);
    }

    public static String seconds(double ticks) {
        return String.format(Locale.ROOT, "%.2f", ticks / 20.0);
    }

    public static double coordinateValue(String text, double original) {
        // Text equal to the formatted original returns the original, so 3.14159 shown as 3.1 is
        // not saved back as 3.1.
        if (text.equals(coordinate(original))) return original;
        double value = Double.parseDouble(text);
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid coordinate");
        return value;
    }
}
