// Stand-in for Minecraft's MovementType (Yarn net.minecraft.entity.MovementType).
package net.minecraft;

public enum class_1313 {
    field_6308,
    field_6305
}
