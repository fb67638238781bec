/*
 * Drives the defensive gimmicks of an autonomous ground vehicle: damage retreats, dodges,
 * low-health and reload retreats, and smoke decoys. Each one is gated by policy, health tracking
 * and cooldown ticks kept in the AI state's reaction record. Decoy support is probed once through
 * optional reflective lookups, so counts, readiness and reload time fall back to simpler checks
 * when a method is absent. Each AI tick, tick releases any decoy input it pressed on the previous
 * tick and updates health. It then ends or starts at most one move, may press the decoy, and saves
 * when something started or a latch flipped. suspend and finishMotion clear this state and
 * invalidate the path.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.reflect.Method;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.minecraft.class_1297;
import net.minecraft.class_243;

public final class VehicleGimmickRuntime {
  /**
   * Each handle stays null when VehicleEntity lacks the method. Callers test for null before
   * invoking, and smoke support requires COUNT or READY to be present.
   */
  private static final Method SMOKE = optional("hasSmokeDecoy");
  private static final Method COUNT = optional("getDecoyCount");
  private static final Method READY = optional("getDecoyReady");
  private static final Method RELOAD = optional("getDecoyReloadCoolDown");

  /**
   * Returns null instead of throwing, so a missing method disables only that decoy feature rather
   * than failing class initialization.
   */
  private static Method optional(String name) {
    try {
      return WarfareReflection.getMethod(VehicleEntity.class, name);
    } catch (NoSuchMethodException absent) {
      return null;
    }
  }

  /**
   * Every caller in this class passes a handle it has already checked to be non-null, so only
   * reflective failures reach the catch.
   */
  private static Object call(Method method, VehicleEntity vehicle) {
    try {
      return method.invoke(vehicle);
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException("Native decoy ABI failed", error);
    }
  }

  /**
   * Accepts only wheeled or tracked engines that are not a wheelchair, on a type that is not an
   * air type, and only after the ground engine mixin is verified. A null type compares as an empty
   * string and passes the type checks.
   */
  public static boolean groundSupported(VehicleEntity vehicle) {
    EngineInfo engine = vehicle.getEngineInfo();
    VehicleType nativeType = vehicle.getVehicleType();
    String type = nativeType == null ? "" : nativeType.name();
    return !(engine instanceof EngineInfo.WheelChair) &&
      !type.equals("AIRPLANE") &&
      !type.equals("HELICOPTER") &&
      !type.equals("AIRSHIP") &&
      (engine instanceof EngineInfo.Wheel || engine instanceof EngineInfo.Track) &&
      VehicleMixinStatus.groundEngineAbiVerified();
  }

  /**
   * When hasSmokeDecoy exists, its result decides and air types are allowed; without it, air types
   * are rejected. In both cases the vehicle must have a decoy and expose a count or a ready flag.
   */
  public static boolean smokeSupported(VehicleEntity vehicle) {
    String type = vehicle.getVehicleType() == null ? "" : vehicle.getVehicleType().name();
    boolean nativeSmokeType = SMOKE != null ||
      (!type.equals("AIRPLANE") && !type.equals("HELICOPTER") && !type.equals("AIRSHIP"));
    return nativeSmokeType && vehicle.hasDecoy() && (SMOKE == null || Boolean.TRUE.equals(call(SMOKE, vehicle))) &&
      (COUNT != null || READY != null);
  }

  public static boolean smokeReady(VehicleEntity vehicle) {
    // Prefers the charge count, which is ready when above zero, and falls back to the boolean
    // ready flag.
    return smokeSupported(vehicle) && (COUNT != null ? ((Number) call(COUNT, vehicle)).intValue() > 0 :
      Boolean.TRUE.equals(call(READY, vehicle)));
  }

  public static SuperbVehicleGimmickContext editorContext(VehicleEntity vehicle) {
    // With only a ready flag, charges is 1 when ready and 0 otherwise. reload is 0 when the
    // cooldown method is missing.
    int charges = !smokeSupported(vehicle) ? 0 : COUNT != null ? ((Number) call(COUNT, vehicle)).intValue() :
      Boolean.TRUE.equals(call(READY, vehicle)) ? 1 : 0;
    int reload = RELOAD == null ? 0 : ((Number) call(RELOAD, vehicle)).intValue();
    return new SuperbVehicleGimmickContext(vehicle.getHealth(), vehicle.getMaxHealth(), charges, reload);
  }

  public static void suspend(VehicleEntity vehicle, SuperbVehicleAiState state) {
    VehicleComponentDamageRuntime.suspend(vehicle, state);
    state.fixedWingAttack.clear();
    VehicleBombingRuntime.suspend(state);
    VehicleReactionState r = state.reactions;
    // The zero input is sent only when a gimmick move was in progress and hasAutonomousController
    // holds.
    if (r.destination != null && SuperbVehicleCrewPolicy.hasAutonomousController(vehicle)) {
      vehicle.processInput((short) 0);
    }
    // Releases the decoy button only if this runtime pressed it.
    if (r.ownSmokeInput) {
      vehicle.setDecoyInputDown(false);
    }
    r.ownSmokeInput = false;
    // Invalidation is checked before destination is cleared, because the check reads destination.
    if (r.destination != null) state.invalidatePath("GIMMICK_SUSPENDED");
    r.destination = null;
    r.threat = null;
    r.motionKind = "";
    r.retreatUntilTick = 0L;
    r.lastHealth = Float.NaN;
    r.lowHealthBurstActive = false;
    r.normalRetreatActive = false;
    VehiclePassengerDeployRuntime.suspend(vehicle, state);
  }

  /**
   * Hits are ignored while the AI is off, without an autonomous controller, or while a gimmick
   * move is already running, so that move's threat is kept.
   */
  static void recordDamage(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 attacker) {
    if (attacker == null || state.mode == SuperbVehicleAiMode.OFF ||
      !SuperbVehicleCrewPolicy.hasAutonomousController(vehicle) || state.reactions.destination != null) return;
    state.reactions.threat = attacker.method_19538();
    // tick compares this with its own tick argument using <=, so a value of 100 keeps the threat
    // valid through tick 102.
    state.reactions.threatValidUntilTick = vehicle.method_37908().method_8510() + 2L;
  }

  /**
   * Returns whether a gimmick destination is still set after this tick.
   */
  static boolean tick(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 target, long tick) {
    VehicleReactionState r = state.reactions;
    SuperbVehicleGimmickPolicy p = state.gimmicks;
    SuperbVehicleGimmickPolicy.TacticalMovement tactical = p.tacticalMovement();
    // Latch values before this tick; they are compared at the end to decide whether state must be
    // saved.
    boolean previousSmokeLatch = r.lowHealthLatched;
    boolean previousLowLatch = r.lowRetreatLatched;
    boolean previousReloadLatch = r.reloadRetreatLatched;
    // The decoy input is held for one tick only, so a press from the previous tick is released
    // first.
    if (r.ownSmokeInput) {
      vehicle.setDecoyInputDown(false);
      r.ownSmokeInput = false;
    }
    // With every gimmick disabled, any move is ended and health tracking is reset. Low-health
    // burst counts as enabled only when the AI also has burst fire on.
    if (!p.retreatEnabled() && !p.smokeEnabled() &&
      (!p.lowHealthBurst().enabled() || !state.burstFireEnabled) &&
      !tactical.lowHealthRetreat().enabled() && !tactical.reloadRetreat().enabled() &&
      !tactical.damageDodge().enabled()) {
      finishMotion(state);
      r.lastHealth = Float.NaN;
      r.lowHealthBurstActive = false;
      return false;
    }

    float health = vehicle.getHealth();
    r.updateHealth(health, vehicle.getMaxHealth(), tick, p);
    double percent = r.remainingPercent;
    double damage = r.damagePercent;
    r.lowHealthBurstActive = VehicleLowHealthBurst.active(r.lowHealthBurstActive,
      state.burstFireEnabled, p.lowHealthBurst(), percent);
    // A wrecked or dead vehicle ends its move and skips smoke. The burst flag has already been
    // updated above.
    if (vehicle.isWreck() || health <= 0.0F) {
      finishMotion(state);
      return false;
    }

    boolean canMove = groundSupported(vehicle) && !VehicleComponentDamageRuntime.movementBlocked(vehicle) &&
      VehicleGimmickConditions.movementAllowed(state.mode, state.combatMovementMode, tactical);
    // reload is false when no eligible weapon exists, since allWeaponsReloading needs at least
    // one.
    boolean reload = tactical.reloadRetreat().enabled() && allWeaponsReloading(vehicle, state);
    if (!reload) r.reloadRetreatLatched = false;
    // Hysteresis: with a threshold of 30, the latch rearms only at 35 or more, so health hovering
    // near 30 cannot retrigger the retreat.
    if (percent >= tactical.lowHealthRetreat().thresholdPercent() + 5.0) {
      r.lowRetreatLatched = false;
    }
    // A running move ends when movement is blocked, its time is up, the vehicle is within distance
    // 1 of the destination (squared at most 1), or a reload retreat has lost its reload or its
    // target.
    if (r.destination != null && (!canMove || tick >= r.retreatUntilTick ||
      DwEntityRuntimeAccess.distanceSquared(vehicle.method_19538(), r.destination) <= 1.0 ||
      r.motionKind.equals("RELOAD_RETREAT") && (!reload || target == null))) {
      finishMotion(state);
    }

    boolean started = false;
    if (canMove && r.destination == null) {
      class_243 origin = vehicle.method_19538();
      // A threat recorded by recordDamage and still valid outranks the target's position; threat
      // may end up null.
      class_243 threat = r.threat != null && tick <= r.threatValidUntilTick ? r.threat :
        target == null ? null : target.method_19538();
      String kind = "";
      double distance = 0.0;
      int duration = 0;
      int cooldown = 0;
      // Priority order is damage retreat, damage dodge, low-health retreat, then reload retreat.
      // Only the first kind whose gates pass is chosen, and each kind has its own ready tick.
      if (p.retreatEnabled() && tick >= r.retreatReadyTick && damage >= p.retreatDamagePercent()) {
        kind = "DAMAGE_RETREAT";
        distance = p.retreatStepDistance();
        duration = p.retreatDurationTicks();
        cooldown = p.retreatCooldownTicks();
      } else if (tactical.damageDodge().enabled() && tick >= r.dodgeReadyTick &&
        damage >= tactical.damageDodge().thresholdPercent()) {
        var policy = tactical.damageDodge();
        kind = "DAMAGE_DODGE";
        distance = policy.distance();
        duration = policy.durationTicks();
        cooldown = policy.cooldownTicks();
      } else if (tactical.lowHealthRetreat().enabled() && !r.lowRetreatLatched &&
        tick >= r.lowRetreatReadyTick && percent <= tactical.lowHealthRetreat().thresholdPercent()) {
        var policy = tactical.lowHealthRetreat();
        kind = "LOW_HEALTH_RETREAT";
        distance = policy.distance();
        duration = policy.durationTicks();
        cooldown = policy.cooldownTicks();
      } else if (reload && !r.reloadRetreatLatched && tick >= r.reloadRetreatReadyTick && target != null &&
        DwEntityRuntimeAccess.distanceSquared(origin, target.method_19538()) <=
        tactical.reloadRetreat().enemyDistance() * tactical.reloadRetreat().enemyDistance()) {
        var policy = tactical.reloadRetreat();
        kind = "RELOAD_RETREAT";
        distance = policy.distance();
        duration = policy.durationTicks();
        cooldown = policy.cooldownTicks();
      }
      // Dodges step sideways, with the side alternating on the parity of method_5628 plus tick;
      // other kinds step away from the threat. A null candidate starts no move and spends no
      // cooldown.
      class_243 candidate = kind.equals("DAMAGE_DODGE") ?
        VehicleRetreatStep.lateral(origin, threat, distance, state.homePosition,
          state.guardRadius, (vehicle.method_5628() + tick) % 2L == 0L) :
        kind.isEmpty() ? null :
          VehicleRetreatStep.destination(origin, threat, distance, state.homePosition, state.guardRadius);
      if (candidate != null) {
        r.destination = candidate;
        r.threat = threat;
        r.motionKind = kind;
        // Example: at tick 1000 with duration 40 and cooldown 200, the move ends by 1040 and the
        // same kind may start again from 1200.
        r.retreatUntilTick = tick + duration;
        switch (kind) {
          case "DAMAGE_RETREAT" -> r.retreatReadyTick = tick + cooldown;
          case "DAMAGE_DODGE" -> r.dodgeReadyTick = tick + cooldown;
          case "LOW_HEALTH_RETREAT" -> {
            r.lowRetreatReadyTick = tick + cooldown;
            r.lowRetreatLatched = true;
          }
          case "RELOAD_RETREAT" -> {
            r.reloadRetreatReadyTick = tick + cooldown;
            r.reloadRetreatLatched = true;
          }
          default -> {
          }
        }
        state.resetDriveRecovery();
        state.resetWeaponFireControl();
        state.invalidatePath("GIMMICK_" + kind + "_STARTED");
        started = true;
      }
    }
    boolean low = percent <= p.smokeThresholdPercent();
    // The smoke low-health latch uses the same 5-point hysteresis.
    if (percent >= p.smokeThresholdPercent() + 5.0) {
      r.lowHealthLatched = false;
    }
    // A move started this tick, except a dodge, is passed to smokeTrigger as a trigger.
    // requestSmoke then rechecks cooldown and readiness.
    boolean smoke = p.smokeEnabled() && VehicleGimmickConditions.smokeTrigger(p, damage, percent,
      r.lowHealthLatched, started && !r.motionKind.equals("DAMAGE_DODGE")) &&
      tick >= r.smokeReadyTick;
    if (smoke && requestSmoke(vehicle, state, tick)) {
      // Only the LOW_HEALTH trigger latches, so low-health smoke fires once per dip below the
      // threshold.
      if (low && SuperbVehicleGimmickPolicy.Trigger.parse(p.smokeTrigger()) ==
        SuperbVehicleGimmickPolicy.Trigger.LOW_HEALTH) {
        r.lowHealthLatched = true;
      }
      started = true;
    }
    // Persists only when a move or smoke started or a latch flipped.
    if (started || previousSmokeLatch != r.lowHealthLatched ||
      previousLowLatch != r.lowRetreatLatched || previousReloadLatch != r.reloadRetreatLatched) {
      SuperbVehicleAiStorage.save(vehicle, state);
    }
    if (r.destination != null) state.lastMovementDecision = "GIMMICK_" + r.motionKind;
    return r.destination != null;
  }

  /**
   * Fires smoke once, on the rising edge of an ordinary combat retreat, when the policy trigger is
   * RETREAT; staying in retreat does not fire again.
   */
  static void linkCombatRetreat(VehicleEntity vehicle, SuperbVehicleAiState state, long tick, boolean active) {
    VehicleReactionState r = state.reactions;
    boolean starting = active && !r.normalRetreatActive;
    r.normalRetreatActive = active;
    SuperbVehicleGimmickPolicy p = state.gimmicks;
    if (starting && p.smokeEnabled() &&
      SuperbVehicleGimmickPolicy.Trigger.parse(p.smokeTrigger()) == SuperbVehicleGimmickPolicy.Trigger.RETREAT &&
      requestSmoke(vehicle, state, tick)) {
      SuperbVehicleAiStorage.save(vehicle, state);
    }
  }

  /**
   * Refuses while cooling down, when smoke is not ready, or when the input is already down, so a
   * press from elsewhere is never marked as owned by this runtime.
   */
  private static boolean requestSmoke(VehicleEntity vehicle, SuperbVehicleAiState state, long tick) {
    VehicleReactionState r = state.reactions;
    if (tick < r.smokeReadyTick || !smokeReady(vehicle) || vehicle.decoyInputDown()) return false;
    vehicle.setDecoyInputDown(true);
    r.ownSmokeInput = true;
    r.smokeReadyTick = tick + state.gimmicks.smokeCooldownTicks();
    return true;
  }

  static void finishMotion(SuperbVehicleAiState state) {
    VehicleReactionState r = state.reactions;
    // No-op without a destination, so path invalidation and drive reset happen once per move.
    if (r.destination == null) return;
    r.destination = null;
    r.motionKind = "";
    r.retreatUntilTick = 0L;
    state.resetDriveRecovery();
    state.invalidatePath("GIMMICK_FINISHED");
  }

  /**
   * True only if at least one reaction-eligible weapon exists and every eligible weapon has an
   * ammo state that is reloading. A missing ammo state counts as not reloading.
   */
  static boolean allWeaponsReloading(VehicleEntity vehicle, SuperbVehicleAiState state) {
    boolean found = false;
    var rules = state.weaponRuleLookup();
    for (var entry : vehicle.getGunDataMap().entrySet()) {
      var rule = rules.find(entry.getKey());
      if (!SuperbVehicleWeaponController.reactionWeaponEligible(vehicle, state, entry.getKey(),
        entry.getValue(), rule)) {
        continue;
      }
      found = true;
      var ammo = state.weaponAmmoStates.get(entry.getKey());
      if (ammo == null || !ammo.reloading()) return false;
    }
    return found;
  }
}
