// Stand-in for the maker's DwScheduleActionRegistry: named NPC schedule actions (registry only; nothing ticks them).
package net.lorvifen.warfare.api.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.class_1309;

public class DwScheduleActionRegistry {
    public static final int API_VERSION = 1;

    public enum State {
        RUNNING,
        COMPLETE,
        BLOCKED,
        UNAVAILABLE
    }

    public record Result(State state, String reason) {
    }

    public interface Action {
        String titleKey();

        void validate(JsonObject params);

        JsonArray fields();

        JsonArray fields(class_1309 npc);

        Result tick(class_1309 npc, JsonObject params);

        void cancel(class_1309 npc);
    }

    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();

    private DwScheduleActionRegistry() {
    }

    public static synchronized void register(String id, Action action) {
        ACTIONS.put(id, action);
    }

    public static synchronized Action get(String id) {
        return ACTIONS.get(id);
    }

    public static synchronized Map<String, Action> actions() {
        return Map.copyOf(ACTIONS);
    }
}
