// Stand-in for the maker's DwConfigPanel: the content of an add-on settings screen.
package net.lorvifen.warfare.api.client;

import net.lorvifen.tacznpcfire.client.ServerAiConfigPanel;
import net.minecraft.class_327;
import net.minecraft.class_332;

public interface DwConfigPanel {
    /** True when the panel's state changed and its widgets must be rebuilt. */
    boolean refresh();

    void build(int x, int y, int width, ServerAiConfigPanel.Buttons buttons, Runnable rebuild);

    void render(class_332 graphics, class_327 font, int x, int y, int width);

    String status();

    void save();

    int contentHeight();

    default boolean hasApplyButton() {
        return true;
    }
}
