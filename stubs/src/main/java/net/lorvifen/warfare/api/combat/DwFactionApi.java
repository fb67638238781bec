// Stand-in for the maker's DwFactionApi: factions, their relations and players' factions read from
// config/lorvifen_warfare/factions.txt under the run folder; an NPC's faction kept in its persistent data.
package net.lorvifen.warfare.api.combat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

/**
 * The file is read when first needed. Its lines: "faction <id> <name>" (numeric id, the rest of the line is the
 * name), "hostile|friendly|neutral <id> <id>" (the relation of a pair, either order; pairs not listed are neutral,
 * a faction is friendly to itself) and "player <name> <id>" (a player's faction); a line starting with "#" is a
 * comment. Without the file, or with no faction in it, there is no faction system: available() is false.
 */
public class DwFactionApi {
    public enum Relation {
        FRIENDLY,
        NEUTRAL,
        HOSTILE,
        UNSPECIFIED
    }

    /** The NPC's faction id, a string in its persistent data (saved and cloned with it). */
    private static final String NPC_FACTION = "lorvifen_warfare.faction";

    private record Catalog(Map<String, FactionOption> factions, Map<String, Relation> relations,
                           Map<String, String> players) {
    }

    private static Catalog catalog;

    private DwFactionApi() {
    }

    private static Path file() {
        return LorvifenWarfareConfigPaths.configRoot().resolve("lorvifen_warfare").resolve("factions.txt");
    }

    private static synchronized Catalog catalog() {
        if (catalog == null) catalog = read(file());
        return catalog;
    }

    private static Catalog read(Path file) {
        Catalog read = new Catalog(new LinkedHashMap<>(), new HashMap<>(), new HashMap<>());
        if (!Files.isRegularFile(file)) return read;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] words = line.strip().split("\\s+", 3);
                if (words[0].isEmpty() || words[0].startsWith("#")) continue;
                switch (words[0]) {
                    case "faction" -> {
                        String id = String.valueOf(Integer.parseInt(words[1]));
                        read.factions().put(id, new FactionOption(id, words[2].strip(), -1));
                    }
                    case "player" -> read.players().put(words[1], words[2].strip());
                    default -> read.relations().put(pair(words[1], words[2].strip()),
                            Relation.valueOf(words[0].toUpperCase(Locale.ROOT)));
                }
            }
        } catch (IOException | RuntimeException bad) {
            TaczNpcFireMod.warn("Factions file " + file + " unreadable past this point: " + bad);
        }
        return read;
    }

    private static String pair(String first, String second) {
        String a = String.valueOf(Integer.parseInt(first));
        String b = String.valueOf(Integer.parseInt(second));
        return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
    }

    public static boolean available() {
        return !catalog().factions().isEmpty();
    }

    public static List<FactionOption> options() {
        return List.copyOf(catalog().factions().values());
    }

    /** The canonical id of a faction id or name (any case); "" when unknown. */
    public static String canonicalId(String idOrName) {
        if (idOrName == null) return "";
        String value = idOrName.strip();
        Map<String, FactionOption> factions = catalog().factions();
        if (factions.containsKey(value)) return value;
        for (FactionOption option : factions.values()) {
            if (option.name().equalsIgnoreCase(value)) return option.id();
        }
        return "";
    }

    public static FactionOption resolve(String idOrName) {
        return catalog().factions().get(canonicalId(idOrName));
    }

    public static boolean sameFactionIds(String a, String b) {
        String id = canonicalId(a);
        return !id.isEmpty() && id.equals(canonicalId(b));
    }

    /** UNSPECIFIED when either faction is unknown. */
    public static Relation relationFactions(String faction, String otherFaction) {
        String first = canonicalId(faction);
        String second = canonicalId(otherFaction);
        if (first.isEmpty() || second.isEmpty()) return Relation.UNSPECIFIED;
        if (first.equals(second)) return Relation.FRIENDLY;
        return catalog().relations().getOrDefault(pair(first, second), Relation.NEUTRAL);
    }

    public static Relation relationNpc(String faction, class_1309 npc) {
        return relationFactions(faction, WarfareEntityData.get(npc).method_10558(NPC_FACTION));
    }

    public static Relation relationPlayer(String faction, class_1657 player) {
        return relationFactions(faction, catalog().players().get(player.method_7334().getName()));
    }

    /** The canonical id alone; empty when unknown. */
    public static Set<String> factionIds(String factionId) {
        String id = canonicalId(factionId);
        return id.isEmpty() ? Set.of() : Set.of(id);
    }

    public static Set<String> npcFactionIds(class_1309 npc) {
        return factionIds(WarfareEntityData.get(npc).method_10558(NPC_FACTION));
    }

    public static boolean isNpcInFaction(class_1309 npc, String factionId) {
        String id = canonicalId(factionId);
        return !id.isEmpty() && npcFactionIds(npc).contains(id);
    }

    public static boolean isNpcHostileToVehicle(class_1309 npc, String vehicleFactionId) {
        return relationNpc(vehicleFactionId, npc) == Relation.HOSTILE;
    }

    /** Replaces the NPC's faction; false when the faction is unknown. */
    public static boolean assignNpcFaction(class_1308 npc, String faction) {
        String id = canonicalId(faction);
        if (id.isEmpty()) return false;
        WarfareEntityData.get(npc).method_10582(NPC_FACTION, id);
        return true;
    }
}
