/*
 * Groups scheduled jobs that each hold a reservation against a shared Budget until they start.
 * Jobs are added while preparing. commit sorts them by time and starts those already due, and
 * later advance calls start the rest as their time arrives. Each job releases its reservation
 * once, on start or on close. A start failure in commit or advance rolls back by calling close,
 * which runs every job's cleanup and releases what is still reserved.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TacticalOrderTransaction implements AutoCloseable {
    /**
     * Holds running totals per kind. One Budget can be shared by several transactions, and it has
     * no synchronization of its own.
     */
    public static final class Budget {
        private final Map<String, Integer> counts = new HashMap<>();
        public int reserved(String kind) { return counts.getOrDefault(kind, 0); }
        /**
         * Each reservation must be 1..768, and addExact throws rather than wrapping if a kind's
         * total overflows int.
         */
        private void reserve(String kind, int count) { if (count < 1 || count > 768) throw new IllegalArgumentException("Invalid reservation size"); counts.merge(kind, count, Math::addExact); }
        /**
         * Releasing to zero removes the key, so reserved falls back to its default of 0. Releasing
         * more than is held throws.
         */
        private void release(String kind, int count) { int left = reserved(kind) - count; if (left < 0) throw new IllegalStateException("Reservation underflow"); if (left == 0) counts.remove(kind); else counts.put(kind, left); }
    }
    private static final class Job {
        /**
         * started and released are separate flags, so a job started and then closed releases its
         * count only once.
         */
        final String kind; final int count; final long at; final Runnable start, cleanup; boolean started, released;
        Job(String kind, int count, long at, Runnable start, Runnable cleanup) { this.kind = kind; this.count = count; this.at = at; this.start = start; this.cleanup = cleanup; }
    }
    private final Budget budget; private final List<Job> jobs = new ArrayList<>(); private boolean committed, closed;
    public TacticalOrderTransaction(Budget budget) { this.budget = Objects.requireNonNull(budget); }
    public void add(String kind, int count, long at, Runnable start, Runnable cleanup) {
        if (closed || committed) throw new IllegalStateException("Transaction is no longer preparing");
        // The reservation is made before the job is stored, so a rejected size leaves nothing
        // added.
        Objects.requireNonNull(start); Objects.requireNonNull(cleanup); budget.reserve(kind, count);
        jobs.add(new Job(kind, count, at, start, cleanup));
    }
    public void commit(long now) {
        if (closed || committed) throw new IllegalStateException("Transaction already finished");
        // List.sort is stable, so jobs with the same time start in the order they were added.
        jobs.sort(Comparator.comparingLong(j -> j.at));
        // committed is set only if every due start succeeds; otherwise the transaction is closed
        // and the error rethrown.
        try { startDue(now); committed = true; }
        catch (RuntimeException bad) { rollback(bad); throw bad; }
    }
    public void advance(long now) {
        // Does nothing before commit or after close.
        if (closed || !committed) return;
        try { startDue(now); }
        catch (RuntimeException bad) { rollback(bad); throw bad; }
    }
    private void rollback(RuntimeException cause) { try { close(); } catch (RuntimeException cleanup) { cause.addSuppressed(cleanup); } }
    private void startDue(long now) {
        // For example, with jobs at 0 and 20, commit(0) starts the first and advance(20) starts
        // the second. A job is marked started only after start returns, so a throwing start stays
        // unstarted and close releases it.
        for (Job j : jobs) if (!j.started && j.at <= now) { j.start.run(); j.started = true; release(j); }
    }
    private void release(Job j) { if (!j.released) { budget.release(j.kind, j.count); j.released = true; } }
    public boolean pending() { return !closed && jobs.stream().anyMatch(j -> !j.started); }
    @Override public void close() {
        if (closed) return; closed = true; RuntimeException failure = null;
        // Cleanup runs for every job, started or not. The first failure is thrown with later ones
        // added as suppressed, and finally still releases each reservation.
        for (Job j : jobs) try { j.cleanup.run(); }
            catch (RuntimeException bad) { if (failure == null) failure = bad; else failure.addSuppressed(bad); }
            finally { release(j); }
        if (failure != null) throw failure;
    }
}
