/*
 * Computes the preview size of a bombard shape. Point shapes use a fixed length and non-area
 * shapes a fixed width. The heading-rotated bounding box then sets the scale.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

/** Scales a bombard footprint so its rotated bounds fit the preview. */
final class GimmickPreviewGeometry {
    record Footprint(int length, int width) {
    }

    private GimmickPreviewGeometry() {
    }

    static Footprint footprint(GimmickDocument.Bombard bombard) {
        double length = bombard.shape().equals("point") ? 16 : bombard.length();
        double width = bombard.shape().equals("area") ? bombard.width() : 12;
        double angle = Math.toRadians(bombard.heading());
        double halfX = (Math.abs(Math.sin(angle)) * length + Math.abs(Math.cos(angle)) * width) / 2;
        double halfZ = (Math.abs(Math.cos(angle)) * length + Math.abs(Math.sin(angle)) * width) / 2;
        // The scale is capped at 0.55 and shrinks so the rotated half-extents stay within 154 by
        // 54. A 400-long line at heading 0 has halfZ 200, which gives scale 0.27 and a 108x3
        // footprint.
        double scale = Math.min(0.55, Math.min(154 / halfX, 54 / halfZ));
        return new Footprint((int) (length * scale), (int) (width * scale));
    }
}
