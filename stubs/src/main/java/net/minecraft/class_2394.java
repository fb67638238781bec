// Stand-in for Minecraft's ParticleEffect (Yarn net.minecraft.particle.ParticleEffect): particles are not drawn.
package net.minecraft;

public interface class_2394 {
}
