// Stand-in for the maker's CommonSetupEvent: posted on a mod bus after initialisation; queued work runs after the post.
package net.lorvifen.warfare.fabric.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public CommonSetupEvent() {
    }

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(runnable);
        futures.add(future);
        return future;
    }

    @Override
    protected void afterPost() {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                futures.get(i).complete(null);
            } catch (RuntimeException failure) {
                futures.get(i).completeExceptionally(failure);
                System.out.println("[WARN] setup work failed: " + failure);
            }
        }
        work.clear();
        futures.clear();
    }
}
