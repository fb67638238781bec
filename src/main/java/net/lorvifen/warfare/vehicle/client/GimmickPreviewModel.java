/*
 * Computes what the editor preview shows for gimmick document steps at a given tick. It works out
 * each step's lifetime and the document's total duration, then a pose for each step: a phase, a
 * position and a 0..1 progress. For bombard steps it also works out when and where the latest bomb
 * was released. Every method is static and stateless, so the playback clock can feed any tick,
 * including a fractional one. Steps are told apart by their isNpc, isSupport and isFire flags; a
 * step with none of these is treated as a bombard.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

public final class GimmickPreviewModel {
    public enum Phase { WAITING, ACTIVE, FINISHED }
    public record Pose(GimmickDocument.Point position, Phase phase, double progress, double elapsed) {
    }

    /**
     * The duration is the latest step end (start plus lifetime), at least 20 ticks, and capped at
     * 144400.
     */
    public static int duration(GimmickDocument document) {
        int end = 20;
        for (GimmickDocument.Step step : document.steps()) {
            end = Math.max(end, step.atTick() + lifetime(step));
        }
        return Math.min(144400, end);
    }

    /**
     * A positive explicit lifetime wins. Moving steps otherwise last their travel time plus 20,
     * with support using a fixed speed of 4. A bombard lasts (count-1)*interval+40, at least 40:
     * five bombs 10 ticks apart last 80.
     */
    public static int lifetime(GimmickDocument.Step step) {
        if (step.lifetimeTicks() > 0) {
            return step.lifetimeTicks();
        }
        if (step.isNpc()) {
            return Math.max(20, (int) Math.ceil(travel(step.npc().start(), step.target(), step.npc().speed())) + 20);
        }
        if (step.isSupport()) {
            return Math.max(20, (int) Math.ceil(travel(step.support().start(), step.target(), 4.0)) + 20);
        }
        if (step.isFire()) {
            return Math.max(20, step.fire().fireTicks());
        }
        return Math.max(40, (Math.max(1, step.bombard().bombCount()) - 1) * step.bombard().interval() + 40);
    }

    /**
     * NPC and support progress follow travel time rather than lifetime, so they reach the target
     * and stay there while still active. Airborne fire and bombards sweep along their heading from
     * minus half to plus half their length, centred on their position, but only while active.
     */
    public static Pose pose(GimmickDocument.Step step, double tick) {
        double local = tick - step.atTick();
        Phase phase = local < 0 ? Phase.WAITING : local < lifetime(step) ? Phase.ACTIVE : Phase.FINISHED;
        GimmickDocument.Point position = step.target();
        double progress = clamp(local / Math.max(1, lifetime(step)));
        if (step.isNpc()) {
            progress = clamp(local / Math.max(1.0, travel(step.npc().start(), step.target(), step.npc().speed())));
            position = lerp(step.npc().start(), step.target(), progress);
        } else if (step.isSupport()) {
            progress = clamp(local / Math.max(1.0, travel(step.support().start(), step.target(), 4.0)));
            position = lerp(step.support().start(), step.target(), progress);
        } else if (step.isFire() && step.fire().airborne() && phase == Phase.ACTIVE) {
            GimmickDocument.FireSupport fire = step.fire();
            progress = clamp(local / Math.max(20, fire.fireTicks()));
            position = GimmickWorldGeometry.offset(fire.position(), fire.heading(), (progress - 0.5) * fire.distance(), 0);
        } else if (!step.isFire() && !step.isSupport() && !step.isNpc() && phase == Phase.ACTIVE) {
            GimmickDocument.Bombard bombard = step.bombard();
            double duration = Math.max(40, (Math.max(1, bombard.bombCount()) - 1) * bombard.interval() + 40);
            progress = clamp(local / duration);
            // Bombard lines shorter than 32 are still swept over 32, so short runs still visibly
            // move.
            position = GimmickWorldGeometry.offset(bombard.position(), bombard.heading(),
                    (progress - 0.5) * Math.max(32.0, bombard.length()), 0);
        }
        return new Pose(position, phase, progress, local);
    }

    /**
     * Ticks since the most recent bomb release, or {@code -1} when no release
     * is active (or for a non-bombard step).
     */
    public static double releaseAge(GimmickDocument.Step step, double tick) {
        if (step.isNpc() || step.isSupport() || step.isFire()) {
            return -1;
        }
        double local = tick - step.atTick();
        if (local < 0) {
            return -1;
        }
        GimmickDocument.Bombard bombard = step.bombard();
        if (bombard.bombCount() == 0) {
            // A bombard with no bombs still reports one 16-tick release at its start.
            return local < 16 ? local : -1;
        }
        // The age restarts at every interval: with an interval of 10 at local tick 23, two
        // releases have passed and the age is 3.
        int fired = (int) Math.floor(local / bombard.interval());
        if (fired >= bombard.bombCount()) {
            return -1;
        }
        return local - fired * bombard.interval();
    }

    /** Position of the most recent bomb release along the bombard line. */
    public static GimmickDocument.Point releasePoint(GimmickDocument.Step step, double tick) {
        GimmickDocument.Bombard bombard = step.bombard();
        int count = Math.max(1, bombard.bombCount());
        int fired = (int) Math.max(0, Math.min(count - 1,
                Math.floor((tick - step.atTick()) / bombard.interval())));
        // Releases are spread evenly across the length unless the shape is "point", which stays at
        // the centre. With 5 bombs over a length of 40, the second release sits 10 before the
        // centre.
        double along = count > 1 && !bombard.shape().equals("point")
                ? (((double) fired / (count - 1)) - 0.5) * bombard.length() : 0;
        return GimmickWorldGeometry.offset(bombard.position(), bombard.heading(), along, 0);
    }

    private static double travel(GimmickDocument.Point start, GimmickDocument.Point target, double speed) {
        // Distance divided by speed, times 20. Speeds below 0.05 are raised to 0.05, which keeps
        // zero or negative speeds finite.
        return Math.sqrt(GimmickWorldGeometry.dot(GimmickWorldGeometry.sub(target, start),
                GimmickWorldGeometry.sub(target, start))) / Math.max(0.05, speed) * 20.0;
    }

    private static GimmickDocument.Point lerp(GimmickDocument.Point a, GimmickDocument.Point b, double progress) {
        return new GimmickDocument.Point(a.x() + (b.x() - a.x()) * progress, a.y() + (b.y() - a.y()) * progress,
                a.z() + (b.z() - a.z()) * progress);
    }

    private static double clamp(double value) { return Math.max(0.0, Math.min(1.0, value)); }

    private GimmickPreviewModel() {}
}
