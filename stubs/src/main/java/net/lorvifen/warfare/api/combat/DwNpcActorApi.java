// Stand-in for the maker's DwNpcActorApi: which entities are NPC actors (CustomNPCs NPCs here).
package net.lorvifen.warfare.api.combat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;

public class DwNpcActorApi {
    private DwNpcActorApi() {
    }

    /** CustomNPCs NPCs count as NPC actors. */
    public static boolean isNpc(class_1297 entity) {
        if (entity == null) return false;
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().startsWith("noppes.npcs.")) return true;
        }
        return false;
    }

    /** The maker's own NPC kind does not exist here; accepts null. */
    public static boolean isLorvifenNpc(class_1309 entity) {
        return false;
    }
}
