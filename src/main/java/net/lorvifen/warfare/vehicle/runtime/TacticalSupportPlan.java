/*
 * Prepares, commits and runs one tactical order per source as a single transaction. prepare puts
 * the new plan in the static preparing slot while each step's runtime prepares it. During that
 * window the static hooks (airRoute, reserveNpc, capture, expiry) write into that plan, and the
 * slot is cleared when prepare returns or throws. commit then registers the plan under its source
 * and commits the transaction. tick advances it until it fails, and close releases the
 * transaction, the ownership entry and the NPC reservations. The budget and the reserved NPC set
 * are shared by every plan.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderTransaction;
import net.minecraft.class_2168;

final class TacticalSupportPlan implements AutoCloseable {
    /**
     * One budget is shared by every plan's transaction, so reserved(kind) reports the total held
     * across all plans.
     */
    private static final TacticalOrderTransaction.Budget BUDGET = new TacticalOrderTransaction.Budget();
    /**
     * NPC ids held by any plan, from preparation until close; each plan also keeps its own ids in
     * npcs so close removes only those.
     */
    private static final Set<UUID> NPCS = new HashSet<>();
    /**
     * Non-null only while prepare is running its step loop; static hooks act on it and do nothing
     * otherwise.
     */
    private static TacticalSupportPlan preparing;
    /**
     * Identity-keyed, so at most one committed plan per source object; commit inserts and close
     * removes only its own entry.
     */
    private static final Map<class_2168, TacticalSupportPlan> OWNED =
            new IdentityHashMap<>();
    private final TacticalOrderTransaction transaction = new TacticalOrderTransaction(BUDGET);
    private final Set<UUID> npcs = new HashSet<>();
    final class_2168 source;
    private final TacticalOrderFootprint footprint;
    /**
     * Absolute tick of the step being prepared, computed as the start time plus the step's atTick.
     */
    private long stepAt;
    private boolean closed, accepted;
    private String failureReason;

    private TacticalSupportPlan(
            class_2168 source, TacticalOrderFootprint footprint) {
        this.source = source;
        this.footprint = footprint;
    }

    static void airRoute(GimmickDocument.Point entry, GimmickDocument.Point exit,
            GimmickDocument.Point firstImpact, GimmickDocument.Point lastImpact) {
        if (preparing != null) preparing.footprint.air(entry, exit, firstImpact, lastImpact);
    }

    /**
     * Returns true when an open plan owns the source, so the caller knows the failure was taken.
     * Only the first message is kept and logged. The plan then fails in commit or closes on its
     * next tick.
     */
    static boolean reportFailure(class_2168 source, String message) {
        TacticalSupportPlan plan = OWNED.get(source);
        if (plan == null || plan.closed) return false;
        if (!plan.failed()) {
            plan.failureReason = message;
            TaczNpcFireMod.warn("DWE tactical support failed: " + message);
        }
        return true;
    }

    static int reserved(String kind) { return BUDGET.reserved(kind); }

    static boolean npcReserved(UUID id) { return NPCS.contains(id); }

    static boolean preparing() { return preparing != null; }

    /**
     * Inside preparation the lifetime counts from the step's tick, otherwise from now: with now
     * 1000, stepAt 1040 and lifetime 200 this gives 1240 while preparing and 1200 outside.
     */
    static long expiry(long now, int lifetime) {
        return (preparing == null ? now : preparing.stepAt) + lifetime;
    }

    static void reserveNpc(UUID id) {
        if (preparing == null) return;
        // A duplicate id throws, and prepare then closes the plan, which releases only this plan's
        // ids.
        if (!NPCS.add(id)) throw new IllegalArgumentException(
                "NPC is already reserved by a tactical order");
        preparing.npcs.add(id);
    }

    /**
     * Returns false outside preparation, meaning nothing was queued. Air entries are due 20 ticks
     * before their step but never before now: with now 1000, stepAt 1100 gives 1080 and stepAt
     * 1010 gives 1000.
     */
    static boolean capture(String kind, int count,
            Runnable start, Runnable cleanup) {
        if (preparing == null) return false;
        long due = kind.equals("air") ? Math.max(
                preparing.source.method_9225().method_8510(),
                preparing.stepAt - 20L) : preparing.stepAt;
        preparing.transaction.add(kind, count, due, start, cleanup);
        return true;
    }

    static TacticalSupportPlan prepare(GimmickDocument document, class_2168 source,
            Map<String, EntityCloneTemplate> templates) {
        if (preparing != null) throw new IllegalStateException("Nested tactical preparation");
        if (!VehicleServerSettings.enabled() || !VehicleMixinStatus.latestAbiVerified()
                || !VehicleMixinStatus.vehicleTickHookVerified()) {
            throw new IllegalArgumentException(
                    "Vehicle support is disabled or native ABI is unavailable");
        }
        // A timeline must have between 1 and 64 steps; an empty one or one with 65 steps is
        // rejected.
        if (document.steps().isEmpty() || document.steps().size() > 64) {
            throw new IllegalArgumentException("Tactical timelines require 1..64 steps");
        }
        NpcSupportRuntime.validateFactions(document);
        // The footprint is validated before the preparing slot is set, so a validation error
        // leaves no static state behind.
        TacticalSupportPlan plan = new TacticalSupportPlan(source,
                TacticalOrderFootprint.validate(source.method_9225(), document));
        long now = source.method_9225().method_8510();
        preparing = plan;
        try {
            for (GimmickDocument.Step step : document.steps()) {
                plan.stepAt = now + step.atTick();
                // Step kinds are tested in order NPC, vehicle support, fire, and any other step is
                // treated as air.
                if (step.isNpc()) NpcSupportRuntime
                        .prepareTactical(step, source, plan.stepAt, templates);
                else if (step.isSupport()) VehicleSupportRuntime
                        .prepareTactical(step, source);
                else if (step.isFire()) FireSupportRuntime
                        .prepareTactical(step, source);
                else AirSupportRuntime.prepareTactical(step, source, plan.stepAt);
            }
            return plan;
        } catch (RuntimeException bad) {
            plan.close();
            throw bad;
        } finally {
            preparing = null;
        }
    }

    /**
     * Valid once per plan after prepare. Ownership is claimed before the transaction commits, and
     * any failure, including one reported through reportFailure, closes the plan.
     */
    void commit() {
        if (closed || accepted) throw new IllegalStateException("Tactical plan already finished");
        try {
            if (OWNED.putIfAbsent(source, this) != null) {
                throw new IllegalStateException("Tactical source already owned");
            }
            transaction.commit(source.method_9225().method_8510());
            if (failed()) throw new IllegalArgumentException(failureReason);
            accepted = true;
        } catch (RuntimeException bad) {
            close();
            throw bad;
        }
    }

    void tick() {
        // Before commit and after close this does nothing; a plan already marked failed closes
        // here on its next tick.
        if (!accepted || closed) return;
        if (failed()) { close(); return; }
        try { transaction.advance(source.method_9225().method_8510()); }
        catch (RuntimeException bad) {
            // An IllegalArgumentException with a message keeps that message; anything else gets
            // the fixed key, and an earlier reason is never replaced.
            if (!failed()) failureReason = bad instanceof IllegalArgumentException
                    && bad.getMessage() != null ? bad.getMessage()
                    : "dwe.tactical.unexpected_failure";
            TaczNpcFireMod.warn("DWE accepted tactical order failed: " + bad);
            close();
        }
    }

    boolean active() {
        // Stays true while the transaction has pending entries or any runtime still simulates this
        // source; false once closed.
        return !closed && (transaction.pending() || AirSupportRuntime.hasSimulation(source)
                || FireSupportRuntime.hasSimulation(source)
                || VehicleSupportRuntime.hasSimulation(source)
                || NpcSupportRuntime.hasSimulation(source));
    }

    boolean failed() { return failureReason != null; }

    String failureReason() { return failureReason; }

    @Override
    public void close() {
        // close is idempotent; the second and later calls return here.
        if (closed) return;
        closed = true;
        try { transaction.close(); }
        catch (RuntimeException bad) { TaczNpcFireMod.warn("DWE tactical cleanup: " + bad); }
        finally {
            // This plan counts as owner when it held the entry or no plan holds the source, so the
            // air simulation of another plan that owns the source is not cancelled.
            boolean owner = OWNED.remove(source, this) || !OWNED.containsKey(source);
            NPCS.removeAll(npcs);
            if (owner) AirSupportRuntime.cancelSimulation(source);
        }
    }
}
