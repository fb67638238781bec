// Stand-in for the vehicle mod's SeatInfo: one seat of a vehicle type.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import java.util.List;

import net.minecraft.class_243;

public class SeatInfo {
    private final class_243 position;
    private final float orientation;
    private final boolean hidePassenger;
    private final boolean banHand;
    private final List<String> weapons;
    /** Which transform the seat position is in ("Vehicle" or "Turret"); read reflectively by the mod. */
    private final String transform;

    public SeatInfo(class_243 position, float orientation, boolean hidePassenger, boolean banHand, List<String> weapons,
                    String transform) {
        this.position = position;
        this.orientation = orientation;
        this.hidePassenger = hidePassenger;
        this.banHand = banHand;
        this.weapons = List.copyOf(weapons);
        this.transform = transform;
    }

    public class_243 getPosition() {
        return position;
    }

    public float getOrientation() {
        return orientation;
    }

    public boolean getHidePassenger() {
        return hidePassenger;
    }

    public boolean getBanHand() {
        return banHand;
    }

    public List<String> weapons() {
        return weapons;
    }
}
