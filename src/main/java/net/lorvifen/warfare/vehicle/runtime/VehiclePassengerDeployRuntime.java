/*
 * Unloads NPC passengers from a stopped ground vehicle that is near its target, one passenger per
 * check, with exits rate-limited by a shared planning budget. tick first gates on policy, target
 * distance and a stop held for 10 ticks. It then scans the configured seats round-robin from
 * nextSeatOffset and ejects the first eligible NPC whose exit is safe. Each completion is recorded
 * in the vehicle's deployment history and saved, so each seat and each passenger deploys once.
 * suspend cancels any pending budget claim and resets the stop timer.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneService;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

public final class VehiclePassengerDeployRuntime {
  /**
   * Shared by every vehicle. Claims are keyed by level and the vehicle's method_5628 value, and
   * reset clears them all.
   */
  private static final VehicleExitPlanningBudget EXIT_BUDGET = new VehicleExitPlanningBudget();

  static void reset() {
    EXIT_BUDGET.clear();
  }

  static void suspend(VehicleEntity vehicle, SuperbVehicleAiState state) {
    if (state.passengerDeployment.exitBudgetPending) {
      EXIT_BUDGET.cancel(vehicle.method_37908(), vehicle.method_5628());
      state.passengerDeployment.exitBudgetPending = false;
    }
    state.passengerDeployment.suspend();
  }

  public static boolean supported(VehicleEntity vehicle) {
    if (!VehicleGimmickRuntime.groundSupported(vehicle) || !VehiclePassengerExitSafety.supported()) {
      return false;
    }
    // Checks seats 1 up to min(64, max passengers) minus one, skipping seat 0; the 64 bound
    // matches the 64-bit seat mask in the deployment history.
    for (int index = 1; index < Math.min(64, vehicle.getMaxPassengers());
      index++) {
      var seat = vehicle.getSeat(index);
      if (VehiclePassengerDeployRules.transportSeat(index, seat != null, false,
        index == vehicle.getTurretControllerIndex(),
        index == vehicle.getPassengerWeaponStationControllerIndex(),
        seat == null || seat.weapons() != null && !seat.weapons().isEmpty())) {
        return true;
      }
    }
    return false;
  }

  static void tick(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long tick,
    boolean retreating) {
    var policy = state.gimmicks.passengerDeploy();
    VehiclePassengerDeploymentState history = state.passengerDeployment;
    // Any failed precondition suspends, which also resets stoppedSince, so the 10-tick wait starts
    // over.
    if (!policy.enabled() || !history.pending(policy.seats()) || target == null || !target.method_5805() ||
      !VehicleGimmickRuntime.groundSupported(vehicle) || vehicle.isWreck() || vehicle.getHealth() <= 0.0F) {
      suspend(vehicle, state);
      return;
    }
    if (DwEntityRuntimeAccess.distanceSquared(vehicle.method_19538(), target.method_19538())
      > policy.enemyDistance() * policy.enemyDistance() ||
      !VehiclePassengerDeployRules.stopped(DwEntityRuntimeAccess.lengthSquared(vehicle.method_18798()),
        policy.maxSpeed(), vehicle.method_24828(), retreating)) {
      suspend(vehicle, state);
      return;
    }
    // stoppedSince is set on the first stopped tick, or reset if the tick went backwards. Example:
    // stopped at 500, the first scan runs at 510 and then every 10 ticks.
    if (history.stoppedSince < 0L || tick < history.stoppedSince) history.stoppedSince = tick;
    if (tick - history.stoppedSince < 10L || tick < history.nextCheckTick) return;
    history.nextCheckTick = tick + 10L;
    if (!(vehicle.method_37908() instanceof class_3218 level)) return;
    // Rotation example: with seats [2, 3, 4] and nextSeatOffset 4, the scan starts at index 1
    // (seat 3), then seat 4, then seat 2.
    int start = history.nextSeatOffset % policy.seats().size();
    for (int offset = 0; offset < policy.seats().size(); offset++) {
      int index = (start + offset) % policy.seats().size();
      int seatIndex = policy.seats().get(index);
      if (seatIndex >= vehicle.getMaxPassengers()) continue;
      var info = vehicle.getSeat(seatIndex);
      if (!VehiclePassengerDeployRules.transportSeat(seatIndex, info != null, seatIndex == 0,
        seatIndex == vehicle.getTurretControllerIndex(),
        seatIndex == vehicle.getPassengerWeaponStationControllerIndex(),
        info == null || info.weapons() != null && !info.weapons().isEmpty())) continue;
      class_1297 occupant = vehicle.getNthEntity(seatIndex);
      // The occupant must be a class_1309 NPC clone that passes method_5805, is not the vehicle's
      // method_31483 entity, and reports this vehicle through method_5854. It must also be tagged
      // with this seat and still be available in the history.
      if (!(occupant instanceof class_1309 npc) || !npc.method_5805() || npc == vehicle.method_31483() ||
        EntityCloneService.kindOf(npc) != EntityCloneKind.NPC ||
        npc.method_5854() != vehicle || vehicle.getTagSeatIndex(npc) != seatIndex ||
        !history.available(seatIndex, npc.method_5667())) continue;
      if (!EXIT_BUDGET.tryClaim(level, vehicle.method_5628(), tick)) {
        // Exit budget exhausted: keep the claim pending and retry next tick.
        history.exitBudgetPending = true;
        history.nextCheckTick = tick + 1L;
        return;
      }
      history.exitBudgetPending = false;
      // The offset advances as soon as the budget is claimed, even if the safety check then fails,
      // so the next scan tries the following seat.
      history.nextSeatOffset = (index + 1) % policy.seats().size();
      if (!VehiclePassengerExitSafety.safe(level, vehicle, npc)) return;
      try {
        npc.method_5848();
      } finally {
        // Completion is recorded only if, after method_5848, the NPC's method_5854 no longer
        // returns this vehicle. The finally block still records a completion if the call throws
        // after the NPC has left.
        if (npc.method_5854() != vehicle) {
          history.completed(seatIndex, npc.method_5667());
          SuperbVehicleAiStorage.save(vehicle, state);
        }
      }
      return;
    }
    // No seat used the budget this round, so a claim left pending from an earlier round is
    // cancelled.
    if (history.exitBudgetPending) {
      EXIT_BUDGET.cancel(level, vehicle.method_5628());
      history.exitBudgetPending = false;
    }
  }
}
