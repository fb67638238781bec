// Stand-in for Minecraft's DefaultedRegistry (Yarn net.minecraft.registry.DefaultedRegistry): unknown ids give the default entry.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
    class_2960 method_10137();
}
