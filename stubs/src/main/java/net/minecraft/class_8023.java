// Stand-in for Minecraft's GuiNavigation (Yarn net.minecraft.client.gui.navigation.GuiNavigation): tab or arrow.
package net.minecraft;

public interface class_8023 {
    /** Whether focus moves forward. */
    boolean forward();

    /** GuiNavigation.Arrow. */
    record class_8024(class_8028 direction) implements class_8023 {
        @Override
        public boolean forward() {
            return direction.forward();
        }
    }

    /** GuiNavigation.Tab. */
    record class_8026(boolean forward) implements class_8023 {
    }
}
