// Stand-in for the vehicle mod's Fh77bwEntity: a towed howitzer that folds and locks its gun for travel.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleSpec;

import net.minecraft.class_1299;
import net.minecraft.class_1937;

public class Fh77bwEntity extends VehicleEntity {
    private boolean lockTurret;
    private boolean closed;
    private boolean opened;
    private boolean out;

    public Fh77bwEntity(class_1299<?> type, class_1937 world, VehicleSpec spec) {
        super(type, world, spec);
    }

    public boolean getLockTurret() {
        return lockTurret;
    }

    public void setLockTurret(boolean lockTurret) {
        this.lockTurret = lockTurret;
    }

    public void setClose(boolean closed) {
        this.closed = closed;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    @Override
    public String describe() {
        return super.describe() + (lockTurret ? ", gun locked" : "") + (closed ? ", folded" : "");
    }
}
