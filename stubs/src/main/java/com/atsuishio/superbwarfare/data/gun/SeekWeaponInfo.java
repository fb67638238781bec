// Stand-in for the vehicle mod's SeekWeaponInfo: guidance settings of a seeking weapon.
package com.atsuishio.superbwarfare.data.gun;

public class SeekWeaponInfo {
    private final double maxGuidedRange;

    public SeekWeaponInfo(double maxGuidedRange) {
        this.maxGuidedRange = maxGuidedRange;
    }

    public double getMaxGuidedRange() {
        return maxGuidedRange;
    }
}
