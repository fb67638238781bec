/*
 * Finds a clear spot near a seed point where a support unit can enter the world. surface casts a
 * vertical ray to find the ground. place walks a fixed list of candidate points, snapping ground
 * points through surface and dropping any outside world height or the world border. It then moves
 * the probe entity onto each remaining point and tests it for block collisions and for nearby
 * living entities or vehicles. The first point that passes is returned; if none passes, place
 * throws.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;

final class SupportPlacement {
    private SupportPlacement() {
    }

    static class_243 surface(class_3218 level, class_1297 probe, class_243 seed) {
        // The default search spans 8 blocks above the seed to 12 blocks below it.
        return surface(level, probe, seed, 8.0D, 12.0D);
    }

    static class_243 surface(class_3218 level, class_1297 probe,
                             class_243 seed, double above, double below) {
        class_243 from = new class_243(DwEntityRuntimeAccess.x(seed), DwEntityRuntimeAccess.y(seed) + above, DwEntityRuntimeAccess.z(seed));
        class_243 to = new class_243(DwEntityRuntimeAccess.x(seed), DwEntityRuntimeAccess.y(seed) - below, DwEntityRuntimeAccess.z(seed));
        class_239 hit = level.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, probe));
        // Null means the ray struck nothing in that span; place skips such points.
        return GimmickMinecraftAccess.hitType(hit)
                == class_239.class_240.field_1333
                ? null : DwEntityRuntimeAccess.hitLocation(hit);
    }

    static class_243 place(class_3218 level, class_1297 probe,
                           class_243 seed, boolean flying) {
        // Flying entries stack upward; ground entries search rings of 8 points around the seed.
        for (int ring = 0; ring <= (flying ? 4 : 3); ring++) {
            for (int k = 0; k < (flying || ring == 0 ? 1 : 8); k++) {
                // Angles step by 45 degrees; k=2 gives pi/2, so the ring-1 point for k=2 lies 4
                // blocks along +z.
                double a = k * Math.PI / 4.0D;
                class_243 start = flying ? new class_243(
                        DwEntityRuntimeAccess.x(seed),
                        DwEntityRuntimeAccess.y(seed) + 8 * ring,
                        DwEntityRuntimeAccess.z(seed))
                        : surface(level, probe, new class_243(
                                DwEntityRuntimeAccess.x(seed) + 4 * ring * Math.cos(a),
                                DwEntityRuntimeAccess.y(seed),
                                DwEntityRuntimeAccess.z(seed) + 4 * ring * Math.sin(a)));
                if (start == null) continue;
                // Ground hits are raised by 0.02 so the probe sits just above the surface it
                // landed on.
                if (!flying) start = new class_243(
                        DwEntityRuntimeAccess.x(start),
                        DwEntityRuntimeAccess.y(start) + 0.02D,
                        DwEntityRuntimeAccess.z(start));
                // The top check subtracts the probe's height so the probe's whole body fits below
                // the build limit.
                if (DwEntityRuntimeAccess.y(start)
                        < level.method_31607()
                        || DwEntityRuntimeAccess.y(start)
                        >= DwEntityRuntimeAccess.maxBuildHeight(level) - probe.method_17682()
                        || !GimmickMinecraftAccess.inside(level.method_8621(),
                        new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(start)),
                                (int) Math.floor(DwEntityRuntimeAccess.y(start)),
                                (int) Math.floor(DwEntityRuntimeAccess.z(start))))) continue;
                probe.method_24203(DwEntityRuntimeAccess.x(start),
                        DwEntityRuntimeAccess.y(start), DwEntityRuntimeAccess.z(start));
                // The probe's box, grown by 0.5, must hold no other living entity or vehicle that
                // passes the method_5805 check; the probe itself is excluded.
                if (DwEntityRuntimeAccess.noCollision(
                        level, probe, probe.method_5829()) && DwEntityRuntimeAccess.entitiesOfClass(
                        level, class_1297.class, DwEntityRuntimeAccess.inflate(probe.method_5829(), 0.5D), e -> e != probe && e.method_5805()
                                && (e instanceof class_1309 || e instanceof VehicleEntity)).isEmpty()) {
                    return start;
                }
            }
        }
        // Reaching this line means every candidate was out of bounds, missed the ground or was
        // blocked.
        throw new IllegalArgumentException("No clear support entry near "
                + seed + " (checked terrain and nearby entities)");
    }
}
