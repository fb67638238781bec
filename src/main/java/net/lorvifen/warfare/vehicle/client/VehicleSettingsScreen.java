/*
 * Opens the addon config screen titled "screen.dwvehicle.title" with a new VehicleSettingsPanel
 * and the given parent.
 */
package net.lorvifen.warfare.vehicle.client;

import net.minecraft.class_437;

public final class VehicleSettingsScreen extends VehicleAddonConfigScreen {
    public VehicleSettingsScreen(class_437 parentScreen) {
        super(parentScreen, "screen.dwvehicle.title", new VehicleSettingsPanel());
    }
}
