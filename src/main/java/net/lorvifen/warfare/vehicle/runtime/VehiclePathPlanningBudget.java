/*
 * Caps how many path plans each level key may claim per game tick; a synchronized claim resets
 * that level's counter when a new tick appears, then grants claims until the cap.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.Map;
import java.util.WeakHashMap;

final class VehiclePathPlanningBudget {
    private final Map<Object, TickBudget> levelBudgets = new WeakHashMap<>();

    synchronized boolean tryClaim(Object levelIdentity, long gameTick, int maximumPlans) {
        if (levelIdentity == null || maximumPlans <= 0) return false;
        TickBudget budget = levelBudgets.computeIfAbsent(levelIdentity, ignored -> new TickBudget());
        if (budget.gameTick != gameTick) {
            budget.gameTick = gameTick;
            budget.claimedPlans = 0;
        }
        if (budget.claimedPlans >= maximumPlans) return false;
        budget.claimedPlans++;
        return true;
    }

    private static final class TickBudget {
        /**
         * Long.MIN_VALUE makes the first claim at any real tick take the reset branch.
         */
        long gameTick = Long.MIN_VALUE;
        int claimedPlans;
    }
}
