/*
 * Scores candidate targets for a vehicle. In NEAREST mode the score is just the negated distance,
 * so closer targets win. In CUSTOM mode a per-kind priority plus retaliation and current-target
 * bonuses is reduced by a distance cost capped at 25. shouldSwitch then compares two such scores
 * against a threshold, so a target changes only when the new score beats the current one by more
 * than that margin.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleTargetPriorityPolicy(
        String mode,
        int personnelPriority,
        int groundVehiclePriority,
        int airVehiclePriority,
        int retaliationBonus,
        int currentTargetBonus,
        int switchThreshold
) {
    public static final String NEAREST = "NEAREST";
    public static final String CUSTOM = "CUSTOM";

    public SuperbVehicleTargetPriorityPolicy {
        // Only a case-insensitive CUSTOM selects custom scoring; anything else, including null,
        // becomes NEAREST.
        mode = CUSTOM.equalsIgnoreCase(mode == null ? "" : mode.trim()) ? CUSTOM : NEAREST;
        // Every weight is clamped into 0..100.
        personnelPriority = clamp(personnelPriority);
        groundVehiclePriority = clamp(groundVehiclePriority);
        airVehiclePriority = clamp(airVehiclePriority);
        retaliationBonus = clamp(retaliationBonus);
        currentTargetBonus = clamp(currentTargetBonus);
        switchThreshold = clamp(switchThreshold);
    }

    /**
     * Same weights as antiVehiclePreset, but in NEAREST mode those weights are not used in
     * scoring.
     */
    public static SuperbVehicleTargetPriorityPolicy defaults() {
        return new SuperbVehicleTargetPriorityPolicy(
                NEAREST, 30, 100, 70, 20, 15, 10);
    }

    public static SuperbVehicleTargetPriorityPolicy antiVehiclePreset() {
        return new SuperbVehicleTargetPriorityPolicy(
                CUSTOM, 30, 100, 70, 20, 15, 10);
    }

    public boolean custom() {
        return CUSTOM.equals(mode);
    }

    public double score(SuperbVehicleWeaponRule.TargetKind kind, double distance,
                        double acquisitionRange, boolean retaliation,
                        boolean currentTarget) {
        // A non-finite distance scores as the farthest possible target, and negative distances
        // count as 0.
        double cleanDistance = Double.isFinite(distance) ? Math.max(0.0, distance) : Double.MAX_VALUE;
        if (!custom()) return -cleanDistance;
        // A null kind is scored as personnel.
        int priority = switch (kind == null ? SuperbVehicleWeaponRule.TargetKind.PERSONNEL : kind) {
            case PERSONNEL -> personnelPriority;
            case GROUND_VEHICLE -> groundVehiclePriority;
            case AIR_VEHICLE -> airVehiclePriority;
        };
        double range = Double.isFinite(acquisitionRange) ? Math.max(1, acquisitionRange) : 1;
        // Cost rises linearly to 25 at the acquisition range and stays there. Example: a ground
        // vehicle at 40 in range 80 gives 100 - 12.5, plus 20 if it is retaliation, for 107.5.
        double distanceCost = Math.min(25.0, cleanDistance / range * 25.0);
        return priority + (retaliation ? retaliationBonus : 0)
                + (currentTarget ? currentTargetBonus : 0) - distanceCost;
    }

    public boolean shouldSwitch(double currentScore, double candidateScore) {
        // Strictly greater: with a threshold of 10, a candidate exactly 10 points ahead does not
        // replace the current target.
        return candidateScore - currentScore > switchThreshold;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
