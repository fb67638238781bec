// Stand-in for the maker's DwVehicleServices: registered vehicle providers, by mod id.
package net.lorvifen.warfare.api.vehicle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;

public class DwVehicleServices {
    private static final Map<String, DwVehicleProvider> PROVIDERS = new ConcurrentHashMap<>();

    private DwVehicleServices() {
    }

    public static void register(String modId, DwVehicleProvider provider) {
        PROVIDERS.put(modId, provider);
    }

    public static List<DwVehicleProvider> providers() {
        return List.copyOf(PROVIDERS.values());
    }

    /** The first available provider that recognises the entity as a vehicle, or null. */
    public static DwVehicleProvider providerFor(class_1297 entity) {
        for (DwVehicleProvider provider : PROVIDERS.values()) {
            if (provider.available() && provider.isVehicle(entity)) return provider;
        }
        return null;
    }
}
