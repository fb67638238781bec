// Stand-in for Minecraft's ParticleTypes (Yarn net.minecraft.particle.ParticleTypes).
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11221 = new class_2400("minecraft:explosion_emitter");

    private class_2398() {
    }
}
