// Stand-in for the maker's TaczNpcFirePacketRegistrar: adds messages to a channel, numbered in call order.
package net.lorvifen.tacznpcfire.network;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_9129;

public class TaczNpcFirePacketRegistrar {
    private final SimpleChannel channel;

    public TaczNpcFirePacketRegistrar(SimpleChannel channel) {
        this.channel = channel;
    }

    public <M> void register(Class<M> type, BiConsumer<M, class_9129> encoder, Function<class_9129, M> decoder,
                             BiConsumer<M, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {
        channel.register(type, encoder, decoder, handler, direction);
    }
}
