// Stand-in for the maker's ServerAiConfigPanel holder: the Buttons callback a settings panel builds with.
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_4185;

public class ServerAiConfigPanel {
    /** Creates a button, adds it to the host screen and returns it. */
    @FunctionalInterface
    public interface Buttons {
        class_4185 add(int x, int y, int width, String label, Runnable action);
    }

    private ServerAiConfigPanel() {
    }
}
