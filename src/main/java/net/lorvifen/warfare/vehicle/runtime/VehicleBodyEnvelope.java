/*
 * Computes a vehicle's body bounds in its own coordinates. forVehicle reads the vehicle's OBB
 * parts, keeps only non-turret parts fixed to the vehicle, and merges them with fromLocalBoxes.
 * When no part is usable it builds a box from width, length and height, centred on X and Z with
 * its base at Y 0. Each vehicle is measured once and the result is cached by the entity. Every
 * bound must be finite, within ±32 and strictly ordered, or construction throws.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_243;

/**
 * Vehicle-local body bounds, measured from the vehicle's fixed OBB parts or
 * built from width, length and height when no usable OBB is available.
 */
public record VehicleBodyEnvelope(
        double minX, double maxX, double minY, double maxY, double minZ, double maxZ,
        boolean nativeObb) {
    /**
     * Any coordinate beyond ±32 counts as not finite, so the constructor rejects it and a box
     * using it is skipped.
     */
    private static final double MAX_ABSOLUTE_EXTENT = 32.0;
    /**
     * Weak keys let an entry go when its vehicle is no longer referenced; the first measurement is
     * returned for that vehicle even if later calls pass another profile.
     */
    private static final Map<VehicleEntity, VehicleBodyEnvelope> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    public VehicleBodyEnvelope {
        // Each axis needs finite bounds within ±32 and min strictly below max; flags nativeObb is
        // not checked.
        if (!finite(minX) || !finite(maxX) || minX >= maxX
                || !finite(minY) || !finite(maxY) || minY >= maxY
                || !finite(minZ) || !finite(maxZ) || minZ >= maxZ) {
            throw new IllegalArgumentException("invalid vehicle body envelope");
        }
    }

    static VehicleBodyEnvelope forVehicle(
            VehicleEntity vehicle, VehicleTraversalProfile fallbackProfile) {
        // Without a profile the width is 1.8 and the length equals the width; without a vehicle
        // the height is 1.8 and nothing is cached.
        double width = fallbackProfile == null ? 1.8 : fallbackProfile.width();
        double length = fallbackProfile == null ? width : fallbackProfile.length();
        double height = vehicle == null ? 1.8 : vehicle.method_17682();
        if (vehicle == null) return fallback(width, length, height);
        VehicleBodyEnvelope cached = CACHE.get(vehicle);
        if (cached != null) return cached;
        VehicleBodyEnvelope measured = fromVehicleObb(vehicle, width, length, height);
        CACHE.put(vehicle, measured);
        return measured;
    }

    public static VehicleBodyEnvelope fallback(double width, double length, double height) {
        // Non-positive or out-of-range sizes are replaced; width 2, length 4, height 0 gives X
        // -1..1, Z -2..2, Y 0..1.8.
        double cleanWidth = positive(width, 1.8);
        double cleanLength = positive(length, cleanWidth);
        double cleanHeight = positive(height, 1.8);
        return new VehicleBodyEnvelope(-cleanWidth * 0.5, cleanWidth * 0.5, 0.0,
                cleanHeight, -cleanLength * 0.5, cleanLength * 0.5, false);
    }

    public static VehicleBodyEnvelope fromLocalBoxes(
            List<LocalBox> boxes, double fallbackWidth, double fallbackLength,
            double fallbackHeight) {
        // Null and invalid boxes are skipped; if none remain, the plain fallback box is returned
        // with nativeObb false.
        if (boxes == null || boxes.isEmpty()) return fallback(
                fallbackWidth, fallbackLength, fallbackHeight);
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        boolean found = false;
        for (LocalBox box : boxes) {
            if (box == null || !box.valid()) continue;
            minX = Math.min(minX, box.centerX() - box.halfX());
            maxX = Math.max(maxX, box.centerX() + box.halfX());
            minY = Math.min(minY, box.centerY() - box.halfY());
            maxY = Math.max(maxY, box.centerY() + box.halfY());
            minZ = Math.min(minZ, box.centerZ() - box.halfZ());
            maxZ = Math.max(maxZ, box.centerZ() + box.halfZ());
            found = true;
        }
        if (!found) return fallback(fallbackWidth, fallbackLength, fallbackHeight);

        // The fallback width and height act as a lower bound on the measured
        // boxes, so the envelope never shrinks below the base footprint.
        double nativeHalfWidth = positive(fallbackWidth, 1.8) * 0.5;
        // Z is widened by half the width as well, and fallbackLength is not used here: one box
        // with centre 0 and half-extents 0.5, width 2 and height 1.8 gives X -1..1, Z -1..1, Y
        // -0.5..1.8.
        minX = Math.min(minX, -nativeHalfWidth);
        maxX = Math.max(maxX, nativeHalfWidth);
        minZ = Math.min(minZ, -nativeHalfWidth);
        maxZ = Math.max(maxZ, nativeHalfWidth);
        minY = Math.min(minY, 0.0);
        maxY = Math.max(maxY, positive(fallbackHeight, 1.8));
        // The constructor still rejects a union that reaches beyond ±32 on any axis.
        return new VehicleBodyEnvelope(minX, maxX, minY, maxY, minZ, maxZ, true);
    }

    /**
     * Width spans X and length spans Z.
     */
    public double width() { return maxX - minX; }

    public double length() { return maxZ - minZ; }

    public double centerX() { return (minX + maxX) * 0.5; }

    public double centerZ() { return (minZ + maxZ) * 0.5; }

    private static VehicleBodyEnvelope fromVehicleObb(VehicleEntity vehicle,
            double fallbackWidth, double fallbackLength, double fallbackHeight) {
        // Size components are passed directly as half-extents of each box.
        List<LocalBox> boxes = new ArrayList<>();
        try {
            List<OBBInfo> obbInfo = vehicle.getObb();
            if (obbInfo != null) {
                for (OBBInfo info : obbInfo) {
                    if (!isVehicleFixed(info)) continue;
                    class_243 size = info.getSize();
                    class_243 position = info.getPosition();
                    if (size == null || position == null) continue;
                    boxes.add(new LocalBox(
                            DwEntityRuntimeAccess.x(position),
                            DwEntityRuntimeAccess.y(position),
                            DwEntityRuntimeAccess.z(position),
                            DwEntityRuntimeAccess.x(size),
                            DwEntityRuntimeAccess.y(size),
                            DwEntityRuntimeAccess.z(size)));
                }
            }
        } catch (Throwable unavailable) {
            // Unreadable OBB data falls back to the given bounds below.
        }
        return fromLocalBoxes(boxes, fallbackWidth, fallbackLength, fallbackHeight);
    }

    private static boolean isVehicleFixed(OBBInfo info) {
        // Turret parts are excluded, and so is any part whose transform or rotation names
        // something other than the vehicle.
        if (info == null || info.getPart() == OBB.Part.TURRET) return false;
        return fixedTransform(info.getTransform())
                && fixedTransform(info.getRotation());
    }

    private static boolean fixedTransform(String value) {
        // Null, blank or "Vehicle" in any letter case count as fixed to the vehicle.
        return value == null || value.isBlank() || "Vehicle".equalsIgnoreCase(value);
    }

    private static double positive(double value, double fallback) {
        // Values not above 0.0001 or outside ±32 are replaced by the fallback.
        return positiveExtent(value) ? value : fallback;
    }

    private static boolean positiveExtent(double value) {
        return finite(value) && value > 0.0001;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value) && Math.abs(value) <= MAX_ABSOLUTE_EXTENT;
    }

    public record LocalBox(
            double centerX, double centerY, double centerZ,
            double halfX, double halfY, double halfZ) {
        /**
         * A box needs finite centres and half-extents above 0.0001 on all three axes.
         */
        boolean valid() {
            return finite(centerX) && finite(centerY) && finite(centerZ)
                    && positiveExtent(halfX) && positiveExtent(halfY)
                    && positiveExtent(halfZ);
        }
    }
}
