/*
 * Decides how a vehicle relates to another entity by combining two sources: a faction API keyed on
 * the faction id stored in each vehicle's AI state, and a direct actor-to-actor relation used when
 * a Lorvifen NPC is involved. Overloads taking a vehicle and its state try the direct relation
 * first and fall back to the stored faction id when it yields neither friendly nor hostile.
 * Overloads taking only a faction id go straight to DwFactionApi. Results from both APIs are
 * mapped onto SuperbVehicleTargetRelationPolicy.FactionRelation.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.combat.DwNpcRelationsApi;
import net.lorvifen.warfare.api.combat.FactionOption;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.server.MinecraftServer;

public final class SuperbVehicleFactionCatalog {
    private SuperbVehicleFactionCatalog() {}

    /**
     * options, canonicalId and resolve delegate to DwFactionApi without change.
     */
    public static List<FactionOption> options() {
        return DwFactionApi.options();
    }

    public static String canonicalId(String value) {
        return DwFactionApi.canonicalId(value);
    }

    public static FactionOption resolve(String value) {
        return DwFactionApi.resolve(value);
    }

    public static boolean isFriendly(String vehicleFactionId, class_1297 candidate) {
        return relation(vehicleFactionId, candidate) == SuperbVehicleTargetRelationPolicy.FactionRelation.FRIENDLY;
    }

    public static boolean isHostile(String vehicleFactionId, class_1297 candidate) {
        return relation(vehicleFactionId, candidate) == SuperbVehicleTargetRelationPolicy.FactionRelation.HOSTILE;
    }

    public static boolean isSameFaction(String vehicleFactionId, class_1297 candidate) {
        // Vehicles are compared by their stored faction ids and NPCs by membership; players and
        // any other entity never count as same faction, and everything is false while the API is
        // unavailable.
        if (!DwFactionApi.available() || candidate == null) return false;
        if (candidate instanceof VehicleEntity other) {
            return DwFactionApi.sameFactionIds(
                    vehicleFactionId,
                    SuperbVehicleAiStorage.get(other).factionId);
        }
        return candidate instanceof class_1309 living
                && DwNpcActorApi.isNpc(living)
                && DwFactionApi.isNpcInFaction(living, vehicleFactionId);
    }

    public static SuperbVehicleTargetRelationPolicy.FactionRelation relation(
            String vehicleFactionId,
            class_1297 candidate) {
        // With the API unavailable or no candidate, the relation is UNSPECIFIED rather than
        // guessed.
        if (!DwFactionApi.available() || candidate == null) {
            return SuperbVehicleTargetRelationPolicy.FactionRelation.UNSPECIFIED;
        }
        DwFactionApi.Relation result;
        // Candidates are tried as vehicle, then NPC, then player; any API result other than
        // FRIENDLY or HOSTILE maps to UNSPECIFIED.
        if (candidate instanceof VehicleEntity other) {
            result = DwFactionApi.relationFactions(
                    vehicleFactionId,
                    SuperbVehicleAiStorage.get(other).factionId);
        } else if (candidate instanceof class_1309 living && DwNpcActorApi.isNpc(living)) {
            result = DwFactionApi.relationNpc(vehicleFactionId, living);
        } else if (candidate instanceof class_1657 player) {
            result = DwFactionApi.relationPlayer(vehicleFactionId, player);
        } else {
            result = DwFactionApi.Relation.UNSPECIFIED;
        }
        return switch (result) {
            case FRIENDLY -> SuperbVehicleTargetRelationPolicy.FactionRelation.FRIENDLY;
            case HOSTILE -> SuperbVehicleTargetRelationPolicy.FactionRelation.HOSTILE;
            default -> SuperbVehicleTargetRelationPolicy.FactionRelation.UNSPECIFIED;
        };
    }

    /**
     * Lorvifen NPCs are handled before the availability check, so they get their group id and its
     * "dnpc:" form even without the faction API. For example, group "raiders" with no mapped ids
     * gives {"raiders", "dnpc:raiders"}.
     */
    public static Set<String> factionIds(class_1297 candidate) {
        if (candidate instanceof class_1309 living && DwNpcActorApi.isLorvifenNpc(living)) {
            String groupId = DwNpcRelationsApi.groupId(living);
            Set<String> mapped = DwFactionApi.npcFactionIds(living);
            // A blank group id leaves only the API-mapped ids.
            if (groupId == null || groupId.isBlank()) return mapped;
            if (mapped.isEmpty()) return Set.of(groupId, "dnpc:" + groupId);
            // The LinkedHashSet drops duplicates when the mapped ids already include the group id,
            // and Set.copyOf returns an unmodifiable result.
            Set<String> result = new LinkedHashSet<>(mapped);
            result.add(groupId);
            result.add("dnpc:" + groupId);
            return Set.copyOf(result);
        }
        if (!DwFactionApi.available() || candidate == null) return Set.of();
        if (candidate instanceof VehicleEntity vehicle) {
            return DwFactionApi.factionIds(SuperbVehicleAiStorage.get(vehicle).factionId);
        }
        return candidate instanceof class_1309 living && DwNpcActorApi.isNpc(living)
                ? DwFactionApi.npcFactionIds(living)
                : Set.of();
    }

    public static boolean isNpcHostileToVehicle(class_1309 npc, String vehicleFactionId) {
        return DwFactionApi.isNpcHostileToVehicle(npc, vehicleFactionId);
    }

    public static boolean hasDnpcCrew(VehicleEntity vehicle) {
        // True only when the vehicle's method_31483 entity is a living Lorvifen NPC.
        return vehicle.method_31483() instanceof class_1309 crew
                && DwNpcActorApi.isLorvifenNpc(crew);
    }

    /**
     * Direct relation between actors, used only when one side is a Lorvifen NPC. The crew is a living
     * method_31483 passenger other than the target. With no crew, the online owner stands in. The
     * Lorvifen NPC is passed first. Returns UNAVAILABLE when any piece is missing.
     */
    private static DwNpcRelationsApi.Relation nativeRelation(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 candidate) {
        if (vehicle == null || state == null || !(candidate instanceof class_1309 target)) {
            return DwNpcRelationsApi.Relation.UNAVAILABLE;
        }
        // The target is excluded as crew so a target riding as method_31483 is not compared with
        // itself.
        class_1309 crew = vehicle.method_31483() instanceof class_1309 passenger
                && passenger != target ? passenger : null;
        if (!DwNpcActorApi.isLorvifenNpc(crew) && !DwNpcActorApi.isLorvifenNpc(target)) {
            return DwNpcRelationsApi.Relation.UNAVAILABLE;
        }
        // Without a crew member, fall back to the vehicle's online owner.
        if (crew == null && state.ownerUuid != null) {
            MinecraftServer server = vehicle.method_5682();
            if (server != null) {
                crew = server.method_3760().method_14602(state.ownerUuid);
            }
        }
        if (crew == null) {
            return DwNpcRelationsApi.Relation.UNAVAILABLE;
        }
        // If the crew is not a Lorvifen NPC, the check above guarantees the target is one, so the
        // Lorvifen side always goes first.
        return DwNpcActorApi.isLorvifenNpc(crew)
                ? DwNpcRelationsApi.relation(crew, target)
                : DwNpcRelationsApi.relation(target, crew);
    }

    public static SuperbVehicleTargetRelationPolicy.FactionRelation relation(
            VehicleEntity vehicle,
            SuperbVehicleAiState state,
            class_1297 candidate) {
        // For example, an UNAVAILABLE direct relation falls back to the faction-id relation for
        // state.factionId.
        return switch (nativeRelation(vehicle, state, candidate)) {
            case FRIENDLY -> SuperbVehicleTargetRelationPolicy.FactionRelation.FRIENDLY;
            case HOSTILE -> SuperbVehicleTargetRelationPolicy.FactionRelation.HOSTILE;
            default -> relation(state.factionId, candidate);
        };
    }

    public static boolean isFriendly(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        return relation(vehicle, state, candidate)
                == SuperbVehicleTargetRelationPolicy.FactionRelation.FRIENDLY;
    }

    public static boolean isHostile(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        return relation(vehicle, state, candidate)
                == SuperbVehicleTargetRelationPolicy.FactionRelation.HOSTILE;
    }

    public static boolean isSameFaction(VehicleEntity vehicle, SuperbVehicleAiState state, class_1297 candidate) {
        // Counts as same faction when the direct relation is FRIENDLY or the stored faction id
        // matches.
        return nativeRelation(vehicle, state, candidate) == DwNpcRelationsApi.Relation.FRIENDLY
                || isSameFaction(state.factionId, candidate);
    }

    public static boolean isNpcHostileToVehicle(class_1309 npc, VehicleEntity vehicle, SuperbVehicleAiState state) {
        DwNpcRelationsApi.Relation native_ = nativeRelation(vehicle, state, npc);
        // && binds tighter than ||: hostile when the direct relation is HOSTILE, or when it is
        // UNAVAILABLE and the faction API finds the NPC hostile; a direct FRIENDLY or any other
        // value returns false without consulting the faction id.
        return native_ == DwNpcRelationsApi.Relation.HOSTILE
                || native_ == DwNpcRelationsApi.Relation.UNAVAILABLE
                && isNpcHostileToVehicle(npc, state.factionId);
    }
}
