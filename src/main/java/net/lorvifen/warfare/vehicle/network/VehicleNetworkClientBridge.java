/*
 * Forwards decoded server-to-client packets to static methods of a client class that is looked up
 * by reflection by name. Each entry point names a method and its exact parameter types. invoke
 * does nothing unless the environment's dist field reads CLIENT, resolves the class once, caches
 * each Method, and logs any failure instead of throwing it.
 */
package net.lorvifen.warfare.vehicle.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.VehiclePolicyResult;
import net.lorvifen.warfare.vehicle.tactical.TacticalCooldownState;
import net.lorvifen.warfare.vehicle.tactical.TacticalUseState;

final class VehicleNetworkClientBridge {
    /**
     * Keyed by method name alone, so each name used here must map to exactly one parameter list.
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Resolved on the first cache miss and reused for every later lookup.
     */
    private static Class<?> clientClass;

    /**
     * In each entry point, the order of the parameter-type array and the values must match the
     * client method's declaration exactly.
     */
    static void vehicleSaveResult(int entityId, long token, SuperbVehicleAiConfigSnapshot snapshot) {
        invoke("receiveVehicleSaveResult",
                new Class<?>[]{int.class, long.class, SuperbVehicleAiConfigSnapshot.class},
                entityId, token, snapshot);
    }

    static void openVehicleAi(int entityId, SuperbVehicleAiConfigSnapshot snapshot) {
        invoke("openVehicleAiConfigScreen",
                new Class<?>[]{int.class, SuperbVehicleAiConfigSnapshot.class},
                entityId, snapshot);
    }

    static void vehicleCrewSnapshot(int entityId, boolean editable, String ownerName, SuperbVehicleCrewSnapshot snapshot) {
        invoke("handleSuperbVehicleCrewSnapshot",
                new Class<?>[]{int.class, boolean.class, String.class, SuperbVehicleCrewSnapshot.class},
                entityId, editable, ownerName, snapshot);
    }

    static void vehicleTurretState(int entityId, int seatIndex, float turretTargetYaw, float turretTargetPitch,
                                   float gunTargetYaw, float gunTargetPitch, boolean manual, long sequence) {
        invoke("handleSuperbVehicleTurretState",
                new Class<?>[]{int.class, int.class, float.class, float.class,
                        float.class, float.class, boolean.class, long.class},
                entityId, seatIndex, turretTargetYaw, turretTargetPitch,
                gunTargetYaw, gunTargetPitch, manual, sequence);
    }

    static void vehicleAiProfiles(List<String> names, String rootPath) {
        invoke("handleVehicleAiProfiles",
                new Class<?>[]{List.class, String.class},
                names, rootPath);
    }

    static void vehicleAiProfileData(String fileName, boolean ok, String message, String json) {
        invoke("handleVehicleAiProfileData",
                new Class<?>[]{String.class, boolean.class, String.class, String.class},
                fileName, ok, message, json);
    }

    static void vehicleAiProfileSaveResult(String fileName, boolean ok, String message, List<String> names) {
        invoke("handleVehicleAiProfileSaveResult",
                new Class<?>[]{String.class, boolean.class, String.class, List.class},
                fileName, ok, message, names);
    }

    static void serverPolicy(boolean editorAllowed, boolean publishAdvanced, long publicationId,
                             int revision, VehiclePolicyResult result) {
        invoke("receiveServerPolicy",
                new Class<?>[]{boolean.class, boolean.class, long.class, int.class, VehiclePolicyResult.class},
                editorAllowed, publishAdvanced, publicationId, revision, result);
    }

    /**
     * The seven values arrive in Reply's field order and are forwarded unchanged.
     */
    static void tacticalReply(UUID request, String kind, String id, boolean ok, String revision, String payload, String detail) {
        invoke("tacticalReply",
                new Class<?>[]{UUID.class, String.class, String.class, boolean.class, String.class, String.class, String.class},
                request, kind, id, ok, revision, payload, detail);
    }

    /**
     * Checks the environment first, then looks up the cached Method, resolving the class and
     * method on a miss, and calls it statically.
     */
    private static void invoke(String methodName, Class<?>[] parameterTypes, Object... values) {
        if (!isPhysicalClient()) {
            return;
        }
        try {
            Method method = METHOD_CACHE.get(methodName);
            if (method == null) {
                Class<?> owner = clientClass;
                if (owner == null) {
                    owner = WarfareReflection.forName("net.lorvifen.warfare.vehicle.client.VehicleClient");
                    clientClass = owner;
                }
                method = WarfareReflection.getMethod(owner, methodName, parameterTypes);
                METHOD_CACHE.put(methodName, method);
            }
            // The null receiver means every target must be static; the varargs values are boxed to
            // match the primitive parameter types above.
            method.invoke(null, values);
        } catch (Throwable throwable) {
            // An InvocationTargetException is unwrapped so the log shows the callback's own
            // exception. For example, a NullPointerException thrown inside the client's
            // tacticalReply is logged as NullPointerException.
            Throwable cause = throwable instanceof InvocationTargetException
                    && throwable.getCause() != null
                    ? throwable.getCause()
                    : throwable;
            TaczNpcFireMod.warn("client network callback " + methodName + " failed: "
                    + cause.getClass().getName() + ": " + cause.getMessage());
        }
    }

    /**
     * Reads the static field dist on every call. The result is true only when its toString is
     * "CLIENT", and any reflection failure counts as not running on the client.
     */
    private static boolean isPhysicalClient() {
        try {
            Class<?> environmentClass = WarfareReflection.forName(
                    "net.lorvifen.warfare.fabric.platform.WarfareEnvironment");
            Object dist = WarfareReflection.getField(environmentClass, "dist").get(null);
            return dist != null && "CLIENT".equals(dist.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The list is passed as the raw List type, matching the List.class parameter in the lookup.
     */
    static void tacticalCooldowns(List<TacticalCooldownState> states) {
        invoke("tacticalCooldowns", new Class<?>[]{List.class}, states);
    }

    static void flightVisual(int entity, UUID owner) {
        invoke("flightVisual", new Class<?>[]{int.class, UUID.class}, entity, owner);
    }

    static void tacticalUse(TacticalUseState state) {
        invoke("tacticalUse", new Class<?>[]{TacticalUseState.class}, state);
    }
}
