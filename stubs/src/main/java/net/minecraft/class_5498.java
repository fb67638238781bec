// Stand-in for Minecraft's Perspective (Yarn net.minecraft.client.option.Perspective).
package net.minecraft;

public enum class_5498 {
    field_26664,
    field_26665,
    field_26666;

    public boolean method_31034() {
        return this == field_26664;
    }
}
