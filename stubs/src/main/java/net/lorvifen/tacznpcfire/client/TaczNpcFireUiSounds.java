// Stand-in for the maker's TaczNpcFireUiSounds: UI click/open cues (sounds do nothing in the stand-in game).
package net.lorvifen.tacznpcfire.client;

import net.minecraft.class_1144;

public class TaczNpcFireUiSounds {
    public enum Cue {
        BUTTON,
        OPEN
    }

    private TaczNpcFireUiSounds() {
    }

    public static void play(class_1144 soundManager, Cue cue) {
    }

    public static void playOpen() {
    }
}
