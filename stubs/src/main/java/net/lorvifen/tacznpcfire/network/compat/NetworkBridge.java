// Part of the stand-in for the maker's network layer: the seam a launcher uses to carry channel payloads
// between the server and the client (the mod never names it).
package net.lorvifen.tacznpcfire.network.compat;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.class_3222;

/**
 * Carries encoded payloads. A launcher installs its own Link that queues bytes to the other side and there calls
 * SimpleChannel.receiveOnServer / receiveOnClient on that side's thread. Without one, the loopback delivers at
 * once in the calling thread: messages to the server come from the player given to setLoopbackPlayer.
 */
public final class NetworkBridge {
    public interface Link {
        void toServer(SimpleChannel channel, byte[] payload);

        void toClient(class_3222 player, SimpleChannel channel, byte[] payload);
    }

    private static final Executor INLINE = Runnable::run;
    private static volatile Supplier<class_3222> loopbackPlayer = () -> null;
    private static volatile Link link = new Link() {
        @Override
        public void toServer(SimpleChannel channel, byte[] payload) {
            channel.receiveOnServer(payload, loopbackPlayer.get(), INLINE);
        }

        @Override
        public void toClient(class_3222 player, SimpleChannel channel, byte[] payload) {
            channel.receiveOnClient(payload, INLINE);
        }
    };

    private NetworkBridge() {
    }

    public static void install(Link newLink) {
        link = newLink;
    }

    public static Link link() {
        return link;
    }

    public static void setLoopbackPlayer(Supplier<class_3222> player) {
        loopbackPlayer = player;
    }
}
