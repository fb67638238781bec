// Stand-in for Minecraft's PositionedSoundInstance (Yarn net.minecraft.client.sound.PositionedSoundInstance).
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_2960 id;
    private final float volume;
    private final float pitch;

    /**
     * Only the id, volume and pitch are kept, while Minecraft's PositionedSoundInstance also
     * stores the category, position, repeat flag, delay and attenuation.
     */
    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random,
                      boolean repeat, int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z,
                      boolean relative) {
        this.id = id;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }

    public float volume() {
        return volume;
    }

    public float pitch() {
        return pitch;
    }
}
