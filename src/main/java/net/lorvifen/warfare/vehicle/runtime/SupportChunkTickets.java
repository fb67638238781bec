/*
 * Adds or removes a chunk ticket of one fixed ticket type at a chunk position, keyed by the owner
 * UUID so each owner's ticket is held apart from the others.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3230;

final class SupportChunkTickets {
    private static final class_3230<UUID> TYPE = class_3230.method_14291(
            "lorvifen_warfare_vehicle_support", UUID::compareTo);

    boolean forceChunk(class_3218 level, UUID owner, int x, int z,
                       boolean add, boolean ticking) {
        class_1923 pos = new class_1923(x, z);
        if (add) {
            level.method_14178().method_17297(TYPE, pos, 2, owner);
        } else {
            level.method_14178().method_17300(TYPE, pos, 2, owner);
        }
        // Returns true for both adding and removing.
        return true;
    }
}
