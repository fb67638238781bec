/*
 * Collects up to 96 twenty-pixel badges for steps projected onto the screen, places each near its
 * anchor without touching the others, and draws them with leader lines and hover help. Callers
 * clear it, add badges, then render and hit-test; clearing also drops the help regions registered
 * alongside each badge. Selected badges are painted in a second pass after all unselected ones.
 * Tooltip details are rebuilt from the step and a state line each time help asks, and the lines
 * are joined with "|".
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class GimmickWorldBadges {

    /**
     * The anchor is the projected screen point the badge belongs to; bounds is where placement put
     * it, which can be up to several rows away.
     */
    private record Badge(UUID id, GimmickEditorLayout.Rect bounds,
                         GimmickActionIcons.Kind kind,
                         boolean selected,
                         GimmickWorldGeometry.Pixel anchor) {
    }

    private final List<Badge> badges = new ArrayList<>();
    private final EditorHelpController help =
            new EditorHelpController();

    void clear() {
        badges.clear();
        help.clearRegions();
    }

    UUID hit(double x, double y) {
        // Returns the id of the first badge containing the point, scanning from the last one
        // added, or null if none contains it.
        for (int i = badges.size() - 1; i >= 0; i--) {
            if (badges.get(i).bounds.contains(x, y)) {
                return badges.get(i).id;
            }
        }
        return null;
    }

    void add(class_327 font, GimmickDocument.Step step, String text,
             GimmickWorldGeometry.Pixel anchor,
             GimmickEditorLayout.Rect view, boolean selected) {
        // An empty state adds no state line to the tooltip.
        add(font, step, text, anchor, view, selected, "");
    }

    void add(class_327 font, GimmickDocument.Step step, String text,
             GimmickWorldGeometry.Pixel anchor,
             GimmickEditorLayout.Rect view, boolean selected,
             String state) {
        // Anchors that are null or outside the view are dropped silently, as is any badge beyond
        // the 96th.
        if (anchor == null || !view.contains(anchor.x(), anchor.y())
                || badges.size() >= 96) {
            return;
        }
        GimmickEditorLayout.Rect rect =
                place(anchor, view);
        if (rect == null) {
            return;
        }
        badges.add(new Badge(step.id(), rect,
                GimmickActionIcons.action(step), selected, anchor));
        // Title and detail suppliers are captured here; the details are recomputed from the step
        // and state whenever help asks for them.
        help.addRegion(rect.x(), rect.y(), rect.width(),
                rect.height(), () -> text, () -> details(step, state), false);
    }

    boolean renderHover(class_332 g, class_327 font,
                        int mx, int my, int width, int height) {
        // Help is drawn only over a badge, so the return value tells the caller whether a tooltip
        // claimed the hover.
        if (hit(mx, my) == null) {
            return false;
        }
        help.renderHover(g, font, mx, my, width, height);
        return true;
    }

    void render(class_332 g, class_327 font, int mx, int my) {
        for (Badge b : badges) {
            var r = b.bounds;
            // The anchor is clamped into the badge to find its nearest point. A vertical segment
            // is drawn at the anchor's x, then a horizontal one along that row, forming an L. No
            // line is drawn when the anchor lies inside the badge.
            int ax = (int) b.anchor.x(), ay = (int) b.anchor.y();
            int cx = Math.max(r.x(), Math.min(r.right() - 1, ax));
            int cy = Math.max(r.y(), Math.min(r.bottom() - 1, ay));
            if (ay != cy) {
                g.method_25294(ax, Math.min(ay, cy), ax + 1,
                        Math.max(ay, cy) + 1, 0x556f8294);
            }
            if (ax != cx) {
                g.method_25294(Math.min(ax, cx), cy, Math.max(ax, cx) + 1,
                        cy + 1, 0x556f8294);
            }
        }
        // Unselected badges are drawn first and selected ones last, so selected badges are drawn
        // after every unselected one.
        for (boolean selected : new boolean[] { false, true }) {
            for (Badge b : badges) {
                if (b.selected != selected) {
                    continue;
                }
                var r = b.bounds;
                g.method_25294(r.x(), r.y(), r.right(), r.bottom(),
                        0xa0101820);
                if (selected || r.contains(mx, my)) {
                    int c = selected ? 0xffa7ff70 : 0xff8db7ff;
                    // Four 3-pixel corner marks at offsets 0 and 17 fit exactly inside the
                    // 20-pixel badge, since 17 + 3 = 20.
                    for (int dx : new int[] { 0, 17 }) {
                        for (int dy : new int[] { 0, 17 }) {
                            g.method_25294(r.x() + dx, r.y() + dy,
                                    r.x() + dx + 3,
                                    r.y() + dy + 3, c);
                        }
                    }
                }
                // The icon is inset 2 pixels from the badge's top-left corner.
                GimmickActionIcons.draw(g, b.kind, r.x() + 2, r.y() + 2);
            }
        }
    }

    private static String tr(String key, Object... args) {
        return DwClientText.translate(key, args);
    }

    /**
     * Lines appear in this order: the optional state, start time, kind-specific values, lifetime
     * and target. A bomb count of 0 shows the count_native text instead of a number.
     */
    private static String details(GimmickDocument.Step step, String state) {
        List<String> lines = new ArrayList<>();
        if (!state.isEmpty()) {
            lines.add(state);
        }
        lines.add(tr("dwe.gimmick.start_seconds") + ": " + GimmickWorldSettings.seconds(step.atTick()));
        if (step.isNpc()) {
            lines.add(tr("dwe.gimmick.npc_count") + ": " + step.npc().count());
        } else if (step.isSupport()) {
            lines.add(tr("dwe.gimmick.count") + ": " + step.support().count());
        } else if (step.isFire()) {
            lines.add(tr("dwe.gimmick.fire_weapon") + ": " + step.fire().weapon());
            lines.add(tr("dwe.gimmick.fire_seconds") + ": " + GimmickWorldSettings.seconds(step.fire().fireTicks()));
        } else {
            lines.add(tr("dwe.gimmick.payload") + ": " + step.bombard().payload());
            lines.add(tr("dwe.gimmick.bomb_count") + ": "
                    + (step.bombard().bombCount() == 0 ? tr("dwe.gimmick.count_native")
                    : step.bombard().bombCount()));
        }
        lines.add(tr("dwe.gimmick.lifetime_seconds") + ": " + GimmickWorldSettings.seconds(step.lifetimeTicks()));
        GimmickDocument.Point p = step.target();
        lines.add(tr("dwe.gimmick.target", GimmickEditorNumbers.coordinate(p.x()),
                GimmickEditorNumbers.coordinate(p.y()),
                GimmickEditorNumbers.coordinate(p.z())));
        return String.join("|", lines);
    }

    private GimmickEditorLayout.Rect place(
            GimmickWorldGeometry.Pixel anchor,
            GimmickEditorLayout.Rect view) {
        // Rows are tried in this order: 25, 47 and 69 pixels above the anchor, then 7, 29 and 51
        // below, then 91 above and 73 below. Neighbouring rows are 22 apart, which is one badge
        // height plus the 2-pixel gap.
        int[] offsets = { -25, -47, -69, 7, 29, 51, -91, 73 };
        for (int offset : offsets) {
            for (int side = 0; side < 3; side++) {
                // In each row the badge is tried centred (anchor − 10), then to the right (anchor
                // + 12), then to the left (anchor − 32), so the candidate left edges are 22 apart.
                double desired =
                        anchor.x() + (side == 0 ? -10 : side == 1 ? 12 : -32);
                // Clamping keeps the badge at least 3 pixels inside the view on every side, which
                // can push candidates from different rows onto the same spot.
                int x = (int) Math.max(view.x() + 3,
                        Math.min(view.right() - 23, desired));
                int y = (int) Math.max(view.y() + 3,
                        Math.min(view.bottom() - 23, anchor.y() + offset));
                var r = new GimmickEditorLayout.Rect(x, y, 20, 20);
                boolean occupied = false;
                for (Badge b : badges) {
                    var a = b.bounds;
                    // Rectangles closer than 2 pixels on any side count as overlapping, which
                    // keeps a 2-pixel gap between badges.
                    if (r.x() < a.right() + 2 && r.right() + 2 > a.x()
                            && r.y() < a.bottom() + 2
                            && r.bottom() + 2 > a.y()) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) {
                    return r;
                }
            }
        }
        // When all 24 candidates (8 rows × 3 positions) are taken, `add` skips this badge.
        return null;
    }
}
