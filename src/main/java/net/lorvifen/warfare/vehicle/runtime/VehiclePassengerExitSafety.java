/*
 * Decides where an NPC can leave a vehicle and where it can then run, using reflected world
 * methods for floor height, world-border bounds and box intersection. findExit tries the vehicle's
 * own dismount spot first, then searches square rings around the vehicle, while findEscape fans
 * out from an exit point away from a threat. Every candidate must pass safePosition and, in both
 * searches, clearPath, a block ray cast from a point raised above the feet. When a reflected
 * method did not resolve, supported() is false and the searches return null or false, but a
 * failure during an actual reflective call is rethrown as IllegalStateException.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.reflect.Method;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2784;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4050;
import net.minecraft.class_7923;

import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.distanceSquared;
import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.x;
import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.y;
import static net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess.z;

final class VehiclePassengerExitSafety {
    /**
     * Resolved once when the class loads; any that fails stays null, and supported() is the gate
     * every public check goes through.
     */
    private static final Method FLOOR = find(class_3218.class, class_2338.class, "getBlockFloorHeight", "getBlockFloorHeight");
    private static final Method BORDER = find(class_2784.class, class_238.class, "isWithinBounds", "isWithinBounds");
    private static final Method INTERSECTS = find(class_238.class, class_238.class, "intersects", "intersects");

    // First name that resolves wins; null when none of them exists.
    private static Method find(Class<?> type, Class<?> argument, String... names) {
        for (String name : names) {
            try { return WarfareReflection.getMethod(type, name, argument); } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    static boolean intersects(class_238 first, class_238 second) {
        // Unlike safePosition, this throws instead of quietly returning false when the handle is
        // missing.
        if (INTERSECTS == null) throw new IllegalStateException("Vehicle collision ABI unavailable");
        try { return Boolean.TRUE.equals(INTERSECTS.invoke(first, second)); }
        catch (ReflectiveOperationException bad) { throw new IllegalStateException("Vehicle collision ABI failed", bad); }
    }

    static boolean supported() { return FLOOR != null && BORDER != null && INTERSECTS != null; }

    // Asks the vehicle for its dismount spot only when the surrounding chunks are loaded, then restores the pose.
    private static class_243 nativeExit(class_3218 level, VehicleEntity vehicle, class_1309 npc) {
        if (!supported()) return null;
        // The search span is the two entities' sizes plus three, rounded up; for sizes 3.0 and 0.6
        // that is ceil(6.6) = 7, and anything above 32 or not finite is refused.
        double radius = Math.ceil(vehicle.method_17681() + npc.method_17681() + 3.0F);
        if (!Double.isFinite(radius) || radius > 32.0) return null;
        int cx = (int) Math.floor(vehicle.method_23317()), cz = (int) Math.floor(vehicle.method_23321());
        // Stepping by 16 samples one block per chunk column, and the +15 makes sure the chunk
        // holding the far edge is reached; with cx = 100 and radius 7 it samples x = 93 and 109,
        // then stops at 125 > 122.
        for (int x = cx - (int) radius; x <= cx + radius + 15.0; x += 16)
            for (int z = cz - (int) radius; z <= cz + radius + 15.0; z += 16)
                if (!level.method_8477(new class_2338(x, (int) vehicle.method_23318(), z))) return null;
        // The pose is saved and put back in finally so that whatever the dismount query does to it
        // does not persist, even if the query throws.
        class_4050 oldPose = npc.method_18376();
        try { return vehicle.method_24829(npc); } finally { npc.method_18380(oldPose); }
    }

    static boolean safe(class_3218 level, VehicleEntity vehicle, class_1309 npc) {
        // A null native exit, from unloaded chunks or missing reflection, makes this false.
        return safePosition(level, vehicle, npc, nativeExit(level, vehicle, npc));
    }

    static class_243 findExit(class_3218 level, VehicleEntity vehicle, class_1309 npc) {
        class_243 nativePosition = nativeExit(level, vehicle, npc);
        if (nativePosition == null) return null;
        class_243 center = vehicle.method_19538();
        // The ray height is half the NPC's height capped at one block, so a height of 1.8 gives
        // 0.9.
        class_243 at = npc.method_19538(); double eye = Math.min(1.0D, npc.method_17682() * 0.5D);
        class_243 start = new class_243(x(at), y(at) + eye, z(at));
        // The native spot is used only when it is both safe and reachable by a clear ray;
        // otherwise the ring search takes over.
        if (safePosition(level, vehicle, npc, nativePosition) && clearPath(level, npc, start, nativePosition, eye)) return nativePosition;
        // Search square rings around the vehicle, dropping up to two blocks.
        for (int radius = 1; radius <= 16; radius++) for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == radius)
                for (int dy = 0; dy >= -2; dy--) {
                    // Ring r holds 8r cells, each block-centred and tried at the vehicle's floor Y
                    // and one and two blocks below, so nearer rings and higher levels win.
                    class_243 candidate = new class_243(Math.floor(x(center)) + dx + 0.5D, Math.floor(y(center)) + dy, Math.floor(z(center)) + dz + 0.5D);
                    if (safePosition(level, vehicle, npc, candidate) && clearPath(level, npc, start, candidate, eye)) return candidate;
                }
        return null;
    }

    static class_243 findEscape(class_3218 level, VehicleEntity vehicle, class_1309 npc, class_243 exit, class_243 threat) {
        // The heading points from the threat toward the exit, that is, away from the threat.
        double dx = threat == null ? 0.0D : x(exit) - x(threat), dz = threat == null ? 0.0D : z(exit) - z(threat);
        // Without a usable threat direction, pick one of 16 headings from the entity id.
        if (dx * dx + dz * dz < 0.001D) { double angle = Math.floorMod(npc.method_5628(), 16) * Math.PI / 8.0D; dx = Math.cos(angle); dz = Math.sin(angle); }
        double angle = Math.atan2(dz, dx);
        // Twelve blocks out is tried before eight, and at each distance straight away comes first,
        // then turns of 0.6 and 1.2 radians to either side.
        for (double radius : new double[] {12.0D, 8.0D}) for (double turn : new double[] {0.0D, 0.6D, -0.6D, 1.2D, -1.2D}) {
            double x = x(exit) + Math.cos(angle + turn) * radius, z = z(exit) + Math.sin(angle + turn) * radius;
            for (int dy : new int[] {0, 1, -1}) {
                class_243 candidate = new class_243(Math.floor(x) + 0.5D, Math.floor(y(exit)) + dy, Math.floor(z) + 0.5D);
                // The ray starts at the exit point rather than at the NPC, raised by the same
                // capped half-height used in findExit.
                if (safePosition(level, vehicle, npc, candidate) && clearPath(level, npc, new class_243(x(exit), y(exit) + Math.min(1.0D, npc.method_17682() * 0.5D), z(exit)), candidate, Math.min(1.0D, npc.method_17682() * 0.5D))) return candidate;
            }
        }
        return null;
    }

    private static boolean clearPath(class_3218 level, class_1309 npc, class_243 start, class_243 destination, double eye) {
        // The bounding rectangle of both ends is turned into chunk coordinates with >> 4, and any
        // unloaded chunk in it fails the path before any ray is cast.
        int minX = ((int) Math.floor(Math.min(x(start), x(destination)))) >> 4, maxX = ((int) Math.floor(Math.max(x(start), x(destination)))) >> 4;
        int minZ = ((int) Math.floor(Math.min(z(start), z(destination)))) >> 4, maxZ = ((int) Math.floor(Math.max(z(start), z(destination)))) >> 4;
        for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) if (!level.method_8477(new class_2338(cx << 4, (int) Math.floor(y(start)), cz << 4))) return false;
        // The end point is lifted by the same amount as the start, so the ray runs parallel to the
        // ground between the two feet positions.
        class_243 end = new class_243(x(destination), y(destination) + eye, z(destination));
        class_3965 hit = level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, npc));
        return DwEntityRuntimeAccess.hitType(hit) == class_239.class_240.field_1333;
    }

    static boolean safePosition(class_3218 level, VehicleEntity vehicle, class_1309 npc, class_243 exit) {
        if (!supported()) return false;
        if (exit == null) return false;
        double x = x(exit), y = y(exit), z = z(exit);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        // Candidates more than 32 blocks from the vehicle are refused outright.
        if (distanceSquared(vehicle.method_19538(), exit) > 32.0D * 32.0D) return false;
        double half = npc.method_17681() * 0.5D, height = npc.method_17682();
        // An entity size that is not finite, not positive, wider than 8 or taller than 8 blocks is
        // treated as unsafe instead of being tested.
        if (!Double.isFinite(half) || half <= 0.0D || half > 4.0D || !Double.isFinite(height) || height <= 0.0D || height > 8.0D) return false;
        // The box stands on the candidate point, centred on x and z, and reaches up the full
        // entity height.
        class_238 box = new class_238(x - half, y, z - half, x + half, y + height, z + half);
        try {
            if (!Boolean.TRUE.equals(BORDER.invoke(level.method_8621(), box))) return false;
            // The NPC itself is skipped in the passenger loop, so its own current box never blocks
            // its exit.
            if (Boolean.TRUE.equals(INTERSECTS.invoke(vehicle.method_5829(), box))) return false;
            for (class_1297 passenger : vehicle.method_5685())
                if (passenger != npc && Boolean.TRUE.equals(INTERSECTS.invoke(passenger.method_5829(), box))) return false;
            // Sample a 3x3 grid under the footprint for support, fluids and hazards.
            for (double dx : new double[] {-half * 0.9D, 0.0D, half * 0.9D}) for (double dz : new double[] {-half * 0.9D, 0.0D, half * 0.9D}) {
                // The sample offsets are 0.9 of the half width, so an NPC of width 0.6 is sampled
                // at -0.27, 0 and +0.27 on each axis.
                class_2338 feet = new class_2338((int) Math.floor(x + dx), (int) Math.floor(y), (int) Math.floor(z + dz));
                if (!level.method_8477(feet)) return false;
                // The floor height is added to the feet block's base, so feet at y = 64.0 over a
                // floor value of 0 give a floor at 64.0.
                double floor = ((Number) FLOOR.invoke(level, feet)).doubleValue();
                if (!supportedDrop(y, Math.floor(y) + floor)) return false;
                // Each column is checked from one block below the feet up to the block holding the
                // top of the box, and any fluid or hazard there rejects the spot.
                for (int by = (int) Math.floor(y) - 1; by <= Math.floor(y + height); by++) {
                    class_2338 sample = new class_2338((int) Math.floor(x + dx), by, (int) Math.floor(z + dz));
                    if (!level.method_8316(sample).method_15769() || hazardous(level, sample)) return false;
                }
            }
                // The last gate is a full collision test of the box against the world.
                return DwEntityRuntimeAccess.noCollision(level, npc, box);
        } catch (ReflectiveOperationException failed) { throw new IllegalStateException("NPC exit ABI failed", failed); }
    }

    /**
     * Feet may sit at most one block above the floor and must not be under it beyond 0.001: feet
     * 64 over a floor at 63 pass, while floors at 62.9 or 64.1 fail.
     */
    static boolean supportedDrop(double feetY, double floorY) {
        double drop = feetY - floorY;
        return Double.isFinite(feetY) && Double.isFinite(floorY) && drop >= -0.001D && drop <= 1.0D;
    }

    private static boolean hazardous(class_3218 level, class_2338 pos) {
        // A block with no registry id counts as hazardous, and matching is by substring of the id
        // path, so any namespace's block whose path contains one of these words is avoided.
        class_2960 id = class_7923.field_41175.method_10221(level.method_8320(pos).method_26204());
        if (id == null) return true;
        String path = id.method_12832();
        return path.contains("lava") || path.contains("fire") || path.contains("magma") || path.contains("cactus")
            || path.contains("campfire") || path.contains("powder_snow") || path.contains("berry_bush") || path.contains("wither_rose");
    }
}
