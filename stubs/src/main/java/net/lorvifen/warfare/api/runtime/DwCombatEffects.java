// Stand-in for the maker's DwCombatEffects: the cue a weapon gives while it prepares to fire (cosmetic only).
package net.lorvifen.warfare.api.runtime;

import net.minecraft.class_1297;
import net.minecraft.class_243;

public class DwCombatEffects {
    private DwCombatEffects() {
    }

    /** Particles and sounds do nothing in the stand-in game. */
    public static void preparationCue(class_1297 source, class_243 at, boolean visual, boolean sound) {
    }
}
