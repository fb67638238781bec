// Stand-in for Minecraft's OrderedText (Yarn net.minecraft.text.OrderedText): one laid-out line of text.
package net.minecraft;

public interface class_5481 {
    /** The characters of this line. */
    String text();

    static class_5481 of(String text) {
        return () -> text;
    }
}
