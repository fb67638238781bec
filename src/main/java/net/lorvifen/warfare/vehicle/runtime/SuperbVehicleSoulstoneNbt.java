/*
 * Cleans and refills the entity tag that a vehicle soul stone stores. sanitizeCapturedEntity
 * removes root-level runtime keys and clears the vehicle AI's owner, home, destination and patrol
 * data. prepareDeployment then writes the owner, home dimension and home position for the release
 * spot. Both reach the AI data only when it is a compound under ForgeData at VEHICLE_AI_KEY;
 * without it, only the root keys change. Each vector is stored as four flat keys: a prefix+Present
 * flag plus prefix+X, Y and Z doubles.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.List;

import net.minecraft.class_2487;

final class SuperbVehicleSoulstoneNbt {
    /**
     * NBT type id for a compound, passed to the typed presence checks so a key holding another tag
     * type counts as absent.
     */
    private static final int COMPOUND_TAG = 10;
    /**
     * Upper bound on the patrol entries removePatrol deletes.
     */
    private static final int MAX_PATROL_POINTS = 64;
    private static final String FORGE_DATA = "ForgeData";
    private static final String VEHICLE_AI_KEY = "lorvifen_warfare:superb_vehicle_ai";

    /**
     * Removed from the root of every captured tag, whether or not each key is present.
     */
    private static final List<String> ROOT_RUNTIME_KEYS = List.of(
        "UUID",
        "UUIDMost",
        "UUIDLeast",
        "Pos",
        "Motion",
        "Rotation",
        "Passengers",
        "Riding",
        "Leash",
        "PortalCooldown",
        "FallDistance",
        "Fire",
        "Air",
        "OnGround",
        "HurtTime",
        "DeathTime",
        "LastAttacker",
        "LastDriver"
    );

    private SuperbVehicleSoulstoneNbt() {
    }

    static void sanitizeCapturedEntity(class_2487 entityTag) {
        if (entityTag == null) {
            return;
        }
        for (String key : ROOT_RUNTIME_KEYS) {
            entityTag.method_10551(key);
        }
        class_2487 ai = vehicleAi(entityTag);
        if (ai == null) {
            return;
        }
        // Owner is kept as an empty string rather than removed, while the other AI fields are
        // deleted.
        ai.method_10582("Owner", "");
        ai.method_10551("HomeDimension");
        removeVector(ai, "Home");
        removeVector(ai, "Destination");
        removePatrol(ai);
    }

    /**
     * entityTag must be non-null, because vehicleAi reads it without a check; a null owner or
     * dimension is stored as an empty string.
     */
    static void prepareDeployment(class_2487 entityTag, String ownerUuid, String dimension, double x, double y, double z) {
        class_2487 ai = vehicleAi(entityTag);
        if (ai == null) {
            return;
        }
        ai.method_10582("Owner", ownerUuid == null ? "" : ownerUuid);
        ai.method_10582("HomeDimension", dimension == null ? "" : dimension);
        putVector(ai, "Home", x, y, z);
        removeVector(ai, "Destination");
        removePatrol(ai);
    }

    private static class_2487 vehicleAi(class_2487 entityTag) {
        // A missing or non-compound ForgeData makes both callers return without touching AI data.
        if (!entityTag.method_10573(FORGE_DATA, COMPOUND_TAG)) {
            return null;
        }
        class_2487 forgeData = entityTag.method_10562(FORGE_DATA);
        return forgeData.method_10573(VEHICLE_AI_KEY, COMPOUND_TAG) ? forgeData.method_10562(VEHICLE_AI_KEY) : null;
    }

    private static void removePatrol(class_2487 ai) {
        // The stored count is clamped to 0..64: PatrolCount 100 removes Patrol0 to Patrol63, and a
        // negative or missing count (read as 0) removes no entries, though PatrolCount and
        // PatrolIndex are still deleted.
        int patrolCount = Math.max(0, Math.min(MAX_PATROL_POINTS, ai.method_10550("PatrolCount")));
        for (int index = 0; index < patrolCount; index++) {
            removeVector(ai, "Patrol" + index);
        }
        ai.method_10551("PatrolCount");
        ai.method_10551("PatrolIndex");
    }

    private static void putVector(class_2487 tag, String prefix, double x, double y, double z) {
        tag.method_10556(prefix + "Present", true);
        tag.method_10549(prefix + "X", finite(x));
        tag.method_10549(prefix + "Y", finite(y));
        tag.method_10549(prefix + "Z", finite(z));
    }

    private static void removeVector(class_2487 tag, String prefix) {
        tag.method_10551(prefix + "Present");
        tag.method_10551(prefix + "X");
        tag.method_10551(prefix + "Y");
        tag.method_10551(prefix + "Z");
    }

    private static double finite(double value) {
        // NaN or infinite coordinates are stored as 0.0.
        return Double.isFinite(value) ? value : 0.0D;
    }
}
