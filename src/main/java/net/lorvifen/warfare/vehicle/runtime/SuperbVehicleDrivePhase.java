/*
 * Declares eight drive-phase constants with no fields or methods; declaration order fixes their
 * ordinals.
 */
package net.lorvifen.warfare.vehicle.runtime;

public enum SuperbVehicleDrivePhase {
    IDLE,
    ALIGN,
    ACCELERATE,
    CRUISE,
    COAST,
    BRAKE,
    ARRIVED,
    RECOVERY
}
