/*
 * Maps ground-vehicle component damage to a decision on holding, evacuating, blocking the turret
 * and a reason code. Non-ground vehicles are never restricted.
 */
package net.lorvifen.warfare.vehicle.runtime;

/** Pure policy mapping ground vehicle component damage to movement and weapon limits. */
final class VehicleComponentDamagePolicy {
    private VehicleComponentDamagePolicy() { }

    static Decision decide(boolean ground, boolean left, boolean right, boolean turret,
            boolean mainEngine, boolean subEngine, boolean abandoned) {
        if (!ground) return new Decision(false, false, false, "");
        boolean engine = mainEngine || subEngine;
        // Engine damage outranks abandonment, which outranks track damage: left and turret damage
        // give hold, no evacuation, turret blocked and RUNNING_GEAR_DAMAGED.
        boolean hold = left || right || engine || abandoned;
        return new Decision(hold, engine, turret,
                engine ? "ENGINE_FAILURE_EVACUATION"
                        : abandoned ? "CREW_EVACUATED"
                        : left || right ? "RUNNING_GEAR_DAMAGED" : "");
    }

    record Decision(boolean hold, boolean evacuate, boolean turretBlocked,
                    String reason) {
        boolean allowsWeapon(boolean primaryTurret) {
            // Evacuation of either kind blocks all weapons, while a blocked turret stops only the
            // primary turret's weapon.
            return !evacuate && !reason.equals("CREW_EVACUATED")
                    && (!turretBlocked || !primaryTurret);
        }
    }
}
