// Stand-in for the vehicle mod's RenderHelper: marks GUI renders (drawing does nothing here).
package com.atsuishio.superbwarfare.client;

public class RenderHelper {
    private RenderHelper() {
    }

    public static void markGuiRenderTimestamp() {
    }
}
