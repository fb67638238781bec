// Stand-in for Minecraft's Heightmap (Yarn net.minecraft.world.Heightmap): kinds of column height queries.
package net.minecraft;

public class class_2902 {
    /** Heightmap.Type. */
    public enum class_2903 {
        field_13203
    }
}
