// Stand-in for the vehicle mod's VehicleData: holds the per-vehicle computed-data cache.
package com.atsuishio.superbwarfare.data.vehicle;

import java.util.Map;
import java.util.WeakHashMap;

public class VehicleData {
    /** Cache of computed data per vehicle. */
    public static final DataCache dataCache = new DataCache();

    private VehicleData() {
    }

    public static final class DataCache {
        private final Map<Object, Object> entries = new WeakHashMap<>();

        public synchronized Object get(Object key) {
            return entries.get(key);
        }

        public synchronized void put(Object key, Object value) {
            entries.put(key, value);
        }

        public synchronized void invalidate(Object key) {
            entries.remove(key);
        }
    }
}
