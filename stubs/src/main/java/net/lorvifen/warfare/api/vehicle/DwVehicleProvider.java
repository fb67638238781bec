// Stand-in for the maker's DwVehicleProvider: what a vehicle add-on tells the core about vehicles.
package net.lorvifen.warfare.api.vehicle;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewAction;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;

public interface DwVehicleProvider {
    boolean available();

    boolean isVehicle(class_1297 entity);

    class_1297 findHostileVehicle(class_1309 npc, double range);

    boolean isHostileVehicleForNpc(class_1309 npc, class_1297 vehicle);

    class_243 aimPoint(class_1297 vehicle);

    boolean isAiEnabled(class_1297 vehicle);

    SuperbVehicleCrewAction crewAction(class_1309 npc);

    void requestEditor(int entityId);

    boolean consumesHearing();

    void prepareCloneCapture(class_1297 entity);
}
