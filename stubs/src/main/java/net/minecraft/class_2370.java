// Stand-in for Minecraft's SimpleRegistry (Yarn net.minecraft.registry.SimpleRegistry): insertion-ordered registry.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class class_2370<T> implements class_2378<T> {
    private final class_2960 registryId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();
    private final List<T> byRawId = new ArrayList<>();

    public class_2370(class_2960 registryId) {
        this.registryId = registryId;
    }

    @Override
    public synchronized T add(class_2960 id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + registryId);
        }
        if (idOf.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + registryId);
        }
        byId.put(id, value);
        idOf.put(value, id);
        byRawId.add(value);
        return value;
    }

    @Override
    public class_2960 registryId() {
        return registryId;
    }

    @Override
    public synchronized class_2960 method_10221(T value) {
        return idOf.get(value);
    }

    @Override
    public synchronized T method_10223(class_2960 id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized Set<class_2960> method_10235() {
        // Returns a snapshot copy, unlike the game's getIds, which is an unmodifiable live view;
        // the stream and iterator below likewise walk copies that miss later additions.
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized int method_10206(T value) {
        return byRawId.indexOf(value);
    }

    @Override
    public synchronized T method_10200(int rawId) {
        return rawId >= 0 && rawId < byRawId.size() ? byRawId.get(rawId) : null;
    }

    @Override
    public synchronized Stream<T> method_10220() {
        return new ArrayList<>(byRawId).stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byRawId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + registryId + "]";
    }
}
