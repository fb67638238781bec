// Stand-in for the maker's EntityMountEvent: cancellable; a cancelled mount is refused.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

public class EntityMountEvent extends Event {
    private final class_1297 mounting;
    private final class_1297 mounted;
    private final class_1937 level;
    private final boolean isMounting;

    public EntityMountEvent(class_1297 mounting, class_1297 mounted, class_1937 level, boolean isMounting) {
        this.mounting = mounting;
        this.mounted = mounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public boolean isMounting() {
        return isMounting;
    }

    public class_1297 getEntityMounting() {
        return mounting;
    }

    public class_1297 getEntityBeingMounted() {
        return mounted;
    }

    public class_1937 getLevel() {
        return level;
    }
}
