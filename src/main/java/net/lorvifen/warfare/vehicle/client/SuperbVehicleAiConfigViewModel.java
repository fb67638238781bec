/*
 * Holds the last saved AI policy and compares drafts against it to report unsaved edits. Callers
 * pass each newly saved policy to acceptSaved so later comparisons use it.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;

/** Tracks the last saved vehicle AI policy to detect unsaved edits. */
final class SuperbVehicleAiConfigViewModel {
    private SuperbVehicleAiPolicySnapshot savedPolicy;

    SuperbVehicleAiConfigViewModel(SuperbVehicleAiPolicySnapshot initial) {
        savedPolicy = initial == null ? SuperbVehicleAiPolicySnapshot.defaults() : initial;
    }

    SuperbVehicleAiPolicySnapshot savedPolicy() {
        return savedPolicy;
    }

    boolean hasUnsavedChanges(SuperbVehicleAiPolicySnapshot draft) {
        // A null draft counts as the defaults, so it shows no changes while the saved policy
        // equals the defaults.
        SuperbVehicleAiPolicySnapshot safeDraft = draft == null
                ? SuperbVehicleAiPolicySnapshot.defaults()
                : draft;
        return !savedPolicy.equals(safeDraft);
    }

    void acceptSaved(SuperbVehicleAiPolicySnapshot policy) {
        savedPolicy = policy == null ? SuperbVehicleAiPolicySnapshot.defaults() : policy;
    }
}
