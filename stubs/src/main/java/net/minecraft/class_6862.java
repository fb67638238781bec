// Stand-in for Minecraft's TagKey (Yarn net.minecraft.registry.tag.TagKey): a named set of registry values;
// membership is filled by the holder class that declares the tag.
package net.minecraft;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class class_6862<T> {
    private final class_2960 registry;
    private final class_2960 id;
    private final Set<T> members = new CopyOnWriteArraySet<>();

    private class_6862(class_2960 registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry.method_29177(), id);
    }

    public class_2960 id() {
        return id;
    }

    /** Adds a value to the tag. */
    @SafeVarargs
    public final class_6862<T> add(T... values) {
        Collections.addAll(members, values);
        return this;
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry + " / " + id + "]";
    }
}
