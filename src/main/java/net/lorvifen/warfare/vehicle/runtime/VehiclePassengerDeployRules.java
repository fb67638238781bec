/*
 * Static checks for passenger deployment: which seat is a plain transport seat, and whether the
 * vehicle is grounded, slow and not retreating.
 */
package net.lorvifen.warfare.vehicle.runtime;

public final class VehiclePassengerDeployRules {
    private VehiclePassengerDeployRules() {}

    public static boolean transportSeat(
            int seat,
            boolean known,
            boolean driver,
            boolean turret,
            boolean station,
            boolean hasWeapons
    ) {
        return seat > 0 && seat < 64 && known && !driver && !turret && !station && !hasWeapons;
    }

    /**
     * Compares squared speeds, so no square root is needed; a NaN or negative square fails.
     */
    static boolean stopped(double speedSquared, double maxSpeed, boolean onGround, boolean retreating) {
        return onGround && !retreating && Double.isFinite(speedSquared) && speedSquared >= 0.0D
                && speedSquared <= maxSpeed * maxSpeed;
    }
}
