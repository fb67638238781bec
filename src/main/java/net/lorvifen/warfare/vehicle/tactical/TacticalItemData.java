/*
 * Reads and writes the tactical order stored under dwe_tactical_order in a stack's custom data.
 * That entry holds the chosen tactic, the appearance and a tooltip entry that caches values from
 * the order definition. refresh looks the tactic up through TacticalOrderService and rebuilds the
 * cache when the revision or any cached field differs. When the definition is missing or does not
 * list the appearance, it replaces the cache with an unavailable marker instead. tooltip, sounds,
 * hud and tooltipStatus read only that cache, so they reflect the definition as of the last
 * refresh.
 */
package net.lorvifen.warfare.vehicle.tactical;

import com.google.gson.JsonParser;

import java.math.BigDecimal;

import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/** Tactical order data kept in an item's custom data. */
public final class TacticalItemData {
    private TacticalItemData() {}
    /**
     * The readers below treat blank strings and non-positive numbers as absent data.
     */
    private static class_2487 data(class_1799 stack) {
        return stack.method_57825(class_9334.field_49628,
                class_9279.field_49302).method_57461().method_10562("dwe_tactical_order");
    }
    public static String tactic(class_1799 stack){return data(stack).method_10558("tactic");}
    public static String cooldownGroup(class_1799 stack){return data(stack).method_10562("tooltip").method_10558("cooldown_group");}

    public static String appearance(class_1799 stack){return data(stack).method_10558("appearance");}

    /**
     * The two-argument constructor sets allowMovement to true. seconds and distance print without
     * trailing zeros or exponents, so 30 ticks gives 1.5 and 200 ticks gives 10.
     */
    public record Tooltip(int holdTicks,double maxDistance,boolean allowMovement){
        public Tooltip(int holdTicks,double maxDistance){this(holdTicks,maxDistance,true);}
        public String seconds(){return number(holdTicks/20.0);}
        public String distance(){return number(maxDistance);}
        private static String number(double value){return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();}
    }
    /**
     * Replaces the whole dwe_tactical_order entry with only tactic and appearance, which drops any
     * cached tooltip until refresh rebuilds it. A second component is set to 1 for the
     * rugged_tablet appearance and to 0 otherwise.
     */
    public static void set(class_1799 stack,String tactic,String appearance){
        var root=stack.method_57825(class_9334.field_49628,
                class_9279.field_49302).method_57461(); var d=new class_2487();
        d.method_10582("tactic",tactic); d.method_10582("appearance",appearance); root.method_10566("dwe_tactical_order",d);
        stack.method_57379(class_9334.field_49628,class_9279.method_57456(root));
        stack.method_57379(class_9334.field_49637,new class_9280(
                appearance.equals("rugged_tablet") ? 1 : 0));
    }
    private static void write(class_1799 stack,class_2487 d){
        var root=stack.method_57825(class_9334.field_49628,
                class_9279.field_49302).method_57461();
        root.method_10566("dwe_tactical_order",d);
        stack.method_57379(class_9334.field_49628,class_9279.method_57456(root));
    }
    public static Tooltip tooltip(class_1799 stack){
        // Returns a tooltip only for positive hold ticks and a finite positive distance, and null
        // otherwise; a missing allow_movement counts as true.
        var tip=data(stack).method_10562("tooltip"); int ticks=tip.method_10550("hold_ticks"); double distance=tip.method_10574("max_distance");
        return ticks>0&&Double.isFinite(distance)&&distance>0?new Tooltip(ticks,distance,
                !tip.method_10545("allow_movement")||tip.method_10577("allow_movement")):null;
    }

    /** Resolved local sound profile; invalid or missing stack data falls back to defaults. */
    public static TacticalSoundProfile sounds(class_1799 stack) {
        String json = data(stack).method_10562("tooltip").method_10558("sound_profile");
        // Empty text and text over 8192 characters return the defaults without parsing, and any
        // parse or decode error also falls back to them.
        if (json.isEmpty() || json.length() > 8192)
            return TacticalSoundProfile.defaults();
        try {
            return TacticalSoundProfile.decode(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException ignored) {
            return TacticalSoundProfile.defaults();
        }
    }

    /** Resolved local style; invalid or missing stack data falls back to defaults. */
    public static TacticalHudStyle hud(class_1799 stack) {
        String json = data(stack).method_10562("tooltip").method_10558("hud_profile");
        // Uses the same fallback rules as sounds, with a 512-character cap.
        if (json.isEmpty() || json.length() > 512) return TacticalHudStyle.defaults();
        try {
            return TacticalHudStyle.decode(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException ignored) { return TacticalHudStyle.defaults(); }
    }
    /**
     * Maps a stack to a translation key: unassigned with no tactic, unavailable when refresh
     * stored that revision marker, and pending otherwise.
     */
    public static String tooltipStatus(class_1799 stack){var d=data(stack);if(d.method_10558("tactic").isBlank())return "dwe.tactical.tooltip.unassigned";var t=d.method_10562("tooltip");return t.method_10558("revision").equals("unavailable")?"dwe.tactical.tooltip.unavailable":"dwe.tactical.tooltip.pending";}
    public static boolean refresh(class_1799 stack){
        var d=data(stack); String id=d.method_10558("tactic"); if(id.isBlank())return false;
        var e=TacticalOrderService.entry(id);
        var def=e==null?null:e.file().definition();
        // An appearance the definition does not list is treated the same as an unknown tactic.
        boolean valid=def!=null&&def.appearances().contains(d.method_10558("appearance"));
        String revision=valid?e.file().revision():"unavailable"; var t=d.method_10562("tooltip");
        String sounds=valid?def.sounds().json():"";
        String hud=valid?def.hud().json():"";
        // Returns false without writing when the cache already matches. For a valid order, every
        // cached field must equal the definition, allow_movement must be present, and the distance
        // must be the exact same double. For an invalid order, the revision must be unavailable
        // and no hold ticks or distance may remain.
        if(t.method_10558("revision").equals(revision)&&(valid?t.method_10558("cooldown_group").equals(def.cooldownGroup())
                &&t.method_10558("hud_profile").equals(hud)&&t.method_10558("sound_profile").equals(sounds)
                &&t.method_10545("allow_movement")&&t.method_10577("allow_movement")==def.allowMovement()
                &&t.method_10550("hold_ticks")==def.holdTicks()
                &&Double.compare(t.method_10574("max_distance"),def.maxDistance())==0:!t.method_10545("hold_ticks")&&!t.method_10545("max_distance")))return false;
        // A fresh tooltip entry replaces the old one, so stale fields disappear; an invalid order
        // keeps only the unavailable revision.
        t=new class_2487(); t.method_10582("revision",revision); if(valid){t.method_10582("cooldown_group",def.cooldownGroup());
            t.method_10582("hud_profile",hud); t.method_10582("sound_profile",sounds);
            t.method_10556("allow_movement",def.allowMovement());
            t.method_10569("hold_ticks",def.holdTicks());t.method_10549("max_distance",def.maxDistance());}
        // Returns true only when the stack was rewritten.
        d.method_10566("tooltip",t); write(stack,d); return true;
    }
}
