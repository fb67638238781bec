/*
 * Describes how a vehicle weapon uses ammunition: a mode stored as an enum constant name plus
 * magazine size, reserve rounds and reload time, each clamped into a fixed range. Defaults are
 * infinite mode with magazine 0, 256 reserve rounds and 60 reload ticks.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleAmmoPolicy(String mode, int magazineCapacity, int reserveRounds, int reloadTicks) {
    public static final int NATIVE_MAGAZINE = 0;
    public static final int DEFAULT_RESERVE_ROUNDS = 256;
    public static final int DEFAULT_RELOAD_TICKS = 60;
    public SuperbVehicleAmmoPolicy {
        // Parsing and then taking name() stores any input in the enum's canonical spelling, so
        // parsedMode and infinite read back the same constant.
        mode = SuperbVehicleAmmoMode.parse(mode).name();
        magazineCapacity = clamp(magazineCapacity, 0, 4096);
        reserveRounds = clamp(reserveRounds, 0, 999999);
        // Reload has a floor of 1 tick, so 0 or negative becomes 1. Magazine capacity may be 0,
        // which equals NATIVE_MAGAZINE.
        reloadTicks = clamp(reloadTicks, 1, 1200);
    }
    public static SuperbVehicleAmmoPolicy defaults() { return new SuperbVehicleAmmoPolicy(SuperbVehicleAmmoMode.INFINITE.name(), NATIVE_MAGAZINE, DEFAULT_RESERVE_ROUNDS, DEFAULT_RELOAD_TICKS); }
    public SuperbVehicleAmmoMode parsedMode() { return SuperbVehicleAmmoMode.parse(mode); }
    public boolean infinite() { return parsedMode() == SuperbVehicleAmmoMode.INFINITE; }
    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
}
