// Stand-in for Minecraft's PersistentStateManager (Yarn net.minecraft.world.PersistentStateManager): saved data by
// name, loaded from and saved to <directory>/<name>.dat.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Map<String, class_18> loaded = new LinkedHashMap<>();
    private final Path directory;
    private final class_7225.class_7874 registries;

    public class_26(Path directory, class_7225.class_7874 registries) {
        this.directory = directory;
        this.registries = registries;
    }

    private Path file(String id) {
        return directory.resolve(id + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends class_18> T method_17924(class_18.class_8645 type, String id) {
        T state = method_20786(type, id);
        if (state == null) {
            state = (T) type.constructor().get();
            method_123(id, state);
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends class_18> T method_20786(class_18.class_8645 type, String id) {
        class_18 state = loaded.get(id);
        if (state == null && !loaded.containsKey(id)) {
            state = readFromFile(type, id);
            loaded.put(id, state);
        }
        return (T) state;
    }

    private class_18 readFromFile(class_18.class_8645 type, String id) {
        Path file = file(id);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // Reads only gzip data and applies no data fixing; Minecraft's manager also accepts
        // uncompressed files and upgrades old data versions before deserializing.
        try {
            class_2487 root = class_2507.method_30613(file);
            return type.deserializer().apply(root.method_10562("data"), registries);
        } catch (IOException | RuntimeException failure) {
            System.err.println("Error loading saved data: " + id + ": " + failure);
            return null;
        }
    }

    public synchronized void method_123(String id, class_18 state) {
        loaded.put(id, state);
    }

    /** PersistentStateManager.save: writes every dirty state. */
    public synchronized void method_125() {
        for (Map.Entry<String, class_18> entry : loaded.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().method_17919(file(entry.getKey()), registries);
            }
        }
    }

    public Path directory() {
        return directory;
    }
}
