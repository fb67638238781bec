// Stand-in for Minecraft's ModelTransformationMode (Yarn net.minecraft.client.render.model.json.ModelTransformationMode).
package net.minecraft;

public enum class_811 {
    field_4315,
    field_4321,
    field_4322
}
