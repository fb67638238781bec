// Stand-in for Minecraft's EntityTrackerEntry (Yarn net.minecraft.server.network.EntityTrackerEntry): which players
// currently see an entity.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_3231 {
    /** The spawn packet a player gets when it starts to see an entity: the game console gives the client its copy. */
    public static java.util.function.BiConsumer<class_3222, class_1297> spawnPacket = (player, entity) -> {
    };

    private final class_3218 world;
    private final class_1297 field_14049;
    private final Set<class_3222> watchers = new LinkedHashSet<>();

    public class_3231(class_3218 world, class_1297 entity) {
        this.world = world;
        this.field_14049 = entity;
    }

    public class_1297 entity() {
        return field_14049;
    }

    public void method_18760(class_3222 player) {
        if (watchers.add(player)) {
            spawnPacket.accept(player, field_14049);
        }
    }

    public void method_14302(class_3222 player) {
        watchers.remove(player);
    }

    public Set<class_3222> watchers() {
        return watchers;
    }
}
