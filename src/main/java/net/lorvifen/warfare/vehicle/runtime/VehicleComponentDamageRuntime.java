/*
 * Runs the evacuation side of ground-vehicle component damage: damaged wheels or turret may hold
 * the vehicle still, while a failed engine or an abandoned flag triggers a crew evacuation. Each
 * AI tick calls tick, which resets drive state when the damage reason changes, waits for the hull
 * to settle, then dismounts one NPC crew member at a time under a shared per-level exit budget.
 * Each dismounted NPC gets a versioned ESCAPE marker in its entity data and, if it is a mob,
 * temporary fire-policy overrides that route it away. tickEscapes steers those mobs and calls
 * restore to undo the overrides, while preventMount uses the marker to stop remounting.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponMount;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

public final class VehicleComponentDamageRuntime {
    static final String ABANDONED = "lorvifen_warfare_vehicle:component_abandoned";
    static final String ESCAPE = "lorvifen_warfare_vehicle:component_escape";
    private static final VehicleExitPlanningBudget EXITS = new VehicleExitPlanningBudget();
    /**
     * Destination is the fixed escape point and source the abandoned vehicle, held weakly so a
     * removed vehicle reads as null in tickEscapes.
     */
    private record Escape(class_243 destination, WeakReference<VehicleEntity> source) {}
    /**
     * Weak keys let an unloaded mob drop out without an explicit restore; tickEscapes is the only
     * reader and iterates it every call.
     */
    private static final Map<class_1308, Escape> ESCAPES = new WeakHashMap<>();
    private VehicleComponentDamageRuntime() {}

    /**
     * Per-vehicle evacuation bookkeeping: an empty reason means no active component decision, a
     * stoppedSince of -1 means the vehicle is not yet counted as stationary, and budgetPending
     * marks an unfinished claim on the exit budget that cancelExit must release.
     */
    static final class State {
        String reason = "";
        long stoppedSince = -1L;
        long nextExitTick;
        int nextSeat;
        boolean budgetPending;
    }

    static boolean engineFailed(VehicleEntity vehicle) {
        return VehicleGimmickRuntime.groundSupported(vehicle) && (vehicle.getMainEngineDamaged() || vehicle.getSubEngineDamaged());
    }

    /**
     * Non-ground vehicles get an all-false decision, so component damage never holds or evacuates
     * them; the abandoned flag is read from persisted entity data, so it survives reloads.
     */
    private static VehicleComponentDamagePolicy.Decision decision(VehicleEntity vehicle) {
        if (!VehicleGimmickRuntime.groundSupported(vehicle)) return VehicleComponentDamagePolicy.decide(false, false, false, false, false, false, false);
        return VehicleComponentDamagePolicy.decide(true, vehicle.getLeftWheelDamaged(), vehicle.getRightWheelDamaged(), vehicle.getTurretDamaged(), vehicle.getMainEngineDamaged(), vehicle.getSubEngineDamaged(), WarfareEntityData.get(vehicle).method_10577(ABANDONED));
    }

    /**
     * Returns a reason string that blocks the weapon, or null to allow firing; engine failure
     * outranks abandonment, and a damaged turret blocks only weapons mounted on the primary
     * turret.
     */
    static String weaponGate(VehicleEntity vehicle, GunData data) {
        if (vehicle == null || data == null || !VehicleGimmickRuntime.groundSupported(vehicle)) return null;
        if (vehicle.getMainEngineDamaged() || vehicle.getSubEngineDamaged()) return "ENGINE_FAILURE_EVACUATION";
        if (WarfareEntityData.get(vehicle).method_10577(ABANDONED)) return "CREW_EVACUATED";
        return vehicle.getTurretDamaged() && SuperbVehicleWeaponMount.from(data) == SuperbVehicleWeaponMount.PRIMARY_TURRET ? "TURRET_DAMAGED" : null;
    }

    static boolean movementBlocked(VehicleEntity vehicle) { return decision(vehicle).hold(); }

    static boolean tick(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long tick) {
        if (!state.runnable() || !state.enabled || state.effectiveMode() == SuperbVehicleAiMode.OFF
                || !VehicleServerSettings.enabled() || !SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
            suspend(vehicle, state); return false;
        }
        VehicleComponentDamagePolicy.Decision decision = decision(vehicle);
        // A crewed vehicle that no longer needs evacuation is no longer considered abandoned
        if (!decision.evacuate() && WarfareEntityData.get(vehicle).method_10577(ABANDONED) && hasNpcCrew(vehicle)) {
            WarfareEntityData.get(vehicle).method_10551(ABANDONED);
            // ABANDONED is one of the decision inputs, so the decision is computed again once the
            // flag is cleared.
            decision = decision(vehicle);
        }
        State componentState = state.componentDamage;
        // A change of reason, including back to none, discards recovery, control, path and retreat
        // state built under the old reason; the path is invalidated with the new reason while
        // holding, or with COMPONENT_REPAIRED once the hold has lifted.
        if (!componentState.reason.equals(decision.reason())) {
            state.resetDriveRecovery();
            state.resetDriveControl();
            state.invalidatePath(decision.hold() ? decision.reason() : "COMPONENT_REPAIRED");
            state.resetCombatRetreat();
            VehicleGimmickRuntime.finishMotion(state);
            componentState.reason = decision.reason();
        }
        if (!decision.evacuate()) { cancelExit(vehicle, componentState); componentState.stoppedSince = -1L; return decision.hold(); }
        SuperbVehicleWeaponController.stopAiming(vehicle, state, tick);
        // Nobody exits until the vehicle is on the ground and moving slower than 0.05 blocks per
        // tick (0.05 squared is 0.0025); any movement restarts the settling clock.
        if (!(vehicle.method_37908() instanceof class_3218 level) || vehicle.isWreck() || !vehicle.method_24828()
                || DwEntityRuntimeAccess.lengthSquared(vehicle.method_18798()) > 0.0025D) {
            componentState.stoppedSince = -1L; cancelExit(vehicle, componentState); return true;
        }
        // A tick earlier than the stored start is treated as a fresh start, so a clock that jumps
        // backwards cannot leave the wait stuck.
        if (componentState.stoppedSince < 0L || tick < componentState.stoppedSince) componentState.stoppedSince = tick;
        // The vehicle must have been still for 10 ticks, and later attempts are spaced at least 10
        // ticks apart.
        if (tick - componentState.stoppedSince < 10L || tick < componentState.nextExitTick) return true;
        componentState.nextExitTick = tick + 10L;
        // The seat count is clamped to 0..64; with zero seats the loop does not run and any
        // pending budget claim is released below.
        int seats = Math.max(0, Math.min(64, vehicle.getMaxPassengers()));
        // Dismount at most one NPC per attempt, rotating through the seats
        for (int offset = 0; offset < seats; offset++) {
            // Starting at nextSeat spreads attempts over the seats; for example, with nextSeat 2
            // and 4 seats the order is 2, 3, 0, 1.
            int seat = (componentState.nextSeat + offset) % seats;
            class_1297 occupant = vehicle.getNthEntity(seat);
            if (!(occupant instanceof class_1309 npc) || !npc.method_5805() || !DwNpcActorApi.isNpc(npc) || npc.method_5854() != vehicle) continue;
            // When the shared budget refuses, the attempt is retried on the very next tick instead
            // of after 10, and budgetPending lets cancelExit release the queued claim if
            // evacuation stops first.
            if (!EXITS.tryClaim(level, vehicle.method_5628(), tick)) {
                componentState.budgetPending = true;
                componentState.nextExitTick = tick + 1L;
                return true;
            }
            componentState.budgetPending = false;
            componentState.nextSeat = (seat + 1) % seats;
            class_243 exit = VehiclePassengerExitSafety.findExit(level, vehicle, npc);
            // With no safe exit the NPC stays aboard; nextSeat has already advanced, so the next
            // attempt starts at the following seat.
            if (exit == null) return true;
            npc.method_5848();
            // Only an NPC that actually left the vehicle is moved, marked and sent fleeing; the
            // vehicle is flagged abandoned from the first successful exit.
            if (npc.method_5854() != vehicle) {
                npc.method_5814(DwEntityRuntimeAccess.x(exit), DwEntityRuntimeAccess.y(exit), DwEntityRuntimeAccess.z(exit));
                if (VehicleDutySupport.available()) VehicleDutyRuntime.cancel(npc);
                WarfareEntityData.get(vehicle).method_10556(ABANDONED, true);
                startEscape(level, vehicle, npc, exit, target, tick);
            }
            return true;
        }
        cancelExit(vehicle, componentState);
        return true;
    }

    private static boolean hasNpcCrew(VehicleEntity vehicle) {
        for (class_1297 passenger : vehicle.method_5685()) if (passenger instanceof class_1309 npc && npc.method_5805() && DwNpcActorApi.isNpc(npc)) return true;
        return false;
    }

    /**
     * Only a claim left pending by a refused attempt is cancelled; a claim that succeeded is not
     * handed back here.
     */
    private static void cancelExit(VehicleEntity vehicle, State componentState) {
        if (componentState.budgetPending) EXITS.cancel(vehicle.method_37908(), vehicle.method_5628());
        componentState.budgetPending = false;
    }

    /**
     * Releases the budget and forgets the damage reason; a zero input is sent only when a reason
     * was active and an autonomous controller still drives, so the vehicle does not keep its last
     * held input.
     */
    static void suspend(VehicleEntity vehicle, SuperbVehicleAiState state) {
        cancelExit(vehicle, state.componentDamage);
        if (!state.componentDamage.reason.isEmpty() && SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
            vehicle.processInput((short) 0); state.lastInputMask = 0;
        }
        state.componentDamage.reason = ""; state.componentDamage.stoppedSince = -1L;
    }

    /**
     * Applies on the server only. While the engine has failed, every NPC is refused, even with no
     * marker. Otherwise the NPC is refused only while its escape marker names this vehicle and
     * BlockedUntil lies 1 to 600 ticks ahead, so a marker stamped far in the future does not block
     * indefinitely.
     */
    public static boolean preventMount(class_1297 actor, VehicleEntity vehicle) {
        if (!(actor instanceof class_1309 npc) || !DwNpcActorApi.isNpc(npc) || vehicle.method_37908().field_9236
                || !VehicleServerSettings.enabled() || !VehicleGimmickRuntime.groundSupported(vehicle)) return false;
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        if (!state.runnable() || !state.enabled || state.effectiveMode() == SuperbVehicleAiMode.OFF
                || !SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) return false;
        if (engineFailed(vehicle)) return true;
        class_2487 tag = WarfareEntityData.get(npc).method_10562(ESCAPE); long now = npc.method_37908().method_8510();
        return tag.method_10550("Version") == 1 && tag.method_10558("Vehicle").equals(vehicle.method_5667().toString())
                && tag.method_10537("BlockedUntil") > now && tag.method_10537("BlockedUntil") - now <= 600L;
    }

    /**
     * Active only while the marker still holds Applied overrides and Until lies 1 to 200 ticks
     * ahead; restore removes Applied, which ends escaping even when the time window remains.
     */
    static boolean escaping(class_1309 npc) {
        class_2487 tag = WarfareEntityData.get(npc).method_10562(ESCAPE); long now = npc.method_37908().method_8510();
        return tag.method_10550("Version") == 1 && tag.method_10573("Applied", 10) && tag.method_10537("Until") > now && tag.method_10537("Until") - now <= 200L;
    }

    private static void startEscape(class_3218 level, VehicleEntity vehicle, class_1309 npc, class_243 exit, class_1297 target, long tick) {
        class_2487 previous = WarfareEntityData.get(npc);
        // A marker with another version is left untouched, and no escape starts.
        if (previous.method_10573(ESCAPE, 10) && previous.method_10562(ESCAPE).method_10550("Version") != 1) return;
        // Calling restore first puts back the overrides from an earlier escape, so the backup
        // below records the NPC's own values and not a previous escape's overrides.
        restore(npc); class_2487 marker = new class_2487(); marker.method_10569("Version", 1);
        marker.method_10582("Vehicle", vehicle.method_5667().toString()); marker.method_10544("Until", tick + 200L);
        marker.method_10544("BlockedUntil", tick + 600L); WarfareEntityData.get(npc).method_10566(ESCAPE, marker);
        // A living NPC that is not a mob keeps only the marker, which still blocks remounting, but
        // it gets no route.
        if (!(npc instanceof class_1308 mob)) return;
        // The supplied target takes precedence over the vehicle's last attacker as the threat to
        // flee from.
        class_1297 threat = target == null ? vehicle.getLastAttacker() : target;
        class_243 destination = VehiclePassengerExitSafety.findEscape(level, vehicle, npc, exit, threat == null ? null : threat.method_19538());
        if (destination == null) return;
        // Temporary policy overrides; the previous values are backed up so they can be restored later
        Map<String, String> values = new LinkedHashMap<>();
        values.put("tacznpcfire.idle.movementMode", Integer.toString(3));
        values.put("tacznpcfire.idle.routePoints", DwEntityRuntimeAccess.x(destination) + " " + DwEntityRuntimeAccess.y(destination) + " " + DwEntityRuntimeAccess.z(destination));
        values.put("tacznpcfire.idle.soundInvestigation", "0");
        class_2487 backup = new class_2487(); class_2487 applied = new class_2487();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // An unset policy is recorded as an empty string, and restore writes that empty string
            // back.
            backup.method_10582(entry.getKey(), TaczNpcFirePolicyStore.readString(npc, entry.getKey(), ""));
            applied.method_10582(entry.getKey(), entry.getValue());
        }
        marker.method_10566("Backup", backup); marker.method_10566("Applied", applied);
        for (Map.Entry<String, String> entry : values.entrySet()) TaczNpcFirePolicyStore.writePolicyValue(npc, entry.getKey(), entry.getValue());
        // Current navigation is stopped so the route override takes effect, and the mob is
        // registered for tickEscapes.
        mob.method_5942().method_6340(); ESCAPES.put(mob, new Escape(destination, new WeakReference<>(vehicle)));
    }

    static void tickEscapes() {
        Iterator<Map.Entry<class_1308, Escape>> iterator = ESCAPES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_1308, Escape> entry = iterator.next(); class_1308 npc = entry.getKey(); class_243 destination = entry.getValue().destination();
            VehicleEntity source = entry.getValue().source().get();
            // Tracking ends and the overrides are restored when the NPC dies, is removed, or rides
            // again, when the feature is disabled, when the vehicle is gone or no longer under
            // autonomous control, when the escape window closes, when the NPC is within 1.5 blocks
            // of the destination (1.5 squared is 2.25), or when another writer has changed any
            // applied policy value.
            if (!npc.method_5805() || npc.method_31481() || npc.method_5765() || !VehicleServerSettings.enabled()
                    || source == null || source.method_31481() || !ownsSource(source) || !escaping(npc)
                    || DwEntityRuntimeAccess.distanceSquared(npc.method_19538(), destination) < 2.25D || !ownsOrder(npc)) {
                restore(npc); iterator.remove(); continue;
            }
            // Path requests are spread across ticks by entity id; for example, id 23 repathes
            // whenever the time modulo 10 equals 3, and floorMod keeps negative ids in the 0..9
            // range.
            if (npc.method_37908().method_8510() % 10L == Math.floorMod(npc.method_5628(), 10)) {
                npc.method_5942().method_6337(DwEntityRuntimeAccess.x(destination), DwEntityRuntimeAccess.y(destination), DwEntityRuntimeAccess.z(destination), 1.1D);
            }
        }
    }

    private static boolean ownsSource(VehicleEntity vehicle) {
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        return state.runnable() && state.enabled && state.effectiveMode() != SuperbVehicleAiMode.OFF && SuperbVehicleCrewPolicy.hasAutonomousController(vehicle);
    }
    /**
     * True when every applied key still reads the value this escape wrote; with no Applied tag the
     * loop finds no keys and the result is true.
     */
    private static boolean ownsOrder(class_1309 npc) {
        class_2487 marker = WarfareEntityData.get(npc).method_10562(ESCAPE);
        class_2487 applied = marker.method_10562("Applied");
        for (String key : applied.method_10541()) if (!TaczNpcFirePolicyStore.readString(npc, key, "").equals(applied.method_10558(key))) return false;
        return true;
    }
    /**
     * Any overrides left on an NPC that joins are undone at once.
     */
    static void onJoin(class_1309 npc) { restore(npc); }
    private static void restore(class_1309 npc) {
        class_2487 data = WarfareEntityData.get(npc); if (!data.method_10573(ESCAPE, 10)) return;
        class_2487 marker = data.method_10562(ESCAPE); if (marker.method_10550("Version") != 1) return;
        // Ownership is checked before any values are restored, because the restore loop changes
        // the values that ownsOrder compares.
        boolean owned = marker.method_10573("Applied", 10) && ownsOrder(npc);
        class_2487 backup = marker.method_10562("Backup"), applied = marker.method_10562("Applied");
        // Only restore values that were not changed by someone else in the meantime
        for (String key : backup.method_10541()) if (TaczNpcFirePolicyStore.readString(npc, key, "").equals(applied.method_10558(key))) TaczNpcFirePolicyStore.writePolicyValue(npc, key, backup.method_10558(key));
        marker.method_10551("Backup"); marker.method_10551("Applied");
        // Navigation is stopped only if the escape still owned the route, so a route set by
        // another writer is kept.
        if (owned && npc instanceof class_1308 mob) mob.method_5942().method_6340();
        long now = npc.method_37908().method_8510();
        // The marker itself is kept while its remount block is still valid, and is dropped once
        // BlockedUntil has passed or lies more than 600 ticks ahead.
        if (marker.method_10537("BlockedUntil") <= now || marker.method_10537("BlockedUntil") - now > 600L) data.method_10551(ESCAPE);
    }
    /**
     * Every tracked mob is restored before the map is cleared, so no override is left behind; the
     * exit budget is reset as well.
     */
    static void reset() { for (class_1308 npc : ESCAPES.keySet()) restore(npc); ESCAPES.clear(); EXITS.clear(); }
}
