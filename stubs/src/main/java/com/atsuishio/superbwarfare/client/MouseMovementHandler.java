// Stand-in for the vehicle mod's MouseMovementHandler: the mouse movement a drone or vehicle reads.
package com.atsuishio.superbwarfare.client;

import net.minecraft.class_241;

public class MouseMovementHandler {
    private static class_241 mousePos = new class_241(0.0F, 0.0F);

    private MouseMovementHandler() {
    }

    public static class_241 getMousePos() {
        return mousePos;
    }
}
