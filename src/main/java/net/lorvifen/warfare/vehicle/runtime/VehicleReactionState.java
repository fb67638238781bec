/*
 * Holds the per-vehicle reaction state: the last health sample, cooldown ready ticks, latches and
 * the current retreat motion. updateHealth turns each health sample into a percent of maximum and
 * the damage since the previous sample, and sampleHealth returns that pair. clearMotion drops the
 * current motion and sets lastHealth back to NaN, so the next sample is treated as the first
 * again.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.minecraft.class_243;

final class VehicleReactionState {
    record HealthEvent(double damagePercent, double remainingPercent) {}
    /**
     * NaN in lastHealth means no sample has been taken yet, and it is what triggers the
     * first-sample branch.
     */
    float lastHealth = Float.NaN; long retreatReadyTick, smokeReadyTick, retreatUntilTick, threatValidUntilTick;
    long lowRetreatReadyTick, reloadRetreatReadyTick, dodgeReadyTick; String motionKind = "";
    boolean lowRetreatLatched, reloadRetreatLatched; class_243 destination, threat; boolean ownSmokeInput;
    boolean lowHealthLatched, lowHealthBurstActive, normalRetreatActive; double damagePercent, remainingPercent;

    HealthEvent sampleHealth(float health, double maxHealth, long tick, SuperbVehicleGimmickPolicy policy) {
        updateHealth(health, maxHealth, tick, policy);
        return new HealthEvent(damagePercent, remainingPercent);
    }

    void updateHealth(float health, double maxHealth, long tick, SuperbVehicleGimmickPolicy policy) {
        // A maximum that is not finite or is below 1 becomes at least 1; with 40 maximum, a drop
        // from 36 to 30 gives 75 percent remaining and 15 percent damage, and healing counts as 0
        // damage.
        double maximum = Double.isFinite(maxHealth) ? Math.max(1.0D, maxHealth) : 1.0D;
        double percent = health * 100.0D / maximum;
        double damage = Float.isFinite(lastHealth) ? Math.max(0.0F, lastHealth - health) * 100.0D / maximum : 0.0D;
        // On the first sample, hold every reaction back by at most its cooldown.
        if (!Float.isFinite(lastHealth)) {
            // Math.min only pulls a ready tick earlier: a stored 500 at tick 100 with a cooldown
            // of 40 becomes 140, while a stored 0 stays 0.
            lowRetreatReadyTick = Math.min(lowRetreatReadyTick,
                tick + policy.tacticalMovement().lowHealthRetreat().cooldownTicks());
            reloadRetreatReadyTick = Math.min(reloadRetreatReadyTick,
                tick + policy.tacticalMovement().reloadRetreat().cooldownTicks());
            dodgeReadyTick = Math.min(dodgeReadyTick,
                tick + policy.tacticalMovement().damageDodge().cooldownTicks());
            retreatReadyTick = Math.min(retreatReadyTick, tick + policy.retreatCooldownTicks());
            smokeReadyTick = Math.min(smokeReadyTick, tick + policy.smokeCooldownTicks());
        }
        lastHealth = health; damagePercent = damage; remainingPercent = percent;
    }

    void clearMotion() {
        destination = null; threat = null; retreatUntilTick = 0; threatValidUntilTick = 0; motionKind = "";
        lastHealth = Float.NaN; lowHealthBurstActive = false; normalRetreatActive = false;
    }
}
