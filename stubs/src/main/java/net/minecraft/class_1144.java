// Stand-in for Minecraft's SoundManager (Yarn net.minecraft.client.sound.SoundManager): keeps the set of playing
// sounds, makes no noise.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_1144 {
    private final Set<class_1113> playing = new LinkedHashSet<>();

    public void method_4873(class_1113 sound) {
        playing.add(sound);
    }

    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    public boolean method_4877(class_1113 sound) {
        return playing.contains(sound);
    }

    public Set<class_1113> playing() {
        return playing;
    }
}
