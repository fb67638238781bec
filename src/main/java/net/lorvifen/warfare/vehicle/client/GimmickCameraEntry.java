/*
 * Places an editor camera at a fixed offset from a center point and returns the eye position with
 * the given yaw and a downward pitch.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

public final class GimmickCameraEntry {
    public record Pose(GimmickDocument.Point eye, float yaw, float pitch) {}

    /** Twenty-four blocks back and sixteen above, pitched down toward the center. */
    public static Pose above(GimmickDocument.Point center, float yaw) {
        // At yaw 0, sin is 0 and cos is 1, so the eye sits 24 blocks toward negative z; the pitch
        // is atan2(16, 24), about 33.7 degrees.
        double radians = Math.toRadians(yaw);
        double horizontal = 24.0;
        double vertical = 16.0;
        return new Pose(new GimmickDocument.Point(
                center.x() + Math.sin(radians) * horizontal,
                center.y() + vertical,
                center.z() - Math.cos(radians) * horizontal),
                yaw, (float) Math.toDegrees(Math.atan2(vertical, horizontal)));
    }

    private GimmickCameraEntry() {}
}
