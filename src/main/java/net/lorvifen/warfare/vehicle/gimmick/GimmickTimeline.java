/*
 * Moves through a document's steps in list order, comparing each step's atTick with the ticks
 * elapsed since started. The cursor only advances, so each step reaches the action at most once
 * per timeline, and due is prepareDue with no lead. Because only the step at the cursor is tested,
 * a step with a small atTick listed after a larger one waits for its predecessor.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.util.function.Consumer;

/** Forward-only progression through a document's steps. */
public final class GimmickTimeline {
    private final GimmickDocument document;
    private final long started;
    private int cursor;

    public GimmickTimeline(GimmickDocument document, long started) {
        this.document = document;
        this.started = started;
    }

    public int due(long now, Consumer<GimmickDocument.Step> action) {
        return prepareDue(now, 0, action);
    }

    public long startedTick() { return started; }

    /** Runs, in order, every pending step due within leadTicks of now. */
    public int prepareDue(long now, int leadTicks, Consumer<GimmickDocument.Step> action) {
        int count = 0;
        while (cursor < document.steps().size()
                && now - started + Math.max(0, leadTicks) >= document.steps().get(cursor).atTick()) {
            // The cursor advances before accept runs, so a step whose action throws is still
            // consumed and is not retried.
            action.accept(document.steps().get(cursor++));
            count++;
        }
        return count;
    }

    /**
     * An empty document is complete from the start.
     */
    public boolean complete() { return cursor >= document.steps().size(); }

    public GimmickDocument document() { return document; }
}
