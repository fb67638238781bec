/*
 * Plays a pickup sound the first time a captured vehicle ticks as a copy. prepareCapture stores
 * the vehicle's own UUID as the marker. onJoin removes the marker from vehicles loaded from disk,
 * and tick removes it through consume once the vehicle is live in a server level.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.UUID;

import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/**
 * Plays a sound when a captured vehicle appears as a clone. The marker is set
 * on capture, consumed on the first server tick, and dropped for vehicles
 * loaded from disk. Ordinary vehicles have no marker.
 */
public final class VehicleCloneFeedback {
    public static final String SOURCE_KEY = "lorvifen_warfare_vehicle:clone_feedback_source";
    public static final String TEMPLATE_SOURCE = "template";
    private static final class_2960 SOUND = class_2960.method_60655(
            "minecraft", "entity.experience_orb.pickup");

    private VehicleCloneFeedback() { }

    public static void prepareCapture(VehicleEntity vehicle) {
        // Storing the captured vehicle's own id lets consume tell a copy, whose id differs, from
        // the original.
        WarfareEntityData.get(vehicle).method_10582(SOURCE_KEY, vehicle.method_5667().toString());
    }

    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk()
                && event.getEntity() instanceof VehicleEntity vehicle) {
            WarfareEntityData.get(vehicle).method_10551(SOURCE_KEY);
        }
    }

    public static void tick(VehicleEntity vehicle) {
        if (!(vehicle.method_37908() instanceof class_3218 level)) return;
        class_2487 tag = WarfareEntityData.get(vehicle);
        // The marker is kept while the entity is missing from its level's lookup or is removed, so
        // a later tick can still use it.
        if (!tag.method_10545(SOURCE_KEY) || level.method_8469(vehicle.method_5628()) != vehicle
                || vehicle.method_31481()) {
            return;
        }
        if (!consume(tag, vehicle.method_5667())) return;
        class_3414 sound = class_7923.field_41172.method_10223(SOUND);
        if (sound != null) {
            level.method_8396(null, vehicle.method_24515(), sound,
                    class_3419.field_15248, 0.8F, 1.2F);
        }
    }

    /**
     * The marker is removed whenever present. It returns true for the template value or a
     * different UUID. It returns false for the same UUID, so the original stays silent, and for an
     * unparsable value.
     */
    static boolean consume(class_2487 tag, UUID currentUuid) {
        if (!tag.method_10545(SOURCE_KEY)) return false;
        String source = tag.method_10558(SOURCE_KEY);
        tag.method_10551(SOURCE_KEY);
        if (TEMPLATE_SOURCE.equals(source)) return true;
        try {
            return !UUID.fromString(source).equals(currentUuid);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
