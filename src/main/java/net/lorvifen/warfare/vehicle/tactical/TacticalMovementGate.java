package net.lorvifen.warfare.vehicle.tactical;

/** Decides whether a held tactical order survives the player's movement since the hold started. */
public final class TacticalMovementGate {
    /** Horizontal drift, in blocks, tolerated while movement is not allowed. */
    public static final double HORIZONTAL_TOLERANCE = 0.5;
    /** Vertical drift tolerated, enough for a jump or a step. */
    public static final double VERTICAL_TOLERANCE = 1.25;

    private TacticalMovementGate() {
    }

    public static boolean permits(boolean allowMovement, double dx, double dy, double dz) {
        if (allowMovement) return true;
        return dx * dx + dz * dz <= HORIZONTAL_TOLERANCE * HORIZONTAL_TOLERANCE && Math.abs(dy) <= VERTICAL_TOLERANCE;
    }
}
