/*
 * Chooses each weapon's ammunition policy. When the scope parses as GLOBAL, or no per-weapon list
 * is given, weapons get the global policy, or defaults() when that is null. Otherwise an entry
 * whose weapon key matches the name takes over. lookup builds a map for repeated queries, while
 * resolve scans the list for a single query. Snapshot keeps a Lookup together with the inputs it
 * was built from, so matches can tell whether a rebuild is needed.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAmmoPolicyScope;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponAmmoPolicy;

/** Resolves per-weapon ammunition policy with a global fallback. */
final class SuperbVehicleAmmoPolicyResolver {
    private SuperbVehicleAmmoPolicyResolver() {}

    /** Indexed active ammunition policies with reference-based change detection. */
    static final class Snapshot {
        private final String scope;
        private final SuperbVehicleAmmoPolicy global;
        private final SuperbVehicleWeaponAmmoPolicy[] source;
        final Lookup lookup;

        Snapshot(
                String scope,
                SuperbVehicleAmmoPolicy global,
                List<SuperbVehicleWeaponAmmoPolicy> values) {
            this.scope = scope;
            this.global = global;
            // Under GLOBAL scope the list cannot affect the result, so no copy is kept and matches
            // skips comparing it.
            this.source = SuperbVehicleAmmoPolicyScope.parse(scope) == SuperbVehicleAmmoPolicyScope.GLOBAL
                    ? null : values == null
                    ? new SuperbVehicleWeaponAmmoPolicy[0]
                    : values.toArray(SuperbVehicleWeaponAmmoPolicy[]::new);
            this.lookup = SuperbVehicleAmmoPolicyResolver.lookup(scope, global, values);
        }

        /** Compares the policies by reference. */
        boolean matches(
                String scope,
                SuperbVehicleAmmoPolicy global,
                List<SuperbVehicleWeaponAmmoPolicy> values) {
            // Identity comparison means an equal but newly created global policy or list element
            // still counts as a change and forces a rebuild.
            if (!Objects.equals(this.scope, scope) || this.global != global) return false;
            if (source == null) return true;
            int size = values == null ? 0 : values.size();
            if (source.length != size) return false;
            // Elements are compared by position, so reordering the same policies also counts as a
            // change.
            for (int i = 0; i < size; i++) if (source[i] != values.get(i)) return false;
            return true;
        }
    }

    /** Builds a lookup indexing per-weapon policies; the first entry for a weapon key wins. */
    static Lookup lookup(
            String scope,
            SuperbVehicleAmmoPolicy globalPolicy,
            List<SuperbVehicleWeaponAmmoPolicy> perWeapon) {
        SuperbVehicleAmmoPolicy fallback = globalPolicy == null
                ? SuperbVehicleAmmoPolicy.defaults() : globalPolicy;
        if (SuperbVehicleAmmoPolicyScope.parse(scope) == SuperbVehicleAmmoPolicyScope.GLOBAL
                || perWeapon == null || perWeapon.isEmpty()) {
            return new Lookup(fallback, Map.of());
        }
        // putIfAbsent keeps the first entry per key. With two entries for "cannon", the earlier
        // one wins, matching the first-match scan in resolve.
        Map<String, SuperbVehicleAmmoPolicy> indexed = new LinkedHashMap<>();
        for (SuperbVehicleWeaponAmmoPolicy value : perWeapon) {
            if (value != null) indexed.putIfAbsent(value.weaponKey(), value.policy());
        }
        return new Lookup(fallback, indexed);
    }

    record Lookup(
            SuperbVehicleAmmoPolicy fallback,
            Map<String, SuperbVehicleAmmoPolicy> overrides) {
        SuperbVehicleAmmoPolicy forWeapon(String name) {
            // A null name or an empty override map goes straight to the fallback.
            return overrides.isEmpty() || name == null ? fallback
                    : overrides.getOrDefault(name, fallback);
        }
    }

    static SuperbVehicleAmmoPolicy resolve(
            String scope,
            SuperbVehicleAmmoPolicy globalPolicy,
            List<SuperbVehicleWeaponAmmoPolicy> perWeapon,
            String weaponKey) {
        SuperbVehicleAmmoPolicy fallback = globalPolicy == null ? SuperbVehicleAmmoPolicy.defaults() : globalPolicy;
        // An empty list or a weapon key with no matching entry also ends at the fallback.
        if (SuperbVehicleAmmoPolicyScope.parse(scope) == SuperbVehicleAmmoPolicyScope.GLOBAL
                || perWeapon == null) return fallback;
        for (SuperbVehicleWeaponAmmoPolicy value : perWeapon) {
            if (value != null && value.weaponKey().equals(weaponKey)) return value.policy();
        }
        return fallback;
    }
}
