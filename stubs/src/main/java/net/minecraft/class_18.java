// Stand-in for Minecraft's PersistentState (Yarn net.minecraft.world.PersistentState): saved data with a dirty flag.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    public void method_80() {
        method_78(true);
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean method_79() {
        return dirty;
    }

    /** PersistentState.save: writes {data, DataVersion} when dirty. */
    public void method_17919(Path file, class_7225.class_7874 registries) {
        if (!dirty) {
            return;
        }
        class_2487 root = new class_2487();
        root.method_10566("data", method_75(new class_2487(), registries));
        root.method_10569("DataVersion", 3955);
        try {
            class_2507.method_30614(root, file);
        } catch (IOException failure) {
            System.err.println("Could not save data " + this + ": " + failure);
        }
        method_78(false);
    }

    /**
     * PersistentState.Type: how to create and load one kind of saved data. Not generic here, so that the mod's
     * raw use compiles as written.
     */
    public static final class class_8645 {
        private final Supplier<? extends class_18> constructor;
        private final BiFunction<class_2487, class_7225.class_7874, ? extends class_18> deserializer;
        private final Object type;

        public class_8645(Supplier<? extends class_18> constructor,
                          BiFunction<class_2487, class_7225.class_7874, ? extends class_18> deserializer, Object type) {
            this.constructor = constructor;
            this.deserializer = deserializer;
            this.type = type;
        }

        public Supplier<? extends class_18> constructor() {
            return constructor;
        }

        public BiFunction<class_2487, class_7225.class_7874, ? extends class_18> deserializer() {
            return deserializer;
        }

        public Object type() {
            return type;
        }
    }
}
