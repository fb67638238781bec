// Stand-in for Minecraft's RegistryEntry (Yarn net.minecraft.registry.entry.RegistryEntry): a holder of a registered value.
package net.minecraft;

public interface class_6880<T> {
    /** RegistryEntry.value (record component name). */
    T comp_349();

    /** Stand-in for RegistryEntry.Reference: a holder bound to a registered value. */
    final class class_6883<T> implements class_6880<T> {
        private final T value;

        public class_6883(T value) {
            this.value = value;
        }

        /** Wraps a value as a direct holder. */
        public static <T> class_6883<T> of(T value) {
            return new class_6883<>(value);
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + value + "}";
        }
    }
}
