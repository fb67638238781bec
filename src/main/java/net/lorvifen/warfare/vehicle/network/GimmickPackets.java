/*
 * Moves gimmick JSON documents between a client editor and the server over one shared channel.
 * Small Request packets ask for list, load, run or simstop, while whole documents travel as
 * chunked transfers (a Start header, Chunk pieces, then a Finish trailer) that GimmickTransfer
 * prepares and reassembles. On the server, storage and decoding work runs on a single-thread
 * bounded IO executor, and each job returns a Runnable that is run back on the server thread,
 * unless reset has bumped epoch in the meantime. Static maps hold per-player state: UPLOADS for
 * transfers in progress, BUSY for the one outstanding IO job, and SIMULATIONS for the active
 * simulation; logout and tick listeners prune them. On the client, DOWNLOADS gathers incoming
 * transfers and hands finished JSON or Result replies to the editor screen through reflection.
 */
package net.lorvifen.warfare.vehicle.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.network.TaczNpcFirePacketRegistrar;
import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.fabric.event.PlayerEvent;
import net.lorvifen.warfare.fabric.event.ServerTickEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.gimmick.GimmickCodec;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDefaults;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;
import net.lorvifen.warfare.vehicle.gimmick.GimmickTransfer;
import net.lorvifen.warfare.vehicle.runtime.AirSupportRuntime;
import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationRuntime;
import net.lorvifen.warfare.vehicle.runtime.NpcSupportRuntime;
import net.lorvifen.warfare.vehicle.runtime.SupportVehicleCatalog;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static state, so the client and server halves of one process share the same fields.
 */
public final class GimmickPackets {
    /**
     * Assigned only by register; every send method dereferences it, so register must run before
     * any of them.
     */
    private static SimpleChannel channel;

    private GimmickPackets() {
    }

