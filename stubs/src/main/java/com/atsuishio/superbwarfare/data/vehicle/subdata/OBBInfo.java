// Stand-in for the vehicle mod's OBBInfo: one oriented hit box of a vehicle, in vehicle space.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.class_243;

public class OBBInfo {
    private final class_243 size;
    private final class_243 position;
    private final String transform;
    private final String rotation;
    private final OBB.Part part;

    public OBBInfo(class_243 size, class_243 position, String transform, String rotation, OBB.Part part) {
        this.size = size;
        this.position = position;
        this.transform = transform;
        this.rotation = rotation;
        this.part = part;
    }

    /** Half extents. */
    public class_243 getSize() {
        return size;
    }

    public class_243 getPosition() {
        return position;
    }

    public String getTransform() {
        return transform;
    }

    public String getRotation() {
        return rotation;
    }

    public OBB.Part getPart() {
        return part;
    }
}
