package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import java.nio.file.Path;

import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import noppes.npcs.entity.EntityCustomNpc;

/** Test fixture: a stand-in server with its flat overworld, and vehicles of the registered types. */
final class StandInWorld {
    final MinecraftServer server;
    final class_3218 world;

    StandInWorld(Path runDirectory) {
        ModEntities.init();
        server = new MinecraftServer(runDirectory);
        world = server.method_30002();
    }

    /** A vehicle of a registered type ("m_1a_2", "a_10a", "ah_6", ...) standing on the ground at x, z. */
    VehicleEntity vehicle(String id, double x, double z) {
        class_1299<?> type = class_1299.method_5898(ModEntities.NAMESPACE + ":" + id).orElseThrow();
        VehicleEntity vehicle = (VehicleEntity) type.method_5883(world);
        vehicle.method_5814(x, class_1937.GROUND_TOP, z);
        world.method_8649(vehicle);
        return vehicle;
    }

    /** A CustomNPCs NPC (customnpcs:customnpc), not yet in the world. */
    EntityCustomNpc npc() {
        EntityCustomNpc.register();
        return (EntityCustomNpc) class_1299.method_5898("customnpcs:customnpc").orElseThrow().method_5883(world);
    }
}
