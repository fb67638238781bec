package net.lorvifen.warfare.vehicle.runtime;

/**
 * Ammunition-storage rules shared by magazine and internally fed SuperbWarfare vehicle weapons.
 * The native {@code ammo} field is treated as the loaded magazine for magazine weapons, while
 * {@code virtualAmmo} is the loaded stock for internally fed weapons.
 */
final class SuperbVehicleAmmoStoragePolicy {
    private SuperbVehicleAmmoStoragePolicy() {}

    /**
     * Negative stored counts read as 0.
     */
    static int loadedRounds(boolean internalFed, int nativeMagazine, int virtualLoaded) {
        return Math.max(0, internalFed ? virtualLoaded : nativeMagazine);
    }

    static int capacity(int configuredOverride, int nativeMagazine, int virtualLoadAmount) {
        return capacity(configuredOverride, nativeMagazine, virtualLoadAmount, 1, 0, false);
    }

    /**
     * Precedence: a positive configured override, then a positive native magazine, then an
     * inferred size.
     */
    static int capacity(int configuredOverride, int nativeMagazine, int virtualLoadAmount,
            int ammoCostPerShot, int rpm, boolean explosive) {
        if (configuredOverride > 0) {
            return clamp(configuredOverride);
        }
        if (nativeMagazine > 0) {
            return clamp(nativeMagazine);
        }
        // The inferred size is at least 1, the load amount, and one shot's cost.
        int inferred = Math.max(Math.max(1, virtualLoadAmount), Math.max(1, ammoCostPerShot));
        if (!explosive && rpm >= RAPID_FIRE_THRESHOLD_RPM) {
            // Gives rapid-fire weapons 40 ticks of fire. For example, 600 rpm × 40 / 1200 = 20
            // shots, and at a cost of 2 that makes 40 rounds.
            int rapidBufferRounds = Math.max(1,
                    (int) Math.ceil(rpm * VIRTUAL_FEED_BUFFER_TICKS / 1200.0D));
            inferred = Math.max(inferred, rapidBufferRounds * Math.max(1, ammoCostPerShot));
        }
        return clamp(inferred);
    }

    private static final int RAPID_FIRE_THRESHOLD_RPM = 300;
    private static final int VIRTUAL_FEED_BUFFER_TICKS = 40;

    private static int clamp(int value) {
        // Keeps capacity within 1..4096, so it is never 0.
        return Math.max(1, Math.min(4096, value));
    }
}
