/*
 * Computes pixel layout for a vehicle crew editor: fixed rectangles for the editor section, seat
 * map and detail pane, a centred source-picker flyout, and a top-down projection from seat
 * coordinates to screen pixels. A caller builds a Layout and passes its map Bounds, the crew
 * snapshot and the seat points to projection. It then hands that Projection to markers, which
 * places one square marker per seat and pushes later markers aside so they keep clear of earlier
 * ones. Zoom is a multiplier clamped to MIN_ZOOM..MAX_ZOOM and fed back into projection. The
 * methods are static and keep no state between calls.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;

final class SuperbVehicleCrewUiLayout {
    /**
     * SOURCE_ROW_HEIGHT times SOURCE_VISIBLE_ROWS (22 × 9 = 198) caps the flyout list height in
     * sourceFlyout.
     */
    static final int SOURCE_ROW_HEIGHT = 22;
    static final int SOURCE_VISIBLE_ROWS = 9;
    static final int MARKER_SIZE = 24;
    static final double DEFAULT_ZOOM = 1D;
    static final double MIN_ZOOM = 0.35D;
    static final double MAX_ZOOM = 1.50D;

    /**
     * One scroll event changes zoom by exactly this amount however far the wheel moved; see
     * zoomAfterScroll.
     */
    private static final double ZOOM_STEP = 0.10D;
    /**
     * Only this fraction of the scale that would exactly fit the geometry is used, so the fitted
     * box never fills the usable area.
     */
    private static final double RENDER_MODEL_FIT_SCALE = 0.68D;
    private static final int VIEWPORT_HORIZONTAL_INSET = 14;
    private static final int VIEWPORT_TOP_INSET = 30;
    private static final int VIEWPORT_BOTTOM_INSET = 14;
    private static final int GEOMETRY_MARGIN = 20;
    private static final int MARKER_GAP = 3;
    /**
     * MARKER_STEP exceeds MARKER_SIZE plus MARKER_GAP (24 + 3 = 27), so two candidate cells one
     * step apart never count as overlapping each other.
     */
    private static final int MARKER_STEP = 29;

    private SuperbVehicleCrewUiLayout() {}

    static Layout editor(int panelLeft, int panelTop) {
        return editor(panelLeft, panelTop, 28);
    }

    /**
     * Puts the map and detail panes side by side inside the 820×420 section, below a header strip
     * of 28 pixels plus policyHeight, with 8 pixels between them. For panelLeft 0, panelTop 0,
     * policyHeight 28: section (16,80,820,420), map (24,136,504,354), detail (536,136,292,354), so
     * the map ends at x 528 and the detail pane starts 8 pixels later.
     */
    static Layout editor(int panelLeft, int panelTop, int policyHeight) {
        final int x = panelLeft + 16;
        final int y = panelTop + 56 + 24;
        final int sectionWidth = 820;
        final int sectionHeight = 420;
        final int detailWidth = 292;
        final int gap = 8;
        return new Layout(
                new Bounds(x, y, sectionWidth, sectionHeight),
                new Bounds(x + 8, y + 28 + policyHeight,
                        sectionWidth - detailWidth - gap - 16,
                        sectionHeight - 38 - policyHeight),
                new Bounds(x + sectionWidth - detailWidth - 8, y + 28 + policyHeight,
                        detailWidth, sectionHeight - 38 - policyHeight));
    }

    /**
     * Shrinks the flyout with the editor minus 40 pixels but keeps it within 420..640 wide and
     * 300..360 tall, then centres it; an editor narrower than 420 still centres the panel, so x
     * goes negative. For 900×500: panel (130,70,640,360), search at y 132, list at y 160 with
     * height min(198, 228) = 198, close button at (690,400).
     */
    static SourceFlyout sourceFlyout(int editorWidth, int editorHeight) {
        final int width = Math.min(640, Math.max(420, editorWidth - 40));
        final int height = Math.min(360, Math.max(300, editorHeight - 40));
        final int x = (editorWidth - width) / 2;
        final int y = (editorHeight - height) / 2;
        final int searchY = y + 62;
        final int listY = searchY + 28;
        // The list stops 42 pixels above the panel bottom, above the close button row, and never
        // shows more than nine rows.
        final int listHeight = Math.min(SOURCE_VISIBLE_ROWS * SOURCE_ROW_HEIGHT,
                y + height - 42 - listY);
        return new SourceFlyout(
                new Bounds(x, y, width, height),
                new Bounds(x + 14, searchY, width - 28, 18),
                new Bounds(x + 14, listY, width - 28, listHeight),
                new Bounds(x + 14, y + 34, 104, 18),
                new Bounds(x + 124, y + 34, 126, 18),
                new Bounds(x + width - 80, y + height - 30, 66, 18));
    }

    static Projection projection(Bounds map, SuperbVehicleCrewSnapshot crew,
            List<SeatPoint> points) {
        return projection(map, crew, points, DEFAULT_ZOOM);
    }

    /**
     * Fits the union of the crew's min/max X/Z extent and every seat point into the map's inner
     * viewport, centred on the viewport centre. Example: map (24,136,504,354) gives viewport
     * (38,166,476,310) and 436×270 usable pixels; an extent of 4 by 6 blocks fits at min(109, 45)
     * = 45, times 0.68 = 30.6 pixels per block at zoom 1, centred on screen (276,321).
     */
    static Projection projection(Bounds map, SuperbVehicleCrewSnapshot crew,
            List<SeatPoint> points, double zoomMultiplier) {
        double minHorizontal = crew.minX();
        double maxHorizontal = crew.maxX();
        double minVertical = crew.minZ();
        double maxVertical = crew.maxZ();
        for (SeatPoint point : points) {
            minHorizontal = Math.min(minHorizontal, point.localX());
            maxHorizontal = Math.max(maxHorizontal, point.localX());
            minVertical = Math.min(minVertical, point.localZ());
            maxVertical = Math.max(maxVertical, point.localZ());
        }

        final Bounds viewport = new Bounds(
                map.x() + VIEWPORT_HORIZONTAL_INSET,
                map.y() + VIEWPORT_TOP_INSET,
                Math.max(1, map.width() - VIEWPORT_HORIZONTAL_INSET * 2),
                Math.max(1, map.height() - VIEWPORT_TOP_INSET - VIEWPORT_BOTTOM_INSET));
        // Spans are floored at 0.1 blocks so a single seat or a zero-size crew box cannot divide
        // by zero.
        final double horizontalSpan = Math.max(0.1D, maxHorizontal - minHorizontal);
        final double verticalSpan = Math.max(0.1D, maxVertical - minVertical);
        final double availableWidth = Math.max(1D, viewport.width() - GEOMETRY_MARGIN * 2D);
        final double availableHeight = Math.max(1D, viewport.height() - GEOMETRY_MARGIN * 2D);
        // The smaller axis ratio wins so both axes fit; the 0.01 floor keeps the scale positive.
        final double pixelsPerBlock = Math.max(0.01D,
                Math.min(availableWidth / horizontalSpan, availableHeight / verticalSpan)
                        * RENDER_MODEL_FIT_SCALE * clampZoom(zoomMultiplier));
        return new Projection(viewport, pixelsPerBlock,
                (minHorizontal + maxHorizontal) * 0.5D,
                (minVertical + maxVertical) * 0.5D,
                viewport.x() + viewport.width() * 0.5D,
                viewport.y() + viewport.height() * 0.5D);
    }

    /**
     * Only the sign of verticalAmount matters: from 1.0 any positive amount gives 1.1, and at 1.5
     * a further step stays at 1.5; zero or non-finite input returns the clamped current zoom.
     */
    static double zoomAfterScroll(double currentZoom, double verticalAmount) {
        final double current = clampZoom(currentZoom);
        if (!Double.isFinite(verticalAmount) || verticalAmount == 0D) return current;
        return clampZoom(current + Math.signum(verticalAmount) * ZOOM_STEP);
    }

    static double clampZoom(double zoom) {
        // NaN or infinite zoom resets to DEFAULT_ZOOM instead of being clamped.
        if (!Double.isFinite(zoom)) return DEFAULT_ZOOM;
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Places markers in crew.seats() order, each keeping clear of all earlier ones, so seats
     * listed first keep positions nearest their anchors. A seat missing from points uses its
     * snapshot coordinates.
     */
    static List<Marker> markers(Projection projection, SuperbVehicleCrewSnapshot crew,
            List<SeatPoint> points) {
        final List<Marker> markers = new ArrayList<>();
        for (SuperbVehicleSeatSnapshot seat : crew.seats()) {
            final SeatPoint point = seatPoint(points, seat);
            final int anchorX = (int) Math.round(projection.screenX(point.localX(), point.localY(), point.localZ()));
            final int anchorY = (int) Math.round(projection.screenY(point.localX(), point.localY(), point.localZ()));
            final Marker marker = placeMarker(seat.seatIndex(), anchorX, anchorY,
                    projection.viewport(), markers);
            markers.add(marker);
        }
        return List.copyOf(markers);
    }

    static List<SeatPoint> snapshotSeatPoints(SuperbVehicleCrewSnapshot crew) {
        final List<SeatPoint> points = new ArrayList<>();
        for (SuperbVehicleSeatSnapshot seat : crew.seats())
            points.add(new SeatPoint(seat.seatIndex(), seat.localX(), seat.localY(), seat.localZ()));
        return List.copyOf(points);
    }

    /**
     * Takes the first point with a matching seatIndex; later duplicates are ignored.
     */
    private static SeatPoint seatPoint(List<SeatPoint> points, SuperbVehicleSeatSnapshot seat) {
        for (SeatPoint point : points) {
            if (point.seatIndex() == seat.seatIndex()) return point;
        }
        return new SeatPoint(seat.seatIndex(), seat.localX(), seat.localY(), seat.localZ());
    }

    /**
     * Searches square rings around the anchor: ring 0 is the anchor itself and ring r holds the
     * border cells at Chebyshev distance r, MARKER_STEP pixels apart, visited row by row from the
     * ring's top-left. Each candidate is clamped into the viewport, so several cells can clamp to
     * the same spot. If none of the 289 cells up to ring 8 is free, the clamped anchor position is
     * used and may overlap.
     */
    private static Marker placeMarker(int seatIndex, int anchorX, int anchorY, Bounds viewport,
            List<Marker> existing) {
        final int startX = anchorX - MARKER_SIZE / 2;
        final int startY = anchorY - MARKER_SIZE / 2;
        for (int ring = 0; ring <= 8; ring++) {
            for (int dy = -ring; dy <= ring; dy++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    // Interior cells were already tested by smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != ring) continue;
                    final int x = clamp(startX + dx * MARKER_STEP, viewport.x(),
                            viewport.right() - MARKER_SIZE);
                    final int y = clamp(startY + dy * MARKER_STEP, viewport.y(),
                            viewport.bottom() - MARKER_SIZE);
                    final Marker candidate = new Marker(seatIndex, x, y, MARKER_SIZE, anchorX, anchorY);
                    if (!overlapsAny(candidate, existing)) return candidate;
                }
            }
        }
        return new Marker(seatIndex, clamp(startX, viewport.x(), viewport.right() - MARKER_SIZE),
                clamp(startY, viewport.y(), viewport.bottom() - MARKER_SIZE),
                MARKER_SIZE, anchorX, anchorY);
    }

    /**
     * Markers overlap unless separated by at least MARKER_GAP pixels on one axis: against a marker
     * at x 0, a candidate at x 27 is clear while one at x 26 overlaps when their y ranges also
     * meet.
     */
    private static boolean overlapsAny(Marker candidate, List<Marker> existing) {
        for (Marker marker : existing) {
            if (candidate.x() < marker.x() + marker.size() + MARKER_GAP
                    && candidate.x() + candidate.size() + MARKER_GAP > marker.x()
                    && candidate.y() < marker.y() + marker.size() + MARKER_GAP
                    && candidate.y() + candidate.size() + MARKER_GAP > marker.y())
                return true;
        }
        return false;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // A viewport smaller than a marker gives an empty range, and the minimum edge wins.
        if (maximum < minimum) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Bounds(int x, int y, int width, int height) {
        /**
         * Half-open test: the left and top edges are inside, right() and bottom() are not.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        int right() {return x + width;}

        int bottom() {return y + height;}
    }

    record Layout(Bounds section, Bounds map, Bounds detail) {}

    record SourceFlyout(Bounds panel, Bounds search, Bounds list, Bounds cloneFilter,
            Bounds soulstoneFilter, Bounds close) {}

    record Projection(Bounds viewport, double pixelsPerBlock, double centerHorizontal,
            double centerVertical, double centerScreenX, double centerScreenY) {
        /**
         * Screen position of local point (0,0,0); screenX follows the horizontal axis, screenY
         * rises as vertical grows because screen y increases downward, and the y argument is
         * ignored.
         */
        double renderOriginX() {return screenX(0D, 0D, 0D);}

        double renderOriginY() {
            final double fallback = screenY(0D, 0D, 0D);
            return fallback;
        }

        double screenX(double horizontal, double y, double vertical) {
            return centerScreenX + (horizontal - centerHorizontal) * pixelsPerBlock;
        }

        double screenY(double horizontal, double y, double vertical) {
            return centerScreenY - (vertical - centerVertical) * pixelsPerBlock;
        }
    }

    record SeatPoint(int seatIndex, double localX, double localY, double localZ) {}

    record Marker(int seatIndex, int x, int y, int size, int anchorX, int anchorY) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + size && mouseY < y + size;
        }

        int centerX() {return x + size / 2;}

        int centerY() {return y + size / 2;}

        /**
         * anchorX/anchorY keep the projected seat position, so this reports markers whose centre
         * moved more than 2 pixels from it on either axis.
         */
        boolean displaced() {return Math.abs(centerX() - anchorX) > 2 || Math.abs(centerY() - anchorY) > 2;}
    }

}
