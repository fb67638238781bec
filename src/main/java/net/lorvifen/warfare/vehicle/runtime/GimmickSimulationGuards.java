/*
 * Gates gimmick simulations on two checks: the Superb Warfare CustomExplosion class must load, and
 * every name in REQUIRED must have been reported through applied.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;

/**
 * Tracks the applied simulation mixins; simulations are only allowed once all of them are present.
 */
public final class GimmickSimulationGuards {
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    private static final Set<String> REQUIRED = Set.of(
            "SimulationServerLevelMixin", "SimulationLevelMixin", "SimulationChunkMixin",
            "SimulationScheduledTickMixin",
            "SimulationEntityMixin", "SimulationLivingMixin", "SimulationOtherDamageMixin",
            "SimulationMobMixin",
            "SimulationVehicleDamageMixin", "SimulationExplosionMixin",
            "SimulationNativeExplosionMixin");

    public static void applied(String name) {
        // Keeps only the text after the last dot, so qualified and bare names both match REQUIRED.
        // A name without a dot is kept whole.
        APPLIED.add(name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * The class check runs first, so a missing class returns false whatever has been applied.
     */
    public static boolean ready() {
        try {
            WarfareReflection.forName("com.atsuishio.superbwarfare.tools.CustomExplosion");
        } catch (ClassNotFoundException absent) {
            return false;
        }
        return APPLIED.containsAll(REQUIRED);
    }

    private GimmickSimulationGuards() {
    }
}
