/*
 * Holds one fixed-wing attack run per vehicle: its phase, target, weapon, envelope and timing,
 * which the attack controller reads and advances each tick.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.UUID;

import net.minecraft.class_243;

final class SuperbFixedWingAttackState {
    enum Phase {
        IDLE,
        TURN,
        EXTEND,
        ENTRY,
        ATTACK,
        EGRESS
    }

    Phase phase = Phase.IDLE;
    UUID target;
    String weapon = "";
    SuperbVehicleAiMode mode;
    class_243 anchor;
    long startedTick;
    long phaseTick;
    long lastVisibleTick;
    long nextVisibilityTick;
    /**
     * Earliest tick a new run may start. clear leaves it untouched, so only finish sets the
     * cooldown.
     */
    long readyTick;
    double exitYaw;
    double radius;
    double extension;
    double previousYaw;
    double yawRate = 1.0;
    boolean bombing;

    boolean active() {
        return phase != Phase.IDLE;
    }

    /**
     * Entering EGRESS or EXTEND saves the current yaw as the heading to hold while flying away.
     */
    void transition(Phase next, long tick, double yaw) {
        phase = next;
        phaseTick = tick;
        if (next == Phase.EGRESS || next == Phase.EXTEND) {
            exitYaw = yaw;
        }
    }

    void clear() {
        phase = Phase.IDLE;
        target = null;
        weapon = "";
        mode = null;
        anchor = null;
        nextVisibilityTick = 0L;
        lastVisibleTick = 0L;
        phaseTick = 0L;
        startedTick = 0L;
        previousYaw = 0.0;
        extension = 0.0;
        radius = 0.0;
        exitYaw = 0.0;
        yawRate = 1.0;
        bombing = false;
    }

    /**
     * For example, finishing at tick 1000 blocks new runs until tick 1100.
     */
    void finish(long tick) {
        clear();
        readyTick = tick + 100L;
    }
}
