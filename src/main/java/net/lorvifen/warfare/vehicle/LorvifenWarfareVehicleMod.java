/*
 * Boots the vehicle addon: the constructor checks core compatibility, registers the addon
 * descriptor and vehicle provider, wires the runtimes and networking onto the mod bus, and
 * subscribes server lifecycle handlers on the global platform bus. Deferred common setup migrates
 * stored profiles, starts the provider's runtime and, when customnpcs is present, the soulstone
 * service. Server start loads settings, samples and saved orders, and server stop resets that
 * static runtime state. The static services act as process-wide state, so these handlers clear
 * them between server sessions.
 */
package net.lorvifen.warfare.vehicle;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.api.DwAddonRegistry;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.lorvifen.warfare.fabric.event.CommonSetupEvent;
import net.lorvifen.warfare.fabric.event.ServerAboutToStartEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppedEvent;
import net.lorvifen.warfare.fabric.event.ServerStoppingEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.compat.DwCoreCompatibility;
import net.lorvifen.warfare.vehicle.gimmick.GimmickSamples;
import net.lorvifen.warfare.vehicle.network.GimmickPackets;
import net.lorvifen.warfare.vehicle.network.TacticalOrderPackets;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.lorvifen.warfare.vehicle.runtime.AirSupportRuntime;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleSoulstoneService;
import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.lorvifen.warfare.vehicle.runtime.VehicleCloneFeedback;
import net.lorvifen.warfare.vehicle.runtime.VehicleDutyRuntime;
import net.lorvifen.warfare.vehicle.runtime.VehicleDutySupport;
import net.lorvifen.warfare.vehicle.storage.VehicleConfigStorage;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrders;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class LorvifenWarfareVehicleMod {
    public static final String MOD_ID = "lorvifen_warfare_vehicle";

    public LorvifenWarfareVehicleMod(WarfareEventBus modBus, ModContainer container) {
        // Runs before anything is registered, passing whether the environment type is the client.
        requireCoreCompatibility();
        DwAddonRegistry.register(new DwAddonRegistry.Descriptor(MOD_ID, "0.3.5", 1,
                Set.of("vehicle_ai", "vehicle_editor", "vehicle_profiles", "vehicle_crew",
                        "vehicle_gimmicks", "tactical_orders")));
        DwVehicleServices.register(MOD_ID, new VehicleProvider());
        // Duty runtime is registered only when VehicleDutySupport.available() is true.
        if (VehicleDutySupport.available()) VehicleDutyRuntime.register();
        TacticalOrders.register(modBus);
        VehicleNetwork.register(modBus);
        AirSupportRuntime.initialize(modBus);
        // The lambda is given the intersection type Listener & Serializable and casts the generic
        // event itself; any event that is not a ServerStoppingEvent would throw ClassCastException
        // here.
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable) event ->
                onServerStopping((ServerStoppingEvent) event));
        // Setup is the only handler on the mod bus; the lifecycle handlers below go on the shared
        // platform bus.
        modBus.addListener(this::setup);
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable) event ->
                onServerAboutToStart((ServerAboutToStartEvent) event));
        WarfarePlatform.EVENT_BUS.addListener(VehicleCloneFeedback::onJoin);
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable) event ->
                onServerStopped((ServerStoppedEvent) event));
    }

    private static void requireCoreCompatibility() {
        DwCoreCompatibility.requireCompatible(LorvifenWarfareVehicleMod.class,
                FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT);
    }
    private void setup(CommonSetupEvent event) {
        // Work is queued on the setup event rather than run inline; a failed profile migration
        // becomes an IllegalStateException, so VehicleProvider.initialize and the later steps in
        // this block are skipped.
        event.enqueueWork(() -> {
            try { VehicleConfigStorage.migrateProfiles(); }
            catch (IOException ex) { throw new IllegalStateException("DWE vehicle profile import failed", ex); }
            VehicleProvider.initialize();
            // The soulstone service is only registered when the customnpcs mod is loaded.
            if (ModList.get().isLoaded("customnpcs"))
                SuperbVehicleSoulstoneService.register();
            TaczNpcFireMod.log("Lorvifen's Warfare Expanded 0.3.5 initialized; DW addon API 1");
        });
    }
    /** Loads the client entry point reflectively. */
    private static void registerClient(WarfareEventBus modBus, ModContainer container) {
        // The client class is looked up by name and its static register(WarfareEventBus,
        // ModContainer) is invoked with a null receiver; any reflective failure is rethrown as
        // IllegalStateException.
        try { WarfareReflection.forName("net.lorvifen.warfare.vehicle.client.VehicleClient")
                .getMethod("register", WarfareEventBus.class, ModContainer.class)
                .invoke(null, modBus, container); }
        catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Expanded client setup failed", ex);
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Clears every runtime the stopping handler clears, plus settings, AI runtime and gimmick
        // packets.
        TacticalOrderService.reset(); TacticalOrderPackets.reset(); VehicleServerSettings.reset();
        SuperbVehicleAiManager.resetRuntime(); AirSupportRuntime.reset(); GimmickPackets.reset();
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Settings load first, then gimmick and order samples are installed before
        // TacticalOrderService loads.
        VehicleServerSettings.load(); GimmickSamples.install();
        TacticalOrders.installSamples(); TacticalOrderService.load();
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Only orders, order packets and air support are reset at stopping; the rest waits for
        // onServerStopped.
        TacticalOrderService.reset(); TacticalOrderPackets.reset(); AirSupportRuntime.reset();
    }
}
