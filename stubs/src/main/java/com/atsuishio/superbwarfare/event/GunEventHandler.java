// Stand-in for the vehicle mod's GunEventHandler: automatic reload of a vehicle weapon each tick.
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;

import net.minecraft.class_1297;

public class GunEventHandler {
    public static final GunEventHandler INSTANCE = new GunEventHandler();

    private GunEventHandler() {
    }

    /** Refills an empty magazine from the reserve (the vehicle calls this for each weapon every tick). */
    public void autoReload(class_1297 shooter, GunData data, boolean active) {
        if (!active || data.ammo.get() > 0 || data.backupAmmoCount.get() <= 0) return;
        int load = Math.min(data.get(GunProp.MAGAZINE), data.backupAmmoCount.get());
        data.ammo.set(load);
        data.backupAmmoCount.set(data.backupAmmoCount.get() - load);
        data.isEmpty.set(false);
    }
}
