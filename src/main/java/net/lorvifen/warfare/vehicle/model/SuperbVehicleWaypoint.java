/*
 * A route point whose coordinates are forced to be finite.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleWaypoint(double x, double y, double z) {
    public SuperbVehicleWaypoint {
        x = finite(x); y = finite(y); z = finite(z);
    }

    /**
     * NaN and infinities become 0.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
