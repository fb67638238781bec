// Stand-in for Minecraft's Text (Yarn net.minecraft.text.Text): a chat component.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

public interface class_2561 extends Message, class_5348 {
    /** The resolved plain text of this component and its siblings. */
    @Override
    String getString();

    List<class_2561> method_10855();

    /** Text.asOrderedText. */
    default class_5481 method_30937() {
        return class_5481.of(getString());
    }

    class_5250 method_27661();

    static class_5250 method_43470(String string) {
        return class_5250.literal(string);
    }

    static class_5250 method_43471(String key) {
        return class_5250.translatable(key, new Object[0], null);
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.translatable(key, args, null);
    }

    static class_5250 method_48322(String key, String fallback) {
        return class_5250.translatable(key, new Object[0], fallback);
    }

    static class_5250 method_43473() {
        return class_5250.literal("");
    }
}
