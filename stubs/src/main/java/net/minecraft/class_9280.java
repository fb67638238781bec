// Stand-in for Minecraft's CustomModelDataComponent (Yarn net.minecraft.component.type.CustomModelDataComponent).
package net.minecraft;

public record class_9280(int value) {
}
