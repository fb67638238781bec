/*
 * Converts between world coordinates and the text in coordinate fields, subtracting the document
 * origin in projected (preview) mode, and re-centers documents. text() shows world minus the
 * origin component, and read() adds that component back to the parsed value.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.vehicle.gimmick.GimmickCodec;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickPlacement;

/** Origin-shift helpers shared by projected preview and native coordinate inputs. */
public final class GimmickEditorCoordinates {
    /**
     * Component 0 is x, 1 is y, and any other value is z.
     */
    private static double axis(GimmickDocument.Point value, int component) {
        return component == 0 ? value.x() : component == 1 ? value.y() : value.z();
    }

    public static String text(double world, GimmickDocument.Point origin, int component, boolean projected) {
        return GimmickEditorNumbers.coordinate(projected ? world - axis(origin, component) : world);
    }

    public static double read(String value, double fallback, GimmickDocument.Point origin, int component, boolean projected) {
        double offset = projected ? axis(origin, component) : 0.0D;
        double world = fallback - offset;
        // If the field still shows exactly the text for the fallback, the stored value is kept
        // instead of being replaced by the parsed form of its own text.
        if (value.equals(GimmickEditorNumbers.coordinate(world))) return fallback;
        // The fallback is handed over in display space, so that it lines up with what the field
        // shows.
        double displayed = GimmickEditorNumbers.coordinateValue(value, world);
        double result = displayed + offset;
        // Adding the origin offset can carry a finite displayed value to infinity, so the sum
        // itself is checked.
        if (!Double.isFinite(result)) throw new IllegalArgumentException("Coordinate must be finite");
        return result;
    }

    /** Preview mode moves the steps with the center; world mode only replaces the origin. */
    public static GimmickDocument center(GimmickDocument document, GimmickDocument.Point target,
                                         boolean projected) {
        // An unchanged origin returns the same instance.
        if (document.origin().equals(target)) return document;
        // World mode rebuilds the document with the new origin and passes it through encode and
        // then decode instead of returning it directly.
        return projected ? GimmickPlacement.at(document, target)
                : GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(
                document.title(), document.steps(), target)));
    }

    /** In preview mode a loaded document is moved to the current preview center. */
    public static GimmickDocument load(GimmickDocument loaded, GimmickDocument.Point currentOrigin,
                                       boolean projected) {
        return projected ? center(loaded, currentOrigin, true) : loaded;
    }

    private GimmickEditorCoordinates() {}
}
