// Stand-in for the maker's EntityCloneSanitizer: a copy of a saved entity tag without identity/runtime keys.
package net.lorvifen.tacznpcfire;

import java.util.List;

import net.minecraft.class_2487;

public class EntityCloneSanitizer {
    private static final List<String> STRIPPED = List.of("UUID", "Pos", "Motion", "Rotation", "Passengers",
            "leash", "Leash", "FallDistance", "Fire", "PortalCooldown", "OnGround", "Brain", "HurtTime",
            "HurtByTimestamp", "DeathTime", "SleepingX", "SleepingY", "SleepingZ");

    private EntityCloneSanitizer() {
    }

    public static class_2487 sanitize(class_2487 savedEntityTag, EntityCloneKind kind) {
        class_2487 copy = savedEntityTag.method_10553();
        for (String key : STRIPPED) copy.method_10551(key);
        return copy;
    }
}
