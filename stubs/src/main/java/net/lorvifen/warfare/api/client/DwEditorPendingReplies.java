// Stand-in for the maker's DwEditorPendingReplies: requests awaiting a server reply, tied to the connection.
package net.lorvifen.warfare.api.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DwEditorPendingReplies<T> {
    private static final int CAPACITY = 64;

    public record Pending<T>(long id, T receiver, Object connection, long registeredNanos) {
    }

    private final Map<Long, Pending<T>> pending = new LinkedHashMap<>();

    public DwEditorPendingReplies() {
    }

    /** Registers a request; returns an entry it pushed out (the receiver's older request, or the oldest one). */
    public synchronized Optional<Pending<T>> register(long id, T receiver, Object connection, long nowNanos) {
        Pending<T> evicted = null;
        for (Iterator<Pending<T>> it = pending.values().iterator(); it.hasNext(); ) {
            Pending<T> old = it.next();
            if (old.receiver() == receiver) {
                evicted = old;
                it.remove();
                break;
            }
        }
        if (evicted == null && pending.size() >= CAPACITY) {
            Iterator<Pending<T>> oldest = pending.values().iterator();
            evicted = oldest.next();
            oldest.remove();
        }
        pending.put(id, new Pending<>(id, receiver, connection, nowNanos));
        return Optional.ofNullable(evicted);
    }

    /** Removes and returns the entry when it was registered on this very connection. */
    public synchronized Optional<Pending<T>> take(long id, Object connection) {
        Pending<T> entry = pending.get(id);
        if (entry == null || entry.connection() != connection) return Optional.empty();
        pending.remove(id);
        return Optional.of(entry);
    }

    /** Removes and returns entries of another connection or older than the timeout. */
    public synchronized Iterable<Pending<T>> expire(Object connection, long nowNanos, long timeoutNanos) {
        List<Pending<T>> expired = new ArrayList<>();
        for (Iterator<Pending<T>> it = pending.values().iterator(); it.hasNext(); ) {
            Pending<T> entry = it.next();
            if (entry.connection() != connection || nowNanos - entry.registeredNanos() >= timeoutNanos) {
                expired.add(entry);
                it.remove();
            }
        }
        return expired;
    }
}
