// Stand-in for the maker's SuperbVehicleCrewAction: what an NPC does about vehicles right now.
package net.lorvifen.tacznpcfire.compat.superbwarfare;

public enum SuperbVehicleCrewAction {
    /** Not in a vehicle. */
    NONE(false, false),
    /** Driving (seat 0): drives, does not use personal weapons. */
    DRIVER(true, true),
    /** Controls a turret or weapon station. */
    GUNNER(true, true),
    /** Rides along and may use personal weapons. */
    PASSENGER(true, false);

    private final boolean mounted;
    private final boolean suppressPersonalCombat;

    SuperbVehicleCrewAction(boolean mounted, boolean suppressPersonalCombat) {
        this.mounted = mounted;
        this.suppressPersonalCombat = suppressPersonalCombat;
    }

    public boolean mounted() {
        return mounted;
    }

    public boolean suppressPersonalCombat() {
        return suppressPersonalCombat;
    }
}
