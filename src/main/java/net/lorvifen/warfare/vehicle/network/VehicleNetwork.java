/*
 * Creates the one versioned packet channel shared by all vehicle packet groups and registers each
 * group on it exactly once. The rest are thin client-side entry points that forward to the group
 * classes.
 */
package net.lorvifen.warfare.vehicle.network;

import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkRegistry;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleNpcSourceOption;
import net.minecraft.class_2960;

public final class VehicleNetwork {
    /**
     * Both acceptance checks are PROTOCOL::equals, so a peer is accepted only if it reports
     * exactly this string. It needs a new value whenever any group's wire format changes, so that
     * mismatched peers are refused.
     */
    private static final String PROTOCOL = "22";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            class_2960.method_60655("lorvifen_warfare_vehicle", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);
    private static boolean registered;

    private VehicleNetwork() {
    }

    /**
     * The method is synchronized and guarded by the flag, so repeat calls return at once. Each
     * group receives CHANNEL in its register call, as TacticalOrderPackets stores it for its own
     * senders.
     */
    public static synchronized void register(WarfareEventBus modBus) {
        if (registered) {
            return;
        }
        TaczNpcFirePacketRegistrar registrar = new TaczNpcFirePacketRegistrar(CHANNEL);
        SuperbVehicleAiPackets.register(registrar, CHANNEL);
        SuperbVehicleAiProfilePackets.register(registrar, CHANNEL);
        SuperbVehicleCrewPackets.register(registrar, CHANNEL);
        VehicleServerSettingsPackets.register(registrar, CHANNEL);
        GimmickPackets.register(registrar, CHANNEL);
        TacticalOrderPackets.register(registrar, CHANNEL);
        // Payload registration is deferred to the mod bus through this listener.
        modBus.addListener(CHANNEL::registerPayloads);
        // The flag is set only after every group and the listener are registered.
        registered = true;
    }

    public static void requestVehicleAiConfig(int target) {
        SuperbVehicleAiPackets.requestOpen(target);
    }

    public static long saveVehicleAiConfig(int target, SuperbVehicleAiPolicySnapshot value, SuperbVehicleMovementSnapshot movement) {
        return SuperbVehicleAiPackets.save(target, value, movement);
    }

    public static void requestVehicleCrew(int target) {
        SuperbVehicleCrewPackets.requestSnapshot(target);
    }

    public static void assignVehicleCrew(int target, int seat, SuperbVehicleNpcSourceOption option) {
        SuperbVehicleCrewPackets.assign(target, seat, option);
    }

    public static void dismountVehicleCrew(int target, int seat) {
        SuperbVehicleCrewPackets.dismount(target, seat);
    }

    public static void requestVehicleAiProfiles() {
        SuperbVehicleAiProfilePackets.requestProfiles();
    }

    public static void requestVehicleAiProfile(String fileName) {
        SuperbVehicleAiProfilePackets.requestProfile(fileName);
    }

    public static void saveVehicleAiProfile(String fileName, String json) {
        SuperbVehicleAiProfilePackets.saveProfile(fileName, json);
    }
}
