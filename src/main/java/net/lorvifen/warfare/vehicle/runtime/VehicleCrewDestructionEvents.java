/*
 * Connects crew destruction to platform events: incoming living damage is cancelled when
 * VehicleCrewDestruction.protects matches, and server stop clears its tracking sets.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.fabric.event.EventPriority;
import net.lorvifen.warfare.fabric.event.LivingIncomingDamageEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppedEvent;
import net.lorvifen.warfare.fabric.event.SubscribeEvent;

public final class VehicleCrewDestructionEvents {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (VehicleCrewDestruction.protects(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent ignored) {
        // Clearing here means a later server start in the same process begins with no handled
        // vehicles and no shields.
        VehicleCrewDestruction.clear();
    }
}
