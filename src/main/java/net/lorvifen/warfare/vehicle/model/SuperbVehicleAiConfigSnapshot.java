/*
 * Bundles an AI policy, editor options, runtime status and movement settings into one immutable
 * value, replacing any null part with that type's default or empty instance so readers can use
 * each component without null checks.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleAiConfigSnapshot(SuperbVehicleAiPolicySnapshot policy, SuperbVehicleAiEditorContext editorContext, SuperbVehicleAiRuntimeStatus runtimeStatus, SuperbVehicleMovementSnapshot movement) {
    /**
     * The fallbacks are applied before the fields are stored, so passing null for any of the four
     * parts still yields a fully usable snapshot.
     */
    public SuperbVehicleAiConfigSnapshot {
        policy = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
        editorContext = editorContext == null ? SuperbVehicleAiEditorContext.unavailable() : editorContext;
        runtimeStatus = runtimeStatus == null ? SuperbVehicleAiRuntimeStatus.empty() : runtimeStatus;
        movement = movement == null ? SuperbVehicleMovementSnapshot.empty() : movement;
    }
    /**
     * Three-argument form for callers that have no movement data; it supplies the empty movement
     * snapshot and then runs the same null fallbacks.
     */
    public SuperbVehicleAiConfigSnapshot(SuperbVehicleAiPolicySnapshot policy, SuperbVehicleAiEditorContext editorContext, SuperbVehicleAiRuntimeStatus runtimeStatus) { this(policy, editorContext, runtimeStatus, SuperbVehicleMovementSnapshot.empty()); }
    public static SuperbVehicleAiConfigSnapshot defaults() {
        return new SuperbVehicleAiConfigSnapshot(SuperbVehicleAiPolicySnapshot.defaults(), SuperbVehicleAiEditorContext.unavailable(), SuperbVehicleAiRuntimeStatus.empty(), SuperbVehicleMovementSnapshot.empty());
    }
}
