/*
 * Gives support aircraft rendering a fixed model scale of 2, and lets an aircraft render in an
 * uncompiled section only when its level's method_22340 accepts its block position.
 */
package net.lorvifen.warfare.vehicle.client;

import net.minecraft.class_1297;

public final class SupportFlightPresentation {
    private SupportFlightPresentation() {
    }

    public static float modelScale() {
        return 2.0F;
    }

    public static boolean canRenderInUncompiledSection(class_1297 aircraft) {
        return aircraft.method_37908().method_22340(aircraft.method_24515());
    }
}
