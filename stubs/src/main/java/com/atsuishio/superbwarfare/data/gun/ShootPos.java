// Stand-in for the vehicle mod's ShootPos: where a vehicle weapon's muzzle sits and which way it fires.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

import com.atsuishio.superbwarfare.data.StringOrVec3;

public class ShootPos {
    private final String transform;
    private final List<StringOrVec3> directions;

    /** transform: "Vehicle", "Turret", "PassengerWeaponStation"...; directions e.g. "passenger", "Bomb". */
    public ShootPos(String transform, List<StringOrVec3> directions) {
        this.transform = transform;
        this.directions = directions == null ? List.of() : List.copyOf(directions);
    }

    public String getTransform() {
        return transform;
    }

    public List<StringOrVec3> getDirections() {
        return directions;
    }
}
