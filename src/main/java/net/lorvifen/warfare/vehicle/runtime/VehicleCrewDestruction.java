/*
 * Ejects the live NPC crew from a vehicle that is dying or wrecked, once per vehicle object, and
 * kills them afterwards when the vehicle's crew-destruction gimmick is DIE. Each ejected NPC is
 * recorded with a short shield window, and protects, which is called from the damage event, uses
 * it to cancel damage caused by the vehicle's own destruction. Damage-source ids are read by
 * reflection, so lookups fall back to an empty id when neither method name exists.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public final class VehicleCrewDestruction {
    private record Escape(WeakReference<VehicleEntity> vehicle, long until, long anonymousUntil) {
    }

    /**
     * Null when neither method name resolves; message then returns an empty id, so no id-based
     * shield check matches.
     */
    private static final Method MESSAGE = messageMethod();

    private static Method messageMethod() {
        for (String name : new String[]{"getMsgId", "m_19385_"}) {
            try {
                return WarfareReflection.getMethod(class_1282.class, name, new Class[0]);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    private static String message(class_1282 source) {
        try {
            return MESSAGE == null ? "" : (String) MESSAGE.invoke(source);
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * HANDLED makes prepare run once per vehicle object, however often tick and beforeDestroy call
     * it.
     */
    private static final Set<VehicleEntity> HANDLED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<class_1309, Escape> ESCAPED = new WeakHashMap<>();

    private VehicleCrewDestruction() {
    }

    public static void tick(VehicleEntity vehicle) {
        // Processing continues only for a wreck or a vehicle with health at or below zero; any
        // other vehicle returns without action.
        if (vehicle.isWreck() || vehicle.getHealth() <= 0);
        else return;
        prepare(vehicle);
    }

    public static void beforeDestroy(VehicleEntity vehicle) {
        prepare(vehicle);
    }

    private static void prepare(VehicleEntity vehicle) {
        if (!(vehicle.method_37908() instanceof class_3218 level) || !HANDLED.add(vehicle)) return;
        SuperbVehicleAiState state = SuperbVehicleAiStorage.get(vehicle);
        if (!state.runnable()) return;
        SuperbVehicleGimmickPolicy.CrewDestruction policy = SuperbVehicleGimmickPolicy.CrewDestruction.parse(state.gimmicks.crewDestruction());
        // The crew is copied first because dismounting changes the passenger list being iterated.
        ArrayList<class_1309> crew = new ArrayList<>();
        for (class_1297 passenger : vehicle.method_5685()) {
            if (passenger instanceof class_1309 npc && npc.method_5805() && DwNpcActorApi.isNpc(npc)) crew.add(npc);
        }
        for (class_1309 npc : crew) {
            VehicleDutyRuntime.cancel(npc);
            if (npc instanceof class_1308 mob) mob.method_5942().method_6340();
            class_243 exit = exit(level, vehicle, npc);
            // Briefly shield the ejected crew from the vehicle's own destruction damage
            ESCAPED.put(npc, new Escape(new WeakReference<>(vehicle), level.method_8510() + 40L, level.method_8510() + 3L));
            npc.method_5848();
            if (exit != null) npc.method_5814(DwEntityRuntimeAccess.x(exit), DwEntityRuntimeAccess.y(exit), DwEntityRuntimeAccess.z(exit));
            // Killing comes after dismount and relocation, so the NPC dies outside the vehicle.
            if (policy == SuperbVehicleGimmickPolicy.CrewDestruction.DIE) npc.method_5768();
        }
    }

    private static class_243 exit(class_3218 level, VehicleEntity vehicle, class_1309 npc) {
        return VehiclePassengerExitSafety.findExit(level, vehicle, npc);
    }

    public static boolean protects(class_1309 npc, class_1282 source) {
        Escape escape = ESCAPED.get(npc);
        if (escape == null) return false;
        VehicleEntity vehicle = escape.vehicle.get();
        // An entry is dropped once its vehicle is gone, the NPC is in another level, or 40 ticks
        // have passed.
        if (vehicle == null || npc.method_37908() != vehicle.method_37908() || npc.method_37908().method_8510() > escape.until) {
            ESCAPED.remove(npc);
            return false;
        }
        class_1297 direct = VanillaRuntimeAccess.damageDirectEntity(source);
        String id = message(source);
        // Damage dealt directly by the vehicle is blocked for the three destruction ids for the
        // full window, and for any id during the first 3 ticks.
        if (direct == vehicle)
            return id.equals("vehicle_explosion") || id.equals("projectile_explosion") || id.equals("air_crash") || npc.method_37908().method_8510() <= escape.anonymousUntil;
        if (npc.method_37908().method_8510() > escape.anonymousUntil) return false;
        // Within the first 3 ticks, an explosion or crash with no direct entity is blocked only
        // when its causing entity equals the vehicle's last attacker.
        return direct == null && (id.equals("vehicle_explosion") || id.equals("air_crash")) && VanillaRuntimeAccess.damageEntity(source) == vehicle.getLastAttacker();
    }

    public static void clear() {
        HANDLED.clear();
        ESCAPED.clear();
    }
}
