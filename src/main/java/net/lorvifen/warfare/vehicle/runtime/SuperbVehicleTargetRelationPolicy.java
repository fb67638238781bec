/*
 * Static checks over precomputed booleans decide whether a target is a protected friendly and
 * whether a vehicle and an NPC are mutually hostile, with no shared state.
 */
package net.lorvifen.warfare.vehicle.runtime;

/** Pure acquisition-time policy for friendly protection and reciprocal hostility. */
public final class SuperbVehicleTargetRelationPolicy
{
    public enum FactionRelation
    {
        HOSTILE,
        FRIENDLY,
        UNSPECIFIED
    }

    private SuperbVehicleTargetRelationPolicy() {}

    static boolean isProtectedFriendly(FactionRelation factionRelation,
            boolean ownerMatch, boolean sameScoreboardTeam, boolean legacyFactionTagMatch)
    {
        // An explicit HOSTILE or FRIENDLY relation overrides the owner, team and tag matches,
        // which decide only for UNSPECIFIED or null.
        if (factionRelation == FactionRelation.HOSTILE)
        {
            return false;
        }
        if (factionRelation == FactionRelation.FRIENDLY)
        {
            return true;
        }
        return ownerMatch || sameScoreboardTeam || legacyFactionTagMatch;
    }

    static boolean isReciprocalCombatHostile(boolean sameFaction,
            boolean vehicleHostileToNpc, boolean npcHostileToVehicle)
    {
        return !sameFaction && (vehicleHostileToNpc || npcHostileToVehicle);
    }
}
