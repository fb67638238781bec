/*
 * An immutable HUD style made of a bar orientation and two opaque ARGB colors, converted to and
 * from a small JSON object with #RRGGBB color strings. The constructor validates the orientation,
 * forces full alpha and caches the encoded JSON string that json returns. decode rejects unknown
 * field names and any value that is not a short string. Missing fields take the defaults.
 */
package net.lorvifen.warfare.vehicle.tactical;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Compact per-item HUD style, encoded as a small JSON object. */
public final class TacticalHudStyle {
    public static final String HORIZONTAL = "horizontal", VERTICAL = "vertical";
    /** Default guide color. */
    public static final int DEFAULT_GUIDE = 0xFF68D0DE;
    /** Default gauge color. */
    public static final int DEFAULT_BAR = 0xFF21AA41;
    /**
     * The shared instance returned by defaults, and by decode for an empty object: vertical bars
     * with both default colors.
     */
    private static final TacticalHudStyle DEFAULT =
            new TacticalHudStyle(VERTICAL, DEFAULT_GUIDE, DEFAULT_BAR);
    private final String barStyle, json; private final int guideColor, barColor;

    public TacticalHudStyle(String barStyle, int guideColor, int barColor) {
        if (!HORIZONTAL.equals(barStyle) && !VERTICAL.equals(barStyle))
            throw new IllegalArgumentException("bar_style must be horizontal or vertical");
        // OR-ing in 0xff000000 makes every stored color opaque whatever alpha is passed, so
        // 0x68D0DE becomes 0xFF68D0DE and equal RGB values compare equal.
        this.barStyle = barStyle; this.guideColor = 0xff000000 | guideColor;
        // json is computed last because encode reads the fields already set on this instance.
        this.barColor = 0xff000000 | barColor; this.json = encode(this).toString();
    }

    public static TacticalHudStyle defaults() { return DEFAULT; }

    public String barStyle() { return barStyle; }
    public int guideColor() { return guideColor; }
    public int barColor() { return barColor; }
    public String json() { return json; }
    /**
     * Each with method builds a new instance, so a style never changes in place and its cached
     * json stays consistent.
     */
    public TacticalHudStyle withBarStyle(String style) { return new TacticalHudStyle(style, guideColor, barColor); }
    public TacticalHudStyle withGuideColor(int color) { return new TacticalHudStyle(barStyle, color, barColor); }
    public TacticalHudStyle withBarColor(int color) { return new TacticalHudStyle(barStyle, guideColor, color); }

    /**
     * Drops alpha and prints six upper-case hex digits, so 0xFF21AA41 gives #21AA41.
     */
    public static String hex(int color) { return String.format(Locale.ROOT, "#%06X", color & 0xffffff); }
    public static int color(String value) {
        // Only # followed by exactly six hex digits of either case is accepted, and the result
        // gets full alpha.
        if (value == null || !value.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("HUD colors must be #RRGGBB");
        return 0xff000000 | Integer.parseInt(value.substring(1), 16);
    }
    public static TacticalHudStyle decode(JsonObject root) {
        // Any key other than the three known ones throws instead of being ignored.
        for (String key : root.keySet()) if (!Set.of("bar_style","guide_color","bar_color").contains(key))
            throw new IllegalArgumentException("Unknown HUD field: " + key);
        // An empty object returns the shared default; otherwise each missing field falls back on
        // its own, so {"bar_style":"horizontal"} gives horizontal bars with both default colors.
        return root.size() == 0 ? defaults() : new TacticalHudStyle(text(root,"bar_style",VERTICAL),
                color(text(root,"guide_color",hex(DEFAULT_GUIDE))), color(text(root,"bar_color",hex(DEFAULT_BAR))));
    }
    private static String text(JsonObject root, String key, String fallback) {
        if (!root.has(key)) return fallback; JsonElement e = root.get(key);
        // Values must be strings of at most 16 characters; numbers, booleans, nulls and nested
        // values all throw.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || e.getAsString().length() > 16)
            throw new IllegalArgumentException("Invalid HUD field: " + key);
        return e.getAsString();
    }
    public static JsonObject encode(TacticalHudStyle style) {
        JsonObject root = new JsonObject();
        root.addProperty("bar_style", style.barStyle); root.addProperty("guide_color", hex(style.guideColor));
        root.addProperty("bar_color", hex(style.barColor)); return root;
    }
    /**
     * Equality ignores the cached json, which is derived from the same three fields.
     */
    @Override public boolean equals(Object o) { return o instanceof TacticalHudStyle s && barStyle.equals(s.barStyle)
            && guideColor == s.guideColor && barColor == s.barColor; }
    @Override public int hashCode() { return Objects.hash(barStyle, guideColor, barColor); }
}
