package net.lorvifen.warfare.vehicle.runtime;

/**
 * When target selectors are configured they decide target acquisition;
 * legacy hostility only counts when no selectors are configured.
 */
public final class SuperbVehicleTargetSelectionPolicy
{
    private SuperbVehicleTargetSelectionPolicy() {}

    public static boolean allowsCandidate(boolean selectorsConfigured,
            boolean selectorMatches, boolean factionHostile,
            boolean sameFactionTaggedTarget, boolean legacyHostile)
    {
        // With selectors configured, legacyHostile is ignored. Faction hostility and same-faction
        // tagged targets are still admitted.
        if (selectorsConfigured)
        {
            return selectorMatches || factionHostile
                    || sameFactionTaggedTarget;
        }
        return legacyHostile || factionHostile;
    }
}
