/*
 * Pairs an AI policy with movement settings as an immutable profile, replacing a null policy with
 * the default policy and null movement with the empty snapshot.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleAiProfileSnapshot(SuperbVehicleAiPolicySnapshot policy, SuperbVehicleMovementSnapshot movement) {
    public SuperbVehicleAiProfileSnapshot { policy = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy; movement = movement == null ? SuperbVehicleMovementSnapshot.empty() : movement; }
    public static SuperbVehicleAiProfileSnapshot defaults() { return new SuperbVehicleAiProfileSnapshot(SuperbVehicleAiPolicySnapshot.defaults(), SuperbVehicleMovementSnapshot.empty()); }
}
