// Stand-in for the maker's ModList: which mod ids are loaded (asks Fabric Loader when present).
package net.lorvifen.warfare.fabric.platform;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> extra = ConcurrentHashMap.newKeySet();

    private ModList() {
        for (String id : System.getProperty("lorvifen.loadedMods", "").split(",")) {
            if (!id.isBlank()) extra.add(id.trim());
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Lets a launcher mark a mod as loaded when no Fabric Loader stand-in knows it. */
    public void markLoaded(String modId) {
        extra.add(modId);
    }

    public boolean isLoaded(String modId) {
        if (modId == null) return false;
        if (extra.contains(modId)) return true;
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Method isModLoaded = loader.getMethod("isModLoaded", String.class);
            return (Boolean) isModLoaded.invoke(instance, modId);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            return false;
        }
    }
}
