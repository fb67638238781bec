// Stand-in for the maker's DwEditorSaveTracker: at most one save in flight, matched by id, with a timeout.
package net.lorvifen.warfare.api.client;

import java.util.Optional;

public class DwEditorSaveTracker<T> {
    private long id;
    private long startedNanos;
    private T submitted;
    private boolean pending;

    public DwEditorSaveTracker() {
    }

    public void begin(long id, long startedNanos, T submitted) {
        this.id = id;
        this.startedNanos = startedNanos;
        this.submitted = submitted;
        this.pending = true;
    }

    public boolean pending() {
        return pending;
    }

    /** The submitted snapshot when id is the pending save (which is then cleared); otherwise empty. */
    public Optional<T> finish(long id) {
        if (!pending || this.id != id) return Optional.empty();
        T value = submitted;
        clear();
        return Optional.ofNullable(value);
    }

    /** True once, when the pending save is older than the timeout (it is then cleared). */
    public boolean expire(long nowNanos, long timeoutNanos) {
        if (!pending || nowNanos - startedNanos < timeoutNanos) return false;
        clear();
        return true;
    }

    private void clear() {
        pending = false;
        submitted = null;
    }
}
