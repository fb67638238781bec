// Stand-in for the maker's NetworkEvent holder: the Context a packet handler receives.
package net.lorvifen.tacznpcfire.network.compat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_3222;

public class NetworkEvent {
    private NetworkEvent() {
    }

    public static class Context {
        private final class_3222 sender;
        private final Executor mainThread;

        public Context(class_3222 sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** Runs the work on the receiving side's main thread (server thread or client thread). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(work, mainThread);
            future.whenComplete((ignored, failure) -> {
                if (failure != null) System.out.println("[WARN] packet work failed: " + failure);
            });
            return future;
        }

        /** The sending player for a message to the server; null on the client. */
        public class_3222 getSender() {
            return sender;
        }

        public void setPacketHandled(boolean handled) {
            // Nothing to do: every received packet counts as handled.
        }
    }
}
