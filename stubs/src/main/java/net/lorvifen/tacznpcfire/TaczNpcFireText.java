// Stand-in for the maker's TaczNpcFireText: text component helpers.
package net.lorvifen.tacznpcfire;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public class TaczNpcFireText {
    private TaczNpcFireText() {
    }

    public static class_5250 translatable(String key, Object... args) {
        return class_2561.method_43469(key, args);
    }

    public static class_5250 literal(String text) {
        return class_2561.method_43470(text);
    }

    public static class_5250 greenTranslatable(String key, Object... args) {
        return translatable(key, args).method_27692(class_124.field_1060);
    }
}