    /**
     * Registers eight packet types, four for each direction. UploadStart, UploadChunk and
     * UploadFinish reuse the Start, Chunk and Finish wire layouts but are distinct classes, so the
     * same bytes reach the server-side handlers instead of the client ones.
     */
    public static void register(TaczNpcFirePacketRegistrar registrar, SimpleChannel mainChannel) {
        channel = mainChannel;
        registrar.register(Request.class, Request::encode, Request::decode, Request::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(UploadStart.class, (packet, buf) -> Start.encode(packet.value, buf), buf -> new UploadStart(Start.decode(buf)), UploadStart::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(UploadChunk.class, (packet, buf) -> Chunk.encode(packet.value, buf), buf -> new UploadChunk(Chunk.decode(buf)), UploadChunk::handle, NetworkDirection.PLAY_TO_SERVER);
        // Finish and UploadFinish carry nothing but the request UUID, written as two longs.
        registrar.register(UploadFinish.class, (packet, buf) -> uuid(buf, packet.id), buf -> new UploadFinish(uuid(buf)), UploadFinish::handle, NetworkDirection.PLAY_TO_SERVER);
        registrar.register(Start.class, Start::encode, Start::decode, Start::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(Chunk.class, Chunk::encode, Chunk::decode, Chunk::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(Finish.class, (packet, buf) -> uuid(buf, packet.id), buf -> new Finish(uuid(buf)), Finish::handle, NetworkDirection.PLAY_TO_CLIENT);
        registrar.register(Result.class, Result::encode, Result::decode, Result::handle, NetworkDirection.PLAY_TO_CLIENT);
        // Each server tick advances running simulations and expires stale uploads.
        WarfarePlatform.EVENT_BUS.addListener(GimmickPackets::tick);
        // On logout, every per-player entry is dropped so a reconnecting player starts with no
        // busy mark, pending upload or simulation.
        WarfarePlatform.EVENT_BUS.addListener((WarfareEventBus.Listener & Serializable) given -> {
            PlayerEvent.PlayerLoggedOutEvent event = (PlayerEvent.PlayerLoggedOutEvent) given;
            UUID id = event.getEntity().method_5667();
            UPLOADS.remove(id);
            BUSY.remove(id);
            // remove returns the previous value, so the runtime is stopped only when a simulation
            // was actually registered.
            UUID simulation = SIMULATIONS.remove(id);
            if (simulation != null) {
                GimmickSimulationRuntime.stop(id, simulation);
            }
        });
    }

    /**
     * Name and revision are empty; the server answers with a "list" download, not a Result.
     */
    public static void list(UUID request) {
        channel.sendToServer(new Request(request, "list", "", ""));
    }

    /**
     * The name goes through GimmickStorage.id here, the same call the server makes on names it
     * receives.
     */
    public static void load(UUID request, String id) {
        channel.sendToServer(new Request(request, "load", GimmickStorage.id(id), ""));
    }

    /**
     * The revision must equal the stored file's current revision on the server, or the run fails
     * with "File changed; reload before running".
     */
    public static void run(UUID request, String id, String revision) {
        channel.sendToServer(new Request(request, "run", GimmickStorage.id(id), revision));
    }

    /**
     * Uploads the JSON as a "sim" transfer: one UploadStart, count() chunks in index order, then
     * UploadFinish. The returned UUID identifies the simulation in later Result and stopSimulation
     * calls. The empty revision passes the server's revision check, because the whole pattern
     * group is optional.
     */
    public static UUID simulate(String json) {
        try {
            UUID request = UUID.randomUUID();
            GimmickTransfer.Prepared prepared = GimmickTransfer.prepare(json);
            Start start = new Start(request, "sim", "simulation", "", prepared.rawBytes(), prepared.compressed().length, prepared.count());
            channel.sendToServer(new UploadStart(start));
            for (int i = 0; i < prepared.count(); i++) {
                channel.sendToServer(new UploadChunk(new Chunk(request, i, prepared.chunk(i))));
            }
            channel.sendToServer(new UploadFinish(request));
            return request;
        } catch (IOException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * The request id doubles as the simulation id. The server replies "simend" whether or not it
     * matched the running simulation.
     */
    public static void stopSimulation(UUID id) {
        channel.sendToServer(new Request(id, "simstop", id.toString(), ""));
    }

    /**
     * The two-argument remove clears the entry only while it still maps to id, so a newer
     * simulation that replaced it is left alone. The reply is sent only when player.field_13987 is
     * non-null.
     */
    public static void simulationEnded(class_3222 player, UUID id) {
        SIMULATIONS.remove(player.method_5667(), id);
        if (player.field_13987 != null) {
            result(player, id, "simend", "", true, "", "");
        }
    }

    /**
     * Same sequence as simulate, but with kind "save". The normalized id and the caller's revision
     * are sent; the server passes that revision to GimmickStorage.save along with the reassembled
     * JSON.
     */
    public static UUID save(String id, String revision, String json) {
        try {
            UUID request = UUID.randomUUID();
            GimmickTransfer.Prepared prepared = GimmickTransfer.prepare(json);
            Start start = new Start(request, "save", GimmickStorage.id(id), revision, prepared.rawBytes(), prepared.compressed().length, prepared.count());
            channel.sendToServer(new UploadStart(start));
            for (int i = 0; i < prepared.count(); i++) {
                channel.sendToServer(new UploadChunk(new Chunk(request, i, prepared.chunk(i))));
            }
            channel.sendToServer(new UploadFinish(request));
            return request;
        } catch (IOException exception) {
            throw new IllegalArgumentException(exception.getMessage(), exception);
        }
    }

    /**
     * Bumping epoch makes any continuation already queued on the server thread discard itself.
     * Clearing the executor queue drops jobs not yet started, while a job that is running still
     * finishes, but its continuation sees the new epoch and does nothing.
     */
    public static void reset() {
        GimmickSimulationRuntime.reset();
        SIMULATIONS.clear();
        epoch++;
        UPLOADS.clear();
        BUSY.clear();
        IO.getQueue().clear();
    }

    /**
     * Loads a file on the IO thread and calls callback on the server thread with either the loaded
     * file or the exception. If reset runs before delivery, callback is never called. If the queue
     * is full, it is called at once on the calling thread with an IllegalStateException.
     */
    public static void readForCommand(String id, MinecraftServer server, BiConsumer<GimmickStorage.Loaded, Exception> callback) {
        long generation = epoch;
        try {
            IO.execute(() -> {
                GimmickStorage.Loaded loaded = null;
                Exception failure = null;
                try {
                    loaded = GimmickStorage.load(id);
                } catch (Exception exception) {
                    failure = exception;
                }
                // Copied into effectively final locals so the server-thread lambda can capture
                // them.
                GimmickStorage.Loaded result = loaded;
                Exception error = failure;
                server.execute(() -> {
                    if (generation == epoch) {
                        callback.accept(result, error);
                    }
                });
            });
        } catch (RejectedExecutionException exception) {
            callback.accept(null, new IllegalStateException("Gimmick file queue is full"));
        }
    }

    /**
     * Drops every partial download on the client; the editor gets no reply for them.
     */
    public static void resetClient() {
        DOWNLOADS.clear();
    }

    /**
     * Expired downloads are removed silently, with no failure passed to the editor.
     */
    public static void tickClient() {
        DOWNLOADS.values().removeIf(value -> value.incoming.expired());
    }

    /**
     * A player counts as permitted only when it is non-null and method_5687(2) returns true.
     */
    private static boolean permitted(class_3222 player) {
        return player != null && player.method_5687(2);
    }

    private static void tick(ServerTickEvent.Post event) {
        GimmickSimulationRuntime.tick();
        // Per-owner maps are pruned in place through expired, which also releases simulation
        // slots.
        UPLOADS.forEach((owner, map) -> map.values().removeIf(value -> expired(owner, value)));
    }

    /**
     * Acts as a removeIf predicate: it returns true only for expired transfers. An expired "sim"
     * upload also frees the owner's SIMULATIONS slot, but only if that slot still holds this
     * request, so the player can start another simulation.
     */
    private static boolean expired(UUID owner, Transfer value) {
        if (!value.incoming.expired()) {
            return false;
        }
        if (value.header.kind.equals("sim")) {
            SIMULATIONS.remove(owner, value.header.request);
        }
        return true;
    }

    /**
     * Sends the packet to the one given player only.
     */
    private static void send(class_3222 player, Object packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * A failed "sim" result releases the simulation slot, again only if it still maps to this
     * request. The message is cut to 256 characters to fit Result's encoded limit. For example, a
     * 300-character exception message arrives as its first 256 characters, and a null message
     * arrives as "".
     */
    private static void result(class_3222 player, UUID request, String kind, String id, boolean ok, String revision, String message) {
        if (!ok && kind.equals("sim")) {
            SIMULATIONS.remove(player.method_5667(), request);
        }
        send(player, new Result(request, kind, id, ok, revision, message == null ? "" : message.substring(0, Math.min(256, message.length()))));
    }

    /**
     * Mirrors the client's upload sequence in the other direction: header, chunks in index order,
     * then trailer.
     */
    private static void download(class_3222 player, UUID request, String kind, String id, String revision, GimmickTransfer.Prepared prepared) {
        send(player, new Start(request, kind, id, revision, prepared.rawBytes(), prepared.compressed().length, prepared.count()));
        for (int i = 0; i < prepared.count(); i++) {
            send(player, new Chunk(request, i, prepared.chunk(i)));
        }
        send(player, new Finish(request));
    }

    /**
     * Gate for every server-side IO job. A player may have only one job at a time, recorded in
     * BUSY. work runs on the IO thread and returns the Runnable that must run on the server
     * thread; if work throws, that Runnable becomes a failure Result instead. The continuation is
     * skipped when epoch changed, when the player list no longer returns this exact player object
     * for the UUID, or when the player has lost permission. In the last two cases the BUSY mark is
     * still cleared.
     */
    private static void io(class_3222 player, UUID request, String kind, String id, Callable<Runnable> work) {
        UUID key = player.method_5667();
        if (!permitted(player) || BUSY.containsKey(key)) {
            result(player, request, kind, id, false, "", "Permission required or transfer busy");
            return;
        }
        MinecraftServer server = player.method_5682();
        // Captured before queueing so a reset during the job can be detected afterwards.
        long generation = epoch;
        BUSY.put(key, request);
        try {
            IO.execute(() -> {
                Runnable continuation;
                try {
                    continuation = work.call();
                } catch (Exception exception) {
                    TaczNpcFireMod.warn("DWE gimmick " + kind + " failed for " + id + ": " + exception);
                    // getMessage may be null; result turns that into an empty message.
                    continuation = () -> result(player, request, kind, id, false, "", exception.getMessage());
                }
                Runnable result = continuation;
                server.execute(() -> {
                    if (generation != epoch) {
                        return;
                    }
                    // The two-argument remove clears the mark only if it still belongs to this
                    // request.
                    BUSY.remove(key, request);
                    // Compared by identity, so a player who logged out and back in, and is now a
                    // different object, receives no reply for the old job.
                    if (server.method_3760().method_14602(key) == player && permitted(player)) {
                        result.run();
                    }
                });
            });
        } catch (RejectedExecutionException exception) {
            BUSY.remove(key, request);
            result(player, request, kind, id, false, "", "Editor queue is full");
        }
    }

    /**
     * The editor screen is reached by class name and reflection, and its static receive method
     * takes seven arguments in this order. Failures are only logged, with an
     * InvocationTargetException unwrapped to its cause.
     */
    private static void client(UUID request, String kind, String id, String revision, String json, boolean ok, String message) {
        try {
            Class<?> screen = WarfareReflection.forName("net.lorvifen.warfare.vehicle.client.GimmickEditorScreen");
            screen.getMethod(
                    "receive",
                    UUID.class, String.class, String.class, String.class,
                    String.class, boolean.class, String.class).invoke(null, request, kind, id, revision, json, ok, message);
        } catch (ReflectiveOperationException exception) {
            TaczNpcFireMod.warn("Gimmick editor reply failed: " + (exception.getCause() == null ? exception : exception.getCause()));
        }
    }

    /**
     * The high long is written first; the reader below reads two longs left to right in the same
     * order.
     */
    private static void uuid(class_9129 buf, UUID id) {
        buf.method_52974(id.getMostSignificantBits());
        buf.method_52974(id.getLeastSignificantBits());
    }

    private static UUID uuid(class_9129 buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    /**
     * The max values match on both sides: kind 8, name 64, revision 64, message 256.
     */
    private static void str(class_9129 buf, String value, int max) {
        buf.method_10788(value, max);
    }

    private static String str(class_9129 buf, int max) {
        return buf.method_10800(max);
    }

    /**
     * Maps owner UUID to request UUID to transfer. UploadStart limits this to 2 per owner and 32
     * across all owners.
     */
    private static final Map<UUID, Map<UUID, Transfer>> UPLOADS = new HashMap<>();
    /**
     * Client-side only; Start.handle keeps at most 2 entries, keyed by request id.
     */
    private static final Map<UUID, Transfer> DOWNLOADS = new HashMap<>();
    /**
     * Maps owner to the request whose IO job is outstanding; it is set and cleared by io.
     */
    private static final Map<UUID, UUID> BUSY = new HashMap<>();
    /**
     * Maps owner to its single active simulation request. The entry is reserved at UploadStart,
     * before any data arrives.
     */
    private static final Map<UUID, UUID> SIMULATIONS = new HashMap<>();
    /**
     * Generation counter read by queued continuations; only reset changes it.
     */
    private static long epoch;

    /**
     * One worker thread and a queue of 32, so storage jobs run strictly one after another in
     * submission order. With the default rejection policy, execute throws
     * RejectedExecutionException once the queue is full. The daemon thread does not keep the JVM
     * alive.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), runnable -> {
        Thread thread = new Thread(runnable, "DWE-gimmick-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Kind is at most 8 characters, and name and revision at most 64 each.
     */
    private record Request(UUID request, String kind, String name, String revision) {
        static void encode(Request packet, class_9129 buf) {
            uuid(buf, packet.request);
            str(buf, packet.kind, 8);
            str(buf, packet.name, 64);
            str(buf, packet.revision, 64);
        }

        static Request decode(class_9129 buf) {
            return new Request(uuid(buf), str(buf, 8), str(buf, 64), str(buf, 64));
        }

        /**
         * The work runs through enqueueWork; simstop skips the permission and busy checks and
         * always gets a "simend" reply.
         */
        static void handle(Request packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                if (packet.kind.equals("simstop")) {
                    UUID owner = player.method_5667();
                    // Cleanup happens only when the id matches the current simulation. It also
                    // discards a pending upload and the busy mark for that id, so a stop sent
                    // during upload or decoding cancels it.
                    if (packet.request.equals(SIMULATIONS.get(owner))) {
                        SIMULATIONS.remove(owner);
                        Map<UUID, Transfer> uploads = UPLOADS.get(owner);
                        if (uploads != null) {
                            uploads.remove(packet.request);
                        }
                        BUSY.remove(owner, packet.request);
                        GimmickSimulationRuntime.stop(owner, packet.request);
                    }
                    result(player, packet.request, "simend", "", true, "", "");
                    return;
                }
                // Every other kind needs permission and no outstanding IO job.
                if (!permitted(player) || BUSY.containsKey(player.method_5667())) {
                    result(player, packet.request, packet.kind, packet.name, false, "", "Permission required or editor busy");
                    return;
                }
                // Catalog sections default to empty, so a failed probe below still yields a usable
                // file list.
                Map<String, List<String>> payloads = Map.of();
                Map<String, List<String>> guns = Map.of();
                List<String> vehicles = List.of();
                Map<String, Map<String, String>> reinforcementWeapons = Map.of();
                // The catalog snapshot reads player.method_51469() here on the server thread; only
                // the file work moves to the IO thread.
                if (packet.kind.equals("list")) {
                    try {
                        SupportVehicleCatalog.Snapshot nativeCatalog =
                                SupportVehicleCatalog.snapshot(player.method_51469());
                        payloads = nativeCatalog.payloads();
                        guns = nativeCatalog.fireWeapons();
                        vehicles = nativeCatalog.vehicles();
                        reinforcementWeapons = nativeCatalog.reinforcementWeapons();
                    } catch (RuntimeException | LinkageError exception) {
                        TaczNpcFireMod.warn(
                                "DWE support catalog probe failed; JSON file browser remains available: " + exception);
                    }
                }
                // Final copies for capture by the IO lambda.
                Map<String, List<String>> catalogPayloads = payloads;
                Map<String, List<String>> fireWeapons = guns;
                List<String> supportVehicles = vehicles;
                Map<String, Map<String, String>> supportWeapons = reinforcementWeapons;
                // The player's position is captured now and used as the origin for
                // GimmickDefaults.ensure.
                GimmickDocument.Point origin = new GimmickDocument.Point(
                        player.method_23317(), player.method_23318(), player.method_23321());
                io(player, packet.request, packet.kind, packet.name, () -> {
                    // Builds one JSON object with six keys. NPC clone ids are limited to NPC-kind
                    // templates whose ids pass GimmickCodec.validCloneId, capped at 4096 entries.
                    if (packet.kind.equals("list")) {
                        GimmickDefaults.ensure(GimmickStorage.directory(), origin);
                        Gson gson = new Gson();
                        JsonObject catalog = new JsonObject();
                        catalog.add("files", gson.toJsonTree(GimmickStorage.list()));
                        catalog.add("payloads", gson.toJsonTree(catalogPayloads));
                        catalog.add("fire_weapons", gson.toJsonTree(fireWeapons));
                        catalog.add("support_vehicles", gson.toJsonTree(supportVehicles));
                        catalog.add("support_weapons", gson.toJsonTree(supportWeapons));
                        catalog.add("npc_clones", gson.toJsonTree(EntityCloneStorage.list().stream()
                                .filter(v -> v.kind() == EntityCloneKind.NPC)
                                .map(EntityCloneSummary::templateId)
                                .filter(GimmickCodec::validCloneId).limit(4096).toList()));
                        GimmickTransfer.Prepared prepared = GimmickTransfer.prepare(gson.toJson(catalog));
                        return () -> download(player, packet.request, "list", "", "", prepared);
                    }
                    // Loading, the revision check and template resolution happen on the IO thread.
                    // The invocation itself runs later on the server thread, using the player's
                    // position at that moment and the method_8510 value of player.method_51469().
                    if (packet.kind.equals("run")) {
                        GimmickStorage.Loaded loaded = GimmickStorage.load(packet.name);
                        if (!loaded.revision().equals(packet.revision)) {
                            throw new IllegalArgumentException("File changed; reload before running");
                        }
                        Map<String, EntityCloneTemplate> templates = NpcSupportRuntime.templates(loaded.document());
                        return () -> {
                            try {
                                class_2168 source = player.method_5671();
                                AirSupportRuntime.invokePrepared(loaded.document(), source, player.method_51469().method_8510(), new GimmickDocument.Point(player.method_23317(), player.method_23318(), player.method_23321()), templates);
                                result(player, packet.request, "run", packet.name, true, loaded.revision(), "");
                            } catch (Exception exception) {
                                result(player, packet.request, "run", packet.name, false, "", exception.getMessage());
                            }
                        };
                    }
                    // Any kind besides list, run and load ends up here; io turns the exception
                    // into a failure Result.
                    if (!packet.kind.equals("load")) {
                        throw new IllegalArgumentException("Invalid editor request");
                    }
                    // The reply includes the stored revision, which the client must send back for
                    // a later run or save.
                    GimmickStorage.Loaded loaded = GimmickStorage.load(packet.name);
                    GimmickTransfer.Prepared prepared = GimmickTransfer.prepare(loaded.json());
                    return () -> download(player, packet.request, "load", packet.name, loaded.revision(), prepared);
                });
            });
            // Marked handled at once; the real work runs in the queued task.
            context.setPacketHandled(true);
        }
    }

    /**
     * Transfer header. raw, compressed and count are passed straight to GimmickTransfer.Incoming
     * for reassembly.
     */
    private record Start(UUID request, String kind, String name, String revision, int raw, int compressed, int count) {
        static void encode(Start packet, class_9129 buf) {
            uuid(buf, packet.request);
            str(buf, packet.kind, 8);
            str(buf, packet.name, 64);
            str(buf, packet.revision, 64);
            buf.method_53002(packet.raw);
            buf.method_53002(packet.compressed);
            buf.method_53002(packet.count);
        }

        static Start decode(class_9129 buf) {
            return new Start(uuid(buf), str(buf, 8), str(buf, 64), str(buf, 64), buf.readInt(), buf.readInt(), buf.readInt());
        }

        /**
         * The client accepts only "load" and "list" downloads, at most 2 at once, with no repeated
         * id; expired entries are pruned first so they don't count against the limit. A rejection
         * goes to the editor as a failure with empty JSON.
         */
        static void handle(Start packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                DOWNLOADS.values().removeIf(value -> value.incoming.expired());
                try {
                    if (!Set.of("load", "list").contains(packet.kind) || DOWNLOADS.size() >= 2
                            || DOWNLOADS.containsKey(packet.request)) {
                        throw new IllegalArgumentException("Invalid download start");
                    }
                    DOWNLOADS.put(packet.request, new Transfer(packet, new GimmickTransfer.Incoming(packet.raw, packet.compressed, packet.count)));
                } catch (Exception exception) {
                    client(packet.request, packet.kind, packet.name, packet.revision, "", false, exception.getMessage());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-side acceptance of an upload header. Nothing is stored until every check passes.
     */
    private record UploadStart(Start value) {
        static void handle(UploadStart packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                Start start = packet.value;
                try {
                    if (!permitted(player) || !Set.of("save", "sim").contains(start.kind)
                            || BUSY.containsKey(player.method_5667())) {
                        throw new IllegalArgumentException("Permission required or editor busy");
                    }
                    // Called only for its check: any exception it throws rejects the upload.
                    GimmickStorage.id(start.name);
                    // The revision must be empty or exactly 64 lowercase hex characters, so ""
                    // passes and a 63-character hash fails.
                    if (!start.revision.matches("([a-f0-9]{64})?")) {
                        throw new IllegalArgumentException("Invalid revision");
                    }
                    Map<UUID, Transfer> map = UPLOADS.computeIfAbsent(player.method_5667(), key -> new HashMap<>());
                    // Expired transfers are pruned before counting, so stale ones don't block the
                    // limit.
                    map.values().removeIf(value -> expired(player.method_5667(), value));
                    // Allows at most 2 uploads per player and 32 across the server, and rejects a
                    // repeated request id.
                    if (map.size() >= 2 || map.containsKey(start.request)
                            || UPLOADS.values().stream().mapToInt(Map::size).sum() >= 32) {
                        throw new IllegalArgumentException("Transfer limit");
                    }
                    // putIfAbsent reserves the slot in the same step as the check; a non-null
                    // return means another simulation holds it. That rejection's "sim" Result
                    // tries a two-argument remove for this request, which leaves the existing
                    // simulation in place.
                    if (start.kind.equals("sim") && SIMULATIONS.putIfAbsent(
                            player.method_5667(), start.request) != null) {
                        throw new IllegalArgumentException("Stop the current simulation first");
                    }
                    map.put(start.request, new Transfer(start, new GimmickTransfer.Incoming(start.raw, start.compressed, start.count)));
                } catch (Exception exception) {
                    result(player, start.request, start.kind, start.name, false, "", exception.getMessage());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Wire order: request UUID, index, byte count, then the bytes.
     */
    private record Chunk(UUID request, int index, byte[] bytes) {
        static void encode(Chunk packet, class_9129 buf) {
            uuid(buf, packet.request);
            buf.method_53002(packet.index);
            buf.method_53002(packet.bytes.length);
            buf.method_52983(packet.bytes);
        }

        /**
         * The size is bounded to 1..24576 before allocating, so a header cannot make decode
         * allocate more than 24576 bytes. The index is not checked here but is passed to
         * Incoming.accept.
         */
        static Chunk decode(class_9129 buf) {
            UUID request = uuid(buf);
            int index = buf.readInt(), size = buf.readInt();
            if (size < 1 || size > 24576) {
                throw new IllegalArgumentException("Chunk size");
            }
            byte[] bytes = new byte[size];
            buf.method_52979(bytes);
            return new Chunk(request, index, bytes);
        }

        /**
         * A chunk for an unknown or already dropped download is ignored. A rejected chunk drops
         * the whole download and reports failure to the editor.
         */
        static void handle(Chunk packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                Transfer transfer = DOWNLOADS.get(packet.request);
                if (transfer == null) {
                    return;
                }
                try {
                    transfer.incoming.accept(packet.index, packet.bytes);
                } catch (Exception exception) {
                    DOWNLOADS.remove(packet.request);
                    client(packet.request, transfer.header.kind, transfer.header.name, transfer.header.revision, "", false, exception.getMessage());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Chunks for an unknown owner or request are silently ignored. Permission is rechecked on
     * every chunk, and a failure drops the transfer and reports it; for a "sim" transfer, result
     * also frees the simulation slot.
     */
    private record UploadChunk(Chunk value) {
        static void handle(UploadChunk packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                Map<UUID, Transfer> map = UPLOADS.get(player.method_5667());
                if (map == null) {
                    return;
                }
                Transfer transfer = map.get(packet.value.request);
                if (transfer == null) {
                    return;
                }
                try {
                    if (!permitted(player)) {
                        throw new IllegalArgumentException("Permission revoked");
                    }
                    transfer.incoming.accept(packet.value.index, packet.value.bytes);
                } catch (Exception exception) {
                    map.remove(packet.value.request);
                    result(player, packet.value.request, transfer.header.kind, transfer.header.name, false, "", exception.getMessage());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The transfer is removed before use, so a repeated finish finds nothing and does nothing.
     */
    private record UploadFinish(UUID id) {
        static void handle(UploadFinish packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null) {
                    return;
                }
                Map<UUID, Transfer> map = UPLOADS.get(player.method_5667());
                Transfer transfer = map == null ? null : map.remove(packet.id);
                if (transfer == null) {
                    return;
                }
                // Reassembly, decoding and template lookup run on the IO thread. The continuation
                // starts the simulation only if this id is still the player's current one, since
                // simstop may have cleared it, and only if method_37908() still returns the same
                // simulationLevel object. A successful reply puts simulationLevel.method_8510() in
                // the revision field as a decimal string.
                if (transfer.header.kind.equals("sim")) {
                    class_1937 simulationLevel = player.method_37908();
                    io(player, packet.id, "sim", transfer.header.name, () -> {
                        GimmickDocument document = GimmickCodec.decode(transfer.incoming.finish());
                        Map<String, EntityCloneTemplate> templates = NpcSupportRuntime.templates(document);
                        return () -> {
                            if (!packet.id.equals(SIMULATIONS.get(player.method_5667()))) {
                                return;
                            }
                            try {
                                if (player.method_37908() != simulationLevel) {
                                    throw new IllegalArgumentException("Simulation dimension changed");
                                }
                                GimmickSimulationRuntime.start(packet.id, player, document, templates);
                                result(player, packet.id, "sim", "", true, Long.toString(simulationLevel.method_8510()), "");
                            } catch (Exception exception) {
                                SIMULATIONS.remove(player.method_5667(), packet.id);
                                result(player, packet.id, "sim", "", false, "", exception.getMessage());
                            }
                        };
                    });
                    return;
                }
                // The save path reassembles the JSON on the IO thread and stores it against the
                // revision from the header. The reply carries the saved id and its new revision.
                io(player, packet.id, "save", transfer.header.name, () -> {
                    String json = transfer.incoming.finish();
                    GimmickStorage.Loaded saved = GimmickStorage.save(transfer.header.name, transfer.header.revision, json);
                    return () -> result(player, packet.id, "save", saved.id(), true, saved.revision(), "");
                });
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The download is removed before delivery, so the editor receives each transfer once, either
     * as JSON or as the exception from finish.
     */
    private record Finish(UUID id) {
        static void handle(Finish packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                Transfer transfer = DOWNLOADS.remove(packet.id);
                if (transfer == null) {
                    return;
                }
                try {
                    client(packet.id, transfer.header.kind, transfer.header.name, transfer.header.revision, transfer.incoming.finish(), true, "");
                } catch (Exception exception) {
                    client(packet.id, transfer.header.kind, transfer.header.name, transfer.header.revision, "", false, exception.getMessage());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The field order on the wire is UUID, kind, name, ok, revision, message, and decode reads
     * them back in the same order.
     */
    private record Result(UUID request, String kind, String name, boolean ok, String revision, String message) {
        static void encode(Result packet, class_9129 buf) {
            uuid(buf, packet.request);
            str(buf, packet.kind, 8);
            str(buf, packet.name, 64);
            buf.method_52964(packet.ok);
            str(buf, packet.revision, 64);
            str(buf, packet.message, 256);
        }

        static Result decode(class_9129 buf) {
            return new Result(uuid(buf), str(buf, 8), str(buf, 64), buf.readBoolean(), str(buf, 64), str(buf, 256));
        }

        /**
         * A Result never carries JSON, so the editor receives an empty string in that argument.
         */
        static void handle(Result packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client(packet.request, packet.kind, packet.name, packet.revision, "", packet.ok, packet.message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Pairs the header, whose kind, name and revision are reused for replies, with its reassembly
     * state.
     */
    private record Transfer(Start header, GimmickTransfer.Incoming incoming) {}
}
