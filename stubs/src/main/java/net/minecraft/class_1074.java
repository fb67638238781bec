// Stand-in for Minecraft's I18n (Yarn net.minecraft.client.resource.language.I18n): client-side translation.
package net.minecraft;

import java.util.IllegalFormatException;

public final class class_1074 {
    private class_1074() {
    }

    public static String method_4662(String key, Object... args) {
        String pattern = class_2477.method_10517().method_4679(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException bad) {
            return "Format error: " + pattern;
        }
    }

    public static boolean method_4663(String key) {
        return class_2477.method_10517().method_4678(key);
    }
}
