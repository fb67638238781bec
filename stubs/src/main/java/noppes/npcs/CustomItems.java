// Stand-in for CustomNPCs' item registrations (noppes.npcs.CustomItems): the two soulstones, as plain items.
package noppes.npcs;

import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class CustomItems {
    private static class_1792 soulstoneEmpty;
    private static class_1792 soulstoneFull;

    private CustomItems() {
    }

    /** Registers customnpcs:npcsoulstoneempty and customnpcs:npcsoulstonefilled once (the launcher calls it at boot). */
    public static synchronized void register() {
        if (soulstoneEmpty != null) {
            return;
        }
        soulstoneEmpty = class_2378.method_10230(class_7923.field_41178,
                class_2960.method_60655("customnpcs", "npcsoulstoneempty"), new class_1792(new class_1792.class_1793()));
        soulstoneFull = class_2378.method_10230(class_7923.field_41178,
                class_2960.method_60655("customnpcs", "npcsoulstonefilled"),
                new class_1792(new class_1792.class_1793().method_7889(1)));
    }

    public static class_1792 soulstoneEmpty() {
        return soulstoneEmpty;
    }

    public static class_1792 soulstoneFull() {
        return soulstoneFull;
    }
}
