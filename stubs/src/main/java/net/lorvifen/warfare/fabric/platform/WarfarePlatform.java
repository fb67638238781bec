// Stand-in for the maker's WarfarePlatform: the global game event bus, deferred setup, extension points.
package net.lorvifen.warfare.fabric.platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.warfare.fabric.event.Event;
import net.lorvifen.warfare.fabric.event.ServerAboutToStartEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;

public final class WarfarePlatform {
    /** Game events; before a ServerAboutToStartEvent is delivered, pending deferred setups run. */
    public static final WarfareEventBus EVENT_BUS = new WarfareEventBus() {
        @Override
        public <E extends Event> E post(E event) {
            if (event instanceof ServerAboutToStartEvent) runDeferredSetups();
            return super.post(event);
        }
    };

    private static final Map<String, Runnable> PENDING = new LinkedHashMap<>();
    private static final Set<String> DONE = new HashSet<>();
    private static final Map<String, Object> EXTENSIONS = new ConcurrentHashMap<>();

    private WarfarePlatform() {
    }

    /** Queues the mod's common setup; it runs once, in runDeferredSetups(). */
    public static void deferSetup(String modId, Runnable setup) {
        synchronized (PENDING) {
            if (!DONE.contains(modId)) PENDING.putIfAbsent(modId, setup);
        }
    }

    /** Runs every queued setup once; the launcher calls this after all entrypoints. */
    public static void runDeferredSetups() {
        List<Runnable> work;
        synchronized (PENDING) {
            work = new ArrayList<>(PENDING.values());
            DONE.addAll(PENDING.keySet());
            PENDING.clear();
        }
        for (Runnable setup : work) setup.run();
    }

    @SuppressWarnings("unchecked")
    public static <T> T extension(String modId, Class<T> type) {
        return (T) EXTENSIONS.get(modId + "|" + type.getName());
    }

    static void putExtension(String modId, Class<?> type, Object extension) {
        EXTENSIONS.put(modId + "|" + type.getName(), extension);
    }
}
