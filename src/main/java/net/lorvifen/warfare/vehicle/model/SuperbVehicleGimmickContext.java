/*
 * Holds a vehicle's health and smoke supply. It clamps all values to be non-negative and keeps
 * health no greater than maxHealth.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleGimmickContext(double health, double maxHealth, int smokeCharges, int smokeReloadTicks) {
    public SuperbVehicleGimmickContext {
        maxHealth = Double.isFinite(maxHealth) ? Math.max(0D, maxHealth) : 0D;
        // maxHealth is normalized first so health is clamped against the cleaned bound; for
        // example, health 50 with maxHealth NaN becomes 0.
        health = Double.isFinite(health) ? Math.max(0D, Math.min(maxHealth, health)) : 0D;
        smokeCharges = Math.max(0, smokeCharges);
        smokeReloadTicks = Math.max(0, smokeReloadTicks);
    }
    public static SuperbVehicleGimmickContext empty() { return new SuperbVehicleGimmickContext(0D, 0D, 0, 0); }
}
