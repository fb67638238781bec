// Stand-in for Minecraft's Formatting (Yarn net.minecraft.util.Formatting): chat colours.
package net.minecraft;

/**
 * Only six colour constants exist here, while Minecraft's Formatting also has others, such as
 * BLACK, and the style codes, such as BOLD and RESET.
 */
public enum class_124 {
    field_1063("DARK_GRAY", '8', 0x555555),
    field_1080("GRAY", '7', 0xAAAAAA),
    field_1060("GREEN", 'a', 0x55FF55),
    field_1061("RED", 'c', 0xFF5555),
    field_1054("YELLOW", 'e', 0xFFFF55),
    field_1068("WHITE", 'f', 0xFFFFFF);

    private final String name;
    private final char code;
    private final Integer colorValue;

    class_124(String name, char code, Integer colorValue) {
        this.name = name;
        this.code = code;
        this.colorValue = colorValue;
    }

    /** Formatting.getColorValue. */
    public Integer method_532() {
        return colorValue;
    }

    /** Formatting.getName. */
    public String method_537() {
        return name.toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
