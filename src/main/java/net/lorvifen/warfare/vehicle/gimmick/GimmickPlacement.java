/*
 * Repositions a gimmick document. at translates every step point by the difference between the
 * document's origin and a new one. oriented first rotates points about the old origin in the
 * horizontal plane and turns headings. Both rebuild each step's single action field by field, keep
 * step ids, ticks and lifetimes, and build the document with the new origin. They then pass it
 * through GimmickCodec encode and decode before returning it. Rebuilding through the record
 * constructors re-runs their checks, such as heading normalisation and disabled-weapon validation.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.util.ArrayList;
import java.util.function.UnaryOperator;

/** Produces copies of a gimmick document moved or rotated to a new origin. */
public final class GimmickPlacement {
    private GimmickPlacement() {}

    public static GimmickDocument at(GimmickDocument document, GimmickDocument.Point origin) {
        // A null origin returns the same instance and skips the codec round trip.
        if (origin == null) return document;
        var old = document.origin();
        var steps = new ArrayList<GimmickDocument.Step>();
        for (var step : document.steps()) {
            // The branch order follows Step.type(): NPC, fire, support, and finally bombard by
            // elimination.
            if (step.isNpc()) {
                var npc = step.npc();
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.NpcMove(npc.source(), npc.cloneId(), npc.count(),
                                move(npc.start(), old, origin), move(npc.destination(), old, origin),
                                npc.radius(), npc.spacing(), npc.speed(), npc.faction()),
                        step.lifetimeTicks()));
            } else if (step.isFire()) {
                var fire = step.fire();
                // Only the position moves; a pure translation leaves the heading unchanged.
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.FireSupport(fire.vehicle(), fire.weapon(), fire.airborne(),
                                move(fire.position(), old, origin), fire.heading(), fire.distance(),
                                fire.altitude(), fire.sweepLength(), fire.fireTicks(), fire.rounds()),
                        step.lifetimeTicks()));
            } else if (step.isSupport()) {
                var support = step.support();
                // Passing disabledWeapons back in makes the VehicleSupport constructor validate
                // the keys again.
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.VehicleSupport(support.vehicle(), support.count(),
                                move(support.start(), old, origin), move(support.destination(), old, origin),
                                support.spacing(), support.faction(), support.guardRadius(),
                                support.disabledWeapons()),
                        step.lifetimeTicks()));
            } else {
                var bombard = step.bombard();
                // The three-argument Step constructor sets the lifetime to 0, so withLifetime puts
                // the original value back.
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.Bombard(bombard.aircraft(), bombard.payload(), bombard.shape(),
                                move(bombard.position(), old, origin), bombard.heading(), bombard.length(),
                                bombard.width(), bombard.attack(), bombard.altitude(), bombard.interval(),
                                bombard.damageMultiplier(), bombard.explosionDamage(), bombard.directDamage(),
                                bombard.bombCount()))
                        .withLifetime(step.lifetimeTicks()));
            }
        }
        // Round-trip the placed document through the codec.
        return GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(document.title(), steps, origin)));
    }

    /** Rotates every point about the old origin by the yaw, moves it to the new origin, and turns headings by the yaw. */
    public static GimmickDocument oriented(GimmickDocument document, GimmickDocument.Point origin, double yaw) {
        // Normalising first rejects a non-finite yaw with IllegalArgumentException and keeps the
        // heading offset added below within [-180, 180).
        double angle = GimmickDocument.normalizeHeading(yaw);
        var old = document.origin(); double radians = Math.toRadians(angle);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        // Rotates the horizontal offset from the old origin and adds it to the new origin, while
        // height shifts by the origin difference only. With yaw 90, cos is about 0 and sin 1, so
        // an x/z offset of (10, 0) becomes about (0, 10). There is no null shortcut here, so
        // origin must be non-null once any step is transformed.
        UnaryOperator<GimmickDocument.Point> transform = value -> {
            double dx = value.x() - old.x(), dz = value.z() - old.z();
            return new GimmickDocument.Point(origin.x() + cos * dx - sin * dz,
                    origin.y() + value.y() - old.y(), origin.z() + sin * dx + cos * dz);
        };
        var steps = new ArrayList<GimmickDocument.Step>();
        // The branch order differs from at() but has no effect, because each step holds exactly
        // one action.
        for (var step : document.steps()) {
            if (step.isNpc()) {
                var npc = step.npc();
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.NpcMove(npc.source(), npc.cloneId(), npc.count(),
                                transform.apply(npc.start()), transform.apply(npc.destination()),
                                npc.radius(), npc.spacing(), npc.speed(), npc.faction()),
                        step.lifetimeTicks()));
            } else if (step.isSupport()) {
                var support = step.support();
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.VehicleSupport(support.vehicle(), support.count(),
                                transform.apply(support.start()), transform.apply(support.destination()),
                                support.spacing(), support.faction(), support.guardRadius(),
                                support.disabledWeapons()),
                        step.lifetimeTicks()));
            } else if (step.isFire()) {
                var fire = step.fire();
                // The summed heading can leave the range, for example 170 + 90 = 260, and the
                // FireSupport constructor wraps it back to -100.
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.FireSupport(fire.vehicle(), fire.weapon(), fire.airborne(),
                                transform.apply(fire.position()), fire.heading() + angle,
                                fire.distance(), fire.altitude(), fire.sweepLength(),
                                fire.fireTicks(), fire.rounds()),
                        step.lifetimeTicks()));
            } else {
                var bombard = step.bombard();
                // The Bombard constructor wraps the summed heading the same way, and withLifetime
                // restores the lifetime that the three-argument Step constructor resets to 0.
                steps.add(new GimmickDocument.Step(step.id(), step.atTick(),
                        new GimmickDocument.Bombard(bombard.aircraft(), bombard.payload(), bombard.shape(),
                                transform.apply(bombard.position()), bombard.heading() + angle, bombard.length(),
                                bombard.width(), bombard.attack(), bombard.altitude(), bombard.interval(),
                                bombard.damageMultiplier(), bombard.explosionDamage(),
                                bombard.directDamage(), bombard.bombCount()))
                        .withLifetime(step.lifetimeTicks()));
            }
        }
        // Passing origin explicitly stops the document constructor from falling back to the first
        // step's target.
        return GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(document.title(), steps, origin)));
    }

    /**
     * A pure translation: with from (0, 64, 0) and to (100, 70, -20), the point (5, 64, 3) lands
     * at (105, 70, -17).
     */
    private static GimmickDocument.Point move(
            GimmickDocument.Point point, GimmickDocument.Point from, GimmickDocument.Point to) {
        return new GimmickDocument.Point(point.x() - from.x() + to.x(),
                point.y() - from.y() + to.y(), point.z() - from.z() + to.z());
    }
}
