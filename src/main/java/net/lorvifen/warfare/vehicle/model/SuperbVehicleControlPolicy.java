/*
 * Allows autonomous control when no controller is present, or when the controller is NPC crew.
 */
package net.lorvifen.warfare.vehicle.model;

public final class SuperbVehicleControlPolicy {
    private SuperbVehicleControlPolicy() {}
    public static boolean allowsAutonomous(boolean controllerPresent, boolean npcCrew) { return !controllerPresent || npcCrew; }
}
