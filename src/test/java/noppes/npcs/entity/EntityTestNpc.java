package noppes.npcs.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;

/** Test double: a mob in the CustomNPCs package, which the NPC-actor stand-in counts as an NPC. */
public class EntityTestNpc extends class_1308 {
    public EntityTestNpc(class_1937 world) {
        super(class_1299.field_6093, world);
    }
}
