// Stand-in for Minecraft's SimpleParticleType (Yarn net.minecraft.particle.SimpleParticleType).
package net.minecraft;

public class class_2400 implements class_2394 {
    private final String id;

    /**
     * Built from an id string in this stub, where Minecraft's SimpleParticleType constructor takes
     * an always-show flag.
     */
    public class_2400(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
