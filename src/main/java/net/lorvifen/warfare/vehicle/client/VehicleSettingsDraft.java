/*
 * Holds a screen's editable copy of one boolean against the last server value, with a dirty flag,
 * one save in flight and a status key. toggle edits the copy, beginSave records a request id, and
 * receive folds in each server update. A save finishes only when a reply carries the same id and a
 * result other than SNAPSHOT.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.model.VehiclePolicyResult;

final class VehicleSettingsDraft {
    private boolean value, serverValue, dirty;
    private int pendingSave;
    private String statusKey = "";

    boolean value() { return value; }
    boolean dirty() { return dirty; }
    boolean saving() { return pendingSave != 0; }
    String statusKey() { return statusKey; }

    void toggle() {
        if (saving()) return;
        value = !value; dirty = value != serverValue; statusKey = "";
    }

    void beginSave(int requestId) {
        // Ids of 0 or below are ignored, matching VehicleServerClientState.save returning 0 when
        // it sends nothing, so the draft never waits for a reply that will not come.
        if (requestId <= 0) return;
        pendingSave = requestId; statusKey = "screen.dwvehicle.ai.saving";
    }

    void receive(boolean enabled, int replyId, VehiclePolicyResult result) {
        serverValue = enabled;
        if (pendingSave != 0 && pendingSave == replyId && result != VehiclePolicyResult.SNAPSHOT) {
            pendingSave = 0;
            if (result == VehiclePolicyResult.APPLIED) {
                value = enabled; dirty = false; statusKey = "screen.dwvehicle.ai.saved";
            } else {
                dirty = value != enabled;
                statusKey = result == VehiclePolicyResult.PERMISSION_DENIED
                        ? "screen.dwvehicle.ai.denied" : "screen.dwvehicle.ai.save_failed";
            }
        } else if (!dirty && !saving()) {
            value = enabled;
        }
    }

    void reset() { value = serverValue = dirty = false; pendingSave = 0; statusKey = ""; }
}
