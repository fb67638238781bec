/*
 * Carries the tactical-order editor traffic and the tactical HUD state over one shared channel. An
 * editor Request goes from client to server and is answered with a Reply, while Use, Cooldowns and
 * FlightVisual carry presentation state from the server to a single player. register must run
 * first because it stores the channel; useState and sendPresentation return quietly while it is
 * null, but request, open and the reply path call it directly. Request handling passes list, load
 * and save through TacticalOrderService.io and reload through TacticalOrderService.reload, and
 * uses the BUSY set to allow one pending editor operation per player UUID.
 */
package net.lorvifen.warfare.vehicle.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;
import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.lorvifen.warfare.vehicle.tactical.TacticalCooldownState;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderDefinition;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderStorage;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrders;
import net.lorvifen.warfare.vehicle.tactical.TacticalUseState;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

public final class TacticalOrderPackets {
    /**
     * Null until register runs, and read by every sender in this class.
     */
    private static SimpleChannel channel;
    /**
     * UUIDs of players whose reload, list, load or save is still pending. An entry is added before
     * the work starts and removed when the reply is ready or the io submission throws; reset
     * clears all of them, and give never uses the set.
     */
    private static final Set<UUID> BUSY = new HashSet<>();

    private TacticalOrderPackets() {
    }

