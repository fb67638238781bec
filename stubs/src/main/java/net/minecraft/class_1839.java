// Stand-in for Minecraft's UseAction (Yarn net.minecraft.util.UseAction).
package net.minecraft;

public enum class_1839 {
    field_8952
}
