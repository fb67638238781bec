// Stand-in for Minecraft's EntityPose (Yarn net.minecraft.entity.EntityPose).
package net.minecraft;

public enum class_4050 {
    field_18076
}