    /**
     * The channel is stored before registering so the static senders can use it. Request is the
     * only client-to-server packet; the other four flow from server to client.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel simpleChannel) {
        channel = simpleChannel;
        registrar.register(Request.class, Request::encode, Request::decode, Request::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(Reply.class, Reply::encode, Reply::decode, Reply::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(Use.class, Use::encode, Use::decode, Use::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(Cooldowns.class, Cooldowns::encode, Cooldowns::decode, Cooldowns::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(FlightVisual.class, FlightVisual::encode, FlightVisual::decode, FlightVisual::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Send failures are swallowed so that HUD reporting can never break the caller; only the first
     * failure is logged.
     */
    public static void useState(class_3222 player, TacticalUseState state) {
        if (channel == null) {
            return;
        }
        try {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new Use(state));
        } catch (RuntimeException presentationFailure) {
            if (!useReportFailureLogged) {
                useReportFailureLogged = true;
                TaczNpcFireMod.warn("Tactical HUD report unavailable: " + presentationFailure.getClass().getSimpleName());
            }
        }
    }

    /**
     * Shared by useState and sendPresentation, so the first failure in either one silences later
     * warnings from both until reset.
     */
    private static boolean useReportFailureLogged;

    /**
     * Clears every busy mark and re-arms the one-time send-failure warning.
     */
    public static void reset() {
        BUSY.clear();
        useReportFailureLogged = false;
    }

    /**
     * The random id is returned so the caller can match it against the Reply, which echoes it back
     * unchanged.
     */
    public static UUID request(String kind, String id, String revision, String payload) {
        UUID requestId = UUID.randomUUID();
        channel.sendToServer(new Request(requestId, kind, id, revision, payload));
        return requestId;
    }

    /**
     * Sends an unsolicited Reply of kind "open" with ok true and empty strings, but only when
     * method_5687(2) holds. It is not tied to any id from request.
     */
    public static void open(class_3222 player) {
        if (player.method_5687(2)) {
            send(player, new Reply(new UUID(0, 0), "open", "", true, "", "", ""));
        }
    }

    private static void send(class_3222 player, Reply reply) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), reply);
    }

    /**
     * Uses the message, or the simple class name when the message is null, cut to at most 160
     * chars. For example, a 300-char message keeps chars 0..159, which fits Reply's 192-char
     * detail limit.
     */
    private static String shortText(Exception e) {
        String text = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        return text.substring(0, Math.min(160, text.length()));
    }

    /**
     * Fields are written in a fixed order with the limits 8, 64, 64 and 32768; decode must read
     * them in the same order with the same limits.
     */
    private record Request(UUID request, String kind, String id, String revision, String payload) {
        static void encode(Request packet, class_9129 buffer) {
            buffer.method_10797(packet.request);
            buffer.method_10788(packet.kind, 8);
            buffer.method_10788(packet.id, 64);
            buffer.method_10788(packet.revision, 64);
            buffer.method_10788(packet.payload, 32768);
        }

        static Request decode(class_9129 buffer) {
            return new Request(buffer.method_10790(), buffer.method_10800(8), buffer.method_10800(64), buffer.method_10800(64), buffer.method_10800(32768));
        }

        /**
         * Runs in a fixed order: reject a missing sender, a failed method_5687(2) check, an
         * unknown kind or a busy player; handle give at once; then hand the remaining kinds off to
         * async work whose reply is sent later from the server.
         */
        static void handle(Request packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The body is deferred with enqueueWork, and the packet is marked handled right after
            // it is queued, not after the work finishes.
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // A packet with no sender is dropped without any reply.
                if (player == null) {
                    return;
                }
                if (!player.method_5687(2)) {
                    // The detail here is a key string, not text built from an exception.
                    send(player, new Reply(packet.request, packet.kind, packet.id, false, "", "", "dwe.tactical.denied"));
                    return;
                }
                // Only the five listed kinds are accepted, and only while no earlier request from
                // this player is pending. For example, when two saves are sent in quick
                // succession, the second one finds the UUID in BUSY and is refused.
                if (!Set.of("list", "load", "save", "give", "reload").contains(packet.kind) || BUSY.contains(player.method_5667())) {
                    send(player, new Reply(packet.request, packet.kind, packet.id, false, "", "", "Editor request is busy or invalid"));
                    return;
                }
                MinecraftServer server = player.method_5682();
                // The epoch is captured before any async work so that results finishing after the
                // epoch has changed can be discarded.
                long generation = TacticalOrderService.epoch();
                UUID userId = player.method_5667();
                // give completes synchronously with a count of 1 and never marks the player busy.
                if (packet.kind.equals("give")) {
                    try {
                        TacticalOrders.give(player, GimmickStorage.id(packet.id), packet.payload, 1);
                        send(player, new Reply(packet.request, packet.kind, packet.id, true, "", "", ""));
                    } catch (Exception bad) {
                        send(player, new Reply(packet.request, packet.kind, packet.id, false, "", "", shortText(bad)));
                    }
                    return;
                }
                // The player is marked busy before the async work starts so that concurrent
                // requests are refused.
                BUSY.add(userId);
                if (packet.kind.equals("reload")) {
                    TacticalOrderService.reload(server, (ok, message) -> {
                        BUSY.remove(userId);
                        // A reply is sent only if server.method_3760().method_14602(userId) still
                        // returns this same player instance and method_5687(2) still holds.
                        if (server.method_3760().method_14602(userId) == player && player.method_5687(2)) {
                            send(player, new Reply(packet.request, packet.kind, packet.id, ok, "", "", message));
                        }
                    });
                    return;
                }
                try {
                    TacticalOrderService.io(server, () -> {
                        Reply result;
                        // Every failure inside the io task is turned into a failed Reply, so the
                        // code below always has a result to deliver.
                        try {
                            if (packet.kind.equals("list")) {
                                result = new Reply(packet.request, packet.kind, "", true, "", TacticalOrderService.catalogJson(), "");
                            } else if (packet.kind.equals("load")) {
                                TacticalOrderStorage.Loaded loaded = TacticalOrderStorage.load(packet.id);
                                result = new Reply(packet.request, packet.kind, packet.id, true, loaded.revision(), loaded.json(), "");
                            } else {
                                // Because matches tests the whole string, the revision must be
                                // either empty or exactly 64 lowercase hex chars. "" passes, while
                                // 64 uppercase hex chars or 63 lowercase ones throw.
                                if (!packet.revision.matches("([a-f0-9]{64})?")) {
                                    throw new IllegalArgumentException("Invalid file revision");
                                }
                                TacticalOrderDefinition definition = TacticalOrderDefinition.decode(packet.payload);
                                // Only enabled definitions load their gimmick and require 1 to 64
                                // steps; disabled ones are saved without loading the gimmick at
                                // all.
                                if (definition.enabled()) {
                                    GimmickDocument referenced = GimmickStorage.load(definition.gimmick()).document();
                                    if (referenced.steps().isEmpty() || referenced.steps().size() > 64) {
                                        throw new IllegalArgumentException("Tactical timeline requires 1..64 steps");
                                    }
                                }
                                // The client's revision is passed to storage together with the
                                // payload, and the revision and JSON returned by storage go back
                                // in the Reply.
                                TacticalOrderStorage.Loaded saved = TacticalOrderStorage.save(packet.id, packet.revision, packet.payload);
                                result = new Reply(packet.request, packet.kind, packet.id, true, saved.revision(), saved.json(), "");
                            }
                        } catch (Exception bad) {
                            result = new Reply(packet.request, packet.kind, packet.id, false, "", "", shortText(bad));
                        }
                        // An effectively final copy is needed so the result can be captured by the
                        // lambda below.
                        Reply finished = result;
                        // Control returns to the server via execute before BUSY is touched or a
                        // reply is sent.
                        server.execute(() -> {
                            // A result that finishes after the epoch has changed is discarded
                            // without any reply.
                            if (generation != TacticalOrderService.epoch()) {
                                return;
                            }
                            // A successful save triggers a reload. The reply keeps the saved
                            // revision and payload, but takes ok from the reload, and its detail
                            // is the reload message only when the reload fails.
                            if (packet.kind.equals("save") && finished.ok) {
                                TacticalOrderService.reload(server, (ok, message) -> {
                                    BUSY.remove(userId);
                                    if (server.method_3760().method_14602(userId) == player && player.method_5687(2)) {
                                        send(player, new Reply(finished.request, finished.kind, finished.id, ok, finished.revision, finished.payload, ok ? "" : message));
                                    }
                                });
                                return;
                            }
                            BUSY.remove(userId);
                            if (server.method_3760().method_14602(userId) == player && player.method_5687(2)) {
                                send(player, finished);
                            }
                        });
                    });
                } catch (Exception full) {
                    BUSY.remove(userId);
                    send(player, new Reply(packet.request, packet.kind, packet.id, false, "", "", shortText(full)));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Used for every editor answer and for open. Its field order and limits (8, 64, the boolean,
     * 64, 32768, 192) must match decode exactly, and kind must fit in 8 chars, as "reload" with
     * its 6 does.
     */
    private record Reply(UUID request, String kind, String id, boolean ok, String revision, String payload, String detail) {
        static void encode(Reply packet, class_9129 buffer) {
            buffer.method_10797(packet.request);
            buffer.method_10788(packet.kind, 8);
            buffer.method_10788(packet.id, 64);
            buffer.method_52964(packet.ok);
            buffer.method_10788(packet.revision, 64);
            buffer.method_10788(packet.payload, 32768);
            buffer.method_10788(packet.detail, 192);
        }

        static Reply decode(class_9129 buffer) {
            return new Reply(buffer.method_10790(), buffer.method_10800(8), buffer.method_10800(64), buffer.readBoolean(), buffer.method_10800(64), buffer.method_10800(32768), buffer.method_10800(192));
        }

        static void handle(Reply packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The decoded fields are passed unchanged to the client bridge, which does nothing off
            // the physical client.
            context.enqueueWork(() -> VehicleNetworkClientBridge.tacticalReply(packet.request, packet.kind, packet.id, packet.ok, packet.revision, packet.payload, packet.detail));
            context.setPacketHandled(true);
        }
    }

    public static void cooldowns(class_3222 player, List<TacticalCooldownState> states) {
        sendPresentation(player, new Cooldowns(states));
    }

    /**
     * Sends the values read from method_5628() and method_5667() on the entity, not the entity
     * itself.
     */
    public static void flightVisual(class_3222 player, class_1297 entity) {
        sendPresentation(player, new FlightVisual(entity.method_5628(), entity.method_5667()));
    }

    /**
     * Follows the same null-channel and swallow-once rules as useState and shares its warning
     * flag.
     */
    private static void sendPresentation(class_3222 player, Object message) {
        if (channel == null) {
            return;
        }
        try {
            channel.send(PacketDistributor.PLAYER.with(() -> player), message);
        } catch (RuntimeException failure) {
            if (!useReportFailureLogged) {
                useReportFailureLogged = true;
                TaczNpcFireMod.warn("Tactical presentation unavailable: " + failure.getClass().getSimpleName());
            }
        }
    }

    private record Cooldowns(List<TacticalCooldownState> states) {
        /**
         * Written as an int count followed by group (64 max), until as a long and duration as an
         * int for each state; decode reads them back in that same order.
         */
        static void encode(Cooldowns packet, class_9129 buffer) {
            buffer.method_53002(packet.states.size());
            for (var state : packet.states) {
                buffer.method_10788(state.group(), 64);
                buffer.method_52974(state.until());
                buffer.method_53002(state.duration());
            }
        }

        static Cooldowns decode(class_9129 buffer) {
            int count = buffer.readInt();
            // The count is bounded before the list is allocated. For example, -1 or 9000 throws,
            // while 0 yields an empty list.
            if (count < 0 || count > 8192) {
                throw new IllegalArgumentException("Invalid cooldown count");
            }
            var states = new ArrayList<TacticalCooldownState>(count);
            for (int i = 0; i < count; i++) {
                states.add(new TacticalCooldownState(buffer.method_10800(64), buffer.readLong(), buffer.readInt()));
            }
            // List.copyOf hands the client bridge an unmodifiable list.
            return new Cooldowns(List.copyOf(states));
        }

        static void handle(Cooldowns packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.tacticalCooldowns(packet.states));
            context.setPacketHandled(true);
        }
    }

    private record FlightVisual(int id, UUID uuid) {
        static void encode(FlightVisual packet, class_9129 buffer) {
            buffer.method_53002(packet.id);
            buffer.method_10797(packet.uuid);
        }

        static FlightVisual decode(class_9129 buffer) {
            return new FlightVisual(buffer.readInt(), buffer.method_10790());
        }

        static void handle(FlightVisual packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.flightVisual(packet.id, packet.uuid));
            context.setPacketHandled(true);
        }
    }

    private record Use(TacticalUseState state) {
        /**
         * The twelve fields are written in the order request, phase, tactic, elapsed, required,
         * distance, allowMovement, hasTarget, x, y, z, yaw; decode must read them in exactly that
         * order.
         */
        static void encode(Use packet, class_9129 buffer) {
            var state = packet.state;
            buffer.method_10797(state.request());
            buffer.method_52997(state.phase());
            buffer.method_10788(state.tactic(), 64);
            buffer.method_53002(state.elapsed());
            buffer.method_53002(state.required());
            buffer.method_52940(state.distance());
            buffer.method_52964(state.allowMovement());
            buffer.method_52964(state.hasTarget());
            buffer.method_52940(state.x());
            buffer.method_52940(state.y());
            buffer.method_52940(state.z());
            buffer.method_52941(state.yaw());
        }

        static Use decode(class_9129 buffer) {
            return new Use(new TacticalUseState(
                    buffer.method_10790(), buffer.readUnsignedByte(), buffer.method_10800(64),
                    buffer.readInt(), buffer.readInt(), buffer.readDouble(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat()));
        }

        static void handle(Use packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> VehicleNetworkClientBridge.tacticalUse(packet.state));
            context.setPacketHandled(true);
        }
    }
}
