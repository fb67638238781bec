// Stand-in for the vehicle mod's OBB: only the part enum of oriented hit boxes.
package com.atsuishio.superbwarfare.tools;

public class OBB {
    public enum Part {
        BODY,
        TURRET,
        WHEEL_LEFT,
        WHEEL_RIGHT,
        ENGINE
    }

    private OBB() {
    }
}
