/*
 * Implements the core's vehicle provider by answering queries about Superb Warfare VehicleEntity
 * instances, mostly by delegating to the targeting, AI storage and crew-policy runtimes. A shared
 * static config service and a volatile ready flag are set by initialize, which
 * LorvifenWarfareVehicleMod calls during deferred setup. Queries that depend on the runtime,
 * available and consumesHearing, are gated on that flag and on verified mixin hooks. It also
 * blocks temporary support vehicles from being captured as clones and persists AI state before a
 * capture.
 */
package net.lorvifen.warfare.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.network.VehicleNetwork;
import net.lorvifen.warfare.vehicle.runtime.AirSupportRuntime;
import net.lorvifen.warfare.vehicle.runtime.FireSupportRuntime;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiStorage;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleCrewPolicy;
import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleTargeting;
import net.lorvifen.warfare.vehicle.runtime.VehicleCloneFeedback;
import net.lorvifen.warfare.vehicle.runtime.VehicleSupportRuntime;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;

public final class VehicleProvider implements DwVehicleProvider {
    /**
     * Single config service shared by all callers through config().
     */
    private static final VehicleConfigService CONFIG = new VehicleConfigService();
    /**
     * Volatile because initialize writes it during setup while available may read it from other
     * threads.
     */
    private static volatile boolean ready;

    public static VehicleConfigService config() {
        return CONFIG;
    }

    public static void initialize() {
        // Any RuntimeException or LinkageError from config initialization leaves the runtime
        // disabled with a warning instead of failing mod setup.
        try {
            CONFIG.initialize();
            ready = true;
            TaczNpcFireMod.log("DWE vehicle runtime active; ABI="
                    + VehicleMixinStatus.compatibilityState()
                    + ", tick=" + VehicleMixinStatus.vehicleTickHookVerified()
                    + ", ground=" + VehicleMixinStatus.groundEngineAbiVerified()
                    + ", helicopter=" + VehicleMixinStatus.helicopterEngineAbiVerified()
                    + ", aircraft=" + VehicleMixinStatus.fixedWingEngineAbiVerified());
        } catch (RuntimeException | LinkageError ex) {
            ready = false;
            TaczNpcFireMod.warn("Vehicle runtime disabled: " + ex.getMessage());
        }
    }

    @Override
    public boolean available() {
        // Requires initialize to have succeeded and both the latest ABI and tick hook to be
        // verified; the ground, helicopter and aircraft flags are only logged, not checked.
        return ready
                && VehicleMixinStatus.latestAbiVerified()
                && VehicleMixinStatus.vehicleTickHookVerified();
    }

    @Override
    public boolean isVehicle(class_1297 entity) {
        // A plain instanceof test, so null yields false.
        return entity instanceof VehicleEntity;
    }

    @Override
    public class_1297 findHostileVehicle(class_1309 npc, double range) {
        return SuperbVehicleTargeting.findHostileVehicleForNpc(npc, range);
    }

    @Override
    public boolean isHostileVehicleForNpc(class_1309 npc, class_1297 vehicle) {
        return SuperbVehicleTargeting.isHostileVehicleForNpc(npc, vehicle);
    }

    @Override
    public class_243 aimPoint(class_1297 vehicle) {
        return SuperbVehicleTargeting.aimPoint(vehicle);
    }

    @Override
    public boolean isAiEnabled(class_1297 entity) {
        // Non-vehicles return false without reaching AI storage.
        return entity instanceof VehicleEntity vehicle && SuperbVehicleAiStorage.isEnabled(vehicle);
    }

    @Override
    public SuperbVehicleCrewAction crewAction(class_1309 npc) {
        return SuperbVehicleCrewPolicy.actionFor(npc);
    }

    @Override
    public void requestEditor(int entityId) {
        VehicleNetwork.requestVehicleAiConfig(entityId);
    }

    @Override
    public boolean consumesHearing() {
        // Hearing is consumed only while the runtime is available and the server settings have
        // vehicles enabled.
        return available() && VehicleServerSettings.enabled();
    }

    @Override
    public void prepareCloneCapture(class_1297 entity) {
        if (entity instanceof VehicleEntity vehicle) {
            // Vehicles owned by any of the three support runtimes are rejected with an exception,
            // stopping the capture.
            if (AirSupportRuntime.owns(vehicle) || VehicleSupportRuntime.owns(vehicle)
                    || FireSupportRuntime.owns(vehicle)) {
                throw new IllegalArgumentException("Temporary support vehicles cannot be saved as clones");
            }
            // The current AI state is written back through save before capture; entities that are
            // not vehicles are left untouched.
            SuperbVehicleAiStorage.save(vehicle, SuperbVehicleAiStorage.get(vehicle));
            VehicleCloneFeedback.prepareCapture(vehicle);
        }
    }
}
