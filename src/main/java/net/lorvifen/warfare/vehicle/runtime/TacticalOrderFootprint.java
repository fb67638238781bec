/*
 * Checks that a tactical order stays within world height, the world border, a 16-unit cap and a
 * per-request chunk budget before it runs. validate walks the order's steps, counting units and
 * adding a bounding footprint per step into one shared chunk set. The returned instance can then
 * take more footprints through air, which count against the same chunk limit, read once from
 * server settings. Any breach throws IllegalArgumentException or TacticalRouteBudget.Exceeded.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.HashSet;
import java.util.Set;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.lorvifen.warfare.vehicle.tactical.TacticalRouteBudget;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

final class TacticalOrderFootprint {
    private final class_3218 level;
    /**
     * Packed chunk keys filled by ground boxes; air boxes hand this same set to
     * TacticalRouteBudget.
     */
    private final Set<Long> chunks = new HashSet<>();
    private final int limit;

    private TacticalOrderFootprint(class_3218 level) {
        this.level = level;
        this.limit = VehicleServerSettings.tacticalRouteChunkLimit();
    }

    static TacticalOrderFootprint validate(class_3218 level,
                                           GimmickDocument document) {
        TacticalOrderFootprint footprint = new TacticalOrderFootprint(level);
        int units = 0;
        for (GimmickDocument.Step step : document.steps()) {
            if (step.isNpc()) {
                GimmickDocument.NpcMove first = step.npc();
                // The NPC margin covers the formation: radius 4, count 3 and spacing 2 give 4 + 6
                // + 2 = 12 blocks.
                units += first.count();
                footprint.box(first.start(), first.destination(),
                        first.radius() + first.count() * first.spacing() + 2.0D, false);
            } else if (step.isSupport()) {
                GimmickDocument.VehicleSupport vehicle = step.support();
                units += vehicle.count();
                footprint.box(vehicle.start(), vehicle.destination(),
                        vehicle.count() * vehicle.spacing() + 16.0D, false);
            } else if (step.isFire()) {
                GimmickDocument.FireSupport fire = step.fire();
                units++;
                double heading = Math.toRadians(fire.heading());
                // Heading is in degrees. At 0 the direction is (0, 1), so the box runs from
                // distance + 128 blocks behind the position along -z to 256 blocks ahead along +z.
                double dx = -Math.sin(heading), dz = Math.cos(heading);
                footprint.box(new GimmickDocument.Point(
                                fire.position().x() - dx * (fire.distance() + 128.0D),
                                fire.position().y(),
                                fire.position().z() - dz * (fire.distance() + 128.0D)),
                        new GimmickDocument.Point(fire.position().x() + dx * 256.0D,
                                fire.position().y(),
                                fire.position().z() + dz * 256.0D),
                        fire.sweepLength() * 0.5D + 24.0D, true);
            } else {
                GimmickDocument.Bombard bombard = step.bombard();
                // Bombard steps count units but add no footprint here. An area shape 80 wide
                // counts ceil(80/32) = 3 units, and any other shape counts 1.
                units += bombard.shape().equals("area")
                        ? Math.max(1, (int) Math.ceil(bombard.width() / 32.0D)) : 1;
            }
            // The cap is checked after each step, so the step that crosses 16 is the one that
            // throws.
            if (units > 16) {
                throw new IllegalArgumentException("Tactical request exceeds the 16-unit limit");
            }
        }
        return footprint;
    }

    /**
     * Adds the flight path and the impact line as air footprints with a 24-block margin, on top of
     * what validate already recorded.
     */
    void air(GimmickDocument.Point entry, GimmickDocument.Point exit,
             GimmickDocument.Point firstImpact,
             GimmickDocument.Point lastImpact) {
        box(entry, exit, 24.0D, true);
        box(firstImpact, lastImpact, 24.0D, true);
    }

    private void box(GimmickDocument.Point a, GimmickDocument.Point b,
                     double margin, boolean air) {
        // Rejects NaN, infinite and over-4096 margins before they reach the chunk loops.
        if (!Double.isFinite(margin) || margin > 4096.0D) {
            throw new IllegalArgumentException("Invalid tactical footprint");
        }
        // Both endpoints must lie between the level's minimum height and its method_31600 bound,
        // with the upper bound exclusive.
        if (a.y() < level.method_31607() || b.y() < level.method_31607()
                || a.y() >= level.method_31600() || b.y() >= level.method_31600()) {
            throw new IllegalArgumentException("Tactical route is outside world height");
        }
        int x0 = (int) Math.floor(Math.min(a.x(), b.x()) - margin);
        int x1 = (int) Math.ceil(Math.max(a.x(), b.x()) + margin);
        int z0 = (int) Math.floor(Math.min(a.z(), b.z()) - margin);
        int z1 = (int) Math.ceil(Math.max(a.z(), b.z()) + margin);
        // Only the four corners of the widened rectangle are tested against the border, at
        // endpoint a's height.
        for (int x : new int[]{x0, x1}) for (int z : new int[]{z0, z1}) {
            if (!GimmickMinecraftAccess.inside(level.method_8621(),
                    new class_2338(x, (int) a.y(), z))) {
                throw new IllegalArgumentException("Tactical approach, target or exit crosses the world border");
            }
        }
        if (air) {
            // Air boxes are budgeted by TacticalRouteBudget.add instead of by the full rectangle
            // below.
            TacticalRouteBudget.add(chunks, a.x(), a.z(), b.x(), b.z(), margin, limit);
            return;
        }
        // Shifting by 4 divides by 16 rounding down, so block -1 falls in chunk -1 and block 15 in
        // chunk 0. Widening cx with toUnsignedLong in the key keeps a negative cx such as -1 from
        // sign-extending into the z half.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                // Packed chunk key: low 32 bits x, high 32 bits z.
                chunks.add(Integer.toUnsignedLong(cx) | ((long) cz << 32));
                // Throws as soon as the set passes the limit, so chunks from earlier steps and
                // earlier air calls count toward it too.
                if (chunks.size() > limit) throw new TacticalRouteBudget.Exceeded(limit);
            }
        }
    }
}
