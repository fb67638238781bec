// Stand-in for Minecraft's RegistryWrapper (Yarn net.minecraft.registry.RegistryWrapper): registry access handed
// to NBT writers.
package net.minecraft;

public interface class_7225<T> {
    /** RegistryWrapper.WrapperLookup. */
    interface class_7874 {
        class_7874 EMPTY = new class_7874() {
        };
    }
}
