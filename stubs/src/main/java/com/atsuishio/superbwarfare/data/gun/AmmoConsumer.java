// Stand-in for the vehicle mod's AmmoConsumer: one ammo type a weapon can load.
package com.atsuishio.superbwarfare.data.gun;

public class AmmoConsumer {
    private final int loadAmount;

    public AmmoConsumer(int loadAmount) {
        this.loadAmount = loadAmount;
    }

    public int getLoadAmount() {
        return loadAmount;
    }
}
