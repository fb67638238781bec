// Stand-in for Minecraft's EntityRenderer (Yarn net.minecraft.client.render.entity.EntityRenderer): no drawing.
package net.minecraft;

public class class_897<T extends class_1297> {
}
