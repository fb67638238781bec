// Stand-in for the maker's DwFactionApi: there is no faction system here, so it answers "unavailable".
package net.lorvifen.warfare.api.combat;

import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

public class DwFactionApi {
    public enum Relation {
        FRIENDLY,
        NEUTRAL,
        HOSTILE,
        UNSPECIFIED
    }

    private DwFactionApi() {
    }

    public static boolean available() {
        return false;
    }

    public static List<FactionOption> options() {
        return List.of();
    }

    /** The canonical id of a faction id or name; "" when unknown. */
    public static String canonicalId(String idOrName) {
        return "";
    }

    public static FactionOption resolve(String idOrName) {
        return null;
    }

    public static boolean sameFactionIds(String a, String b) {
        return a != null && !a.isBlank() && a.equals(b);
    }

    public static Relation relationFactions(String faction, String otherFaction) {
        return Relation.UNSPECIFIED;
    }

    public static Relation relationNpc(String faction, class_1309 npc) {
        return Relation.UNSPECIFIED;
    }

    public static Relation relationPlayer(String faction, class_1657 player) {
        return Relation.UNSPECIFIED;
    }

    public static Set<String> factionIds(String factionId) {
        return factionId == null || factionId.isBlank() ? Set.of() : Set.of(factionId);
    }

    public static Set<String> npcFactionIds(class_1309 npc) {
        return Set.of();
    }

    public static boolean isNpcInFaction(class_1309 npc, String factionId) {
        return false;
    }

    public static boolean isNpcHostileToVehicle(class_1309 npc, String vehicleFactionId) {
        return false;
    }

    public static boolean assignNpcFaction(class_1308 npc, String faction) {
        return false;
    }
}
