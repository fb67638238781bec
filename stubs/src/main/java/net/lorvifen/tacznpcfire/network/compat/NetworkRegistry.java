// Stand-in for the maker's NetworkRegistry: creates and remembers the simple channels by name.
package net.lorvifen.tacznpcfire.network.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_2960;

public class NetworkRegistry {
    private static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(class_2960 name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        SimpleChannel channel = new SimpleChannel(name, version.get(), clientAccepts, serverAccepts);
        if (CHANNELS.putIfAbsent(name.toString(), channel) != null) {
            throw new IllegalStateException("Channel already registered: " + name);
        }
        return channel;
    }

    /** The channel with this id ("namespace:path"), or null. */
    public static SimpleChannel channel(String name) {
        return CHANNELS.get(name);
    }

    public static List<SimpleChannel> channels() {
        return new ArrayList<>(CHANNELS.values());
    }
}
