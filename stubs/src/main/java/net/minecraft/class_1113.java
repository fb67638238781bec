// Stand-in for Minecraft's SoundInstance (Yarn net.minecraft.client.sound.SoundInstance): a sound to play (silent).
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    /** SoundInstance.AttenuationType. */
    enum class_1114 {
        field_5478,
        field_5476
    }
}
