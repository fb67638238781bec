/*
 * Pairs a weapon key, trimmed and cut to 128 characters, with an ammo policy; a null policy is
 * replaced by the default one.
 */
package net.lorvifen.warfare.vehicle.model;

public record SuperbVehicleWeaponAmmoPolicy(String weaponKey,
                                            SuperbVehicleAmmoPolicy policy) {
    public SuperbVehicleWeaponAmmoPolicy {
        String clean = weaponKey == null ? "" : weaponKey.trim();
        weaponKey = clean.length() <= 128 ? clean : clean.substring(0, 128);
        policy = policy == null ? SuperbVehicleAmmoPolicy.defaults() : policy;
    }
}
