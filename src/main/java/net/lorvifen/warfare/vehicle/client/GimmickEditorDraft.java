/*
 * Holds a mutable working copy of a document's steps, title and origin next to a saved baseline,
 * with a dirty flag. The 64 preview bins and the lane markers are rebuilt after every step change.
 * add() and replace() re-sort by tick, and duration() reads the last step's tick. confirmed() and
 * restoreEdited() recompute the dirty flag by comparing documents for equality.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

/** Draft/save state for the Gimmick Editor. */
public final class GimmickEditorDraft {
    private GimmickDocument saved;
    private final List<GimmickDocument.Step> steps = new ArrayList<>();
    /**
     * Step counts per time bin across the timeline span; previewBins() returns a copy of them.
     */
    private final int[] bins = new int[64];
    /**
     * Index of the first step in each occupied (lane, bin) cell, in lane-major order; the 384-slot
     * scratch array in bins() makes room for six lanes of 64 bins.
     */
    private int[] markerIndices = new int[0];
    private boolean dirty;
    private String title;
    private GimmickDocument.Point origin;

    public GimmickEditorDraft(GimmickDocument document) { load(document); }

    /**
     * Replaces the baseline as well as the working copy and clears the dirty flag.
     */
    public void load(GimmickDocument document) {
        saved = document;
        steps.clear();
        steps.addAll(document.steps());
        title = document.title();
        origin = document.origin();
        dirty = false;
        bins();
    }

    /**
     * A read-only view that reflects later edits to the draft.
     */
    public List<GimmickDocument.Step> steps() { return Collections.unmodifiableList(steps); }
    public String title() { return title; }
    public GimmickDocument.Point origin() { return origin; }
    public void origin(GimmickDocument.Point next) {
        if (!origin.equals(next)) {
            origin = next;
            dirty = true;
        }
    }
    public void title(String next) {
        if (!title.equals(next)) {
            title = next;
            dirty = true;
        }
    }
    /** Marks an out-of-band mutation. */
    public void edited() { dirty = true; }
    public boolean dirty() { return dirty; }
    public GimmickDocument document() { return new GimmickDocument(title, steps, origin); }

    /** Records the submitted document as the saved baseline. */
    public void confirmed(GimmickDocument value) {
        saved = value;
        // If the draft changed while this document was being submitted, it stays dirty.
        dirty = !document().equals(value);
    }

    public void reset() { load(saved); }

    /** Restores an edited snapshot while keeping the saved baseline. */
    public void restoreEdited(GimmickDocument value) {
        steps.clear();
        steps.addAll(value.steps());
        title = value.title();
        origin = value.origin();
        // The snapshot is compared with the saved baseline, not with the current draft.
        dirty = !value.equals(saved);
        bins();
    }

    /**
     * Returns 0 when there are no steps.
     */
    public int duration() { return steps.isEmpty() ? 0 : steps.get(steps.size() - 1).atTick(); }
    public int[] previewBins() { return bins.clone(); }
    /** Returns the index of the first step in each occupied lane-bin. */
    public int[] markerIndices() { return markerIndices.clone(); }

    /** Relocates one step to a bounded insertion index, keeping the launch ticks in place. */
    public int reorder(int from, int insertion) {
        if (from < 0 || from >= steps.size() || insertion < 0 || insertion > steps.size())
            throw new IllegalArgumentException("Invalid timeline drop");
        // The insertion point is a gap index from 0 to size, so a drop after the source shifts
        // down by one; from 1 with insertion 3 gives target 2, and insertion 2 gives 1, which is a
        // no-op.
        int target = insertion > from ? insertion - 1 : insertion;
        if (target == from) return from;
        // Ticks are captured by position before the move, so each slot keeps its tick: with ticks
        // [0, 10, 20], moving A from 0 to 2 gives [B, C, A] at 0, 10, 20.
        int[] ticks = steps.stream().mapToInt(GimmickDocument.Step::atTick).toArray();
        GimmickDocument.Step moved = steps.remove(from);
        steps.add(target, moved);
        for (int i = 0; i < steps.size(); i++) {
            GimmickDocument.Step step = steps.get(i);
            steps.set(i, step.at(ticks[i]));
        }
        dirty = true;
        bins();
        return target;
    }

    /** Moves one step to a new tick, allowing at most 16 actions per tick. */
    public int retime(int index, int ticks) {
        if (ticks < 0 || ticks > 72_000)
            throw new IllegalArgumentException("Launch tick outside 0..72000");
        GimmickDocument.Step original = steps.get(index);
        if (original.atTick() == ticks) return index;
        // The step being moved is excluded by id, so 16 other steps already at the tick reject the
        // change.
        long atTarget = steps.stream()
                .filter(step -> !step.id().equals(original.id()) && step.atTick() == ticks)
                .count();
        if (atTarget >= 16L) throw new IllegalArgumentException("Maximum 16 actions at one tick");
        return replace(index, original.at(ticks));
    }

    public int replace(int index, GimmickDocument.Step value) {
        steps.set(index, value);
        steps.sort(Comparator.comparingInt(GimmickDocument.Step::atTick));
        dirty = true;
        bins();
        // indexOf uses equals, so it returns the first position holding an equal step.
        return steps.indexOf(value);
    }

    public int add(GimmickDocument.Step value) {
        if (steps.size() >= 4096)
            throw new IllegalArgumentException("Maximum 4096 steps");
        steps.add(value);
        steps.sort(Comparator.comparingInt(GimmickDocument.Step::atTick));
        dirty = true;
        bins();
        return steps.indexOf(value);
    }

    /**
     * Removing a step cannot break the tick order, so no re-sort is needed.
     */
    public void remove(int index) {
        steps.remove(index);
        dirty = true;
        bins();
    }

    private void bins() {
        Arrays.fill(bins, 0);
        int[] marker = new int[384];
        Arrays.fill(marker, -1);
        int duration = GimmickTimelineGeometry.span(duration());
        for (int i = 0; i < steps.size(); i++) {
            GimmickDocument.Step step = steps.get(i);
            // Long math avoids overflow, and min puts ticks at or past the span into bin 63; with
            // a span of 630, tick 315 gives 315 * 63 / 630 = 31.
            int bin = (int) Math.min(63L, (long) step.atTick() * 63L / duration);
            bins[bin]++;
            int index = GimmickTimelineGeometry.lane(step.shape()) * 64 + bin;
            if (marker[index] < 0) marker[index] = i;
        }
        // Dropping the empty cells keeps the lane-major order.
        markerIndices = Arrays.stream(marker).filter(candidate -> candidate >= 0).toArray();
    }
}
