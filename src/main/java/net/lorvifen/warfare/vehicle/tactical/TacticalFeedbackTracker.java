package net.lorvifen.warfare.vehicle.tactical;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Request/event state machine for feedback that is specific to one active aiming attempt. */
public final class TacticalFeedbackTracker {
    private String equipped = ""; private boolean using; private UUID currentRequest;
    private final LinkedHashMap<UUID,Integer> reports = new LinkedHashMap<>();

    /**
     * Returns true only when the order changes to a non-empty one. Clearing it or re-equipping the
     * same order returns false.
     */
    public boolean equip(String order) { if (equipped.equals(order)) return false; equipped = order; return !order.isEmpty(); }
    /**
     * Reports a cast only on the press edge. The bound request is dropped on a new press and on
     * release, and kept while the key stays down.
     */
    public boolean begin(boolean keyDown) { boolean cast = keyDown && !using; if (cast || !keyDown) currentRequest = null; using = keyDown; return cast; }
    public boolean active() { return using; }

    /** Binds the active use to the first unknown request; nothing binds while not in use. */
    public boolean bind(UUID request, boolean known) {
        if (!using) return false;
        if (request.equals(currentRequest)) return true;
        if (currentRequest != null || known) return false;
        currentRequest = request; return true;
    }

    /** True when the request belongs to the active use, or could still be bound to it. */
    public boolean affectsUse(UUID request, boolean known, boolean matchesOrder) {
        return using && (request.equals(currentRequest) || (currentRequest == null && !known && matchesOrder));
    }

    public String report(UUID request, int reason) {
        // Reason 2 sets the cast bit, and reasons 4 and 5 set the fail bit. Each request announces
        // each kind at most once.
        int mask = reason == 2 ? 1 : reason == 5 || reason == 4 ? 2 : 0;
        if (mask == 0) return "";
        int seen = reports.getOrDefault(request, 0);
        if ((seen & mask) != 0) return "";
        reports.put(request, seen | mask);
        while (reports.size() > 32) reports.remove(reports.keySet().iterator().next());
        return mask == 1 ? "cast" : "fail";
    }

    public int remembered() { return reports.size(); }

    public void reset() { equipped = ""; using = false; currentRequest = null; reports.clear(); }
}
