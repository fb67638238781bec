/*
 * Runs a two-packet exchange for a server-wide vehicle policy flag. The client sends a Request
 * either to read the current setting or to save a new enabled value. The server answers the
 * requester with a Snapshot carrying the setting, an editable flag, the stored revision, the
 * echoed request ID and a result code. A successful save also pushes a request-ID-0 SNAPSHOT to
 * each other player in the server's player list. register must run before request, save or send,
 * because all of them use the channel it stores.
 */
package net.lorvifen.warfare.vehicle.network;

import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.vehicle.model.VehiclePolicyResult;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public final class VehicleServerSettingsPackets {

    /**
     * Set only by register; until then it is null, so request, save and send would throw
     * NullPointerException.
     */
    private static SimpleChannel channel;

    private VehicleServerSettingsPackets() { }

    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel registeredChannel) {
        channel = registeredChannel;
        registrar.register(Request.class, Request::encode, Request::decode, Request::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(Snapshot.class, Snapshot::encode, Snapshot::decode, Snapshot::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Read-only request: with save false the handler ignores the enabled flag. requestId must be
     * positive, or the Request constructor throws before anything is sent.
     */
    public static void request(int requestId) {
        channel.sendToServer(new Request(requestId, false, false));
    }

    /**
     * The server still applies its own permission check and answers under the same requestId with
     * PERMISSION_DENIED, SAVE_FAILED or APPLIED.
     */
    public static void save(int requestId, boolean enabled) {
        channel.sendToServer(new Request(requestId, true, enabled));
    }

    /**
     * The rule for saving is just the operator flag; the handler fills it from
     * player.method_5687(2), the same value that clients receive as editable.
     */
    public static boolean maySave(boolean operator) {
        return operator;
    }

    public static void send(class_3222 player) {
        // Unsolicited pushes use request ID 0, which Snapshot accepts only together with SNAPSHOT.
        send(player, 0, VehiclePolicyResult.SNAPSHOT);
    }

    private static void send(class_3222 player, int requestId, VehiclePolicyResult result) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Snapshot(
                VehicleServerSettings.enabled(),
                player.method_5687(2),
                VehicleServerSettings.revision(),
                requestId,
                result
        ));
    }

    record Request(int requestId, boolean save, boolean enabled) {
        /**
         * Zero and negative IDs are rejected so that 0 stays reserved for unsolicited snapshots;
         * an incoming packet carrying such an ID fails in decode.
         */
        Request {
            if (requestId <= 0) {
                throw new IllegalArgumentException("Invalid vehicle policy request ID");
            }
        }

        /**
         * Wire order is int ID, then save, then enabled; decode must read the fields in exactly
         * this order.
         */
        static void encode(Request packet, class_9129 buffer) {
            buffer.method_53002(packet.requestId);
            buffer.method_52964(packet.save);
            buffer.method_52964(packet.enabled);
        }

        static Request decode(class_9129 buffer) {
            return new Request(buffer.readInt(), buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(Request packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // The body runs later as enqueued work, so the settings store and the player list are
            // read there rather than in the packet callback.
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // A null sender leaves nobody to answer, so the packet is dropped.
                if (player == null) {
                    return;
                }
                // Reads are always answered. Writes check permission first and only then try
                // VehicleServerSettings.save; a false return becomes SAVE_FAILED and nothing is
                // broadcast.
                if (!packet.save) {
                    VehicleServerSettingsPackets.send(player, packet.requestId, VehiclePolicyResult.SNAPSHOT);
                } else if (!VehicleServerSettingsPackets.maySave(player.method_5687(2))) {
                    VehicleServerSettingsPackets.send(player, packet.requestId, VehiclePolicyResult.PERMISSION_DENIED);
                } else if (!VehicleServerSettings.save(packet.enabled)) {
                    VehicleServerSettingsPackets.send(player, packet.requestId, VehiclePolicyResult.SAVE_FAILED);
                } else {
                    VehicleServerSettingsPackets.send(player, packet.requestId, VehiclePolicyResult.APPLIED);
                    // The requester has already received APPLIED with its own ID; every other
                    // listed player receives an ID-0 snapshot carrying the new value and revision.
                    for (class_3222 recipient : player.method_5682().method_3760().method_14571()) {
                        if (recipient != player) {
                            VehicleServerSettingsPackets.send(recipient);
                        }
                    }
                }
            });
            // The packet is marked handled at once, before the queued work has run.
            context.setPacketHandled(true);
        }
    }

    record Snapshot(
            boolean enabled,
            boolean editable,
            long revision,
            int requestId,
            VehiclePolicyResult result
    ) {
        /**
         * Allowed combinations are ID 0 with SNAPSHOT only, or a positive ID with any result, plus
         * a non-negative revision and a non-null result. For example, ID 0 with APPLIED throws.
         */
        Snapshot {
            if (requestId < 0
                    || revision < 0
                    || result == null
                    || requestId == 0 && result != VehiclePolicyResult.SNAPSHOT) {
                throw new IllegalArgumentException("Invalid vehicle policy snapshot");
            }
        }

        static void encode(Snapshot packet, class_9129 buffer) {
            buffer.method_52964(packet.enabled);
            buffer.method_52964(packet.editable);
            buffer.method_52974(packet.revision);
            buffer.method_53002(packet.requestId);
            // The result is sent as its ordinal in one byte, so reordering VehiclePolicyResult
            // constants changes what existing values mean on the wire.
            buffer.method_52997(packet.result.ordinal());
        }

        static Snapshot decode(class_9129 buffer) {
            boolean enabled = buffer.readBoolean();
            boolean editable = buffer.readBoolean();
            long revision = buffer.readLong();
            int requestId = buffer.readInt();
            // The byte is read as unsigned (0 to 255) and checked against values().length, so an
            // unknown code throws a clear error instead of indexing past the array; the
            // constructor then rechecks the other fields.
            int result = buffer.readUnsignedByte();
            if (result >= VehiclePolicyResult.values().length) {
                throw new IllegalArgumentException("Invalid vehicle policy result");
            }
            return new Snapshot(enabled, editable, revision, requestId, VehiclePolicyResult.values()[result]);
        }

        static void handle(Snapshot packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.serverPolicy(
                    packet.enabled,
                    packet.editable,
                    packet.revision,
                    packet.requestId,
                    packet.result
            ));
            context.setPacketHandled(true);
        }
    }
}
