package net.lorvifen.warfare.vehicle.runtime;

final class VehicleTerrainSupportPolicy {
  // Upper bound for the climb height used when placing the hull probe floor.
  private static final double MAX_TERRAIN_BODY_CLEARANCE = 1.5D;

  private VehicleTerrainSupportPolicy() {}

  /**
   * Wheel support is a contact polygon, not the bounding-box centre. Tracks and
   * height changes need half of the sampled contacts; everything else needs
   * three quarters.
   */
  static int requiredContacts(
      final VehicleTraversalProfile.Kind kind, final int contactCount, final boolean heightChange) {
    // A zero or negative contact count counts as one. Example: 4 contacts need 3 on flat wheeled
    // ground and 2 for tracks or height changes. 5 contacts need ceil(3.75) = 4.
    final int count = Math.max(contactCount, 1);
    final double ratio = kind == VehicleTraversalProfile.Kind.TRACKED || heightChange ? 0.5D : 0.75D;
    return Math.max(1, (int) Math.ceil(count * ratio));
  }

  /** Minecraft yaw convention: forward=(-sin, cos), right=(cos, sin). */
  static Contact rotateContact(final double localX, final double localZ, final float yawDegrees) {
    final double radians = Math.toRadians(yawDegrees);
    final double cos = Math.cos(radians);
    final double sin = Math.sin(radians);
    return new Contact(localX * cos - localZ * sin, localX * sin + localZ * cos);
  }

  record Contact(double x, double z) {}

  /**
   * Height above the sampled planes where the hull probe starts: the larger of
   * the ground clearance and the clamped climb height, plus a small margin.
   */
  static double bodyProbeFloorOffset(final VehicleTraversalProfile profile) {
    // A missing profile or a ship uses only the 0.05 margin.
    if (profile == null || profile.kind() == VehicleTraversalProfile.Kind.SHIP) {
      return 0.05D;
    }
    // A negative step is treated as 0, and climb support is capped at 1.5.
    final double climbSupport =
        Math.min(MAX_TERRAIN_BODY_CLEARANCE, Math.max(0.0D, profile.maxStepUp()));
    return Math.max(profile.groundClearance(), climbSupport) + 0.05D;
  }
}
