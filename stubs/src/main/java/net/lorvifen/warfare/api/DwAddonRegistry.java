// Stand-in for the maker's DwAddonRegistry: the add-ons that registered with the core.
package net.lorvifen.warfare.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DwAddonRegistry {
    public static final int API_VERSION = 1;

    public record Descriptor(String modId, String version, int apiVersion, Set<String> capabilities) {
    }

    private static final Map<String, Descriptor> ADDONS = new LinkedHashMap<>();

    private DwAddonRegistry() {
    }

    public static synchronized void register(Descriptor descriptor) {
        if (descriptor.apiVersion() != API_VERSION) {
            throw new IllegalArgumentException("Add-on " + descriptor.modId() + " needs API " + descriptor.apiVersion()
                    + ", this core provides " + API_VERSION);
        }
        ADDONS.put(descriptor.modId(), descriptor);
    }

    public static synchronized List<Descriptor> addons() {
        return List.copyOf(ADDONS.values());
    }
}
