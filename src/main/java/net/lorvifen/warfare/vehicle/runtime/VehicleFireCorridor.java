/*
 * Cuts the path from start to end into equal parts, each wrapped in a box padded by 1.5 blocks on
 * every axis. segmentCount picks the number of parts and segmentBounds returns one part's box for
 * that same count.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_238;
import net.minecraft.class_243;

/** Splits a straight line into padded axis-aligned boxes, one per segment. */
final class VehicleFireCorridor {
    private static final double SEGMENT_WIDTH = 16.0D;
    private static final double MARGIN = 1.5D;

    private VehicleFireCorridor() {}

    /**
     * The count uses the median of the three axis spans: spans 40, 5 and 20 give median 20 and
     * ceil(20 / 16) = 2 segments; a zero-length line still gets 1.
     */
    static int segmentCount(class_243 start, class_243 end) {
        double dx = Math.abs(DwEntityRuntimeAccess.x(end) - DwEntityRuntimeAccess.x(start));
        double dy = Math.abs(DwEntityRuntimeAccess.y(end) - DwEntityRuntimeAccess.y(start));
        double dz = Math.abs(DwEntityRuntimeAccess.z(end) - DwEntityRuntimeAccess.z(start));
        double middle = Math.max(Math.min(dx, dy), Math.min(Math.max(dx, dy), dz));
        return Math.max(1, (int) Math.ceil(middle / SEGMENT_WIDTH));
    }

    /**
     * Interpolates the part's endpoints at segment/count and (segment+1)/count and takes per-axis
     * min and max, so reversed lines work; indices 0 to count − 1 cover the line. From (0,0,0) to
     * (32,0,0) with count 2, segment 1 spans x 16..32 and becomes 14.5..33.5, with y and z
     * −1.5..1.5.
     */
    static class_238 segmentBounds(class_243 start, class_243 end,
            int segment, int count) {
        double from = segment / (double) count;
        double to = (segment + 1) / (double) count;
        double sx = DwEntityRuntimeAccess.x(start), sy = DwEntityRuntimeAccess.y(start),
                sz = DwEntityRuntimeAccess.z(start);
        double dx = DwEntityRuntimeAccess.x(end) - sx;
        double dy = DwEntityRuntimeAccess.y(end) - sy;
        double dz = DwEntityRuntimeAccess.z(end) - sz;
        double ax = sx + dx * from, ay = sy + dy * from, az = sz + dz * from;
        double bx = sx + dx * to, by = sy + dy * to, bz = sz + dz * to;
        return new class_238(Math.min(ax, bx) - MARGIN,
                Math.min(ay, by) - MARGIN, Math.min(az, bz) - MARGIN,
                Math.max(ax, bx) + MARGIN, Math.max(ay, by) + MARGIN,
                Math.max(az, bz) + MARGIN);
    }
}
