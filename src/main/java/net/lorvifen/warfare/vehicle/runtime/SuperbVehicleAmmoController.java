/*
 * Runs a per-tick ammunition cycle for AI-driven vehicles. When a weapon's magazine is empty,
 * maintain withdraws up to one magazine of rounds from the stored reserve and holds them in the
 * weapon's ammo state. Once the reload deadline passes, it writes those rounds into the gun data.
 * cancelReload returns held rounds to the reserve when a weapon is disallowed, already has rounds,
 * or suspend runs, so rounds move between reserve and magazine without being lost or counted
 * twice. Weapons with virtual ammo keep their count in virtualAmmo mirrored into backupAmmoCount,
 * while other weapons use ammo. The AI state is saved only when something changed.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Map;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;

/** Owns Superb Warfare's synchronized magazine state and the configured ammunition reserve. */
public final class SuperbVehicleAmmoController {

    private SuperbVehicleAmmoController() {}

    /**
     * Nothing advances while the AI is off, disabled, not runnable, suspended for a passenger, or
     * the vehicle is a wreck, so reload deadlines simply wait until maintenance resumes.
     */
    public static void maintain(VehicleEntity vehicle, SuperbVehicleAiState state, long gameTick) {
        if (vehicle == null || state == null || !state.runnable() || !state.enabled
                || state.mode == SuperbVehicleAiMode.OFF || state.suspendedForPassenger || vehicle.isWreck()) {
            return;
        }
        Map<String, GunData> weapons = vehicle.getGunDataMap();
        if (weapons == null || weapons.isEmpty()) {
            return;
        }
        boolean dirty = false;
        SuperbVehicleWeaponRuleLookup weaponRuleLookup = state.weaponRuleLookup();
        SuperbVehicleAmmoPolicyResolver.Lookup ammoPolicies = state.ammoPolicyLookup();
        for (var entry : weapons.entrySet()) {
            String weaponName = entry.getKey();
            GunData weapon = entry.getValue();
            if (weaponName == null || weaponName.isBlank() || weapon == null || weapon.meleeOnly()) continue;
            SuperbVehicleAmmoPolicy policy = ammoPolicies.forWeapon(weaponName);
            SuperbVehicleWeaponAmmoState ammoState = state.weaponAmmoState(weaponName);
            // Aligns the native count before the loaded count is read below, for every weapon,
            // including ones that are about to be skipped as disallowed.
            synchronizeNativeAvailableRounds(weapon);
            // A weapon that is no longer allowed has any pending reload refunded rather than
            // finished.
            if (!allowed(state, weaponName, weaponRuleLookup)) {
                dirty |= cancelReload(state, weaponName, policy, ammoState);
                continue;
            }
            int loaded = loadedRounds(weapon);
            if (ammoState.reloading()) {
                // Shortens a deadline that is further away than the current policy allows. For
                // example, a deadline of 200 at tick 100 with reloadTicks 40 becomes 140.
                if (gameTick < ammoState.reloadEndTick && ammoState.reloadEndTick - gameTick > policy.reloadTicks()) {
                    ammoState.reloadEndTick = gameTick + policy.reloadTicks();
                    dirty = true;
                }
                // Rounds that appear during a reload mean the magazine was filled another way, so
                // the held rounds go back to the reserve instead of being added on top.
                if (loaded > 0) {
                    dirty |= cancelReload(state, weaponName, policy, ammoState);
                } else if (gameTick >= ammoState.reloadEndTick) {
                    // Writes the rounds reserved when the reload began, not a fresh capacity, so a
                    // partial magazine taken from a low reserve stays partial.
                    int finalRounds = Math.max(0, ammoState.reservedRounds);
                    vehicle.modifyGunData(weaponName, current -> {
                        if (current != null && !current.meleeOnly()) completeReload(current, finalRounds);
                    });
                    // Clearing ends the reload so the next tick does not write the rounds again.
                    ammoState.clear();
                    dirty = true;
                }
                continue;
            }
            // A weapon with rounds loaded only needs its bolt cycled; no reserve is touched.
            if (loaded > 0) {
                startBoltIfRequired(weapon);
                continue;
            }
            // Infinite policies load the full capacity without a withdrawal. Otherwise, with
            // capacity 30 and reserve 12, 12 rounds are held and the reserve drops to 0; the next
            // empty magazine then finds 0 and starts no reload.
            int capacity = magazineCapacity(weapon, policy);
            int reservedLoad = capacity;
            if (!policy.infinite()) {
                int reserve = state.ammoReserve(weaponName, policy);
                reservedLoad = Math.min(capacity, reserve);
                if (reservedLoad > 0) state.setAmmoReserve(weaponName, reserve - reservedLoad);
            }
            // A zero capacity or an exhausted reserve leaves the weapon empty with no reload
            // started.
            if (reservedLoad <= 0) continue;
            ammoState.begin(gameTick + policy.reloadTicks(), reservedLoad);
            dirty = true;
        }
        // The state is saved once per call, after all weapons are processed.
        if (dirty) SuperbVehicleAiStorage.save(vehicle, state);
    }

