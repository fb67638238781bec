/*
 * Captures a vehicle's seats, NPC source options and a bounding box. It caps the list sizes and
 * replaces bad or too-small box extents.
 */
package net.lorvifen.warfare.vehicle.model;

import java.util.List;

public record SuperbVehicleCrewSnapshot(List<SuperbVehicleSeatSnapshot> seats, List<SuperbVehicleNpcSourceOption> sources, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
    public SuperbVehicleCrewSnapshot {
        // Keeps only the first 64 seats and the first 553 sources, as immutable copies.
        seats = seats == null ? List.of() : List.copyOf(seats.subList(0, Math.min(64, seats.size())));
        sources = sources == null ? List.of() : List.copyOf(sources.subList(0, Math.min(553, sources.size())));
        // Each coordinate that is NaN, infinite or more than 64 from zero is replaced by that
        // coordinate's value from empty(); for example, minY 100 becomes 0.0.
        minX = finite(minX, -1.0); maxX = finite(maxX, 1.0);
        minY = finite(minY, 0.0); maxY = finite(maxY, 2.0);
        minZ = finite(minZ, -1.0); maxZ = finite(maxZ, 1.0);
        // A span under 0.1 is widened: X and Z by half a unit on each side, and Y to one unit
        // above minY. For example, minX and maxX both 2 become 1.5 and 2.5.
        if (maxX-minX < 0.1) { minX -= 0.5; maxX += 0.5; }
        if (maxY-minY < 0.1) { maxY = minY + 1.0; }
        if (maxZ-minZ < 0.1) { minZ -= 0.5; maxZ += 0.5; }
    }
    public static SuperbVehicleCrewSnapshot empty() { return new SuperbVehicleCrewSnapshot(List.of(), List.of(), -1.0, 1.0, 0.0, 2.0, -1.0, 1.0); }
    private static double finite(double value, double fallback) { return Double.isFinite(value) && Math.abs(value) <= 64.0 ? value : fallback; }
}
