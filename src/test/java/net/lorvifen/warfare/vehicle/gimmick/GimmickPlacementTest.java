/*
 * Tests GimmickPlacement, which moves a document's steps to a new origin. The at case checks that
 * each bombard position shifts by new origin minus old origin, while the heading and lifetime stay
 * the same. The oriented case checks that offsets from the origin are turned by the yaw, and that
 * headings gain the same angle, wrapped by normalizeHeading.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GimmickPlacementTest {
    /**
     * Tolerance for comparing double coordinates and headings.
     */
    private static final double EPSILON = 1e-6;

    @Test
    void atMovesPointsAndKeepsHeadings() {
        // The steps come from defaults built at (5, 64, 3), but the origin is (0, 64, 0), so the
        // bombard sits away from the origin.
        GimmickDocument source = new GimmickDocument("", GimmickDefaults.at(new GimmickDocument.Point(5, 64, 3)).steps(), new GimmickDocument.Point(0, 64, 0));
        GimmickDocument moved = GimmickPlacement.at(source, new GimmickDocument.Point(105, 70, -17));
        GimmickDocument.Bombard before = source.steps().get(0).bombard(), after = moved.steps().get(0).bombard();
        // The expected shift is the target minus the origin, here (105, 6, -17).
        GimmickDocument.Point delta = new GimmickDocument.Point(105 - source.origin().x(), 70 - source.origin().y(), -17 - source.origin().z());
        assertEquals(before.position().x() + delta.x(), after.position().x(), EPSILON);
        assertEquals(before.position().y() + delta.y(), after.position().y(), EPSILON);
        assertEquals(before.position().z() + delta.z(), after.position().z(), EPSILON);
        assertEquals(before.heading(), after.heading(), EPSILON);
        assertEquals(source.steps().get(0).lifetimeTicks(), moved.steps().get(0).lifetimeTicks());
    }

    @Test
    void orientedTurnsOffsetsAndHeadingsByTheYaw() {
        GimmickDocument.Point origin = new GimmickDocument.Point(0, 64, 0);
        GimmickDocument source = new GimmickDocument("", GimmickDefaults.at(new GimmickDocument.Point(10, 64, 0)).steps(), origin);
        // A yaw of 450 is checked against the same results a 90-degree turn would give.
        GimmickDocument turned = GimmickPlacement.oriented(source, new GimmickDocument.Point(0, 64, 0), 450);
        GimmickDocument.Bombard before = source.steps().get(0).bombard(), after = turned.steps().get(0).bombard();
        double dx = before.position().x() - origin.x(), dz = before.position().z() - origin.z();
        // An offset (dx, dz) becomes (-dz, dx); an offset of (10, 0) would land at (0, 10).
        assertEquals(-dz, after.position().x(), EPSILON);
        assertEquals(dx, after.position().z(), EPSILON);
        assertEquals(GimmickDocument.normalizeHeading(before.heading() + 90), after.heading(), EPSILON);
    }
}
