/*
 * Starts the vehicle mod on Fabric: builds it on a shared mod bus, registers crew destruction
 * handlers on the platform bus, posts payload handler registration right away and queues common
 * setup with the platform.
 */
package net.lorvifen.warfare.vehicle.fabric;

import net.lorvifen.warfare.fabric.event.CommonSetupEvent;
import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.vehicle.LorvifenWarfareVehicleMod;
import net.lorvifen.warfare.vehicle.runtime.VehicleCrewDestructionEvents;
import net.fabricmc.api.ModInitializer;

public final class ExpandedFabric implements ModInitializer {
    /**
     * Static so the client initializer posts its events on this same bus.
     */
    public static final WarfareEventBus MOD_BUS = new WarfareEventBus();

    @Override
    public void onInitialize() {
        new LorvifenWarfareVehicleMod(MOD_BUS, new ModContainer("lorvifen_warfare_vehicle"));
        WarfarePlatform.EVENT_BUS.register(VehicleCrewDestructionEvents.class);
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        WarfarePlatform.deferSetup("lorvifen_warfare_vehicle", () -> MOD_BUS.post(new CommonSetupEvent()));
    }
}
