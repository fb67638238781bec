/*
 * Carries vehicle AI profile traffic between client and server: three client-to-server requests
 * (list, load, save) and three server-to-client replies. register stores the shared channel in a
 * static field and binds each packet type to its encoder, decoder, handler and direction. The send
 * helpers and every server handler use that field, so register must run before any of them. Server
 * handlers queue their work, read or write through SuperbVehicleAiProfileStorage, and reply only
 * to the sending player, while client handlers pass the reply fields to
 * VehicleNetworkClientBridge. Each record's compact constructor trims its fields, so encode never
 * writes more than decode is willing to read.
 */
package net.lorvifen.warfare.vehicle.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.vehicle.storage.SuperbVehicleAiProfileStorage;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class SuperbVehicleAiProfilePackets {
    /**
     * Upper bound for a profile name on the wire; wireProfileName trims names to it, and every
     * decode passes the same bound to method_10800, so both sides agree.
     */
    private static final int MAX_PROFILE_NAME_CHARS = 128;
    /**
     * Cap on list entries: writeProfileList sends at most this many and silently drops the rest,
     * and readProfileList rejects any larger count; with 300 profiles, 256 are written.
     */
    private static final int MAX_PROFILE_COUNT = 256;
    /**
     * Shared by the send helpers and the server handlers' replies; it stays null until register
     * assigns it.
     */
    private static SimpleChannel channel;

    private SuperbVehicleAiProfilePackets() {
    }

    /**
     * The channel is stored before any packet is registered, so a handler that runs later can
     * always reply through it.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel networkChannel) {
        channel = networkChannel;
        registrar.register(
                RequestProfilesPacket.class,
                RequestProfilesPacket::encode,
                RequestProfilesPacket::decode,
                RequestProfilesPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                ProfilesPacket.class,
                ProfilesPacket::encode,
                ProfilesPacket::decode,
                ProfilesPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(
                LoadProfilePacket.class,
                LoadProfilePacket::encode,
                LoadProfilePacket::decode,
                LoadProfilePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                ProfileDataPacket.class,
                ProfileDataPacket::encode,
                ProfileDataPacket::decode,
                ProfileDataPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(
                SaveProfilePacket.class,
                SaveProfilePacket::encode,
                SaveProfilePacket::decode,
                SaveProfilePacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registrar.register(
                ProfileSaveResultPacket.class,
                ProfileSaveResultPacket::encode,
                ProfileSaveResultPacket::decode,
                ProfileSaveResultPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Client-side entry points: each one wraps its arguments in a packet and sends it, and the
     * server's answer comes back through the matching reply packet's handler.
     */
    public static void requestProfiles() {
        channel.sendToServer(new RequestProfilesPacket());
    }

    public static void requestProfile(String profileName) {
        channel.sendToServer(new LoadProfilePacket(profileName));
    }

    public static void saveProfile(String profileName, String json) {
        channel.sendToServer(new SaveProfilePacket(profileName, json));
    }

    /**
     * Writes the count first and then each name, the layout readProfileList expects; a null list
     * is written as count 0, and every name goes through wireProfileName so it fits the 128-char
     * bound.
     */
    private static void writeProfileList(class_9129 buffer, List<String> profiles) {
        List<String> clean = profiles == null ? List.of() : profiles;
        int count = Math.min(clean.size(), MAX_PROFILE_COUNT);
        buffer.writeInt(count);
        for (int index = 0; index < count; index++) {
            buffer.method_10788(wireProfileName(clean.get(index)), MAX_PROFILE_NAME_CHARS);
        }
    }

    /**
     * The count is checked before the list is sized, so a negative or oversized value fails
     * decoding instead of allocating or looping; the result is an unmodifiable copy.
     */
    private static List<String> readProfileList(class_9129 buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_PROFILE_COUNT) {
            throw new IllegalArgumentException("Invalid vehicle AI profile count: " + count);
        }
        List<String> profiles = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            profiles.add(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
        }
        return List.copyOf(profiles);
    }

    /**
     * Applies the storage layer's cleanProfileName and then truncates, so a 200-char cleaned name
     * becomes its first 128 chars.
     */
    private static String wireProfileName(String profileName) {
        String clean = SuperbVehicleAiProfileStorage.cleanProfileName(profileName);
        return clean.length() <= MAX_PROFILE_NAME_CHARS ? clean : clean.substring(0, MAX_PROFILE_NAME_CHARS);
    }

    /**
     * Treats null as the empty string and cuts at maximum; for example, bounded("abcdef", 4) gives
     * "abcd".
     */
    private static String bounded(String value, int maximum) {
        String clean = value == null ? "" : value;
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    /**
     * Carries no fields; its arrival alone asks the server for the profile list, so encode writes
     * nothing and decode builds a fresh instance.
     */
    private static final class RequestProfilesPacket {
        private static void encode(RequestProfilesPacket packet, class_9129 buffer) {
        }

        private static RequestProfilesPacket decode(class_9129 buffer) {
            return new RequestProfilesPacket();
        }

        /**
         * The reply is built inside the queued work, and it is dropped when there is no sender
         * player. It carries the current list and the display root, and it goes only to the player
         * who asked.
         */
        private static void handle(RequestProfilesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                if (sender == null) {
                    return;
                }
                channel.send(PacketDistributor.PLAYER.with(() -> sender),
                        new ProfilesPacket(SuperbVehicleAiProfileStorage.listProfiles(),
                                SuperbVehicleAiProfileStorage.displayRoot()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The compact constructor copies the list and caps the display root at 1_048_576 chars, the
     * same limit its decode reads with.
     */
    private record ProfilesPacket(List<String> profiles, String displayRoot) {
        private ProfilesPacket {
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
            displayRoot = bounded(displayRoot, 1_048_576);
        }

        private static void encode(ProfilesPacket packet, class_9129 buffer) {
            writeProfileList(buffer, packet.profiles);
            buffer.method_10788(packet.displayRoot, 1_048_576);
        }

        private static ProfilesPacket decode(class_9129 buffer) {
            return new ProfilesPacket(readProfileList(buffer), buffer.method_10800(1_048_576));
        }

        /**
         * Only forwards the list and root to the client bridge inside the queued work; it does no
         * checks of its own.
         */
        private static void handle(ProfilesPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.vehicleAiProfiles(
                    packet.profiles, packet.displayRoot));
            context.setPacketHandled(true);
        }
    }

    /**
     * The name is cleaned at construction, so the sending client and the decoded copy on the
     * server hold the same normalized name.
     */
    private record LoadProfilePacket(String profileName) {
        private LoadProfilePacket {
            profileName = wireProfileName(profileName);
        }

        private static void encode(LoadProfilePacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
        }

        private static LoadProfilePacket decode(class_9129 buffer) {
            return new LoadProfilePacket(buffer.method_10800(MAX_PROFILE_NAME_CHARS));
        }

        /**
         * displayPath is resolved before the try so that a failure reply still carries it. If
         * loadProfile throws, the error is logged and the sender gets success=false with empty
         * json instead of no answer.
         */
        private static void handle(LoadProfilePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                if (sender == null) {
                    return;
                }
                String displayPath = SuperbVehicleAiProfileStorage.displayProfilePath(packet.profileName);
                try {
                    String json = SuperbVehicleAiProfileStorage.loadProfile(packet.profileName);
                    channel.send(PacketDistributor.PLAYER.with(() -> sender),
                            new ProfileDataPacket(packet.profileName, true, displayPath, json));
                } catch (Exception exception) {
                    TaczNpcFireMod.warn(
                            "vehicle AI profile load failed: " + packet.profileName + " " + exception.getMessage());
                    channel.send(PacketDistributor.PLAYER.with(() -> sender),
                            new ProfileDataPacket(packet.profileName, false, displayPath, ""));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Trims the name to the wire bound and caps path and json at 1_048_576 chars so encode stays
     * within what decode reads.
     */
    private record ProfileDataPacket(String profileName, boolean success, String displayPath, String json) {
        private ProfileDataPacket {
            profileName = wireProfileName(profileName);
            displayPath = bounded(displayPath, 1_048_576);
            json = bounded(json, 1_048_576);
        }

        /**
         * Field order is name, flag, path, json; decode reads in exactly this order, so the two
         * must change together.
         */
        private static void encode(ProfileDataPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.writeBoolean(packet.success);
            buffer.method_10788(packet.displayPath, 1_048_576);
            buffer.method_10788(packet.json, 1_048_576);
        }

        private static ProfileDataPacket decode(class_9129 buffer) {
            return new ProfileDataPacket(
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.readBoolean(),
                    buffer.method_10800(1_048_576),
                    buffer.method_10800(1_048_576));
        }

        private static void handle(ProfileDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.vehicleAiProfileData(
                    packet.profileName, packet.success, packet.displayPath, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * Both fields are bounded at construction, so json longer than 1_048_576 chars is truncated
     * before it is sent.
     */
    private record SaveProfilePacket(String profileName, String json) {
        private SaveProfilePacket {
            profileName = wireProfileName(profileName);
            json = bounded(json, 1_048_576);
        }

        private static void encode(SaveProfilePacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.method_10788(packet.json, 1_048_576);
        }

        private static SaveProfilePacket decode(class_9129 buffer) {
            return new SaveProfilePacket(buffer.method_10800(MAX_PROFILE_NAME_CHARS), buffer.method_10800(1_048_576));
        }

        /**
         * Requests from a missing sender or one that fails canUseConfigurator are dropped without
         * any reply. success stays false if saveProfile throws, and a result is sent either way
         * along with a freshly read profile list, so the client's list can refresh after each
         * attempt.
         */
        private static void handle(SaveProfilePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 sender = context.getSender();
                if (sender == null || !TaczNpcFireMod.canUseConfigurator(sender)) {
                    return;
                }
                String displayPath = SuperbVehicleAiProfileStorage.displayProfilePath(packet.profileName);
                boolean success = false;
                try {
                    SuperbVehicleAiProfileStorage.saveProfile(packet.profileName, packet.json);
                    success = true;
                } catch (Exception exception) {
                    TaczNpcFireMod.warn(
                            "vehicle AI profile save failed: " + packet.profileName + " " + exception.getMessage());
                }
                channel.send(PacketDistributor.PLAYER.with(() -> sender),
                        new ProfileSaveResultPacket(packet.profileName, success, displayPath,
                                SuperbVehicleAiProfileStorage.listProfiles()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Save reply: the outcome flag, the resolved path and the profile list as it stood after the
     * save attempt.
     */
    private record ProfileSaveResultPacket(
            String profileName,
            boolean success,
            String displayPath,
            List<String> profiles) {
        /**
         * The name is trimmed to the wire bound, the path is capped, and a null list becomes empty
         * so writeProfileList always gets a list.
         */
        private ProfileSaveResultPacket {
            profileName = wireProfileName(profileName);
            displayPath = bounded(displayPath, 1_048_576);
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
        }

        /**
         * The list goes last, after the name, flag and path, and decode reads the fields back in
         * the same order.
         */
        private static void encode(ProfileSaveResultPacket packet, class_9129 buffer) {
            buffer.method_10788(packet.profileName, MAX_PROFILE_NAME_CHARS);
            buffer.writeBoolean(packet.success);
            buffer.method_10788(packet.displayPath, 1_048_576);
            writeProfileList(buffer, packet.profiles);
        }

        private static ProfileSaveResultPacket decode(class_9129 buffer) {
            return new ProfileSaveResultPacket(
                    buffer.method_10800(MAX_PROFILE_NAME_CHARS),
                    buffer.readBoolean(),
                    buffer.method_10800(1_048_576),
                    readProfileList(buffer));
        }

        private static void handle(ProfileSaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.vehicleAiProfileSaveResult(
                    packet.profileName, packet.success, packet.displayPath, packet.profiles));
            context.setPacketHandled(true);
        }
    }
}
