// Stand-in for Minecraft's BakedModel (Yarn net.minecraft.client.render.model.BakedModel).
package net.minecraft;

public interface class_1087 {
    default class_809 method_4709() {
        return class_809.field_4301;
    }
}
