// Stand-in for Minecraft's GuiNavigationPath (Yarn net.minecraft.client.gui.navigation.GuiNavigationPath): the
// element keyboard navigation moves focus to.
package net.minecraft;

public interface class_8016 {
    class_364 leaf();

    default void setFocused(boolean focused) {
        leaf().method_25365(focused);
    }

    static class_8016 of(class_364 leaf) {
        return () -> leaf;
    }
}
