/*
 * Turns the editor's settings form into a new step: each key present in the form map replaces the
 * matching value, and absent keys keep the old one. apply picks the keys by step kind, number and
 * integer parse and check numeric text, and time converts seconds through
 * GimmickWorldGeometry.ticks, while seconds formats ticks the other way. Bad input throws, so a
 * failed apply returns no partly edited step.
 */
package net.lorvifen.warfare.vehicle.client;

import java.math.BigDecimal;
import java.util.Map;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

/** Applies edited setting fields to a step; unchanged fields keep their previous values. */
final class GimmickWorldSettings {
    /**
     * Exact decimal seconds: ticks / 20 always terminates, so BigDecimal.divide cannot throw here;
     * 30 gives "1.5", 40 gives "2" and 0 gives "0".
     */
    static String seconds(int ticks) {
        return BigDecimal.valueOf(ticks).divide(BigDecimal.valueOf(20)).stripTrailingZeros().toPlainString();
    }

    static GimmickDocument.Step apply(GimmickDocument.Step step, Map<String, String> values) {
        // Start and lifetime apply to every kind; positions, headings and footprint size are left
        // to drag and corridor.
        int stepTicks = time(values, "start_seconds", step.atTick());
        int lifetimeTicks = time(values, "lifetime_seconds", step.lifetimeTicks());
        if (step.isNpc()) {
            var n = step.npc();
            return new GimmickDocument.Step(step.id(), stepTicks, new GimmickDocument.NpcMove(n.source(), n.cloneId(),
                    integer(values, "npc_count", n.count()), n.start(), n.destination(),
                    number(values, "npc_radius", n.radius()), number(values, "npc_spacing", n.spacing()),
                    number(values, "npc_speed", n.speed()), values.getOrDefault("npc_faction", n.faction())), lifetimeTicks);
        }
        if (step.isSupport()) {
            var v = step.support();
            return new GimmickDocument.Step(step.id(), stepTicks, new GimmickDocument.VehicleSupport(v.vehicle(),
                    integer(values, "count", v.count()), v.start(), v.destination(),
                    number(values, "spacing", v.spacing()), values.getOrDefault("faction", v.faction()),
                    number(values, "guard_radius", v.guardRadius()), v.disabledWeapons()), lifetimeTicks);
        }
        if (step.isFire()) {
            var f = step.fire();
            return new GimmickDocument.Step(step.id(), stepTicks, new GimmickDocument.FireSupport(f.vehicle(),
                    f.weapon(), f.airborne(), f.position(), f.heading(),
                    number(values, "fire_distance", f.distance()), number(values, "fire_altitude", f.altitude()),
                    number(values, "sweep_length", f.sweepLength()),
                    time(values, "fire_seconds", f.fireTicks()), integer(values, "rounds", f.rounds())), lifetimeTicks);
        }
        var b = step.bombard();
        // A blank bomb_count stores 0 instead of failing to parse; any other text goes through
        // integer.
        return new GimmickDocument.Step(step.id(), stepTicks, new GimmickDocument.Bombard(b.aircraft(), b.payload(),
                b.shape(), b.position(), b.heading(), b.length(), b.width(), b.attack(),
                number(values, "altitude", b.altitude()), time(values, "interval_seconds", b.interval()),
                b.damageMultiplier(), b.explosionDamage(), b.directDamage(),
                values.containsKey("bomb_count") && values.get("bomb_count").isBlank() ? 0 : integer(values, "bomb_count", b.bombCount()))).withLifetime(lifetimeTicks);
    }

    private static double number(Map<String, String> values, String key, double previous) {
        if (!values.containsKey(key)) return previous;
        var raw = values.get(key);
        // Text still equal to the previous value's coordinate formatting returns previous itself
        // rather than reparsing the formatted text.
        if (raw.equals(GimmickEditorNumbers.coordinate(previous))) return previous;
        // parseDouble throws NumberFormatException on blank or non-numeric text; NaN and infinity
        // are rejected next with the key as the message.
        var value = Double.parseDouble(raw);
        if (!Double.isFinite(value)) throw new IllegalArgumentException(key);
        return value;
    }

    private static int integer(Map<String, String> values, String key, int previous) {
        var value = number(values, key, previous);
        // Only whole values pass: "3.0" gives 3, "2.5" throws with the key.
        if (value != Math.rint(value)) throw new IllegalArgumentException(key);
        return (int) value;
    }

    private static int time(Map<String, String> values, String key, int previous) {
        // A present key is always parsed, so a blank time field throws rather than keeping
        // previous.
        return values.containsKey(key) ? GimmickWorldGeometry.ticks(values.get(key)) : previous;
    }

    private GimmickWorldSettings() {}
}
