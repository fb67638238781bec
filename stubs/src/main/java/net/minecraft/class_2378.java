// Stand-in for Minecraft's Registry (Yarn net.minecraft.registry.Registry): id <-> value table.
package net.minecraft;

import java.util.Set;
import java.util.stream.Stream;

public interface class_2378<T> extends Iterable<T> {
    class_2960 method_10221(T value);

    T method_10223(class_2960 id);

    Set<class_2960> method_10235();

    boolean method_10250(class_2960 id);

    int method_10206(T value);

    T method_10200(int rawId);

    Stream<T> method_10220();

    /** The id of this registry itself, e.g. minecraft:entity_type. */
    class_2960 registryId();

    /** Adds an entry; used by method_10230. */
    T add(class_2960 id, T value);

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.add(id, value);
        return value;
    }

    static <T> T method_10226(class_2378<? super T> registry, String id, T value) {
        @SuppressWarnings("unchecked")
        class_2378<Object> raw = (class_2378<Object>) registry;
        raw.add(class_2960.method_60654(id), value);
        return value;
    }
}
