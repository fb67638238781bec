// Stand-in for the maker's LivingIncomingDamageEvent: cancellable; a cancelled hit is not applied.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

public class LivingIncomingDamageEvent extends Event {
    private final class_1309 entity;
    private final class_1282 source;

    public LivingIncomingDamageEvent(class_1309 entity, class_1282 source) {
        this.entity = entity;
        this.source = source;
    }

    public class_1309 getEntity() {
        return entity;
    }

    public class_1282 getSource() {
        return source;
    }
}
