// Stand-in for the maker's TaczNpcFirePolicyStore: per-NPC policy strings, kept as string tags in the NPC's
// persistent data (so saved entities and clones carry them).
package net.lorvifen.tacznpcfire;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1309;
import net.minecraft.class_2487;

public class TaczNpcFirePolicyStore {
    private static final int STRING_TAG = 8;

    private TaczNpcFirePolicyStore() {
    }

    /** The stored string, or the default when unset ("" counts as unset). */
    public static String readString(class_1309 npc, String key, String defaultValue) {
        class_2487 data = WarfareEntityData.get(npc);
        if (!data.method_10573(key, STRING_TAG)) return defaultValue;
        String value = data.method_10558(key);
        return value.isEmpty() ? defaultValue : value;
    }

    /** Stores the value; "" or null removes it. */
    public static void writePolicyValue(class_1309 npc, String key, String value) {
        class_2487 data = WarfareEntityData.get(npc);
        if (value == null || value.isEmpty()) {
            data.method_10551(key);
        } else {
            data.method_10582(key, value);
        }
    }

    /** "1", "true", "yes" and "on" (any case) are true; other stored text is false; unset gives the default. */
    public static boolean readBoolean(class_1309 npc, String key, boolean defaultValue) {
        if (!hasPolicyValue(npc, key)) return defaultValue;
        String value = readString(npc, key, "");
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on");
    }

    public static boolean hasPolicyValue(class_1309 npc, String key) {
        return !readString(npc, key, "").isEmpty();
    }

    /** An NPC actor whose library AI is switched on (policy tacznpcfire.taczFireNpc). */
    public static boolean isManaged(class_1309 npc) {
        return DwNpcActorApi.isNpc(npc) && readBoolean(npc, "tacznpcfire.taczFireNpc", false);
    }
}
