/*
 * Holds the cooldown states the server last sent, keyed by cooldown group, and answers a remaining
 * fraction and a tooltip line for tactical order items. States are tied to the connection present
 * when they arrived, so after reconnecting they are ignored until a new list comes.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.vehicle.tactical.TacticalCooldownState;
import net.lorvifen.warfare.vehicle.tactical.TacticalItemData;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderItem;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class TacticalCooldownClient {
    private static final Map<String, TacticalCooldownState> STATES = new HashMap<>();
    private static Object connection;

    private TacticalCooldownClient() {}

    public static void reset() {
        STATES.clear();
        connection = null;
    }

    public static void receive(List<TacticalCooldownState> states) {
        // Each list replaces everything, so a group missing from it has no cooldown.
        STATES.clear();
        connection = class_310.method_1551().method_1562();
        for (TacticalCooldownState state : states) STATES.put(state.group(), state);
    }

    private static TacticalCooldownState state(class_1799 stack) {
        class_310 minecraft = class_310.method_1551();
        // Returns null unless the states arrived on the current connection, a level exists and the
        // stack holds a TacticalOrderItem.
        if (connection == null || minecraft.method_1562() != connection || minecraft.field_1687 == null
                || STATES.isEmpty() || !(stack.method_7909() instanceof TacticalOrderItem)) return null;
        return STATES.get(TacticalItemData.cooldownGroup(stack));
    }

    public static float fraction(class_1799 stack, float partialTick) {
        TacticalCooldownState state = state(stack);
        if (state == null) return 0.0F;
        int ticks = state.remaining(class_310.method_1551().field_1687.method_8510());
        // Interpolates within the tick and clamps at zero. Example: 40 ticks left of 100 with
        // partialTick 0.5 gives 39.5 / 100 = 0.395.
        return Math.max(0.0F, (ticks - partialTick) / state.duration());
    }

    public static void appendTooltip(class_1799 stack, List<class_2561> tooltip) {
        TacticalCooldownState state = state(stack);
        if (state == null) return;
        int ticks = state.remaining(class_310.method_1551().field_1687.method_8510());
        // A line is added only while some time remains.
        if (ticks > 0) tooltip.add(TaczNpcFireText.translatable("dwe.tactical.tooltip.cooldown",
                TacticalCooldownState.time(ticks)).method_27692(class_124.field_1080));
    }
}
