// Stand-in for the maker's DwClientText: client-side translation of language keys.
package net.lorvifen.warfare.api.client;

import net.minecraft.class_1074;

public class DwClientText {
    private DwClientText() {
    }

    public static String translate(String key, Object... args) {
        return class_1074.method_4662(key, args);
    }
}
