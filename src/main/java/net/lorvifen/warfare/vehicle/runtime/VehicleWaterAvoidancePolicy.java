package net.lorvifen.warfare.vehicle.runtime;

/** Side-effect-free water-avoidance decisions. */
final class VehicleWaterAvoidancePolicy {
  static final int ESCAPE_RESCAN_TICKS = 6;
  static final double NO_ESCAPE_SCORE = Double.NEGATIVE_INFINITY;

  private VehicleWaterAvoidancePolicy() {}

  static boolean blocksGroundRoute(final VehicleTraversalProfile.Kind kind, final int waterContacts) {
    // Negative counts mean no water. Ships are never blocked.
    return kind != VehicleTraversalProfile.Kind.SHIP && Math.max(0, waterContacts) > 0;
  }

  /**
   * A probe may continue only over ground, starting in water, without gaining
   * water contacts or body collisions over the starting placement.
   */
  static boolean canContinueEscapeProbe(
      final int startingWaterContacts,
      final int candidateWaterContacts,
      final int startingBodyCollisions,
      final int candidateBodyCollisions,
      final boolean hasGroundSurface) {
    // Negative candidate counts are rejected, and negative starting collisions count as zero.
    return hasGroundSurface
        && startingWaterContacts > 0
        && candidateWaterContacts >= 0
        && candidateWaterContacts <= startingWaterContacts
        && candidateBodyCollisions >= 0
        && candidateBodyCollisions <= Math.max(0, startingBodyCollisions);
  }

  /**
   * Scores an escape candidate that starts in water, has clear steps and reduces
   * water contacts or body collisions. Larger values win; NO_ESCAPE_SCORE marks
   * a rejected candidate.
   */
  static double escapeScore(
      final int startingWaterContacts,
      final int bestWaterContacts,
      final int startingBodyCollisions,
      final int bestBodyCollisions,
      final int safeContacts,
      final boolean forward,
      final boolean straight,
      final boolean reusedCommand) {
    final int startWater = Math.max(0, startingWaterContacts);
    final int waterAfter = Math.max(0, bestWaterContacts);
    final int startBodyCollisions = Math.max(0, startingBodyCollisions);
    final int bodyCollisionsAfter = Math.max(0, bestBodyCollisions);
    final double waterImprovement = startWater - waterAfter;
    final double bodyImprovement = startBodyCollisions - bodyCollisionsAfter;
    // Rejects candidates that did not start in water or have no safe contacts. It also rejects
    // those where neither count improved; one may still worsen if the other improves.
    if (startWater <= 0 || safeContacts <= 0
        || waterImprovement <= 0.0D && bodyImprovement <= 0.0D) {
      return NO_ESCAPE_SCORE;
    }
    // Example: water 3→0, collisions 1→0, 4 safe contacts gives 300 + 60 + 8 + 1000 + 200 = 1568.
    // The later bonuses are tie-breakers worth at most one safe contact each.
    double score = waterImprovement * 100.0D + bodyImprovement * 60.0D
        + safeContacts * 2.0D;
    if (waterAfter == 0) {
      score += 1000.0D;
    }
    if (startBodyCollisions > 0 && bodyCollisionsAfter == 0) {
      score += 200.0D;
    }
    if (reusedCommand) {
      score += 2.0D;
    }
    if (forward) {
      score += 1.0D;
    }
    if (straight) {
      score += 0.25D;
    }
    return score;
  }
}
