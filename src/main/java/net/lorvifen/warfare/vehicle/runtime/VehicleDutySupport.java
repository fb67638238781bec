/*
 * Reports whether vehicle duties can run: at class load it checks by reflection that the schedule
 * registry exposes API_VERSION equal to 1, and each call also requires duty compatibility.
 */
package net.lorvifen.warfare.vehicle.runtime;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.compat.DwCoreCompatibility;

public final class VehicleDutySupport {
    private static final boolean AVAILABLE = resolve();

    private VehicleDutySupport() {}

    /**
     * A missing class or field, or a linkage failure, yields false instead of propagating.
     */
    private static boolean resolve() {
        try {
            return WarfareReflection.forName(
                        "net.lorvifen.warfare.api.schedule.DwScheduleActionRegistry")
                    .getField("API_VERSION").getInt(null) == 1;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }
    }

    public static boolean available() {
        return AVAILABLE && DwCoreCompatibility.dutyCompatible();
    }
}
