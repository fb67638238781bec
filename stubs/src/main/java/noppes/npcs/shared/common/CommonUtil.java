// Stand-in for CustomNPCs' CommonUtil: the operator check.
package noppes.npcs.shared.common;

import net.minecraft.class_3222;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static boolean isOp(class_3222 player) {
        return player != null && player.method_5687(4);
    }
}
