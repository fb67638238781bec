// Stand-in for the maker's EntityCloneService: what kind of clone an entity would make.
package net.lorvifen.tacznpcfire;

import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.minecraft.class_1297;

public class EntityCloneService {
    private EntityCloneService() {
    }

    /** NPC for NPC actors, VEHICLE for entities a vehicle provider recognises, otherwise null. */
    public static EntityCloneKind kindOf(class_1297 entity) {
        if (entity == null) return null;
        if (DwNpcActorApi.isNpc(entity)) return EntityCloneKind.NPC;
        if (DwVehicleServices.providerFor(entity) != null) return EntityCloneKind.VEHICLE;
        return null;
    }
}
