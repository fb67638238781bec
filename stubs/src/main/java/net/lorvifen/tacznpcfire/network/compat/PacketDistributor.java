// Stand-in for the maker's PacketDistributor: who a server-to-client message goes to.
package net.lorvifen.tacznpcfire.network.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<class_3222> PLAYER = new PacketDistributor<>(player -> List.of(player));
    /** Every player in the same world as the entity (the stand-in world is small, so all of them track it). */
    public static final PacketDistributor<class_1297> TRACKING_ENTITY = new PacketDistributor<>(PacketDistributor::tracking);

    private final Function<T, List<class_3222>> resolver;

    private PacketDistributor(Function<T, List<class_3222>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> supplier) {
        return new PacketTarget(() -> {
            T value = supplier.get();
            return value == null ? List.of() : resolver.apply(value);
        });
    }

    private static List<class_3222> tracking(class_1297 entity) {
        List<class_3222> players = new ArrayList<>();
        if (entity.method_5682() == null) return players;
        for (Object candidate : entity.method_5682().method_3760().method_14571()) {
            if (candidate instanceof class_3222 player && player.method_37908() == entity.method_37908()) {
                players.add(player);
            }
        }
        return players;
    }

    public static final class PacketTarget {
        private final Supplier<List<class_3222>> players;

        private PacketTarget(Supplier<List<class_3222>> players) {
            this.players = players;
        }

        public List<class_3222> players() {
            return players.get();
        }
    }
}
