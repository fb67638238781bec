/*
 * Draws one timeline step's simulated state into the world overlay as lines, crosses and rings,
 * using a pose already computed for the current time. NPC and support steps show their route and,
 * while active, one cross per following member. Fire steps blink a ring at the target and a
 * 24-unit line along the heading. Any other step is treated as a bombardment: its point ring or
 * rectangle outline shows when selected or active, followed by a release ring that grows with
 * release age.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

final class GimmickSimulationOverlay {

    static void draw(GimmickWorldOverlay overlay,
                     GimmickDocument.Step step,
                     GimmickPreviewModel.Pose pose,
                     double time, boolean selected) {
        // Active takes precedence over selected, so an active step uses the active colour whether
        // or not it is selected.
        int color = pose.phase() == GimmickPreviewModel.Phase.ACTIVE
                ? 0xffa7ff70
                : selected ? 0xff8db7ff : 0x665f7184;
        if (step.isNpc() || step.isSupport()) {
            var start = step.isNpc()
                    ? step.npc().start() : step.support().start();
            // The faint full route is always drawn; the coloured segment from the start to the
            // current position is added once the step leaves WAITING.
            overlay.line(start, step.target(), 0x88788c9f);
            if (pose.phase() != GimmickPreviewModel.Phase.WAITING) {
                overlay.line(start, pose.position(), color);
            }
            int count = step.isNpc()
                    ? step.npc().count() : step.support().count();
            double spacing = step.isNpc()
                    ? step.npc().spacing() : step.support().spacing();
            if (pose.phase() == GimmickPreviewModel.Phase.ACTIVE) {
                // Cross i sits i × spacing along world +x from the lead position, regardless of
                // heading. The loop starts at 1 because the pose itself marks the lead, and the
                // cap of 16 draws at most 15 crosses: count 40 gives 15.
                for (int i = 1; i < Math.min(count, 16); i++) {
                    overlay.cross(new GimmickDocument.Point(
                            pose.position().x() + i * spacing,
                            pose.position().y(),
                            pose.position().z()), color, 2);
                }
            }
            return;
        }
        if (step.isFire()) {
            var f = step.fire();
            // The cast to int happens before the division, so the effect blinks in 3-tick groups:
            // elapsed 0–2 draws, 3–5 skips, 6–8 draws. It stops entirely once elapsed reaches
            // fireTicks.
            if (pose.phase() == GimmickPreviewModel.Phase.ACTIVE
                    && pose.elapsed() < f.fireTicks()
                    && ((int) pose.elapsed() / 3) % 2 == 0) {
                overlay.line(pose.position(),
                        GimmickWorldGeometry.offset(step.target(),
                                f.heading(), 24, 0), color);
                ring(overlay, step.target(), 3, color);
            }
            return;
        }
        var b = step.bombard();
        if (selected || pose.phase() == GimmickPreviewModel.Phase.ACTIVE) {
            if (b.shape().equals("point")) {
                ring(overlay, b.position(), 4, color);
            } else {
                // These are the half length and half width around the position; any shape other
                // than "area" uses a half width of 1, so it is drawn as a strip 2 units wide.
                double l = b.length() / 2.0;
                double w = b.shape().equals("area") ? b.width() / 2.0 : 1;
                // Corners are listed in order around the rectangle, so each consecutive pair, with
                // the wrap from 3 back to 0, traces one of the four edges.
                var p = new GimmickDocument.Point[] {
                        GimmickWorldGeometry.offset(b.position(), b.heading(), -l, -w),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), l, -w),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), l, w),
                        GimmickWorldGeometry.offset(b.position(), b.heading(), -l, w)
                };
                for (int i = 0; i < 4; i++) {
                    overlay.line(p[i], p[(i + 1) % 4], color);
                }
            }
        }
        // A negative age means nothing has been released yet. The radius grows by 0.3 per unit of
        // age from 2, reaching 6.5 at age 15.
        double age = GimmickPreviewModel.releaseAge(step, time);
        if (age >= 0 && age < 16) {
            ring(overlay, GimmickPreviewModel.releasePoint(step, time),
                    2 + age * 0.3, 0xffffc46d);
        }
    }

    private static void ring(GimmickWorldOverlay overlay,
                             GimmickDocument.Point center,
                             double radius, int color) {
        // Joins 20 points spaced 18 heading units apart at the given radius (20 × 18 = 360); the
        // last chord ends at heading 360, which closes the loop.
        for (int i = 0; i < 20; i++) {
            overlay.line(
                    GimmickWorldGeometry.offset(center, i * 18, radius, 0),
                    GimmickWorldGeometry.offset(center, (i + 1) * 18, radius, 0),
                    color);
        }
    }

    private GimmickSimulationOverlay() {
    }
}
