// Stand-in for the maker's SimpleChannel: indexed messages encoded into a buffer, decoded and handled on the
// receiving side. Transport goes through NetworkBridge.
package net.lorvifen.tacznpcfire.network.compat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

public class SimpleChannel {
    /** Largest payload a client may send. */
    public static final int MAX_TO_SERVER = 32767;
    /** Largest payload the server may send. */
    public static final int MAX_TO_CLIENT = 1048576 + 65536;

    private record Message<M>(int index, Class<M> type, BiConsumer<M, class_9129> encoder,
                              Function<class_9129, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              NetworkDirection direction) {
    }

    private final class_2960 name;
    private final String version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final List<Message<?>> messages = new ArrayList<>();
    private final Map<Class<?>, Message<?>> byType = new IdentityHashMap<>();
    private volatile boolean payloadsRegistered;

    SimpleChannel(class_2960 name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public class_2960 name() {
        return name;
    }

    public String version() {
        return version;
    }

    /** Both sides ship the same jar; a launcher may still ask each side whether it accepts a peer version. */
    public boolean accepts(String peerVersion, boolean clientSide) {
        return clientSide ? clientAccepts.test(peerVersion) : serverAccepts.test(peerVersion);
    }

    public synchronized <M> void register(Class<M> type, BiConsumer<M, class_9129> encoder, Function<class_9129, M> decoder,
                                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                              NetworkDirection direction) {
        if (payloadsRegistered) throw new IllegalStateException("Channel " + name + " is already registered");
        if (byType.containsKey(type)) throw new IllegalArgumentException("Message registered twice: " + type.getName());
        Message<M> message = new Message<>(messages.size(), type, encoder, decoder, handler, direction);
        messages.add(message);
        byType.put(type, message);
    }

    /** Listener for RegisterPayloadHandlersEvent: from now on the channel's messages can travel. */
    public void registerPayloads(RegisterPayloadHandlersEvent event) {
        payloadsRegistered = true;
    }

    public boolean payloadsRegistered() {
        return payloadsRegistered;
    }

    public void sendToServer(Object message) {
        byte[] payload = encode(message, NetworkDirection.PLAY_TO_SERVER);
        NetworkBridge.link().toServer(this, payload);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        byte[] payload = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        for (class_3222 player : target.players()) {
            if (player != null) NetworkBridge.link().toClient(player, this, payload);
        }
    }

    /** Encodes a message as its registration index (var-int) followed by the encoder's bytes. */
    @SuppressWarnings("unchecked")
    public <M> byte[] encode(M message, NetworkDirection direction) {
        if (!payloadsRegistered) throw new IllegalStateException("Channel " + name + " has no registered payloads");
        Message<M> entry = (Message<M>) byType.get(message.getClass());
        if (entry == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        if (entry.direction() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " travels " + entry.direction());
        }
        class_9129 bytes = new class_9129(Unpooled.buffer());
        writeVarInt(bytes, entry.index());
        entry.encoder().accept(message, bytes);
        int limit = direction == NetworkDirection.PLAY_TO_SERVER ? MAX_TO_SERVER : MAX_TO_CLIENT;
        if (bytes.readableBytes() > limit) {
            throw new IllegalArgumentException("Payload may not be larger than " + limit + " bytes");
        }
        byte[] payload = new byte[bytes.readableBytes()];
        bytes.readBytes(payload);
        return payload;
    }

    /** Decodes and handles a client's payload on the server; handler work runs on serverThread. */
    public void receiveOnServer(byte[] payload, class_3222 sender, Executor serverThread) {
        receive(payload, NetworkDirection.PLAY_TO_SERVER, sender, serverThread);
    }

    /** Decodes and handles a server payload on the client; handler work runs on clientThread. */
    public void receiveOnClient(byte[] payload, Executor clientThread) {
        receive(payload, NetworkDirection.PLAY_TO_CLIENT, null, clientThread);
    }

    private void receive(byte[] payload, NetworkDirection direction, class_3222 sender, Executor mainThread) {
        try {
            ByteBuf bytes = Unpooled.wrappedBuffer(payload);
            int index = readVarInt(bytes);
            if (index < 0 || index >= messages.size()) throw new IllegalArgumentException("Unknown message index " + index);
            dispatch(messages.get(index), new class_9129(bytes), direction, sender, mainThread);
        } catch (RuntimeException bad) {
            System.out.println("[WARN] [" + name + "] bad packet dropped: " + bad);
        }
    }

    private <M> void dispatch(Message<M> entry, class_9129 buffer, NetworkDirection direction, class_3222 sender,
                              Executor mainThread) {
        if (entry.direction() != direction) throw new IllegalStateException("Message arrived on the wrong side");
        M message = entry.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(sender, mainThread);
        entry.handler().accept(message, () -> context);
    }

    private static void writeVarInt(ByteBuf bytes, int value) {
        while ((value & ~0x7F) != 0) {
            bytes.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        bytes.writeByte(value);
    }

    private static int readVarInt(ByteBuf bytes) {
        int value = 0;
        int shift = 0;
        while (true) {
            byte next = bytes.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
            shift += 7;
            if (shift > 28) throw new IllegalArgumentException("VarInt too big");
        }
    }
}
