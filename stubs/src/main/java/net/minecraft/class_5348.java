// Stand-in for Minecraft's StringVisitable (Yarn net.minecraft.text.StringVisitable): text that can be read as a string.
package net.minecraft;

public interface class_5348 {
    String getString();

    static class_5348 method_29430(String string) {
        return () -> string;
    }
}
