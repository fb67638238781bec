/*
 * Runs tactical-order item use on the server. A catalog of enabled order definitions, each with
 * its gimmick timeline and clone templates, is read from storage, either at once by load or on the
 * single IO thread by reload, and then swapped in on the server thread. A player goes through
 * begin, then hold on each use tick, and finally placement of a committed support plan, while tick
 * advances those plans and records each outcome in the saved ledger. All of this works through
 * static maps: SESSIONS for holds in progress, COMPLETED for holds that have ended while the item
 * is still in use, ATTEMPTS for throttling and ACTIVE for committed plans; reset clears them all
 * and bumps epoch.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickPlacement;
import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;
import net.lorvifen.warfare.vehicle.network.TacticalOrderPackets;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.lorvifen.warfare.vehicle.tactical.TacticalItemData;
import net.lorvifen.warfare.vehicle.tactical.TacticalMovementGate;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderDefinition;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderItem;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderLedger;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderSavedData;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderStorage;
import net.lorvifen.warfare.vehicle.tactical.TacticalRouteBudget;
import net.lorvifen.warfare.vehicle.tactical.TacticalTargeting;
import net.lorvifen.warfare.vehicle.tactical.TacticalUseState;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public final class TacticalOrderService {
    /**
     * The templates map holds only the clone ids that this entry's own gimmick steps refer to,
     * taken from the catalog-wide clone cache built in readCatalog.
     */
    public record Entry(TacticalOrderStorage.Loaded file, GimmickDocument gimmick, Map<String, EntityCloneTemplate> templates) {}
    private record Catalog(Map<String, Entry> entries, Map<String, String> errors, List<String> files, List<String> gimmicks) {}
    /**
     * Captures the use context at begin; valid() compares the player's live state against these
     * fields on every tick, and startPosition and started drive the movement gate and the hold
     * timer.
     */
    private record Session(UUID request, class_3222 player, class_1268 hand, class_1799 stack, int slot, Entry entry, class_243 startPosition, long started, String appearance, String dimension) {}
    /**
     * Keeps the saved data and request id with the plan, so that tick and reset can close the
     * matching ledger entry.
     */
    private record Active(UUID request, UUID owner, TacticalSupportPlan plan, TacticalOrderSavedData data, Session session) {}
    /**
     * Replaced as a whole and never mutated, so readers on any thread see either the old catalog
     * or the new one in full.
     */
    private static volatile Catalog catalog = new Catalog(Map.of(), Map.of(), List.of(), List.of());
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * A player in this map cannot begin again, and hold leaves their use running, until tick drops
     * the entry because valid() fails or until cancel removes it.
     */
    private static final Map<UUID, Session> COMPLETED = new HashMap<>();
    /**
     * Weak keys let player objects drop out once they are collected; initCooldownView uses
     * membership to send the cooldown list once per player object.
     */
    private static final Set<class_3222> COOLDOWN_VIEWERS = java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * ATTEMPTS stores the game time of each player's last begin call; ACTIVE is capped at 16 plans
     * across all players by checkLimits.
     */
    private static final Map<UUID, Long> ATTEMPTS = new HashMap<>(); private static final List<Active> ACTIVE = new ArrayList<>();
    // Bumped on reset so queued IO work and pending reload callbacks from an earlier server run are dropped
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), task -> {Thread thread = new Thread(task, "DWE-tactical-io"); thread.setDaemon(true); return thread;}); private static volatile long epoch; private static boolean reloading;

    private TacticalOrderService() {}

    /**
     * Each listed file is isolated: a failure puts its id and a truncated message into errors,
     * while the others still load. Disabled definitions appear in neither map. The step counter
     * and the clone cache grow only for files that pass every check.
     */
    private static Catalog readCatalog() {
        Map<String, Entry> entries = new LinkedHashMap<>(); Map<String, String> errors = new TreeMap<>(); List<String> files = TacticalOrderStorage.list(); Map<String, EntityCloneTemplate> clones = new HashMap<>(); int steps = 0;
        for (String id : files) try {
            TacticalOrderStorage.Loaded file = TacticalOrderStorage.load(id); TacticalOrderDefinition def = file.definition();
            if (!def.enabled()) continue;
            GimmickDocument doc = GimmickStorage.load(def.gimmick()).document();
            // Each gimmick needs 1 to 64 steps, and the running total may not pass 4096; with 4090
            // steps already accepted, a 7-step file fails, but a later 6-step file can still fit.
            if (doc.steps().isEmpty() || doc.steps().size() > 64 || steps + doc.steps().size() > 4096) throw new IllegalArgumentException("Tactical catalog/timeline step budget exceeded");
            List<GimmickDocument.Step> missing = doc.steps().stream().filter(step -> step.isNpc() && step.npc().source().equals("clone") && !clones.containsKey(step.npc().cloneId())).toList();
            // Only clone ids that are not yet cached are loaded, and the limit check runs before
            // putAll, so a rejected file leaves the shared cache unchanged.
            Map<String, EntityCloneTemplate> loaded = NpcSupportRuntime.templates(new GimmickDocument(doc.title(), missing, doc.origin())); if (clones.size() + loaded.size() > 32 || loaded.values().stream().anyMatch(template -> template.entityNbt().toString().length() > 65536)) throw new IllegalArgumentException("Tactical clone cache exceeds 32 clones / 64 KiB per clone"); clones.putAll(loaded); Map<String, EntityCloneTemplate> templates = new HashMap<>();
            for (GimmickDocument.Step step : doc.steps()) if (step.isNpc() && step.npc().source().equals("clone")) templates.put(step.npc().cloneId(), clones.get(step.npc().cloneId()));
            entries.put(id, new Entry(file, doc, Map.copyOf(templates))); steps += doc.steps().size();
        } catch (Exception bad) { String error = detail(bad); errors.put(id, error); TaczNpcFireMod.warn("DWE tactical order disabled: " + id + ": " + error); }
        return new Catalog(Map.copyOf(entries), Map.copyOf(errors), List.copyOf(files), GimmickStorage.list().stream().limit(128).toList());
    }
    /**
     * Runs synchronously on the caller's thread; if the listing itself throws, the service falls
     * back to an empty catalog rather than keeping the old one.
     */
    public static void load() { try { catalog = readCatalog(); } catch (Exception bad) { catalog = new Catalog(Map.of(), Map.of(), List.of(), List.of()); TaczNpcFireMod.warn("DWE tactical catalog unavailable: " + bad); } }
    public static void reload(MinecraftServer server, BiConsumer<Boolean, String> callback) {
        // The reloading flag is only read and written on the server thread, so a second request is
        // refused until the callback from the first one has run.
        if (reloading) { callback.accept(false, "Tactical reload already in progress"); return; } reloading = true; long generation = epoch;
        // Reading happens on the IO thread and the swap happens on the server thread. If reset ran
        // meanwhile, epoch no longer matches and the result is dropped. On success every pending
        // hold gets phase 3 and moves to COMPLETED, so it cannot finish with an entry from the old
        // catalog; the callback reports ready and listed counts, for example "3 / 5". On failure
        // the old catalog stays.
        try { IO.execute(() -> { Catalog result = null; Exception error = null; try { result = readCatalog(); } catch (Exception bad) { error = bad; } Catalog next = result; Exception failure = error; server.execute(() -> { if (generation != epoch) return; reloading = false; if (failure == null) { catalog = next; for (Session session : SESSIONS.values()) { report(session, 3, 0, null); COMPLETED.put(session.player.method_5667(), session); } SESSIONS.clear(); callback.accept(true, next.entries.size() + " / " + next.files.size()); } else callback.accept(false, detail(failure)); }); }); }
        catch (RejectedExecutionException full) { reloading = false; callback.accept(false, "Tactical IO queue is full"); }
    }
    /**
     * Shares the single IO thread and its 16-slot queue; work that is still queued when reset
     * bumps epoch is skipped, and a full queue throws RejectedExecutionException to the caller.
     */
    public static void io(MinecraftServer server, Runnable work) { long generation = epoch; IO.execute(() -> { if (generation == epoch) work.run(); }); }
    public static long epoch() { return epoch; } public static Entry entry(String id) { return catalog.entries.get(id); }
    /**
     * ready is the number of loaded entries, while files lists every id found, including disabled
     * or failed ones.
     */
    public static String catalogJson() { JsonObject json = new JsonObject(); json.add("files", new Gson().toJsonTree(catalog.files)); json.add("gimmicks", new Gson().toJsonTree(catalog.gimmicks)); json.addProperty("ready", catalog.entries.size()); return json.toString(); }

    public static boolean begin(class_3222 player, class_1268 hand, class_1799 stack) {
        // The timestamp is stored before the check, so each attempt restarts the window: with
        // attempts at ticks 100, 103 and 107, only the first passes, since 107 is still within 5
        // ticks of 103. A throttled attempt returns false without sending any packet.
        long now = player.method_51469().method_8510(); UUID owner = player.method_5667(); Long last = ATTEMPTS.put(owner, now); if (last != null && now - last < 5) return false;
        try {
            // Messages that start with dwe.tactical. act as translation keys: chatFailure
            // translates them and warnFailure does not log them.
            if (SESSIONS.containsKey(owner) || COMPLETED.containsKey(owner) || player.method_7325() || !player.method_5805() || !(stack.method_7909() instanceof TacticalOrderItem)) throw new IllegalArgumentException("dwe.tactical.invalid_item");
            Entry entry = catalog.entries.get(TacticalItemData.tactic(stack)); if (entry == null) throw new IllegalArgumentException("dwe.tactical.unavailable");
            // Limits are checked here so that the hold does not start when it is bound to fail,
            // and they are checked again when the hold completes.
            TacticalOrderDefinition d = entry.file.definition(); if (!d.appearances().contains(TacticalItemData.appearance(stack))) throw new IllegalArgumentException("dwe.tactical.invalid_item"); UUID request = UUID.randomUUID(); checkLimits(player, request, d);
            // Phase 1 with elapsed 0 starts the client's progress display.
            SESSIONS.put(owner, new Session(request, player, hand, stack, player.method_31548().field_7545, entry, player.method_19538(), now, TacticalItemData.appearance(stack), player.method_51469().method_27983().method_29177().toString())); report(SESSIONS.get(owner), 1, 0, null); return true;
        } catch (Exception bad) { rejected(player, stack); reportFailure(player, bad); return false; }
    }

    public static void hold(class_3222 player, class_1799 stack) {
        // A COMPLETED player keeps the item in use without a new session, so that holding it after
        // a result does not start another order.
        Session s = SESSIONS.get(player.method_5667()); if (s == null) { if (!COMPLETED.containsKey(player.method_5667())) player.method_6021(); return; } if (!valid(s) || s.stack != stack) { cancel(player); player.method_6021(); return; }
        // The session is removed before placement is attempted, so a failed placement cannot be
        // retried within the same hold. With holdTicks 40, progress goes out at elapsed 0, 5, …,
        // 35, and placement runs at 40. A movement failure sends phase 4.
        class_243 delta = player.method_19538().method_1020(s.startPosition); if (!TacticalMovementGate.permits(s.entry.file.definition().allowMovement(), delta.field_1352, delta.field_1351, delta.field_1350)) { report(s, 4, 0, null); SESSIONS.remove(player.method_5667()); COMPLETED.put(player.method_5667(), s); return; } long elapsed = player.method_51469().method_8510() - s.started; TacticalOrderDefinition definition = s.entry.file.definition(); if (elapsed < definition.holdTicks()) { if (elapsed % 5 == 0) report(s, 1, (int) elapsed, null); return; } SESSIONS.remove(player.method_5667());
        try {
            // The identity check fails when a reload has replaced this entry since begin.
            // Cooldowns and capacity are checked again because other requests may have completed
            // during the hold. The gimmick is then oriented to the target point and the player's
            // yaw.
            if (catalog.entries.get(definition.id()) != s.entry) throw new IllegalArgumentException("dwe.tactical.unavailable"); checkLimits(player, s.request, definition); class_243 target = aim(player, definition.maxDistance()); validateTarget(player, target, definition); GimmickDocument placed = GimmickPlacement.oriented(s.entry.gimmick, new GimmickDocument.Point(target.field_1352, target.field_1351, target.field_1350), player.method_36454());
            // Once the plan has committed, any later throw, whether from the ledger, the save or
            // the item update, closes the plan before the error reaches the outer handler. The
            // ledger uses the same time source as checkLimits.
            TacticalSupportPlan plan = TacticalSupportPlan.prepare(placed, player.method_5671(), s.entry.templates); try { plan.commit(); TacticalOrderSavedData data = TacticalOrderSavedData.get(player.method_5682()); data.ledger.accept(s.request, player.method_5667(), definition, player.method_5682().method_30002().method_8510()); data.method_80(); stack.method_7934(1); player.method_31548().method_5431(); ACTIVE.add(new Active(s.request, player.method_5667(), plan, data, s)); COMPLETED.put(player.method_5667(), s); report(s, 2, definition.holdTicks(), target); syncCooldowns(player); } catch (Exception bad) { plan.close(); throw bad; }
        } catch (Exception bad) { COMPLETED.put(player.method_5667(), s); report(s, 5, definition.holdTicks(), null); reportFailure(player, bad); } finally { if (!COMPLETED.containsKey(player.method_5667())) player.method_6021(); }
    }
    /**
     * Swapping slots, swapping the stack, changing hands, ending the use, changing dimension, or
     * changing the tactic or appearance data on the stack all invalidate the session.
     */
    private static boolean valid(Session s) { class_3222 player = s.player; return player.method_5805() && !player.method_7325() && player.method_51469().method_27983().method_29177().toString().equals(s.dimension) && player.method_5998(s.hand) == s.stack && player.method_31548().field_7545 == s.slot && player.method_6115() && player.method_6058() == s.hand && !s.stack.method_7960() && TacticalItemData.tactic(s.stack).equals(s.entry.file.id()) && TacticalItemData.appearance(s.stack).equals(s.appearance); }
    /**
     * Rejects when the dimension is not listed, when 16 plans are already active, when the player
     * already owns maxActivePerPlayer plans, or when the cooldown group has time left; the ledger
     * then runs its own check with the request id.
     */
    private static void checkLimits(class_3222 player, UUID request, TacticalOrderDefinition d) { if (!d.dimensions().contains(player.method_51469().method_27983().method_29177().toString())) throw new IllegalArgumentException("dwe.tactical.dimension"); if (ACTIVE.size() >= 16 || ACTIVE.stream().filter(active -> active.owner.equals(player.method_5667())).count() >= d.maxActivePerPlayer()) throw new IllegalArgumentException("dwe.tactical.capacity"); MinecraftServer server = player.method_5682(); TacticalOrderSavedData data = TacticalOrderSavedData.get(server); long now = server.method_30002().method_8510(); long remaining = data.ledger.remaining(player.method_5667(), d.cooldownGroup(), now); if (remaining > 0) throw new IllegalArgumentException("dwe.tactical.cooldown"); data.ledger.check(request, player.method_5667(), d.cooldownGroup(), now); }
    /**
     * The targeting error string becomes the exception message and therefore what the player sees.
     */
    private static class_243 aim(class_3222 player, double distance) { var aim = TacticalTargeting.sample(player.method_51469(), player, distance); if (!aim.valid()) throw new IllegalArgumentException(aim.error()); return aim.point(); }

    /**
     * Distance is compared squared against maxDistance². The y value must lie in the range from
     * method_31607 up to, but not including, method_31600, and the block must be inside the
     * border. Line of sight samples points at most 2 blocks apart: a 9-block span gives ceil(4.5)
     * = 5 segments and 6 checked points. A ray hit counts as an obstruction only if it lands more
     * than 0.4 blocks from the target, since 0.4² = 0.16.
     */
    private static void validateTarget(class_3222 player, class_243 target, TacticalOrderDefinition d) { class_3218 level = player.method_51469(); class_2338 block = class_2338.method_49638(target); if (!level.method_22340(block)) throw new IllegalArgumentException("dwe.tactical.unloaded"); if (player.method_33571().method_1025(target) > d.maxDistance() * d.maxDistance() || target.field_1351 < level.method_31607() || target.field_1351 >= level.method_31600() || !GimmickMinecraftAccess.inside(level.method_8621(), block)) throw new IllegalArgumentException("dwe.tactical.target_invalid"); if (d.requireLineOfSight()) { class_243 start = player.method_33571(); class_243 delta = target.method_1020(start); int segments = Math.max(1, (int) Math.ceil(delta.method_1033() / 2.0)); for (int i = 0; i <= segments; i++) if (!level.method_22340(class_2338.method_49638(start.method_1019(delta.method_1021(i / (double) segments))))) throw new IllegalArgumentException("dwe.tactical.unloaded"); class_3965 hit = level.method_17742(new class_3959(start, target, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player)); if (hit.method_17783() != class_239.class_240.field_1333 && hit.method_17784().method_1025(target) > 0.16) throw new IllegalArgumentException("dwe.tactical.obstructed"); } }
    /**
     * Elapsed is clamped to holdTicks; without a target, the flag is false and the coordinates are
     * sent as zero.
     */
    private static void report(Session s, int phase, int elapsed, class_243 target) { TacticalOrderDefinition d = s.entry.file.definition(); TacticalOrderPackets.useState(s.player, new TacticalUseState(s.request, phase, d.id(), Math.min(elapsed, d.holdTicks()), d.holdTicks(), d.maxDistance(), d.allowMovement(), target != null, target == null ? 0 : target.field_1352, target == null ? 0 : target.field_1351, target == null ? 0 : target.field_1350, s.player.method_36454())); }
    /**
     * Also clears COMPLETED, so that the next begin is limited only by the throttle.
     */
    public static void cancel(class_3222 player) { Session pending = SESSIONS.remove(player.method_5667()); if (pending != null) report(pending, 3, 0, null); COMPLETED.remove(player.method_5667()); }
    public static void initCooldownView(class_3222 player) { if (COOLDOWN_VIEWERS.add(player)) syncCooldowns(player); }
    /**
     * Cooldowns are computed against the same time source that the ledger stores.
     */
    public static void syncCooldowns(class_3222 player) { MinecraftServer server = player.method_5682(); if (server == null) return; long now = server.method_30002().method_8510(); TacticalOrderLedger ledger = TacticalOrderSavedData.get(server).ledger; TacticalOrderPackets.cooldowns(player, ledger.activeCooldowns(player.method_5667(), now)); }
    public static void logout(class_3222 player) { COOLDOWN_VIEWERS.remove(player); cancel(player); ATTEMPTS.remove(player.method_5667()); }
    /**
     * Invalid sessions are pruned first. When support is unavailable, every pending hold fails
     * with phase 5 and both maps are emptied. Each finished plan records an outcome of
     * interrupted, failed or finished, and the owner is told about a failure only if the online
     * player for that UUID is the same object that made the request.
     */
    public static void tick() { SESSIONS.values().removeIf(session -> !valid(session)); COMPLETED.values().removeIf(session -> !valid(session)); boolean available = VehicleServerSettings.enabled() && VehicleMixinStatus.latestAbiVerified() && VehicleMixinStatus.vehicleTickHookVerified(); if (!available) { for (Session s : SESSIONS.values()) { report(s, 5, 0, null); chatFailure(s.player, "dwe.tactical.support_unavailable"); s.player.method_6021(); } SESSIONS.clear(); COMPLETED.clear(); } Iterator<Active> it = ACTIVE.iterator(); while (it.hasNext()) { Active active = it.next(); if (available) active.plan.tick(); else active.plan.close(); if (active.plan.active()) continue; Session s = active.session; if ((!available || active.plan.failed()) && s.player.method_5682().method_3760().method_14602(active.owner) == s.player) { report(s, 5, s.entry.file.definition().holdTicks(), null); chatFailure(s.player, available ? active.plan.failureReason() : "dwe.tactical.support_unavailable"); } active.data.ledger.finish(active.request, !available ? "interrupted" : active.plan.failed() ? "failed" : "finished"); active.data.method_80(); active.plan.close(); it.remove(); } }

    /**
     * The epoch bump drops queued IO work and reload callbacks; a task that is already running is
     * not stopped. The catalog stays empty until load or reload runs.
     */
    public static void reset() { epoch++; reloading = false; SESSIONS.clear(); COMPLETED.clear(); ATTEMPTS.clear(); COOLDOWN_VIEWERS.clear(); IO.getQueue().clear(); for (Active active : ACTIVE) { active.data.ledger.finish(active.request, "interrupted"); active.data.method_80(); active.plan.close(); } ACTIVE.clear(); catalog = new Catalog(Map.of(), Map.of(), List.of(), List.of()); }
    /**
     * An id that does not match the pattern is sent as empty. Without an entry, the defaults are
     * 20 hold ticks, 128 blocks of distance and movement allowed.
     */
    private static void rejected(class_3222 player, class_1799 stack) { String id = TacticalItemData.tactic(stack); if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}")) id = ""; Entry entry = catalog.entries.get(id); TacticalOrderDefinition d = entry == null ? null : entry.file.definition(); TacticalOrderPackets.useState(player, new TacticalUseState(UUID.randomUUID(), 5, id, 0, d == null ? 20 : d.holdTicks(), d == null ? 128. : d.maxDistance(), d == null || d.allowMovement(), false, 0, 0, 0, player.method_36454())); }
    /**
     * Only IllegalArgumentException messages reach the player as they are; any other exception
     * shows the generic unexpected-failure key.
     */
    private static void reportFailure(class_3222 player, Exception bad) { warnFailure(bad); if (bad instanceof TacticalRouteBudget.Exceeded limit) chatFailure(player, TaczNpcFireText.translatable("dwe.tactical.route_limit", new Object[]{limit.limit()})); else chatFailure(player, bad instanceof IllegalArgumentException && bad.getMessage() != null ? detail(bad) : "dwe.tactical.unexpected_failure"); }
    /**
     * Line breaks are flattened, translation keys are translated, and any other text is cut to 160
     * characters.
     */
    private static void chatFailure(class_3222 player, String reason) { String text = reason.replace('\r', ' ').replace('\n', ' '); chatFailure(player, text.startsWith("dwe.tactical.") ? TaczNpcFireText.translatable(text, new Object[0]) : TaczNpcFireText.literal(text.substring(0, Math.min(160, text.length())))); }
    private static void chatFailure(class_3222 player, class_2561 reason) { class_5250 message = TaczNpcFireText.translatable("dwe.tactical.request_failed", new Object[]{reason}); player.method_7353(message, false); }
    private static void warnFailure(Exception bad) { if (bad.getMessage() == null || !bad.getMessage().startsWith("dwe.tactical.")) TaczNpcFireMod.warn("DWE tactical request failed: " + detail(bad)); }
    /**
     * Falls back to the exception's simple class name when there is no message, so callers always
     * get text of at most 160 characters.
     */
    private static String detail(Exception bad) { String text = bad.getMessage(); if (text == null) text = bad.getClass().getSimpleName(); return text.substring(0, Math.min(160, text.length())); }
}
