/*
 * Finds a target point along a direction taken from the player by testing segments of at most 2
 * units each, up to maxDistance. The result is an Aim holding either the point or an error
 * translation key. For example, maxDistance 5 tests the segments 0–2, 2–4 and 4–5. The first
 * segment whose hit passes the type check decides the result.
 */
package net.lorvifen.warfare.vehicle.tactical;

import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class TacticalTargeting {
    private TacticalTargeting() {}
    /**
     * Failures carry a null point and a non-empty key; success carries a point and "".
     */
    public record Aim(class_243 point, String error) { public boolean valid() { return point != null && error.isEmpty(); } }
    public static Aim sample(class_1937 level, class_1657 player, double maxDistance) {
        class_243 start = player.method_33571(); class_243 direction = player.method_5720();
        for (double distance = 0; distance < maxDistance; distance += 2.0) {
            class_243 from = start.method_1019(direction.method_1021(distance)), to = start.method_1019(direction.method_1021(Math.min(maxDistance, distance + 2.0)));
            // If either end of a segment fails the level's method_22340 check, the search stops
            // with the unloaded error.
            if (!level.method_22340(class_2338.method_49638(from)) || !level.method_22340(class_2338.method_49638(to))) return new Aim(null, "dwe.tactical.unloaded");
            class_3965 hit = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
            // Hits whose type is not field_1332 are skipped, so the search goes on into the next
            // segment.
            if (hit.method_17783() != class_239.class_240.field_1332) continue;
            // A qualifying hit on any face other than field_11036 ends the search with the ground
            // error; later segments are not tried.
            if (hit.method_17780() != class_2350.field_11036) return new Aim(null, "dwe.tactical.ground");
            // The point is raised by 0.02 on y, and the block position is taken from the raised
            // point, not from the raw hit.
            class_243 target = hit.method_17784().method_1031(0, 0.02, 0); class_2338 position = class_2338.method_49638(target);
            // The lower y bound is inclusive and the upper one exclusive; the block must also pass
            // the inside check against method_8621.
            if (target.field_1351 < level.method_31607() || target.field_1351 >= level.method_31600() || !GimmickMinecraftAccess.inside(level.method_8621(), position)) return new Aim(null, "dwe.tactical.target_invalid");
            return new Aim(target, "");
        }
        // This is also reached when maxDistance is 0 or less, because the loop body never runs.
        return new Aim(null, "dwe.tactical.no_target");
    }
}
