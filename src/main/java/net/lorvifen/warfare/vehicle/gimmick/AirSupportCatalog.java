/*
 * Fixed list of which aircraft may drop which payloads, with checks on id format and pairings; ids
 * without a namespace can be given the superbwarfare one.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.util.List;
import java.util.Map;

public final class AirSupportCatalog {
    // Aircraft id to the payload ids it may drop
    private static final Map<String, List<String>> PAIRS = Map.of(
            "superbwarfare:a_10a", List.of("superbwarfare:mk_82", "superbwarfare:mk_84"),
            "superbwarfare:ju_87", List.of("superbwarfare:sc_250", "superbwarfare:sc_50"),
            "superbwarfare:kv_16", List.of("superbwarfare:mortar_shell"),
            "ashvehicle:b-2", List.of("ashvehicle:gbu57")
    );

    private AirSupportCatalog() {
    }

    public static boolean validId(String id) {
        // Needs a lower-case namespace and path split by one colon, e.g. "ashvehicle:b-2" passes
        // while "B-2" or a null id fails.
        return id != null && id.length() <= 128 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    public static List<String> aircraft() {
        return PAIRS.keySet().stream().sorted().toList();
    }

    public static List<String> payloads(String aircraft) {
        // Unknown aircraft give an empty list, so allowedPair is false for them.
        return PAIRS.getOrDefault(aircraft, List.of());
    }

    public static boolean allowedPair(String aircraft, String payload) {
        return payloads(aircraft).contains(payload);
    }

    public static String qualified(String value) {
        return value.contains(":") ? value : "superbwarfare:" + value;
    }
}
