/*
 * Collects the 16-unit cells (chunks) that a straight segment touches once it is widened by a
 * margin, and adds their keys to a caller-supplied set. The set carries over between calls, so
 * several legs of a route can share one limit. Exceeded is thrown as soon as the set grows past
 * the limit, so the set may already hold some keys from the failed call.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.Set;

public final class TacticalRouteBudget {
    public static final int DEFAULT_LIMIT = 256;
    public static final int MAX_LIMIT = 1024;
    public static final class Exceeded extends IllegalArgumentException {
        private final int limit;
        public Exceeded(int limit) { super("Tactical route exceeds " + limit + " chunks"); this.limit = limit; }
        public int limit() { return limit; }
    }
    private TacticalRouteBudget() {}
    public static void add(Set<Long> chunks, double ax, double az, double bx, double bz, double margin, int limit) {
        // Accepts a limit of 1..MAX_LIMIT, finite coordinates no larger than 3.0001024E07 in
        // absolute value, and a margin of 0..4096.
        if (limit < 1 || limit > MAX_LIMIT || !Double.isFinite(ax) || !Double.isFinite(az) || !Double.isFinite(bx)
                || !Double.isFinite(bz) || Math.max(Math.max(Math.abs(ax), Math.abs(az)), Math.max(Math.abs(bx), Math.abs(bz))) > 3.0001024E07 || !Double.isFinite(margin) || margin < 0 || margin > 4096.0) throw new IllegalArgumentException("Invalid tactical footprint");
        // floor keeps negative positions in the right cell. For example, x = -1 gives index -1,
        // while integer division would give 0.
        int minX = (int)Math.floor((Math.min(ax,bx) - margin)/16.0), maxX = (int)Math.floor((Math.max(ax,bx) + margin)/16.0);
        int minZ = (int)Math.floor((Math.min(az,bz) - margin)/16.0), maxZ = (int)Math.floor((Math.max(az,bz) + margin)/16.0);
        // Refuses before looping when one side of the bounding box alone spans more than limit + 2
        // cells.
        if (maxX - minX + 1 > limit + 2 || maxZ - minZ + 1 > limit + 2) throw new Exceeded(limit);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Each cell is widened by the margin and tested against the segment. For example,
            // (0,0) to (40,0) with margin 0 covers x cells 0..2 at z 0, which is three keys.
            if (intersects(ax, az, bx, bz, x * 16.0 - margin, z * 16.0 - margin, (x + 1) * 16.0 + margin, (z + 1) * 16.0 + margin)) {
                // x fills the low 32 bits as unsigned and z the high 32. For example, x = -1, z =
                // 1 gives 0x00000001FFFFFFFF.
                chunks.add(x & 0xffffffffL | (long)z << 32); if (chunks.size() > limit) throw new Exceeded(limit);
            }
        }
    }
    /**
     * Clips the segment's parameter range [0,1] against the box one axis at a time. The box edges
     * count as inside, and an axis with zero extent tests only whether its fixed coordinate lies
     * within the box.
     */
    private static boolean intersects(double ax, double az, double bx, double bz, double minX, double minZ, double maxX, double maxZ) {
        double dx = bx - ax, dz = bz - az, near = 0, far = 1;
        if (dx == 0) { if (ax < minX || ax > maxX) return false; }
        else { double a = (minX - ax) / dx, b = (maxX - ax) / dx; near = Math.max(near, Math.min(a, b)); far = Math.min(far, Math.max(a, b)); if (near > far) return false; }
        if (dz == 0) return az >= minZ && az <= maxZ;
        double a = (minZ - az) / dz, b = (maxZ - az) / dz;
        return Math.max(near, Math.min(a, b)) <= Math.min(far, Math.max(a, b));
    }
}
