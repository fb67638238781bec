// Stand-in for CustomNPCs' NPC entity (noppes.npcs.entity.EntityCustomNpc): a plain mob registered as
// customnpcs:customnpc, so that NPC clones can be made and spawned, with its AI settings (ais).
package noppes.npcs.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import noppes.npcs.entity.data.DataAI;

public class EntityCustomNpc extends class_1308 {
    private static class_1299<EntityCustomNpc> type;

    public final DataAI ais = new DataAI();

    public EntityCustomNpc(class_1299<? extends EntityCustomNpc> type, class_1937 world) {
        super(type, world);
    }

    /** Registers customnpcs:customnpc once (the launcher calls it at boot). */
    public static synchronized void register() {
        if (type != null) {
            return;
        }
        type = class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("customnpcs", "customnpc"),
                new class_1299<EntityCustomNpc>(EntityCustomNpc::new, class_1311.field_17715, true, 0.6F, 1.9F));
    }
}
