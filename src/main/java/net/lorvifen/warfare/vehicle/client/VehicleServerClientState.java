/*
 * Tracks on the client what the server last reported about one boolean setting, whether this
 * player may edit it, and which replies answer which requests. Every public method except saving()
 * starts with syncConnection. That method wipes all state whenever the object returned by
 * class_310.method_1551().method_1562() changes by identity. refresh and save send packets under
 * fresh request ids, and receive applies the replies. revision grows on each visible change, so
 * readers can poll it to notice updates.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.warfare.vehicle.model.VehiclePolicyResult;
import net.lorvifen.warfare.vehicle.network.VehicleServerSettingsPackets;
import net.minecraft.class_310;

public final class VehicleServerClientState {
    public static boolean known, enabled, editable;
    public static long revision, connectionEpoch;
    public static int saveReplyId;
    public static VehiclePolicyResult saveReplyResult = VehiclePolicyResult.SNAPSHOT;
    private static Object connection;
    private static boolean requested;
    private static int nextRequestId, activeSave, lastPermissionRequestId;
    /**
     * serverRevision starts at -1, so the first policy revision is accepted even when it is 0.
     */
    private static long serverRevision = -1L, nextRefreshNanos;
    /**
     * Maps each pending request id to true for a save and false for a plain request, kept in
     * insertion order; replies whose id is not here are dropped.
     */
    private static final Map<Integer, Boolean> requests = new LinkedHashMap<>();

    private VehicleServerClientState() {}

    private static void syncConnection() {
        Object current = class_310.method_1551().method_1562();
        if (current == connection) return;
        connection = current;
        known = enabled = editable = requested = false;
        requests.clear(); activeSave = saveReplyId = 0; saveReplyResult = VehiclePolicyResult.SNAPSHOT;
        lastPermissionRequestId = 0; serverRevision = -1L; nextRefreshNanos = 0L;
        // connectionEpoch changes only on a connection switch, while revision also changes on
        // every save and reply.
        connectionEpoch++; revision++;
    }

    public static void check() {
        syncConnection();
        if (connection != null && !requested) refresh();
    }

    public static int refresh() {
        syncConnection();
        long now = System.nanoTime();
        // After the first request, repeats are throttled to one per 500 ms. A call 200 ms after a
        // send returns 0; a call at 600 ms sends again. A return of 0 always means nothing was
        // sent.
        if (connection == null || requested && now < nextRefreshNanos) return 0;
        requested = true; nextRefreshNanos = now + 500_000_000L;
        int id = requestId(false); VehicleServerSettingsPackets.request(id); return id;
    }

    public static int save(boolean value) {
        check();
        // Only one save may be outstanding, and only after a reply has made the state known and
        // allowed editing.
        if (!known || !editable || activeSave != 0) return 0;
        int id = requestId(true);
        activeSave = id; saveReplyId = 0; saveReplyResult = VehiclePolicyResult.SNAPSHOT; revision++;
        VehicleServerSettingsPackets.save(id, value);
        return id;
    }

    private static int requestId(boolean save) {
        // When the table is full, drop the oldest pending non-save request.
        if (requests.size() >= 32) {
            Iterator<Map.Entry<Integer, Boolean>> i = requests.entrySet().iterator();
            while (i.hasNext()) if (!i.next().getValue()) { i.remove(); break; }
        }
        // Ids wrap from Integer.MAX_VALUE to 1, so 0 is never handed out, and ids still pending
        // are skipped.
        do nextRequestId = nextRequestId == Integer.MAX_VALUE ? 1 : nextRequestId + 1;
        while (requests.containsKey(nextRequestId));
        requests.put(nextRequestId, save); return nextRequestId;
    }

    public static boolean locked() { check(); return !known || !enabled; }
    public static boolean saving() { return activeSave != 0; }

    public static void receive(boolean value, boolean canEdit, long policyRevision, int requestId, VehiclePolicyResult result) {
        syncConnection(); if (connection == null) return;
        Boolean saving = requestId == 0 ? null : requests.remove(requestId);
        // Replies to unknown ids are dropped, and id 0, a server push, is ignored until some reply
        // has made the state known.
        if (requestId != 0 && saving == null || requestId == 0 && !known) return;
        // Example: once revision 7 is applied, a late reply carrying revision 5 leaves enabled
        // unchanged.
        if (policyRevision >= serverRevision) { enabled = value; serverRevision = policyRevision; }
        // Edit permission follows the newest answered request id, so an older reply that arrives
        // late cannot overwrite it.
        if (requestId == 0 || requestId >= lastPermissionRequestId) {
            editable = canEdit;
            if (requestId != 0) lastPermissionRequestId = requestId;
        }
        if (Boolean.TRUE.equals(saving)) { activeSave = 0; saveReplyId = requestId; saveReplyResult = result; }
        known = true; revision++;
    }
}
