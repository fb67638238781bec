// Stand-in for Mojang blaze3d's RenderSystem: blending does nothing; the shader colour is kept so it reads back.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static boolean blend;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    /** The current shader colour (a copy, as the caller may keep it across changes). */
    public static float[] getShaderColor() {
        synchronized (SHADER_COLOR) {
            return SHADER_COLOR.clone();
        }
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        synchronized (SHADER_COLOR) {
            SHADER_COLOR[0] = red;
            SHADER_COLOR[1] = green;
            SHADER_COLOR[2] = blue;
            SHADER_COLOR[3] = alpha;
        }
    }
}