    /** Cancels pending reloads and returns their reserved rounds to the reserve. */
    public static void suspend(VehicleEntity vehicle, SuperbVehicleAiState state) {
        // Refunds every pending reload using each weapon's stored policy, for example when the
        // controller stops driving the vehicle.
        if (vehicle == null || state == null || state.weaponAmmoStates.isEmpty()) return;
        boolean dirty = false;
        for (var entry : state.weaponAmmoStates.entrySet()) {
            dirty |= cancelReload(state, entry.getKey(), state.ammoPolicy(entry.getKey()), entry.getValue());
        }
        if (dirty) SuperbVehicleAiStorage.save(vehicle, state);
    }

    /**
     * Air-support vehicles are managed regardless of their AI state. Any other vehicle needs a
     * runnable, enabled, non-OFF state that is not suspended for a passenger, plus an autonomous
     * controller from the crew policy.
     */
    public static boolean manages(VehicleEntity vehicle) {
        if (!VehicleServerSettings.enabled()) return false;
        if (vehicle == null || vehicle.method_37908().field_9236) return false;
        if (AirSupportRuntime.owns(vehicle)) return true;
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        return state.runnable() && state.enabled && state.mode != SuperbVehicleAiMode.OFF
                && !state.suspendedForPassenger
                && SuperbVehicleCrewPolicy.hasAutonomousController(vehicle);
    }

    /** Describes why a weapon cannot fire right now, or returns null when rounds are loaded. */
    static String gateStatus(SuperbVehicleAiState state, String weaponName, GunData weapon, long gameTick) {
        if (state == null || weaponName == null || weapon == null) return null;
        SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoStates.get(weaponName);
        if (ammo != null && ammo.reloading()) {
            // Clamped at 0 because a deadline can pass before maintain completes the reload.
            long remaining = Math.max(0L, ammo.reloadEndTick - gameTick);
            return "DW_RELOADING remainingTicks=" + remaining;
        }
        if (loadedRounds(weapon) > 0) return null;
        SuperbVehicleAmmoPolicy policy = state.ammoPolicy(weaponName);
        // An empty magazine reports a pending reload while an infinite policy or a positive
        // reserve can refill it, and no ammo otherwise.
        return policy.infinite() || state.ammoReserve(weaponName, policy) > 0 ? "DW_RELOAD_PENDING" : "DW_NO_AMMO";
    }

    /** Syncs the native round count and asks Superb Warfare whether the weapon can fire. */
    static boolean canEngageNow(VehicleEntity vehicle, SuperbVehicleAiState state, String weaponName, GunData weapon) {
        if (vehicle == null || state == null || weapon == null) return false;
        SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoStates.get(weaponName);
        // Our own reload state and loaded count are checked before the native check, so a weapon
        // mid-reload never fires.
        if ((ammo != null && ammo.reloading()) || loadedRounds(weapon) <= 0) return false;
        try {
            synchronizeNativeAvailableRounds(weapon);
            return weapon.canShoot(vehicle.getAmmoSupplier());
        } catch (Throwable ignored) {
            // Any failure inside the native check is treated as unable to fire.
            return false;
        }
    }

    /** True while rounds are loaded, a reload is running, or reserve ammunition remains. */
    static boolean hasAmmunitionPotential(SuperbVehicleAiState state, String weaponName, GunData weapon) {
        if (state == null || weapon == null) return false;
        if (loadedRounds(weapon) > 0) return true;
        SuperbVehicleWeaponAmmoState ammo = state.weaponAmmoStates.get(weaponName);
        if (ammo != null && ammo.reloading()) return true;
        SuperbVehicleAmmoPolicy policy = state.ammoPolicy(weaponName);
        return policy.infinite() || state.ammoReserve(weaponName, policy) > 0;
    }

    /**
     * Feeds the policy override, the native MAGAZINE value, the virtual load amount, cost per
     * shot, RPM and whether the weapon explodes into the storage policy. Each failed read falls
     * back to 0, or 1 for cost per shot.
     */
    static int magazineCapacity(GunData weapon, SuperbVehicleAmmoPolicy policy) {
        int staffOverride = policy == null ? 0 : policy.magazineCapacity();
        int nativeCapacity = 0;
        try {
            Number value = weapon.get(GunProp.MAGAZINE);
            if (value != null) nativeCapacity = value.intValue();
        } catch (Throwable ignored) {}
        int virtualLoadAmount = 0;
        if (usesVirtualAmmo(weapon)) {
            try { virtualLoadAmount = weapon.selectedAmmoConsumer().getLoadAmount(); } catch (Throwable ignored) {}
        }
        return SuperbVehicleAmmoStoragePolicy.capacity(staffOverride, nativeCapacity, virtualLoadAmount,
                number(weapon, GunProp.AMMO_COST_PER_SHOOT, 1), number(weapon, GunProp.RPM, 0),
                decimal(weapon, GunProp.EXPLOSION_RADIUS, 0.0D) > 0.0D);
    }

