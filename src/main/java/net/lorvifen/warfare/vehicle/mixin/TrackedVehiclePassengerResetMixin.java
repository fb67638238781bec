/*
 * Redirects the method_31483 calls inside VehicleEngineUtils' trackEngine, wheelEngine and
 * shipEngine through one shared helper. When the vehicle yields no entity from that call, the
 * engine code can receive the vehicle itself instead of null, if SuperbVehicleAiManager permits
 * passengerless input for that vehicle. remap = false keeps the superbwarfare descriptors exactly
 * as written.
 */
package net.lorvifen.warfare.vehicle.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.lorvifen.warfare.vehicle.runtime.SuperbVehicleAiManager;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Priority 1100 is above the default of 1000, which orders this mixin relative to other mixins
 * applied to the same class.
 */
@Mixin(targets = "com/atsuishio/superbwarfare/entity/vehicle/utils/VehicleEngineUtils", priority = 1100, remap = false)
public abstract class TrackedVehiclePassengerResetMixin {
	/**
	 * require = 0 lets the mixin load even when this call site is missing, in which case this
	 * redirect is simply not applied.
	 */
	@Redirect(
			method = "trackEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Track;)V",
			at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;method_31483()Lnet/minecraft/class_1297;"),
			require = 0
	)
	private static class_1297 lorvifen_warfare$passengerOrLocalAiSentinel(VehicleEntity vehicle) {
		return passengerOrLocalAiSentinel(vehicle);
	}

	@Redirect(
			method = "wheelEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Wheel;)V",
			at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;method_31483()Lnet/minecraft/class_1297;"),
			require = 0
	)
	private static class_1297 lorvifen_warfare$wheelPassengerOrLocalAiSentinel(VehicleEntity vehicle) {
		return passengerOrLocalAiSentinel(vehicle);
	}

	@Redirect(
			method = "shipEngine(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Ship;)V",
			at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;method_31483()Lnet/minecraft/class_1297;"),
			require = 0
	)
	private static class_1297 lorvifen_warfare$shipPassengerOrLocalAiSentinel(VehicleEntity vehicle) {
		return passengerOrLocalAiSentinel(vehicle);
	}

	/**
	 * Returns the real result of method_31483 when it is non-null. Otherwise it returns the
	 * vehicle when allowsPassengerlessTrackedInput approves it, and null when it does not, which
	 * matches the original behaviour.
	 */
	private static class_1297 passengerOrLocalAiSentinel(VehicleEntity vehicle) {
		class_1297 passenger = vehicle.method_31483();
		if (passenger != null) {
			return passenger;
		}

		// A LinkageError arises when a class this call needs cannot be loaded or linked at
		// runtime. The error is reported to handleCompatibilityFailure, and null is returned, as
		// if no substitute were allowed.
		try {
			return SuperbVehicleAiManager.allowsPassengerlessTrackedInput(vehicle) ? vehicle : null;
		} catch (LinkageError error) {
			SuperbVehicleAiManager.handleCompatibilityFailure(vehicle, error);
			return null;
		}
	}
}
