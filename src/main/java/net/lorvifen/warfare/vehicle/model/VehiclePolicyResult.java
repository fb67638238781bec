/*
 * Possible outcomes of a vehicle policy request.
 */
package net.lorvifen.warfare.vehicle.model;

public enum VehiclePolicyResult {
    SNAPSHOT,
    APPLIED,
    PERMISSION_DENIED,
    SAVE_FAILED
}
