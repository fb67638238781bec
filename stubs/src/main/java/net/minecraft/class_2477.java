// Stand-in for Minecraft's Language (Yarn net.minecraft.util.Language): translation key -> text map; the game
// fills it from the language file, missing keys translate to themselves.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2477 {
    private static final class_2477 INSTANCE = new class_2477();

    private final Map<String, String> translations = new ConcurrentHashMap<>();

    public static class_2477 method_10517() {
        return INSTANCE;
    }

    /** Language.get(key, fallback). */
    public String method_48307(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public String method_4679(String key) {
        return method_48307(key, key);
    }

    public boolean method_4678(String key) {
        return translations.containsKey(key);
    }

    /** Adds or replaces translations (called by whoever loads the language files). */
    public void putAll(Map<String, String> entries) {
        translations.putAll(entries);
    }
}