    static int loadedRounds(GunData weapon) {
        if (weapon == null) return 0;
        return SuperbVehicleAmmoStoragePolicy.loadedRounds(usesVirtualAmmo(weapon), weapon.ammo.get(), weapon.virtualAmmo.get());
    }

    /**
     * Negative counts become 0. Only the field matching the weapon's ammo mode holds rounds and
     * the other is zeroed, so loadedRounds reads one consistent value.
     */
    private static void setLoadedRounds(GunData weapon, int rounds) {
        int value = Math.max(0, rounds);
        if (usesVirtualAmmo(weapon)) {
            weapon.ammo.set(0);
            weapon.virtualAmmo.set(value);
            weapon.backupAmmoCount.set(value);
        } else {
            weapon.ammo.set(value);
            weapon.virtualAmmo.set(0);
        }
    }

    /**
     * Only virtual-ammo weapons are synced. backupAmmoCount follows virtualAmmo, with negatives
     * clamped to 0, and is written only when it differs.
     */
    static void synchronizeNativeAvailableRounds(GunData weapon) {
        if (weapon == null || !usesVirtualAmmo(weapon)) return;
        int loaded = Math.max(0, weapon.virtualAmmo.get());
        if (weapon.backupAmmoCount.get() != loaded) weapon.backupAmmoCount.set(loaded);
    }

    /**
     * Fills the magazine immediately, with no reserve withdrawal and no reload delay.
     */
    static void loadInitialMagazine(GunData weapon, SuperbVehicleAmmoPolicy policy) {
        completeReload(weapon, magazineCapacity(weapon, policy));
    }

    /**
     * After the rounds are set, the empty flag, bullet chain, fire index and bolt state are reset
     * so the weapon can fire at once. A failure in these resets leaves the round count in place.
     */
    private static void completeReload(GunData weapon, int rounds) {
        setLoadedRounds(weapon, rounds);
        try {
            weapon.isEmpty.set(false);
            weapon.hideBulletChain.set(false);
            weapon.fireIndex.reset();
            weapon.bolt.needed.set(false);
            weapon.bolt.actionTimer.reset();
        } catch (Throwable ignored) {}
    }

    private static void startBoltIfRequired(GunData weapon) {
        try { if (weapon.shouldStartBolt()) weapon.startBolt(); } catch (Throwable ignored) {}
    }

    /**
     * A property that is not a Number, or whose read fails, yields the fallback.
     */
    private static int number(GunData weapon, GunProp<?, ?> property, int fallback) {
        try {
            Object value = weapon.get(property);
            return value instanceof Number number ? number.intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static double decimal(GunData weapon, GunProp<?, ?> property, double fallback) {
        try {
            Object value = weapon.get(property);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** A failing accessor is treated as no virtual ammo. */
    private static boolean usesVirtualAmmo(GunData weapon) {
        if (weapon == null) return false;
        try { return weapon.useBackpackAmmo(); } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns true only when a reload was pending. Rounds are refunded only under a non-null,
     * finite policy, since infinite loads never came from the reserve.
     */
    private static boolean cancelReload(
            SuperbVehicleAiState state,
            String weaponName,
            SuperbVehicleAmmoPolicy policy,
            SuperbVehicleWeaponAmmoState ammoState) {
        if (ammoState == null || !ammoState.reloading()) return false;
        if (policy != null && !policy.infinite()) {
            int reserve = state.ammoReserve(weaponName, policy);
            state.setAmmoReserve(weaponName, reserve + ammoState.reservedRounds);
        }
        ammoState.clear();
        return true;
    }

    /**
     * When weapon rules exist they decide alone: a weapon without a rule, or with a disabled one,
     * is blocked. Without rules, an empty allow list permits every weapon.
     */
    private static boolean allowed(SuperbVehicleAiState state, String weaponName, SuperbVehicleWeaponRuleLookup rules) {
        if (!state.weaponRules.isEmpty()) {
            SuperbVehicleWeaponRule rule = rules.find(weaponName);
            return rule != null && rule.enabled();
        }
        return state.allowedWeapons.isEmpty() || state.allowedWeapons.contains(weaponName);
    }
}
