/*
 * Indexes a vehicle's rule list by weapon key and keeps the exact list it was built from. Callers
 * can check with matches whether a cached lookup still fits the current list before reusing it,
 * and use find to fetch a rule by name. Empty lists share the EMPTY instance, and a single rule
 * uses Map.of.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponRule;

/**
 * Immutable by-identity snapshot used to make repeated server ticks allocation
 * light after a vehicle's rule list is stable.
 */
final class SuperbVehicleWeaponRuleLookup {

    private final Map<String, SuperbVehicleWeaponRule> rules;
    private final SuperbVehicleWeaponRule[] source;

    private SuperbVehicleWeaponRuleLookup(Map<String, SuperbVehicleWeaponRule> rules,
                                          SuperbVehicleWeaponRule[] source) {
        this.rules = rules;
        this.source = source;
    }

    static SuperbVehicleWeaponRuleLookup of(List<SuperbVehicleWeaponRule> values) {
        if (values.isEmpty()) {
            return EMPTY;
        }
        if (values.size() == 1) {
            SuperbVehicleWeaponRule rule = values.get(0);
            return new SuperbVehicleWeaponRuleLookup(
                    Map.of(rule.weaponKey(), rule),
                    new SuperbVehicleWeaponRule[] {rule});
        }

        Map<String, SuperbVehicleWeaponRule> indexed = new LinkedHashMap<>();
        for (SuperbVehicleWeaponRule rule : values) {
            // putIfAbsent keeps the first rule for a repeated key, so find returns the earliest
            // one; source still keeps every rule, duplicates included, for matches.
            indexed.putIfAbsent(rule.weaponKey(), rule);
        }
        return new SuperbVehicleWeaponRuleLookup(
                indexed,
                values.toArray(SuperbVehicleWeaponRule[]::new));
    }

    /**
     * Requires the exact same rule objects in the same order. That is stricter
     * than an equals check.
     */
    boolean matches(List<SuperbVehicleWeaponRule> values) {
        // The size is checked first so the index loop stays within values.
        if (values.size() != source.length) {
            return false;
        }
        for (int i = 0; i < source.length; i++) {
            if (values.get(i) != source[i]) {
                return false;
            }
        }
        return true;
    }

    SuperbVehicleWeaponRule find(String name) {
        // A null name returns early because get(null) on a Map.of map throws.
        return name == null ? null : rules.get(name);
    }

    private static final SuperbVehicleWeaponRuleLookup EMPTY =
            new SuperbVehicleWeaponRuleLookup(Map.of(), new SuperbVehicleWeaponRule[0]);
}
