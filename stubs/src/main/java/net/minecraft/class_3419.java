// Stand-in for Minecraft's SoundCategory (Yarn net.minecraft.sound.SoundCategory).
package net.minecraft;

/**
 * Only two of the game's sound categories.
 */
public enum class_3419 {
    field_15245("block"),
    field_15248("player");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    public String method_14840() {
        return name;
    }
}
