/*
 * Exposes a static register hook whose body is empty, so calling it has no effect.
 */
package net.lorvifen.warfare.vehicle.client;

public final class VehicleDrmIntegration {
	private VehicleDrmIntegration() {
	}

	public static void register() {
	}
}
