/*
 * Each tick builds a key from the selected slot, tactic and appearance to catch equip changes. It
 * starts the use sound when the tracker reports a use beginning, and keeps that sound's handle so
 * it can be stopped later. receive runs a tick first and then handles a server use-state update:
 * phase 1 binds the request and records the item context under its UUID, and later phases report
 * events whose sounds use that recorded context. TacticalFeedbackTracker makes the decisions about
 * equips, begins and what an update affects.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.lorvifen.warfare.vehicle.tactical.TacticalFeedbackTracker;
import net.lorvifen.warfare.vehicle.tactical.TacticalItemData;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderItem;
import net.lorvifen.warfare.vehicle.tactical.TacticalSoundProfile;
import net.lorvifen.warfare.vehicle.tactical.TacticalUseState;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/** Plays tactical item sounds on the client for equip, use and server-reported request events. */
public final class TacticalFeedbackAudio {
    /**
     * The item's appearance and sound profile captured together, so a later event sounds like the
     * item the request came from.
     */
    private record Context(String appearance, TacticalSoundProfile profile) {}

    private static final TacticalFeedbackTracker TRACKER = new TacticalFeedbackTracker();
    /**
     * Insertion-ordered so receive can drop the oldest requests once there are more than 32.
     */
    private static final LinkedHashMap<UUID, Context> REQUESTS = new LinkedHashMap<>();
    private static Context current;
    private static class_1113 useSound;

    private TacticalFeedbackAudio() {}

    private static boolean tactical(class_1799 stack) {
        return !stack.method_7960() && stack.method_7909() instanceof TacticalOrderItem;
    }

    private static Context context(class_1799 stack) {
        return new Context(TacticalItemData.appearance(stack), TacticalItemData.sounds(stack));
    }

    public static void tick() {
        class_310 m = class_310.method_1551();
        if (m.field_1724 == null) { reset(); return; }
        class_1799 main = m.field_1724.method_6047();
        // Empty key when the main hand holds no tactical item.
        String key = tactical(main) ? m.field_1724.method_31548().field_7545 + ":" + TacticalItemData.tactic(main)
                + ":" + TacticalItemData.appearance(main) : "";
        if (TRACKER.equip(key)) play(context(main), "equip");
        boolean using = m.field_1724.method_6115() && tactical(m.field_1724.method_6030());
        // A new begin stops any earlier use sound before starting another, so at most one use
        // sound handle is held.
        if (TRACKER.begin(using)) {
            stopUse();
            current = context(m.field_1724.method_6030());
            useSound = play(current, "use");
        }
        if (!using) { stopUse(); current = null; }
    }

    /** @return whether this update should be shown to the client */
    public static boolean receive(TacticalUseState state) {
        class_310 m = class_310.method_1551();
        if (m.field_1724 == null) return false;
        // Refreshes the tracker and use sound state before judging the update.
        tick();
        // Prefers the item being used, then the main hand, then the off hand.
        class_1799 stack = tactical(m.field_1724.method_6030()) ? m.field_1724.method_6030()
                : tactical(m.field_1724.method_6047()) ? m.field_1724.method_6047() : m.field_1724.method_6079();
        boolean matching = tactical(stack) && TacticalItemData.tactic(stack).equals(state.tactic());
        boolean known = REQUESTS.containsKey(state.request()), show;
        if (state.phase() == 1) {
            // Takes the active use's context if there is one, otherwise the stack's, and only when
            // the tactic matches. putIfAbsent keeps the first context recorded for a request.
            Context value = matching ? current != null ? current : context(stack) : null;
            show = matching && TRACKER.bind(state.request(), known);
            if (value != null) REQUESTS.putIfAbsent(state.request(), value);
        } else {
            boolean affects = TRACKER.affectsUse(state.request(), known, matching);
            // Shown when no use is tracked, or when the update concerns the current use.
            show = !TRACKER.active() || affects;
            String event = TRACKER.report(state.request(), state.phase());
            // Only updates that affect the current use stop the local use sound.
            if (affects && (state.phase() == 3 || !event.isEmpty())) stopUse();
            if (!event.isEmpty()) {
                Context value = REQUESTS.get(state.request());
                // Falls back to the current stack when the request was never recorded but the
                // tactic matches.
                if (value == null && matching) value = context(stack);
                if (value != null) play(value, event);
            }
        }
        while (REQUESTS.size() > 32) REQUESTS.remove(REQUESTS.keySet().iterator().next());
        return show;
    }

    private static class_1113 play(Context context, String event) {
        TacticalSoundProfile.Cue cue = context.profile.device(context.appearance).cue(event);
        // An empty id or zero volume plays nothing and returns null, which stopUse treats as no
        // sound.
        if (cue.id().isEmpty() || cue.volume() == 0.0F) return null;
        class_1109 sound = new class_1109(class_2960.method_60654(cue.id()), class_3419.field_15248,
                cue.volume(), cue.pitch(), class_5819.method_43047(), cue.loop(), 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
        class_310.method_1551().method_1483().method_4873(sound);
        return sound;
    }

    private static void stopUse() {
        if (useSound != null) {
            class_310.method_1551().method_1483().method_4870(useSound);
            useSound = null;
        }
    }

    /**
     * tick also calls this when there is no player.
     */
    public static void reset() {
        stopUse();
        TRACKER.reset();
        REQUESTS.clear();
        current = null;
    }
}
