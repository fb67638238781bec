/*
 * Describes a vehicle's footprint and its terrain limits for step height, slope and turning, and
 * answers whether a height change can be crossed. from reads the engine kind, bounding width,
 * ground-contact points and native step height from a vehicle, and fromMeasurements starts from
 * forKind's per-kind defaults and widens or overrides them. The canonical constructor replaces
 * non-finite values with fallbacks and clamps every field, so each instance holds finite, bounded
 * values.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.List;

import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.minecraft.class_243;

public record VehicleTraversalProfile(Kind kind, double width, double length, double wheelbase,
                                      double groundClearance, double maxStepUp, double maxStepDown,
                                      double maxSlopeDegrees, double turnRadius) {
    public enum Kind { WHEELED, TRACKED, SHIP }
    /**
     * Order matters here: length falls back to the already clamped width, and wheelbase is capped
     * by and falls back on the clamped length. For example, NaN for both width and length gives
     * 1.8 and 1.8.
     */
    public VehicleTraversalProfile {
        kind = kind == null ? Kind.WHEELED : kind;
        width = finite(width, 0.6D, 12.0D, 1.8D);
        length = finite(length, 0.6D, 16.0D, width);
        wheelbase = finite(wheelbase, 0.4D, length, length * 0.72D);
        groundClearance = finite(groundClearance, 0.1D, 2.0D, 0.45D);
        maxStepUp = finite(maxStepUp, 0.0D, 3.0D, 1.0D);
        maxStepDown = finite(maxStepDown, 0.0D, 4.0D, 1.0D);
        maxSlopeDegrees = finite(maxSlopeDegrees, 1.0D, 80.0D, 32.0D);
        turnRadius = finite(turnRadius, 0.0D, 16.0D, 2.0D);
    }
    public static VehicleTraversalProfile from(VehicleEntity vehicle) {
        // A null vehicle is treated as wheeled with width 1.8, no contacts and step height 0, so
        // it ends up with the kind defaults.
        Kind kind = vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Track ? Kind.TRACKED
                : vehicle != null && vehicle.getEngineInfo() instanceof EngineInfo.Ship ? Kind.SHIP : Kind.WHEELED;
        double width = vehicle == null ? 1.8D : Math.max(0.6D, vehicle.method_17681());
        // The fallback length is 1.45 times the width for tracked vehicles and 1.25 times for the
        // other kinds.
        double fallbackLength = Math.max(width, width * (kind == Kind.TRACKED ? 1.45D : 1.25D));
        double contactWidth = 0.0D; double contactLength = 0.0D;
        // Ships skip contact sampling, and any Throwable while reading contacts leaves both
        // contact sizes at 0.
        if (vehicle != null && kind != Kind.SHIP) try {
            List<class_243> contacts = vehicle.computed().getTerrainCompat();
            if (contacts != null && contacts.size() >= 2) {
                double minX = Double.POSITIVE_INFINITY; double maxX = Double.NEGATIVE_INFINITY;
                double minZ = Double.POSITIVE_INFINITY; double maxZ = Double.NEGATIVE_INFINITY;
                // Null contacts are skipped; if every entry is null the bounds stay infinite and
                // the sizes stay 0.
                for (class_243 contact : contacts) { if (contact == null) continue; minX = Math.min(minX, DwEntityRuntimeAccess.x(contact)); maxX = Math.max(maxX, DwEntityRuntimeAccess.x(contact)); minZ = Math.min(minZ, DwEntityRuntimeAccess.z(contact)); maxZ = Math.max(maxZ, DwEntityRuntimeAccess.z(contact)); }
                if (Double.isFinite(minX) && Double.isFinite(maxX)) contactWidth = Math.max(0.0D, maxX - minX);
                if (Double.isFinite(minZ) && Double.isFinite(maxZ)) contactLength = Math.max(0.0D, maxZ - minZ);
            }
        } catch (Throwable ignored) {}
        double nativeStepHeight = vehicle == null ? 0.0D : vehicle.method_49476();
        return fromMeasurements(kind, width, fallbackLength, contactWidth, contactLength, nativeStepHeight);
    }

    static VehicleTraversalProfile fromMeasurements(Kind kind, double boundingWidth, double fallbackLength,
                                                    double contactWidth, double contactLength, double nativeStepHeight) {
        // Worked example, wheeled, with bounding width 2, fallback length 2.5, contacts 2.5 by 3
        // and step height 1. Width is max(2, 2.75) = 2.75 and the end padding is 1.375, so the
        // length is max(2.5, 5.75) = 5.75. Wheelbase is max(3.91, 3) = 3.91, and the turn radius
        // is max(3.1625, 3.3235) = 3.3235.
        double width = Math.max(boundingWidth, contactWidth + 0.25D);
        double endPadding = Math.max(0.5D, width * 0.5D); double length = Math.max(fallbackLength, contactLength + endPadding * 2.0D);
        VehicleTraversalProfile fallback = forKind(kind, width, length); double wheelbase = kind == Kind.WHEELED && contactLength > 0.0D ? Math.max(fallback.wheelbase(), contactLength) : fallback.wheelbase();
        double turnRadius = kind == Kind.WHEELED ? Math.max(fallback.turnRadius(), wheelbase * 0.85D) : fallback.turnRadius();
        // A ship, or a step height that is non-finite or not positive, keeps the kind defaults for
        // stepping.
        if (kind == Kind.SHIP || !Double.isFinite(nativeStepHeight) || nativeStepHeight <= 0.0D) return new VehicleTraversalProfile(fallback.kind(), fallback.width(), fallback.length(), wheelbase, fallback.groundClearance(), fallback.maxStepUp(), fallback.maxStepDown(), fallback.maxSlopeDegrees(), turnRadius);
        // The native step height becomes maxStepUp and can only raise maxStepDown; the constructor
        // still caps these at 3 and 4.
        return new VehicleTraversalProfile(fallback.kind(), fallback.width(), fallback.length(), wheelbase, fallback.groundClearance(), nativeStepHeight, Math.max(fallback.maxStepDown(), nativeStepHeight), fallback.maxSlopeDegrees(), turnRadius);
    }
    public static VehicleTraversalProfile forKind(Kind kind, double width, double length) {
        // A null kind is treated as WHEELED.
        Kind clean = kind == null ? Kind.WHEELED : kind;
        return switch (clean) {
            case WHEELED -> new VehicleTraversalProfile(clean, width, length, length * 0.68D, 0.45D, 1.1D, 1.25D, 34.0D, length * 0.55D);
            case TRACKED -> new VehicleTraversalProfile(clean, width, length, length * 0.72D, 0.55D, 1.5D, 1.75D, 42.0D, 0.8D);
            case SHIP -> new VehicleTraversalProfile(clean, width, length, length * 0.75D, 0.2D, 0.5D, 0.75D, 18.0D, length * 0.75D);
        };
    }
    public boolean acceptsHeightChange(double deltaY, double horizontalDistance) {
        if (!acceptsStepHeight(deltaY)) return false;
        // The horizontal floor of 0.1 keeps atan2 defined, so any rise over almost no distance
        // reads as nearly 90 degrees.
        double horizontal = Math.max(0.1D, horizontalDistance);
        // For example, a rise of 1 over 1 is 45 degrees, which fails both the wheeled 34 and the
        // tracked 42; a rise of 1 over 2 is about 26.6 degrees and passes.
        double slope = Math.toDegrees(Math.atan2(Math.abs(deltaY), horizontal));
        return slope <= maxSlopeDegrees + 1.0E-6D;
    }
    public boolean acceptsStepHeight(double deltaY) {
        // Rises are limited by maxStepUp and drops by maxStepDown, each with a 1e-6 tolerance.
        return deltaY <= maxStepUp + 1.0E-6D && -deltaY <= maxStepDown + 1.0E-6D;
    }
    private static double finite(double value, double minimum, double maximum, double fallback) {
        // A non-finite value takes the fallback, and the result is clamped as well, so even the
        // fallback is forced into [minimum, maximum].
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(minimum, Math.min(maximum, clean));
    }
}
