// Stand-in for Minecraft's NavigationDirection (Yarn net.minecraft.client.gui.navigation.NavigationDirection).
package net.minecraft;

public enum class_8028 {
    field_41826,
    field_41827,
    field_41828,
    field_41829;

    /** Whether this direction moves forward through the elements (down or right). */
    public boolean forward() {
        return this == field_41827 || this == field_41829;
    }
}
