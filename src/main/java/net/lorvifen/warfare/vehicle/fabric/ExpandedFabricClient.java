/*
 * Client start-up: hands the shared mod bus to the client registration, then posts key mapping and
 * GUI layer registration on it, in that order, after the client code has had the bus.
 */
package net.lorvifen.warfare.vehicle.fabric;

import net.lorvifen.warfare.fabric.event.RegisterGuiLayersEvent;
import net.lorvifen.warfare.fabric.event.RegisterKeyMappingsEvent;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.vehicle.client.VehicleClient;
import net.fabricmc.api.ClientModInitializer;

public final class ExpandedFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        VehicleClient.register(ExpandedFabric.MOD_BUS, new ModContainer("lorvifen_warfare_vehicle"));
        ExpandedFabric.MOD_BUS.post(new RegisterKeyMappingsEvent());
        ExpandedFabric.MOD_BUS.post(new RegisterGuiLayersEvent());
    }
}
