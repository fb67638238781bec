/*
 * Remembers the last accepted target, active flag and four turret and gun angles so a caller can
 * tell each tick whether to send another update. update compares the next values with the stored
 * ones and, when it returns true, overwrites all of them together.
 */
package net.lorvifen.warfare.vehicle.runtime;

/** Remembers the last sent turret state to decide when another update is needed. */
final class VehicleTurretTransmission {
  /**
   * While active and unchanged, a resend is due once this many ticks have passed: sent at tick 10,
   * the next resend is at 15.
   */
  static final int KEEPALIVE_TICKS = 5;
  private boolean initialized;
  private boolean active;
  private int target;
  private float turretYaw;
  private float turretPitch;
  private float gunYaw;
  private float gunPitch;
  private long sentTick;

  boolean active() { return initialized && active; }

  /**
   * Returns true and records the state when it changed, an active keepalive is
   * due, or the tick went backwards.
   */
  boolean update(
      final int nextTarget,
      final boolean nextActive,
      final float nextTurretYaw,
      final float nextTurretPitch,
      final float nextGunYaw,
      final float nextGunPitch,
      final long tick) {
    // Non-finite angles are refused without touching the stored state.
    if (!Float.isFinite(nextTurretYaw) || !Float.isFinite(nextTurretPitch)
        || !Float.isFinite(nextGunYaw) || !Float.isFinite(nextGunPitch)) {
      return false;
    }
    // Exact bit comparison, so 0.0 against -0.0 counts as a change.
    final boolean changed = !initialized
        || target != nextTarget
        || active != nextActive
        || Float.floatToIntBits(turretYaw) != Float.floatToIntBits(nextTurretYaw)
        || Float.floatToIntBits(turretPitch) != Float.floatToIntBits(nextTurretPitch)
        || Float.floatToIntBits(gunYaw) != Float.floatToIntBits(nextGunYaw)
        || Float.floatToIntBits(gunPitch) != Float.floatToIntBits(nextGunPitch);
    // An inactive, unchanged state is never resent by time alone, but a tick below sentTick always
    // forces a send.
    final boolean withinKeepalive = tick >= sentTick
        && (!nextActive || tick - sentTick < KEEPALIVE_TICKS);
    if (!changed && withinKeepalive) {
      return false;
    }
    initialized = true;
    target = nextTarget;
    active = nextActive;
    turretYaw = nextTurretYaw;
    turretPitch = nextTurretPitch;
    gunYaw = nextGunYaw;
    gunPitch = nextGunPitch;
    sentTick = tick;
    return true;
  }
}
