// Stand-in for the maker's SuperbVehicleRecognition: the crew action of an NPC from the seat it rides in.
package net.lorvifen.tacznpcfire.compat.superbwarfare;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1309;

public class SuperbVehicleRecognition {
    private SuperbVehicleRecognition() {
    }

    /** Never null. */
    public static SuperbVehicleCrewAction actionFor(class_1309 npc) {
        if (npc == null) return SuperbVehicleCrewAction.NONE;
        class_1297 ridden = npc.method_5854();
        if (!(ridden instanceof VehicleEntity vehicle)) return SuperbVehicleCrewAction.NONE;
        int seat = vehicle.getSeatIndex(npc);
        if (seat == 0) return SuperbVehicleCrewAction.DRIVER;
        if (seat >= 0 && (seat == vehicle.getTurretControllerIndex()
                || seat == vehicle.getPassengerWeaponStationControllerIndex())) {
            return SuperbVehicleCrewAction.GUNNER;
        }
        return SuperbVehicleCrewAction.PASSENGER;
    }
}
