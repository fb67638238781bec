// Stand-in for the maker's DwNpcRelationsApi: relations between the maker's NPCs (none exist here).
package net.lorvifen.warfare.api.combat;

import net.minecraft.class_1309;

public class DwNpcRelationsApi {
    public enum Relation {
        FRIENDLY,
        NEUTRAL,
        HOSTILE,
        UNAVAILABLE
    }

    private DwNpcRelationsApi() {
    }

    public static String groupId(class_1309 npc) {
        return "";
    }

    public static Relation relation(class_1309 first, class_1309 other) {
        return Relation.UNAVAILABLE;
    }
}
