/*
 * Holds process-wide vehicle compatibility state: the latest ABI probe result and four per-hook
 * verification flags. recordProbe stores a new result and resets every flag to false, so the mark
 * methods must run after it or their values are lost. Fields are volatile so other threads see
 * each write, but status, detail and flags are written one at a time without locking, so a reader
 * can see a mix of old and new values.
 */
package net.lorvifen.warfare.vehicle.compat;

public final class VehicleMixinStatus {
    /**
     * Starts as NOT_INSTALLED until recordProbe runs.
     */
    private static volatile VehicleAbiProbe.Status compatibilityState = VehicleAbiProbe.Status.NOT_INSTALLED;
    private static volatile String compatibilityDetail = "compatibility probe has not run";
    private static volatile boolean groundEngineAbiVerified;
    private static volatile boolean helicopterEngineAbiVerified;
    private static volatile boolean fixedWingEngineAbiVerified;
    private static volatile boolean vehicleTickHookVerified;

    private VehicleMixinStatus() {}

    public static void recordProbe(VehicleAbiProbe.Result result) {
        compatibilityState = result.status();
        compatibilityDetail = result.detail();
        groundEngineAbiVerified = false;
        helicopterEngineAbiVerified = false;
        fixedWingEngineAbiVerified = false;
        vehicleTickHookVerified = false;
    }

    public static VehicleAbiProbe.Status compatibilityState() {
        return compatibilityState;
    }

    public static String compatibilityDetail() {
        return compatibilityDetail;
    }

    /**
     * True only for the SUPPORTED_0_8_9 status; any other state, including the initial
     * NOT_INSTALLED, yields false.
     */
    public static boolean latestAbiVerified() {
        return compatibilityState == VehicleAbiProbe.Status.SUPPORTED_0_8_9;
    }

    /** Alias of the ground engine status. */
    public static void markTrackedEngineAbiVerified(boolean verified) {
        groundEngineAbiVerified = verified;
    }

    /**
     * Reads the same field as groundEngineAbiVerified, so the two getters always agree.
     */
    public static boolean trackedEngineAbiVerified() {
        return groundEngineAbiVerified;
    }

    public static void markGroundEngineAbiVerified(boolean verified) {
        groundEngineAbiVerified = verified;
    }

    public static boolean groundEngineAbiVerified() {
        return groundEngineAbiVerified;
    }

    public static void markHelicopterEngineAbiVerified(boolean verified) {
        helicopterEngineAbiVerified = verified;
    }

    public static boolean helicopterEngineAbiVerified() {
        return helicopterEngineAbiVerified;
    }

    public static void markFixedWingEngineAbiVerified(boolean verified) {
        fixedWingEngineAbiVerified = verified;
    }

    public static boolean fixedWingEngineAbiVerified() {
        return fixedWingEngineAbiVerified;
    }

    /**
     * Independent of the engine flags, but likewise cleared to false by recordProbe.
     */
    public static void markVehicleTickHookVerified(boolean verified) {
        vehicleTickHookVerified = verified;
    }

    public static boolean vehicleTickHookVerified() {
        return vehicleTickHookVerified;
    }
}
