// Stand-in for Minecraft's SoundManager (Yarn net.minecraft.client.sound.SoundManager): keeps the set of playing
// sounds and a list of those started, makes no noise.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class class_1144 {
    private final Set<class_1113> playing = new LinkedHashSet<>();
    private final List<String> played = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        playing.add(sound);
        played.add(sound instanceof class_1109 positioned ? String.format(Locale.ROOT, "%s on the client volume %.2f pitch %.2f",
                sound.method_4775(), positioned.volume(), positioned.pitch()) : sound.method_4775() + " on the client");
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

    /** The sounds started since the last call. */
    public List<String> takePlayedSounds() {
        List<String> taken = List.copyOf(played);
        played.clear();
        return taken;
    }
}
